import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * A full-screen canvas that draws a tile map through a wrapping off-screen buffer, plus sliding
 * menus and text in a bitmap font.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {

    private int lineHeight = 12;
    private int tileWidth = 24;
    private int tileHeight = 24;
    private int offsetX = 12;
    private int offsetY = 12;
    private int edgeMargin = 6;
    public String[] texts = null;
    public String message = null;
    private Player player = null;
    /**
     * Set to 1 while music is on. The sound menu entry flips it.
     */
    public byte phase;
    private int screenWidth;
    private int screenHeight;
    private int hudTop;
    private int screenState;    // 1 = in game, 3 = title screen
    private String language = "EN";
    public boolean paused = false;
    public boolean exiting = false;
    private int tickCount;

    //input states
    private boolean upHeld;
    private boolean downHeld;
    private boolean rightHeld;
    private boolean fireHeld;
    private boolean backPressed;
    private boolean cancelPressed;

    private int timer;
    private boolean blinkOn;
    public int currentLevel;
    public int score;
    public int bonus;
    public int highScore;
    public int elapsedTime;
    public int lastKey;
    public int keys;
    public int animTick;
    public byte difficulty;
    public boolean animChanged;
    public boolean hitWall;
    public long startTime;
    public long endTime;
    private int areaX;
    private int areaY;
    private int gameInProgress;
    private byte fadeMode;

    private Image fontImage;
    private Image arrowImage;
    private Image digitImage;
    private byte[][] tileMap;
    private int mapWidth;
    private int mapHeight;
    private int viewWidth;
    private int viewHeight;
    private int viewTilesX;
    private int viewTilesY;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferTilesX;
    private int bufferTilesY;
    private boolean flagS;
    /**
     * The tile byte each buffer slot currently shows, indexed [row][column], with -1 for none.
     */
    private byte[][] bitmapRows;

    private Image bufferImage;
    private Graphics bufferGraphics;

    private Image endImage;
    private int animStep;
    private byte animMode;
    private byte animAction;
    // easing curve for menu slide animation, scaled to 256
    private final short[] easeTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
    private boolean userPaused = false;
    private boolean flagV = false;
    private boolean awaitingInput = false;

    private String menuText[];
    private byte menuActions[];
    private byte menuCode;
    private byte itemCount2;
    private byte itemCount;
    private byte cellSize;
    private byte menuAttrA;
    private int menuTop;
    private int menuWidth;
    private String helpText;
    private int DialogWidth;
    private int DialogHeight;

    /**
     * Tile counts round up, so a partly visible tile still counts. For example, width 176 with
     * 24-pixel tiles gives 8 view tiles, and 11 buffer tiles (264 px) when flag is false.
     */
    private final void setViewport(int width, int height, boolean flag) {
        viewWidth = width;
        viewHeight = height;
        flagS = flag;

        viewTilesX = (viewWidth + tileWidth - 1) / tileWidth;
        viewTilesY = (viewHeight + tileHeight - 1) / tileHeight;

        int extra;
        if (!flagS) {
            extra = 3;
        } else {
            extra = 1;
        }

        bufferTilesX = viewTilesX + extra;
        bufferTilesY = viewTilesY + extra;
        bufferWidth = bufferTilesX * tileWidth;
        bufferHeight = bufferTilesY * tileHeight;
    }

    private final void createBuffer() {
        bufferGraphics = null;
        bufferImage = null;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();

        // -1 marks a slot as holding no tile, so the next refreshTile draws any tile byte other
        // than -1 into it.
        bitmapRows = (byte[][]) null;
        bitmapRows = new byte[bufferTilesY][bufferTilesX];
        for (int i = 0; i < bufferTilesY; i++) {
            for (int j = 0; j < bufferTilesX; j++) {
                bitmapRows[i][j] = -1;
            }
        }
    }

    private final void clearBuffer() {
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        for (int i = 0; i < bufferTilesY; i++) {
            for (int j = 0; j < bufferTilesX; j++) {
                bitmapRows[i][j] = -1;
            }
        }
    }

    private final void redrawArea(int x, int y) {
        // Without flagS the window is one tile wider on each side, spanning viewTilesX + 2 columns
        // against viewTilesX + 3 buffer slots. With flagS it spans viewTilesX + 1 against
        // viewTilesX + 1. Either way no two map tiles in one pass share a slot.
        int k = !flagS ? 1 : 0;
        int startTileX = (x / tileWidth) - k;
        int startTileY = (y / tileHeight) - k;
        int endTileX = startTileX + viewTilesX + k;
        int endTileY = startTileY + viewTilesY + k;
        if (startTileX < 0) {
            startTileX = 0;
        }
        if (endTileX >= mapWidth) {
            endTileX = mapWidth - 1;
        }
        if (startTileY < 0) {
            startTileY = 0;
        }
        if (endTileY >= mapHeight) {
            endTileY = mapHeight - 1;
        }
        // Map tile (j, i) always lives in buffer slot (j % bufferTilesX, i % bufferTilesY). The
        // starting slot is taken after clamping and then stepped with wrap-around, so it stays
        // equal to that remainder.
        int startTileX2 = startTileX % bufferTilesX;
        int startTileY2 = startTileY % bufferTilesY;
        for (int i = startTileY; i <= endTileY; i++) {
            int tileX2 = startTileX2;
            for (int j = startTileX; j <= endTileX; j++) {
                refreshTile(j, i, tileX2, startTileY2);
                tileX2++;
                if (tileX2 >= bufferTilesX) {
                    tileX2 = 0;
                }
            }
            startTileY2++;
            if (startTileY2 >= bufferTilesY) {
                startTileY2 = 0;
            }
        }
    }

    /**
     * Refreshes only the outermost rows and columns of the window redrawArea would cover, which is
     * enough when the view has moved by at most one tile since the last full redraw.
     */
    private final void redrawBorder(int x, int y) {
        int k = !flagS ? 1 : 0;
        int startTileX = (x / tileWidth) - k;
        int startTileY = (y / tileHeight) - k;
        int endTileX = startTileX + viewTilesX + k;
        int endTileY = startTileY + viewTilesY + k;
        int iStartTileX = startTileX >= 0 ? startTileX : 0;
        int iEndTileX = endTileX < mapWidth ? endTileX : mapWidth - 1;
        // These remainders go negative for rows or columns outside the map, but they are only used
        // under the >= 0 and < map size checks below.
        int bufferTileY1 = startTileY % bufferTilesY;
        int bufferTileY2 = endTileY % bufferTilesY;
        int bufferTileX = iStartTileX % bufferTilesX;
        for (int i = iStartTileX; i <= iEndTileX; i++) {
            if (startTileY >= 0) {
                refreshTile(i, startTileY, bufferTileX, bufferTileY1);
            }
            if (endTileY < mapHeight) {
                refreshTile(i, endTileY, bufferTileX, bufferTileY2);
            }
            bufferTileX++;
            if (bufferTileX >= bufferTilesX) {
                bufferTileX = 0;
            }
        }
        int iStartTileY = startTileY >= 0 ? startTileY : 0;
        int iEndTileY = endTileY < mapHeight ? endTileY : mapHeight - 1;
        int bufferTileX1 = startTileX % bufferTilesX;
        int bufferTileX2 = endTileX % bufferTilesX;
        int bufferTileY = iStartTileY % bufferTilesY;
        for (int i = iStartTileY; i <= iEndTileY; i++) {
            if (startTileX >= 0) {
                refreshTile(startTileX, i, bufferTileX1, bufferTileY);
            }
            if (endTileX < mapWidth) {
                refreshTile(endTileX, i, bufferTileX2, bufferTileY);
            }
            bufferTileY++;
            if (bufferTileY >= bufferTilesY) {
                bufferTileY = 0;
            }
        }
    }

    private final boolean redrawTileType(short type) {
        boolean changed = false;
        for (int y = 0; y < bufferTilesY; y++) {
            for (int x = 0; x < bufferTilesX; x++) {
                // The & 0xFF reads the stored byte as 0..255 to match type. Empty slots read as
                // 255 here.
                if ((bitmapRows[y][x] & 0xFF) == type) {
                    drawTile(type, x * tileWidth, y * tileHeight);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private final void refreshTile(int tileX, int tileY, int bufferX, int bufferY) {
        byte tile = tileMap[tileY][tileX];
        // Draws only when the slot holds a different tile, which keeps scrolling from repainting
        // tiles already in place.
        if (bitmapRows[bufferY][bufferX] != tile) {
            bitmapRows[bufferY][bufferX] = tile;
            drawTile((short) (tile & 0xFF), bufferX * tileWidth, bufferY * tileHeight);
        }
    }

    private final void drawBuffer(Graphics g, int x, int y) {
        // The buffer is a ring: world pixel x maps to buffer column x % bufferWidth. When the view
        // crosses the buffer's right or bottom edge, the image is drawn again one buffer size
        // further on to fill the wrapped part. For example, with bufferWidth 264, x 250 and
        // viewWidth 176, a second copy goes at 14. x and y must not be negative, or the remainders
        // go negative.
        if (bufferImage != null) {
            boolean flagX = false;
            boolean flagY = false;
            x = x % bufferWidth;
            y = y % bufferHeight;
            if (x + viewWidth > bufferWidth) {
                flagX = true;
            }
            if (y + viewHeight > bufferHeight) {
                flagY = true;
            }
            g.drawImage(bufferImage, -x, -y, 20);
            if (flagX) {
                g.drawImage(bufferImage, bufferWidth - x, -y, 20);
            }
            if (flagY) {
                g.drawImage(bufferImage, -x, bufferHeight - y, 20);
            }
            if (flagX && flagY) {
                g.drawImage(bufferImage, bufferWidth - x, bufferHeight - y, 20);
            }
        }
    }
    
    private final void setInputReady(boolean ready) {
        awaitingInput = ready;
    }

    private final void showTitle() {
        repaintNow();
        releaseImages();
        areaY = 0;
        areaX = 0;
        endImage = loadImage(endImage, "/title.png");
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        // The title is drawn into the tile buffer itself, centred (anchor 3), and areaX/areaY are
        // reset, so drawBuffer shows it from the buffer origin.
        bufferGraphics.drawImage(endImage, screenWidth >> 1, screenHeight >> 1, 3);
        timer = 0;
        blinkOn = false;
        startTransition(true);
        screenState = 3;
        setInputReady(true);
        if (phase == 1) {
            playMidi("/title.mid", 3, true);
        }
    }

    private final boolean updateBlink() {
        if (fadeMode == 0) {
            // Cancel opens the main menu only while input is awaited. The blink flips every 32
            // ticks. A true result means a repaint is needed.
            if (awaitingInput && cancelPressed) {
                cancelPressed = false;
                buildMenu((byte) 0);
                return true;
            }
            timer++;
            if (timer >= 32) { // blink interval
                timer = 0;
                blinkOn = !blinkOn;
                return true;
            }
            return false;
        } else {
            // a running fade resets blink state
            timer = 0;
            blinkOn = false;
            return false;
        }
    }

    /**
     * animStep counts down from 18 to 0. Mode 1 reads the table from 256 down to 0, so the offset
     * shrinks to nothing as the menu slides in. Mode 2 reads it reversed, so the offset grows as
     * it slides out. For example, at step 9 in mode 1 with value 208 the result is 31 * 208 >> 8 =
     * 25.
     */
    private final int easeValue(int value) {
        switch (animMode) {
            case 0:
                return 0;
            case 1:
                return easeTable[animStep] * value >> 8;
            default:
                return easeTable[18 - animStep] * value >> 8;
        }
    }

    /**
     * flag true slides in. The action runs once a slide-out ends: 0 activates the selected item, 1
     * goes back, and any other value does nothing.
     */
    private final void startAnimation(boolean flag, int SoftKey2) {
        animMode = (byte) (flag ? 1 : 2);
        animAction = (byte) SoftKey2;
        animStep = 18;
    }
    
    private final void buildMenu(byte menuCode1) {
        int k = 0;
        menuCode = menuCode1;
        // The play clock stops while the menu is open unless the player has already paused it.
        // closeMenu restarts it on the same condition.
        if (!userPaused) {
            accumulateTime();
        }
        setInputReady(false);
        flagV = true;
        menuText = new String[10];
        menuActions = new byte[10];
        menuAttrA = (itemCount2 = 0);
        // Code 0 is the title menu, 1 the in-game menu and 2 the language list. Each list fits the
        // 10-slot arrays.
        switch (menuCode) {
            case 0:
                if (hasSavedGame()) {
                    menuText[k] = texts[1];
                    menuActions[k++] = 1;
                }
                menuText[k] = texts[6];
                menuActions[k++] = 13;
                menuText[k] = texts[0];
                menuActions[k++] = 0;
                menuText[k] = texts[2];
                menuActions[k++] = 9;
                menuText[k] = texts[7];
                menuActions[k++] = 10;
                menuText[k] = texts[phase == 1 ? 3 : 4];
                menuActions[k++] = 11;
                menuText[k] = texts[5];
                menuActions[k++] = 12;
                menuText[k] = texts[8];
                menuActions[k++] = 3;
                menuText[k] = texts[10];
                menuActions[k++] = 4;
                break;
            case 1:
                menuText[k] = texts[userPaused ? 12 : 11];
                menuActions[k++] = 5;
                menuText[k] = texts[13];
                menuActions[k++] = 6;
                menuText[k] = texts[7];
                menuActions[k++] = 10;
                menuText[k] = texts[phase == 1 ? 3 : 4];
                menuActions[k++] = 11;
                menuText[k] = texts[9];
                menuActions[k++] = 8;
                break;
            case 2: { // language menu: entries are NAME=CODE; the action stores the code's offset
                // The action byte for each language entry is the offset just past '=' in this
                // string, and activateMenuItem reads the code from that offset in its own copy, so
                // both strings must stay identical, and every offset must stay under 128 to fit in
                // a byte.
                final String nillFont = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;";
                int count = 0;
                int k2 = 0;
                while ((k2 = nillFont.indexOf(';', k2)) != -1) {
                    count++;
                    k2++;
                }
                k2 = 0;
                for (int i3 = 0; i3 < count; i3++) {
                    int k3 = nillFont.indexOf('=', k2);
                    menuText[k] = nillFont.substring(k2, k3);
                    menuActions[k++] = (byte) (k3 + 1);
                    k3 = nillFont.indexOf(';', k3 + 1);
                    if (language.compareTo(nillFont.substring(menuActions[k - 1], k3)) == 0) {
                        itemCount2 = (byte) i3;
                    }
                    k2 = k3 + 1;
                }
                break;
            }
        }
        itemCount = (byte) k;
        // Centres the visible rows above the HUD: the subtraction binds before >>. For example,
        // hudTop 188 with 5 visible rows of 19 gives 46.
        menuTop = hudTop - Math.min(cellSize, k) * 19 >> 1;
        // Keeps the selection in range and scrolls the cellSize-row window so the selected row is
        // visible.
        if (itemCount2 >= k) {
            itemCount2 = (byte) (k - 1);
        }
        if (menuAttrA > itemCount2) {
            menuAttrA = itemCount2;
        }
        if (itemCount2 >= menuAttrA + cellSize) {
            menuAttrA = (byte) (itemCount2 - cellSize + 1);
        }
        menuWidth = 0;
        for (int j3 = 0; j3 < k; j3++) {
            int l3 = menuText[j3].length();
            if (l3 > menuWidth) {
                menuWidth = l3;
            }
        }
        // Glyphs advance 7 px. For example, a longest label of 8 characters gives 9 * 7 + 6 = 69,
        // but the menu is never narrower than two thirds of the screen.
        menuWidth = (menuWidth + 1) * 7 + 6;
        menuWidth = Math.max(screenWidth * 2 / 3, menuWidth);
        startAnimation(true, -1);
    }

    private final boolean updateMenuInput() {
        boolean changed = false;
        if (animMode == 0) {
            if (upHeld) {
                upHeld = false;
                if (itemCount2 > 0) {
                    itemCount2--;
                } else {
                    itemCount2 = (byte) (itemCount - 1);
                }
                if (itemCount2 < menuAttrA) {
                    menuAttrA = itemCount2;
                } else if (itemCount2 >= menuAttrA + cellSize) {
                    menuAttrA = (byte) (itemCount2 - cellSize + 1);
                }
                changed = true;
            } else if (downHeld) {
                rightHeld = false;
                downHeld = false;
                if (itemCount2 < itemCount - 1) {
                    itemCount2++;
                } else {
                    itemCount2 = 0;
                }
                if (itemCount2 < menuAttrA) {
                    menuAttrA = itemCount2;
                } else if (itemCount2 >= menuAttrA + cellSize) {
                    menuAttrA = (byte) (itemCount2 - cellSize + 1);
                }
                changed = true;
            } else if (backPressed || fireHeld) {
                fireHeld = false;
                backPressed = false;
                byte menuValue = menuActions[itemCount2];
                // The sound toggle (11) outside the language menu acts at once and leaves the menu
                // open. Everything else slides the menu out first and acts afterwards.
                if ((menuCode == 2) || (menuValue != 11)) {
                    // Main-menu items other than the language list (12), and in-game actions 6, 8
                    // and 10, also leave the menu, so a screen transition starts with the slide.
                    if (((menuCode == 0) && (menuValue != 12)) || ((menuCode == 1)
                            && ((menuValue == 6) || (menuValue == 8) | (menuValue == 10)))) {
                        startTransition(false);
                    }
                    startAnimation(false, 0);
                } else {
                    changed = activateMenuItem();
                }
            } else if (cancelPressed) {
                cancelPressed = false;
                // On screen state 12 there is no back soft key (drawMenu passes null), so cancel
                // is ignored.
                if (screenState != 12) {
                    startAnimation(false, 1);
                }
            }
        } else {
            // Every tick during the slide returns true to repaint. At step 0 the deferred action
            // waits until no fade is running (fadeMode <= 0), and is checked again each tick.
            animStep--;
            if (animStep < 0) {
                animStep = 0;
                if (fadeMode <= 0) {
                    if (animMode == 2) {
                        animMode = 0;
                        switch (animAction) {
                            case 0:
                                activateMenuItem();
                                break;
                            case 1:
                                goBack();
                                break;
                        }
                    } else {
                        animMode = 0;
                    }
                }
            }
            changed = true;
        }
        return changed;
    }

    private final boolean activateMenuItem() {
        boolean changed = false;
        int line = 0;
        byte menuValue = menuActions[itemCount2];
        if (menuCode != 2) {
            switch (menuValue) {
                case 0:
                case 13:
                    repaintNow();
                    if (phase == 1) {
                        stopMidi();
                    }
                    setupLevel(false, menuValue != 13 ? 1 : 0);
                    screenState = 1;
                    line = 1;
                    break;
                case 1:
                    repaintNow();
                    if (phase == 1) {
                        stopMidi();
                    }
                    loadGameState();
                    setupLevel(true, 1);
                    screenState = 1;
                    line = 1;
                    break;
                case 9:
                case 3:
                    showTextPanel(menuValue == 3 ? texts[45] : buildScoreboardText(), 0);
                    flagV = false;
                    changed = true;
                    break;
                case 4:
                    setMenuChoice((byte) 1);
                    return true;
                case 5:
                    userPaused = !userPaused;
                    line = 1;
                    break;
                case 6:
                    repaintNow();
                    loadLevelState(false, true);
                    line = 1;
                    break;
                case 8:
                    // With gameInProgress set, this returns before closeMenu, leaving the menu
                    // state to setMenuChoice.
                    if (gameInProgress != 0) {
                        setMenuChoice((byte) 0);
                        return true;
                    }
                    showTitle();
                    line = 1;
                    break;
                case 10:
                    startLevelIntro();
                    flagV = false;
                    changed = true;
                    break;
                case 11:
                    if (screenState == 3) {
                        if (phase == 1) {
                            stopMidi();
                        } else {
                            playMidi("/title.mid", 3, true);
                        }
                    } else if (phase == 1) {
                        stopMidi();
                    } else {
                        playMusic();
                    }
                    // phase 1 is the state in which music plays. The music started or stopped
                    // above depends on whether the title screen or the game is showing. The new
                    // setting is saved, and the label is updated in place.
                    if (phase == 1) {
                        phase = 0;
                    } else {
                        phase = 1;
                    }
                    saveSettings();
                    menuText[itemCount2] = texts[phase == 1 ? 3 : 4];
                    changed = true;
                    break;
                case 12:
                    buildMenu((byte) 2);
                    changed = true;
                    break;
            }
        } else {
            String nill = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;";
            // The strings file is reloaded and the choice saved only when the language actually
            // changes.
            String languageNew = nill.substring(menuValue, nill.indexOf(';', menuValue));
            if (languageNew.compareTo(language) != 0) {
                language = languageNew;
                loadStrings("" + language + ".dat");
                saveSettings();
            }
            // On screen 12 the list closes and the title is shown, instead of returning to the
            // main menu.
            if (screenState != 12) {
                buildMenu((byte) 0);
            } else {
                closeMenu();
                showTitle();
            }
            changed = true;
        }
        // A nonzero line means the chosen action leaves the menu, so the menu is closed.
        if (line != 0) {
            closeMenu();
            changed = true;
        }
        return changed;
    }

    private final boolean goBack() {
        boolean changed = false;
        boolean flag3 = false;
        if (menuCode == 2) {
            // Back from the language list returns to the main menu. From any other menu it closes
            // the menu.
            buildMenu((byte) 0);
            changed = true;
        } else {
            flag3 = true;
        }
        if (flag3) {
            closeMenu();
            changed = true;
        }
        return changed;
    }

    private final void closeMenu() {
        flagV = false;
        setInputReady(true);
        menuText = null;
        menuActions = null;
        if (!userPaused) {
            markTime();
        }
    }

    private final void drawMenu(Graphics g) {
        int k = 0;
        int j = menuAttrA;
        int k2 = menuTop - easeValue(screenHeight);
        // Row spacing grows from 0 to 19 while the menu slides in, so the rows unfold as they drop
        // into place.
        int l2 = 19 - easeValue(19);
        // The arrows appear only when rows are scrolled out of view above or below.
        if (menuAttrA > 0) {
            drawRegion(g, arrowImage, 0, 0, 11, 6, screenWidth - 11 >> 1, k2 - 6 - 2);
        }
        for (; k < cellSize && j < itemCount; j++, k++) {
            drawPanel(g, screenWidth - menuWidth >> 1, k2, menuWidth, 17, j == itemCount2 ? 0xF2A100 : 0xC08000, 0x906000);
            drawText(menuText[j], g, screenWidth - (menuText[j].length() - 1) * 7 - 6 >> 1, k2 + 2 + 2, false);
            k2 += l2;
        }
        if (menuAttrA + cellSize < itemCount) {
            drawRegion(g, arrowImage, 0, 6, 11, 6, screenWidth - 11 >> 1, k2 + 2);
        }
        drawSoftKeys(g, texts[18], screenState != 12 ? texts[16] : null);
    }
    
    // with a null Graphics only measures the text into DialogWidth/DialogHeight
    private final void drawHelp(Graphics g) {
        int lineLength = 0;
        int lineCount = 0;
        int chIndex = 0;
        int textPos = 0;
        int strLen = helpText.length();
        int bubbleWidth = 0;
        int bubbleHeight2 = 0;
        if (g != null) {
            int bubbleX2 = screenWidth - DialogWidth >> 1;
            bubbleHeight2 = hudTop - DialogHeight >> 1;
            drawPanel(g, bubbleX2, bubbleHeight2, DialogWidth, DialogHeight, 0xC08000, 0x906000);
            bubbleHeight2 += 6;
        }
        // '#' ends a line, and so does the last character. lineCount marks where the current line
        // starts. A trailing '#' adds no empty line, and an empty text gives height 10.
        for (; textPos < strLen; textPos++) {
            char ch = helpText.charAt(textPos);
            if ((ch == '#') || (textPos == strLen - 1)) {
                if (ch != '#') {
                    textPos++;
                }
                int localLineLength = textPos - lineCount;
                if (localLineLength > bubbleWidth) {
                    bubbleWidth = localLineLength;
                }
                if (g != null) {
                    int drawX = screenWidth - (localLineLength * 7) >> 1;
                    for (int j4 = lineCount; j4 < textPos; j4++) {
                        drawChar(g, drawX, bubbleHeight2, helpText.charAt(j4));
                        drawX += 7;
                    }
                    bubbleHeight2 += lineHeight;
                }
                lineCount = textPos + 1;
                chIndex++;
            }
        }
        if (g == null) {
            // For example, a longest line of 10 characters over 3 lines at lineHeight 12 gives 86
            // by 46.
            DialogWidth = (bubbleWidth * 7) + 16;
            DialogHeight = (chIndex * lineHeight) + 10;
        }
    }

    private final void drawPanel(Graphics g, int x, int y, int width, int height, int bgColor, int b2) {
        // The two offset fills leave the corner pixels unpainted, giving rounded corners. The clip
        // stays set to the panel afterwards.
        g.setClip(x, y, width, height);
        g.setColor(b2);
        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);
        g.setColor(bgColor);
        g.fillRect(x + 3, y + 2, width - 6, height - 4);
        g.drawLine(x + 2, y + 3, x + 2, (y + height) - 4);
        g.drawLine((x + width) - 3, y + 3, (x + width) - 3, (y + height) - 4);
    }

    private final void drawMessageBox(Graphics g, String s2, byte byte0, int k) {
        int i = (s2.length() * 7) + 16;
        int j = lineHeight + 10;
        int l = screenWidth - i >> 1;
        // Mode 3 keeps the given y, 0 centres the box above the HUD, 1 puts it 5 px from the top,
        // and anything else puts it 5 px above the HUD.
        switch (byte0) {
            case 3:
                break;
            case 0:
                k = (hudTop - j) >> 1;
                break;
            case 1:
                k = 5;
                break;
            default:
                k = (hudTop - j) - 5;
                break;
        }
        drawPanel(g, l, k, i, j, 0xC08000, 0x906000);
        drawText(s2, g, screenWidth >> 1, k + 6, true);
    }
    
    private final int drawText(String s, Graphics g, int posX, int posY, boolean center) {
        int len = s.length();
        int drawX;
        if (center) {
            // Each glyph is 6 px wide with a 7 px advance, so a centred line is (len - 1) * 7 + 6
            // wide, with no trailing gap.
            drawX = posX - ((len - 1) * 7 + 6 >> 1);
        } else {
            drawX = posX;
        }
        int startX = drawX;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            drawChar(g, drawX, posY, ch);
            drawX += 7;
        }
        return startX;
    }

    /**
     * Digits are 5x7 cells of a strip with a 6 px advance, so number must be non-negative. When
     * not left-aligned, the number ends just left of x: 3 digits at x 100 cover 83..99.
     */
    private final void drawNumber(int number, Graphics g, int x, int y, boolean left) {
        String nill = String.valueOf(number);
        int length = nill.length();
        if (!left) {
            x -= (length * 6) - 1;
        }
        for (int i = 0; i < length; i++) {
            char nillChar = nill.charAt(i);
            g.setClip(x, y, 5, 7);
            g.drawImage(digitImage, x - ((nillChar - 48) * 5), y, 20);
            x += 6;
        }
    }

    // font sheet has 18 glyphs of 6x9 per row; accents are 6x2 pieces drawn above (or below for the cedilla)
    private final void drawChar(Graphics g, int x, int y, char c) {
        int glyphIndex = -1;
        int accentCode = -1;
        // The clip restricts the whole sheet, drawn at an offset, to one 6x9 cell.
        g.setClip(x, y, 6, 9);
        if (c >= '0' && c <= '9') {
            glyphIndex = c - 48;
        } else if (c >= 'A' && c <= 'Z') {
            glyphIndex = 10 + c - 65;
        } else {
            switch (c) {
                case '.':
                    glyphIndex = 36;
                    break;

                case ',':
                    glyphIndex = 37;
                    break;

                case '-':
                    glyphIndex = 38;
                    break;

                case ':':
                    glyphIndex = 39;
                    break;

                case '!':
                    glyphIndex = 40;
                    break;

                case '?':
                    glyphIndex = 41;
                    break;

                case '*':
                    glyphIndex = 42;
                    break;

                case '\'':
                    glyphIndex = 43;
                    break;

                case '\u00A9':
                    glyphIndex = 44;
                    break;

                case '@':
                    glyphIndex = 45;
                    break;

                case '\u00C4':
                    glyphIndex = 46;
                    accentCode = 3;
                    break;

                case '\u00C0':
                    glyphIndex = 46;
                    accentCode = 0;
                    break;

                case '\u00C1':
                    glyphIndex = 46;
                    accentCode = 2;
                    break;

                case '\u00C2':
                    glyphIndex = 46;
                    accentCode = 1;
                    break;

                case '\u00CF':
                    glyphIndex = 48;
                    accentCode = 3;
                    break;

                case '\u00CC':
                    glyphIndex = 48;
                    accentCode = 0;
                    break;

                case '\u00CD':
                    glyphIndex = 48;
                    accentCode = 2;
                    break;

                case '\u00CE':
                    glyphIndex = 48;
                    accentCode = 1;
                    break;

                case '\u00CB':
                    glyphIndex = 47;
                    accentCode = 3;
                    break;

                case '\u00C8':
                    glyphIndex = 47;
                    accentCode = 0;
                    break;

                case '\u00C9':
                    glyphIndex = 47;
                    accentCode = 2;
                    break;

                case '\u00CA':
                    glyphIndex = 47;
                    accentCode = 1;
                    break;

                case '\u00D6':
                    glyphIndex = 49;
                    accentCode = 3;
                    break;

                case '\u00D2':
                    glyphIndex = 49;
                    accentCode = 0;
                    break;

                case '\u00D3':
                    glyphIndex = 49;
                    accentCode = 2;
                    break;

                case '\u00D4':
                    glyphIndex = 49;
                    accentCode = 1;
                    break;

                case '\u00DC':
                    glyphIndex = 50;
                    accentCode = 3;
                    break;

                case '\u00D9':
                    glyphIndex = 50;
                    accentCode = 0;
                    break;

                case '\u00DA':
                    glyphIndex = 50;
                    accentCode = 2;
                    break;

                case '\u00DB':
                    glyphIndex = 50;
                    accentCode = 1;
                    break;

                case '\u00D1':
                    glyphIndex = 51;
                    accentCode = 4;
                    break;

                // This shares the plain 'C' glyph and adds the piece below.
                case '\u00C7':
                    glyphIndex = 12;
                    accentCode = 5;
                    break;

                // Unsupported characters draw nothing, but callers still advance 7 px, so they
                // show as blanks.
                default:
                    return;
            }
        }
        // For example, 'Z' is glyph 35, at sheet x 102, y 9.
        int fontX = (glyphIndex % 18) * 6;
        int fontY = (glyphIndex / 18) * 9;

        g.drawImage(fontImage, x - fontX, y - fontY, 20);
        if (accentCode != -1) {
            g.setClip(x, y + (accentCode != 5 ? -2 : 9), 6, 2);
            // Accent pieces sit at sheet x 96 plus 6 per column and y 18 plus 2 per row. For
            // example, code 4 is at (102, 20). They are drawn 2 px above the glyph, or 9 px below
            // it for code 5.
            fontX = (accentCode / 3) * 6;
            fontY = (accentCode % 3) * 2;
            g.drawImage(fontImage, x - (96 + fontX), y + (accentCode != 5 ? -2 : 9) - (18 + fontY), 20);
        }
    }
}
