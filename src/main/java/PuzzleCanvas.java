/*
 * Runs a tile-based puzzle platformer on one full-screen canvas. run calls update twice per frame
 * with at most one synchronous paint between the two calls; update and paint both branch on
 * screenState, and an open menu takes over input. A level is read from a resource pack into a tile
 * map, a bit grid of solid half-tile cells, and parallel arrays for blocks, enemies, items,
 * triggers and portals. Walking, pushing, falling, teleporting and shots all read and change that
 * one bit grid, so any code that moves a block must also add or remove its cells. Tiles live in a
 * wrapping off-screen buffer that is redrawn only where tiles change or scroll into view, and
 * sprites are drawn over it on each paint. Settings, a ten-entry score table and one saved game
 * are three records of one record store, and the save writer and reader must list their fields in
 * the same order.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A full-screen canvas that draws a tile map through a wrapping off-screen buffer, plus sliding
 * menus and text in a bitmap font. Each frame's input and drawing follow screenState.
 * Game canvas: triggers, item pickup, portals, block pushing, camera and level loading.
 * stepEnemies advances every active actor by one step. Positions are fixed point
 * (pixel << fixedShift), and velocities use the same sixteenth-pixel units.
 * Blocks live in parallel arrays indexed by block. blockState is the state, blockFrame a step
 * counter, blockTimer a packed timer and blockEntrySlot the portal slot entered. activeBlocks
 * lists blocks with per-tick work, and visibleBlocks lists those inside the view.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {

    /**
     * paintBlocks subtracts this from a block type, so type 1 draws from column 0 of blocksImage
     * and type 9 from column 8.
     */
    private static final byte ITEM_STONE = 1;

    /**
     * The values 20 to 27 are also the enemy kinds that stepEnemies handles, and a block a hit
     * enemy becomes keeps the enemy's kind as its type. paintBlocks and updateBlocks compare
     * blockType against these constants.
     */
    private static final byte ITEM_APPLE = 20;

    private static final byte ITEM_LEMON = 21;

    private static final byte ITEM_ORANGE = 22;

    private static final byte ITEM_COFFEE = 23;

    private static final byte ITEM_GEM_RED = 24;

    private static final byte ITEM_GEM_GREEN = 25;

    private static final byte ITEM_GEM_BLUE = 26;

    private static final byte ITEM_KEY = 27;

    /**
     * Values of screenState. update and paint also use 0, 2, 7, 8 and 9 as bare numbers: 0 runs
     * initGame, 2 exits, 7 is the result box, 8 the ending and 9 the item-info pages.
     */
    private static final byte SCREEN_GAME = 1;

    private static final byte SCREEN_TITLE = 3;

    private static final byte SCREEN_TEXT_PAGE = 4;

    private static final byte SCREEN_WAIT = 5;

    private static final byte SCREEN_NAME_ENTRY = 6;

    private static final byte SCREEN_CONFIRM = 10;

    private static final byte SCREEN_LOGO = 11;

    private static final byte SCREEN_LANGUAGE = 12;

    /**
     * Size of itemCounts and of the HUD slot loop. paintHud and cycleItem skip slots 7 and 9, and
     * cycleItem also skips slot 0.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Number of floating score numbers that can show at once; addScore reuses the one with the
     * lowest timer when all are busy.
     */
    private static final int MAX_PLATES = 5;

    /**
     * Size of portalX and portalY. Slots 0 and 1 are placed by item 8 and the rest come from the
     * level file. startTeleport packs a slot number into 3 bits, so 8 is the most it can address.
     */
    private static final int MAX_PORTALS = 8;

    /**
     * Caps only the number drawn on the HUD; the lives field itself can go higher, for example
     * through addScore's extra lives.
     */
    private static final int MAX_LIVES = 9;

    /**
     * Canvas key codes of the number keys '2', '8', '4', '6' and '5'. keyPressed maps them to the
     * same flags as the negative direction codes below.
     */
    private static final int UP_KEY = 50;

    private static final int DOWN_KEY = 56;

    private static final int LEFT_KEY = 52;

    private static final int RIGHT_KEY = 54;

    private static final int FIRE_KEY = 53;

    /**
     * Negative key codes that keyPressed maps to the same five flags as the number keys.
     */
    private static final int NOKIA_UP_KEY = -1;

    private static final int NOKIA_DOWN_KEY = -2;

    private static final int NOKIA_LEFT_KEY = -3;

    private static final int NOKIA_RIGHT_KEY = -4;

    private static final int NOKIA_FIRE_KEY = -5;

    /**
     * The two soft keys set backPressed and cancelPressed and return early, so they never touch
     * the direction or fire flags.
     */
    private static final int SOFT_LEFT = -6;

    private static final int SOFT_RIGHT = -7;

    /**
     * Positive fadeMode values. paintFade draws only for these; 0 means no fade, and -1 to -3 are
     * the logo screen's phases in update.
     */
    private static final byte FADE_IN = 1;

    private static final byte FADE_OUT = 2;
	/**
	 * Vertical pitch of text lines in pixels. drawChar clips glyphs to 9 rows, so 3 pixels
	 * separate lines.
	 */
	private int lineHeight = 12;
	/**
	 * A tile is two cells wide and tall (24 against 12), so cellBits has mapWidth << 1 columns.
	 */
	private int tileWidth = 24;
	private int tileHeight = 24;
	/**
	 * Collision works on cells half a tile wide and tall. cellBits columns and bit rows are
	 * counted in these cells, so a tile covers a 2 by 2 group of them.
	 */
	private int cellWidth = 12;
	private int cellHeight = 12;
	/**
	 * Half of cellWidth. Pulls sparkle offsets back so they can land on either side of the tile.
	 */
	private int halfCellWidth = 6;
	private int halfCellHeight = 6;
	/**
	 * Shifting left by 4 multiplies by 16, so a speed of 48 moves 3 pixels per tick and -72 moves
	 * 4.5 pixels up.
	 */
	private int fixedShift = 4;                             ///< Fixed-point shift of the sub-pixel coordinates
	public String[] texts = null;                           ///< Array of loaded texts
	/**
	 * Resource name of the looping tune now playing, or null. playMusic uses it to skip restarting
	 * the same loop.
	 */
	public String currentMusic = null;
	private Player player = null;
	/**
	 * 1 means music is on. It is byte 0 of the settings record, and menu entries with action 11
	 * show texts[3] or texts[4] from it.
	 */
	public byte musicOn;
	private PuzzleWorld midlet;                             ///< A reference to the global variables of the game
	private Random random;
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set to screenHeight minus 15. drawSoftKeys fills the 13 rows from hudTop + 2 to the bottom
	 * edge, and menus, panels and message boxes centre themselves above hudTop.
	 */
	private int hudTop;
	private int screenState;                                ///< State of the game: 1 = in game, 3 = title screen
	private String language = "EN";
	/**
	 * Set by showNotify and cleared by hideNotify; run paints only while it is true.
	 */
	public boolean shown = false;
	/**
	 * When set, run leaves its loop, stops the music if it was on and notifies the midlet.
	 */
	public boolean exiting = false;
	private int edgeMarginX;                                 ///< Horizontal margin around the visible area
	private int edgeMarginY;                                 ///< Vertical margin around the visible area
	/**
	 * Six ASCII bytes, in the same layout as bytes 1-6 of the settings record and of each score
	 * entry. Name entry edits them in place.
	 */
	private byte[] playerName = new byte[6];
	// - CONTROLS -------------------------------------------------------------------
	private boolean upHeld;                                 ///< UP key was pressed
	private boolean leftHeld;                               ///< LEFT key was pressed
	private boolean rightHeld;                              ///< RIGHT key was pressed
	private boolean downHeld;                               ///< DOWN key was pressed
	private boolean fireHeld;                               ///< FIRE key was pressed
	/**
	 * Set while the left soft key is down. Each screen that acts on it clears it, so one press
	 * acts once even while the key stays held.
	 */
	private boolean backPressed;
	private boolean cancelPressed;                          ///< Cancel was pressed and/or is being held
	/**
	 * tryMove leaves its corrected fixed-point position here and isBlocked reads it, so both
	 * fields and deltaDy must be set before any isBlocked call.
	 */
	private int collisionX;                                 ///< Actor coordinates
	private int collisionY;                                 ///< Actor coordinates
	private int deltaDx;                                    ///< Change of movement until the obstacle
	private int deltaDy;                                    ///< Change of movement until the obstacle
	/**
	 * Toggles between 0 and 1 in updateWalkFrame. Animation steps advance only on 0, which is
	 * every second call.
	 */
	private int frameCount;
	/**
	 * Player top-left in pixels, always derived from playerFixedX and playerFixedY by shifting out
	 * fixedShift bits.
	 */
	private int playerX;
	private int playerY;
	private int groundX;                                  ///< Last position standing on the ground
	private int groundY;                             ///< Last position standing on the ground
	/**
	 * Last pixel column and row of the map, set by resetLevelState. Falling below levelBottom
	 * costs a life, and enemies below it are removed.
	 */
	private int levelRight;
	private int levelBottom;
	private int playerFixedX;
	private int playerFixedY;
	/**
	 * Player velocity in sixteenths of a pixel per tick. Walking tops out at ±48, tile 3 caps it
	 * at ±36, and a jump starts at -72.
	 */
	private int speedX;
	private int speedY;
	/**
	 * Row of the player sprite sheet; spriteSrcY is anim times tileHeight.
	 */
	private int anim;
	private int spriteSrcX;
	private int spriteSrcY;
	/**
	 * Counts down once per updatePlayer. While it is positive, bit 2 makes the player blink in
	 * paintGame and shots and contact cannot hit. The logo and title screens reuse it as a plain
	 * tick counter.
	 */
	private int timer;
	/**
	 * Ticks left of a push. While positive, updatePlayer ignores the keys and walks with the
	 * blocks, or just waits on a remote push.
	 */
	private int pushSteps;
	/**
	 * Set by loseLife. Once the death animation ends, the next updatePlayer respawns the player or
	 * ends the game. The title screen reuses it as the blink phase of the prompt.
	 */
	private boolean blinkOn;
	private boolean landing;
	private boolean facingRight;
	private boolean onGround;
	/**
	 * True when the current push was started from a distance with an item; the player then stays
	 * put while pushSteps counts down.
	 */
	private boolean remotePush;
	private int lives;
	private int score;
	/**
	 * Index into itemCounts of the selected item, or -1 when no slot is selectable.
	 */
	private int currentItem;
	/**
	 * Counts per item slot. Slot 0 also widens pushes, since maxBlocks is itemCounts[0] + 1. Slot
	 * 3 holding 2 or more lets a thrown type 0 shot start the barrier.
	 */
	private byte[] itemCounts = new byte[MAX_ITEMS];
	/**
	 * Pair index (slot >> 1) of the portal the player is standing on, or -1. checkPortals does not
	 * teleport again while the player stays on either end of that pair.
	 */
	private byte currentPortal;
	/**
	 * First slot the player entered since last landing. Stepping onto that slot again does nothing
	 * until a landing resets it to -1.
	 */
	private byte enteredPortal;
	/**
	 * Set while the camera glides to a new target after a respawn or teleport; update pauses
	 * gameplay until the camera arrives.
	 */
	private boolean cameraTracking;
	/**
	 * Shows the sparkle effect at the player when the current camera glide ends.
	 */
	private boolean effectOnArrival;
	/**
	 * Alternates the 1 and 2 pixel steps of the push walk, so eight steps cover exactly one cell.
	 */
	private boolean altStep = false;
	/**
	 * Overlay frame for tile 111; 0 draws the normal tile. updateSway moves it up and down between
	 * 0 and 2.
	 */
	private int swayFrame;
	private int overlayFrame;
	private int swayTick;
	private boolean swayRising;
	/**
	 * The sparkle effect: pixel position, ticks left, per-tick drift and animation frame. A
	 * drifting effect stops when its time runs out and then stays 12 more ticks.
	 */
	private int effectX;
	private int effectY;
	private byte effectTime;
	private byte effectDx;
	private byte effectDy;
	private byte effectFrame;
	private byte effectTick;
	/**
	 * The player's shot in fixed point; bulletX -1 means no shot. bulletKind 0 arcs under gravity,
	 * while kinds 1 and 2 fly flat.
	 */
	private int bulletX;
	private int bulletY;
	private int bulletDx;
	private int bulletDy;
	private byte bulletKind;
	private byte bulletAnim;
	private byte bulletTick;
	/**
	 * The single enemy shot in fixed point; -1 means none. Enemies fire only while it is -1, so at
	 * most one enemy shot flies at a time.
	 */
	private int enemyShotX;
	private int enemyShotY;
	private int enemyShotVx;
	private int enemyShotVy;
	/**
	 * Countdown shared by all enemies before any of them may fire again; it is reset to 200 to 319
	 * ticks after each shot.
	 */
	private int enemyFireDelay;
	private byte enemyShotFrame;
	private byte enemyShotTick;
	/**
	 * Selects the enemy shot's sprite row. stepEnemies sets it for type 25's sideways shot and
	 * clears it for the other shooters.
	 */
	private boolean aimedShot;
	/**
	 * Left pixel of the four-cell barrier strip, or -1 when there is none. probeStep counts its
	 * 4-tick advances from -1 up to 10.
	 */
	private int probeX;
	private int probeY;
	private byte probeStep;
	/**
	 * One entry per barrier cell; a negative entry means that cell is absent. A probeX of -1
	 * disables the whole barrier.
	 */
	private byte[] barrierFrames = new byte[4];
	/**
	 * Direction in which the barrier grows: true fills cells left to right from probeX, false
	 * right to left.
	 */
	private boolean probeForward;
	/**
	 * One row per frame set, used for types 21, 26 and 27 in that order. stepEnemies reads the
	 * shooting entries 12 to 15 only for types 21 and 26, so the -1 entries of row 2 are never
	 * drawn.
	 */
	private final byte[][] actorFrameTable = {{6, 9, 10, 13, 18, 19, 20, 21, 22, 23, 24, 25, 14, 15, 16, 17},
			{64, 68, 69, 73, 67, 68, 72, 73, 64, 65, 69, 70, 64, 65, 69, 70},
			{74, 76, 77, 79, 87, 87, 90, 90, 86, 87, 89, 90, -1, -1, -1, -1}};
	/**
	 * Scratch state of the actor stepEnemies is processing. It is loaded from the enemy arrays at
	 * the start of each step and written back at the end, and actorIndex is a field so removals
	 * inside the loop can step it back.
	 */
	public int actorIndex;
	public int actorX;
	public int previousX;
	public int actorY;
	public int fixedX;
	public int fixedY;
	public int cellColumn;
	public int cellRow;
	public int offsetAhead;
	public int offsetBase;
	public int offsetFar;
	public int offsetBack;
	public int frameSet;
	public byte actorType;
	public byte actorSlot;
	public byte actorState;
	public byte actorFlags;
	public byte velocityX;
	public byte velocityY;
	public byte frame;
	public byte reversedFlags;
	public byte animStep;
	public byte actorTimer;
	public boolean facingLeft;
	public boolean tallBody;
	public boolean turned;
	public boolean canJump;
	public boolean canLeap;
	public boolean cautious;
	public boolean chasing;
	public boolean busy;
	public boolean turnedLastStep;
	public boolean onScreen;
	public boolean nextFrame;
	public boolean actorOnGround;
	/**
	 * Copy of enemyFlags for the current actor. Bits 0-2 are the state, 0x10 the vertical bob
	 * direction, 0x20 facing left, 0x40 the animation direction, and bits 8-10 the animation step.
	 */
	public short packedState;
	/**
	 * Bit masks for the ground and wall probes. The sliding-block check also reuses cellMask to
	 * carry the new velocity, -12 or 12.
	 */
	public long cellMask;
	public long cellLimit;
	/**
	 * Second result of stepPatrol: the flags passed in, with bit 0x40 flipped if the frame bounced
	 * off a limit.
	 */
	private byte patrolFlags;
	/**
	 * Ticks until updateBlocks picks a random visible resting block to wobble (state 1); reset to
	 * 50 to 199 each time.
	 */
	private int wobbleDelay;
	/**
	 * Asks the next updateBlocks to run both its fall check and its match check, even if no block
	 * moved that tick.
	 */
	private boolean boardChanged;
	/**
	 * Ticks until a random portal pair is drawn from miscImage for 5 ticks, through sparkleIndex
	 * and sparkleTime.
	 */
	private int sparkleDelay;
	private byte sparkleIndex;
	private byte sparkleTime;
	/**
	 * 0 means normal control, 1 the death animation and 2 the item-use animation; updatePlayer
	 * runs updateActionAnimation while it is non-zero.
	 */
	private int animState;
	private int actionFrame;
	private int actionTick;
	/**
	 * Floating score numbers: position, value and ticks left. A plate starts at 40, and -1 marks
	 * an unused one.
	 */
	private int[] plateX = new int[MAX_PLATES];
	private int[] plateY = new int[MAX_PLATES];
	private short[] plateValue = new short[MAX_PLATES];
	private byte[] plateTimers = new byte[MAX_PLATES];
	/**
	 * True while a message trigger's text panel covers the game. update then only waits for back,
	 * cancel or fire.
	 */
	private boolean hintShown;
	private byte pickupFlash;                               ///< Frames left to flash the icon of the item just picked up
	private short pickupIconX;
	private short pickupIconY;
	/**
	 * Blocks collected by pushBlocks, nearest first. Three entries are enough, because
	 * collectItems stops adding to slot 0 at 2, so maxBlocks is at most 3.
	 */
	private byte[] pushedBlocks = new byte[3];
	/**
	 * Top-left of the view in map pixels. scrollCamera moves it toward cameraTargetX and
	 * cameraTargetY.
	 */
	private int areaX;
	private int areaY;
	private int maxCameraX;
	private int maxCameraY;
	/**
	 * Horizontal offset added to the camera target. It moves 3 pixels per tick toward the facing
	 * side, up to a quarter of the view width.
	 */
	private int cameraLead;
	private int cameraTargetX;
	private int cameraTargetY;
	/**
	 * Camera speed per axis, plus the distance needed to brake from that speed (1 + 2 + … +
	 * speed), both used by scrollCamera.
	 */
	private int cameraSpeedX;
	private int cameraSpeedY;
	private int cameraBrakeX;
	private int cameraBrakeY;
	/**
	 * Current level number. Level 0 gets no level notice, is not saved at its start and has its
	 * own result texts.
	 */
	private int level;
	/**
	 * Score and lives at the start of the level; initLevel restores them when the level is
	 * restarted.
	 */
	private int savedScore;
	private int savedLives;
	/**
	 * Milliseconds played in the level before lastStart. stopTimeNow adds the running stretch and
	 * markTime starts a new one, so the two must alternate.
	 */
	private long accumulatedTime;
	private long lastStart;
	private long nowTime;
	private boolean timeUp;
	/**
	 * Progress of the screen fade. The logo screen also uses it as its grey level, from 0 to 255.
	 */
	private int fadeLevel;
	private byte fadeMode;
	private boolean fadeToggle;
	/**
	 * Sprite sheets. loadImage only loads into a field that is still null, so a field must be set
	 * to null to force a reload.
	 */
	private Image fontImage;
	private Image arrowImage;
	private Image blocksImage;
	private Image frameImage;
	private Image enemyImage;
	private Image iconImage;
	private Image miscImage;
	/**
	 * Off-screen HUD strip, 24 pixels high. paintHud redraws it and paintGame copies it to the
	 * bottom of the screen.
	 */
	private Image footerImage;
	private Image barImage;
	private Graphics footerGraphics;
	/**
	 * Three tile sheets. A tile id's value divided by 64 chooses the sheet, and the low six bits
	 * choose the tile within it.
	 */
	private Image[] tileImages = new Image[3];
	private Image overlayImage;
	private Image digitImage;
	// - MAP ---------------------------------------------------------------------------------
	private byte[][] tileMap;
	/**
	 * One long per half-tile column, so mapWidth * 2 entries. Bit n set means cell row n is solid,
	 * so a column holds at most 64 rows. A mask such as 3L << row tests a tile-high pair of rows.
	 */
	private long[] cellBits;                                ///< Collision bits of each cell column
	/**
	 * Blocks in use. The block arrays are sized blockCount + enemyCount when a level loads, so
	 * every enemy can become a block.
	 */
	private int blockCount;
	private byte[] blockType;
	private byte[] blockState;
	private byte[] blockFrame;
	private byte[] blockTimer;
	private byte[] blockEntrySlot;
	private int[] blockX;
	private int[] blockY;
	private byte[] visibleBlocks;
	private byte[] activeBlocks;
	private int visibleBlockCount;
	private int activeBlockCount;
	/**
	 * Triggers: type 13 ends the level, type 14 turns flying enemies, and type 15 shows a text
	 * once.
	 */
	private int triggerCount;
	private byte[] triggerTypes;
	private byte[] triggerParams;
	private int[] triggerX;
	private int[] triggerY;
	private int enemyCount;
	private byte[] enemyKind;
	private byte[] actorFrames;
	private byte[] enemyVelocityX;
	private byte[] enemyVelocityY;
	private byte[] enemyTimers;
	private short[] enemyFlags;
	private int[] enemyFixedX;
	private int[] enemyFixedY;
	/**
	 * Pickups, with positions in fixed point. itemTypes counts from 30, so type 30 is item slot 0.
	 */
	private int itemCount;
	private byte[] itemTypes;
	private int[] itemX;
	private int[] itemY;
	/**
	 * Enemies within the view plus the edge margins. Only these are stepped by stepEnemies and
	 * drawn by paintEnemies.
	 */
	private byte[] activeActors;
	private int activeActorCount;
	private byte[] visibleItems;
	private int visibleItemCount;
	private int spawnX;
	private int spawnY;
	/**
	 * Set once no block of type 9 or lower is left, after tile 2 has been turned into tile 1.
	 */
	private boolean allCleared;
	/**
	 * Level time limit in milliseconds. Passing it sets timeUp, which enrages type 23, and leaves
	 * no time bonus.
	 */
	private long deadlineMillis;
	/**
	 * Points added per block in a vanishing chain. It starts at 10 and doubles up to 160, and
	 * pushes, item 6 and turning an enemy into a block reset it.
	 */
	private short chainBonus;
	/**
	 * Used portal slots: the two player-placed slots plus those read from the level.
	 */
	private byte portalCount;
	private int[] portalX = new int[MAX_PORTALS];
	private int[] portalY = new int[MAX_PORTALS];
	/**
	 * Map size in tiles. cellBits has twice as many columns, and each tile row spans two bit rows.
	 */
	private int mapWidth;
	private int mapHeight;
	/**
	 * Visible area in pixels: the full screen width, and the screen height less the 24-pixel HUD.
	 */
	private int viewWidth;
	private int viewHeight;
	private int viewTilesX;
	private int viewTilesY;
	/**
	 * The tile buffer wraps around: map tile (column, row) is drawn into slot (column mod
	 * bufferTilesX, row mod bufferTilesY).
	 */
	private int bufferWidth;
	private int bufferHeight;
	private int bufferTilesX;
	private int bufferTilesY;
	/**
	 * When true the buffer has one spare tile row and column; otherwise it has three.
	 */
	private boolean compactBuffer;
	/**
	 * Tile id now drawn in each buffer slot, or -1 when empty, so refreshTile redraws only slots
	 * whose tile changed.
	 */
	private byte[][] bufferTiles;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Image splashImage;                                 ///< The logo at start-up, then the title picture
	/**
	 * Counts down from 18 to 0 during a menu or panel slide and indexes easeTable through
	 * easeValue.
	 */
	private int slideStep;
	/**
	 * 0 idle, 1 sliding in, 2 sliding out. animAction picks what happens when a slide-out ends: 0
	 * acts, 1 goes back.
	 */
	private byte animMode;
	private byte animAction;
	// easing curve for menu slide animation, scaled to 256
	private final short[] easeTable = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
	private boolean gamePaused = false;
	/**
	 * Player-controlled camera mode. Gameplay pauses, and the direction keys move the camera
	 * target 12 pixels per tick.
	 */
	private boolean lookAround = false;
	private boolean menuOpen = false;
	/**
	 * Shows the arrow prompt, and on the title and game screens lets cancel open the menu.
	 */
	private boolean awaitingInput = false;
	private String[] menuText;
	private byte[] menuActions;
	/**
	 * 0 is the title menu, 1 the in-game menu and 2 the language menu.
	 */
	private byte menuCode;
	private byte menuSelection;
	private byte menuItemCount;
	/**
	 * Menu rows that fit above hudTop at 19 pixels each, set in initGame.
	 */
	private byte menuRows;
	private byte menuScroll;
	/**
	 * Ticks left of the notice box. Name entry reuses it as the counter of the cursor blink.
	 */
	private byte noticeTimer;
	private byte noticeMode;
	private String noticeText;
	private int menuTop;
	private int menuWidth;
	/**
	 * Result text, with '#' marking line ends; drawResultBox measures it into resultBoxWidth and
	 * resultBoxHeight.
	 */
	private String resultText;
	private int resultBoxWidth;
	private int resultBoxHeight;
	/**
	 * Screen and menu state kept by showTextPanel so that restorePreviousScreen can return to
	 * them.
	 */
	private int savedScreenState;
	/**
	 * Text panel geometry: top edge, first shown line, lines beyond those that fit, panel width,
	 * and the measured top of the text.
	 */
	private int panelTop;
	private int scrollLine;
	private int maxScrollLine;
	private int textPanelWidth;
	private boolean savedMenuOpen;
	private String panelText;
	private int textTop;
	/**
	 * Copy of the high-score record, held from startNameEntry until the new entry is written back.
	 */
	private byte[] scoreTable;
	private byte cursorPos;
	private byte scoreRank;
	/**
	 * Selected character in the 10 by 4 name grid, 0 to 39 row by row.
	 */
	private byte gridIndex;
	private int nameX;
	private int nameY;
	private int gridX;
	private int gridY;
	private boolean cursorBlinkOn;
	/**
	 * Argument given to showResult: the level to go to, or 0 or less for a loss (-1 when the lives
	 * run out).
	 */
	private int nextLevel;
	private byte infoPage = 0;
	/**
	 * Parallel to iconIndices: the same index pairs a text with an item, and -1 stands for no item.
	 * Indices into texts, one per page of the item-info screen; iconIndices must keep the same
	 * length (11).
	 */
	private short[] infoPageTexts = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
	private byte[] iconIndices = {-1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};
	/**
	 * 0, 1 or another value from showConfirm; it chooses the prompt text and what
	 * applyConfirmChoice does.
	 */
	private byte confirmKind;

	/**
	 * Loads the string table from the given resource.
	 */
	public final void loadStrings(String resource) {
		DataInputStream stream = null;
		// Cleared first, so if reading fails before the new array exists, showErrorAndExit sees no
		// table rather than the previous language's table.
		texts = null;
		try {
			// The resource holds a 16-bit count followed by that many readUTF strings. Any read
			// error, including a missing resource, goes to showErrorAndExit.
			stream = new DataInputStream(getClass().getResourceAsStream(resource));
			short count = stream.readShort();
			texts = new String[count];
			for (int i = 0; i < count; i++) {
				texts[i] = stream.readUTF();
			}
		} catch (Exception e) {
			showErrorAndExit();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Plays a MIDI resource; a looping tune that is already playing is left running.
	 */
	private final void playMusic(String resource, int volume, boolean loop) {
		// A looping request for the tune already named in currentMusic returns at once; a one-shot
		// request always stops whatever plays and starts over.
		if (loop) {
			if (currentMusic != null && currentMusic.compareTo(resource) == 0) {
				return;
			}
		} else {
			currentMusic = null;
		}
		stopMidi();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
			// A loop count of -1 makes the MMAPI Player repeat without end.
			player.setLoopCount(loop ? -1 : 1);
			player.realize();
			try {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					// volume is on a 0 to 4 scale, since VolumeControl levels run from 0 to 100;
					// the callers here pass 3, giving 75. A player without the control just keeps
					// its default level.
					control.setLevel(volume * 25);
				}
			} catch (Exception e) {
			}
			player.prefetch();
			player.start();
			// currentMusic names only looping tunes, so a later looping request for a one-shot
			// resource starts it again. Any failure above leaves the music silent without a
			// report.
			currentMusic = loop ? resource : null;
			try {
				Thread.sleep(250L);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	private final void stopMidi() {
		// Stops, frees and closes the player in that order. A failure at any step is ignored and
		// the reference is dropped anyway.
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				try {
					Thread.sleep(250L);
				} catch (Exception e) {
				}
			} catch (Exception e) {
			}
			player = null;
		}
		// Cleared even when there is no player, so the next looping playMusic never skips.
		currentMusic = null;
	}

	public PuzzleCanvas(PuzzleWorld midlet) {
		this.midlet = midlet;
		// The default language table loads first, so showErrorAndExit has texts[44] if any later
		// start-up step fails.
		loadStrings(language + ".dat");

		musicOn = 1;
		random = new Random(System.currentTimeMillis());
		screenWidth = getWidth();
		screenHeight = getHeight();
		hudTop = (screenHeight - 2 - 9) - 4;
		// The view is the screen minus the 24-pixel footer, and compact mode keeps one spare
		// buffer tile.
		setViewport(screenWidth, screenHeight - 24, true);

		// Load title image, used at startup
		splashImage = loadImage(splashImage, "/logo.png");
		// fadeMode -1 starts the logo fade-in handled by update. SCREEN_LOGO then leads to state 0
		// and initGame once the logo has faded out.
		fadeLevel = 0;
		fadeMode = -1;
		screenState = SCREEN_LOGO;
	}

	private final void showErrorAndExit() {
		// Index 44 is used only when the table is loaded and long enough; otherwise the alert has
		// no text.
		Alert alert = new Alert("Error", texts != null && texts.length > 44 ? texts[44] : null, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		midlet.display.setCurrent(alert, this);
		// Wait for the fire key before closing the application
		while (!fireHeld) {
			try {
				Thread.sleep(50L);
			} catch (Exception ie) {
			}
		}
		midlet.destroyApp(true);
	}

	/**
	 * Stops the music and accounts the elapsed time when the canvas is hidden.
	 */
	public void hideNotify() {
		// shown is set true by showNotify, so here it marks a canvas that was visible. Hiding it
		// while musicOn is 1 stops the music and turns the sound setting off.
		if (shown) {
			shown = false;
			if (musicOn == 1) {
				stopMidi();
				musicOn = 0;
			}
		}
		// gamePaused makes the time accounting run only once until the flag is cleared again.
		if (!gamePaused) {
			gamePaused = true;
			// Adds the time since lastStart to accumulatedTime. Showing the canvas again does not
			// call markTime; update calls it when fire or back ends the pause.
			stopTimeNow();
		}
	}

	/**
	 * Refreshes the sound menu entry and marks the canvas as shown.
	 */
	public void showNotify() {
		// Menu entries with action 11 show texts[3] when musicOn is 1 and texts[4] otherwise.
		if (!shown) {
			if (menuText != null) {
				for (int i = 0; i < menuItemCount; i++) {
					if (menuActions[i] == 11) {
						menuText[i] = texts[musicOn == 1 ? 3 : 4];
					}
				}
			}
		}
		shown = true;
	}

	public void run() {
		// Starts true so the first loop paints even if update reports no change.
		boolean redraw = true;
		while (!exiting) {
			long frameStart = System.currentTimeMillis();
			// update runs twice per loop, and a paint happens at most once between the two
			// runs. The paint is made only while the canvas is shown, and serviceRepaints waits
			// for it to finish.
			boolean changed = redraw | update();
			if (shown && changed) {
				changed = false;
				repaint();
				serviceRepaints();
			}
			redraw = changed | update();
			// Keep each frame at about 62 ms
			long frameTime = System.currentTimeMillis() - frameStart + 10L;
			if (frameTime < 62L) {
				try {
					Thread.sleep(62L - frameTime);
				} catch (Exception e) {
				}
			}
		}
		// On exit, the music is stopped only if it was on, then the midlet is told it has ended.
		if (musicOn == 1) {
			stopMidi();
		}
		midlet.notifyDestroyed();
	}

	private final void initGame() {
		// Each menu row takes 19 pixels after 20 pixels of hudTop are kept free; for example,
		// hudTop 193 gives 173 / 19 = 9 rows.
		menuRows = (byte) ((hudTop - 20) / 19);
		fontImage = loadImage(fontImage, "/font.png");
		loadImages();
		// Open the RMS Record Store for the settings and high-scores.
		boolean firstRun = initSaveStore();
		String previousLanguage = language;
		loadSettings();
		// The settings record may name another language, so the table is reloaded only when it
		// differs from the one the constructor loaded.
		if (previousLanguage.compareTo(language) != 0) {
			loadStrings(language + ".dat");
		}
		digitImage = loadImage(digitImage, "/numbers.png");
		arrowImage = loadImage(arrowImage, "/arrows.png");
		frameImage = loadImage(frameImage, "/merlin.png");
		iconImage = loadImage(iconImage, "/items.png");
		footerImage = Image.createImage(screenWidth, 24);
		footerGraphics = footerImage.getGraphics();
		createBuffer();
		// Each margin is half of what a 576 by 480 area adds around the view; a 176-wide view
		// gives (576 - 176) >> 1 = 200.
		edgeMarginX = (576 - viewWidth) >> 1;
		edgeMarginY = (480 - viewHeight) >> 1;
		if (edgeMarginX < (tileWidth << 2)) { // At least 4 tiles wide.
			edgeMarginX = tileWidth << 2;
		}
		if (edgeMarginY < (tileHeight << 1)) { // At least 2 tiles high.
			edgeMarginY = tileHeight << 1;
		}
		// clearLevel resets every level array before the warm-up run below.
		clearLevel();
		// Placeholder images for the run below
		for (int i = 0; i < 3; i++) {
			tileImages[i] = Image.createImage(1, 1);
		}
		overlayImage = Image.createImage(1, 1);
		blocksImage = Image.createImage(1, 1);
		enemyImage = Image.createImage(1, 1);
		miscImage = Image.createImage(1, 1);
		barImage = Image.createImage(1, 1);

		// Game data, sprites, and map
		loadLevel(-1, false);
		resetLevelState(false);

		// These lives and item values only apply during the warm-up run. clearLevel follows
		// the run.
		lives = 99;
		itemCounts[3] = 2;
		currentItem = 3;

		// Run the game logic for 500 frames without drawing
		fireHeld = true;
		// Fire is held only on the first pass. After that, downHeld is set on every pass, so
		// updatePlayer keeps calling cycleItem whenever no other key applies. Nothing is drawn
		// during these 500 ticks.
		for (int i = 0; i < 500; i++) {
			updateSway();
			updateBlocks();
			updateBullets();
			leftHeld = false;
			upHeld = false;
			rightHeld = false;
			downHeld = !fireHeld;
			updatePlayer();
			fireHeld = false;
			stepEnemies();
			scrollCamera();
		}
		// The warm-up leaves no level data behind; the real level is loaded by startLevel.
		clearLevel();

		// The placeholders are dropped so that startLevel's loadImages loads the real sheets;
		// loadImage skips any field that is not null.
		for (int i = 0; i < 3; i++) {
			tileImages[i] = null;
		}
		overlayImage = null;
		blocksImage = null;
		enemyImage = null;
		miscImage = null;
		barImage = null;

		noticeTimer = 0;

		fireHeld = false;
		upHeld = false;
		downHeld = false;
		rightHeld = false;

		// On a first run the language menu comes first, and its choice leads to showTitle.
		if (firstRun) {
			cancelPressed = false;
			backPressed = false;
			screenState = SCREEN_LANGUAGE;
			buildMenu((byte) 2);
		} else {
			showTitle();
		}
	}

	private final boolean initSaveStore() {
		// Record 1 holds the settings, record 2 the high-score table and
		// record 3 the saved game. A store without three records is rebuilt.
		boolean firstRun = false;
		try {
			RecordStore rs = null;
			int records = -1;
			// At first attempt, empty open = create store
			try {
				// Opening with create set makes an empty store if none exists. If opening fails,
				// records stays -1 and the rebuild below runs.
				rs = RecordStore.openRecordStore("PWData", true);
				records = rs.getNumRecords();
			} catch (Exception ie) {
			}

			if (records != 3) {
				firstRun = true;
				// A store with some records, but not three, is deleted and recreated; an empty
				// store is filled in place.
				if (records != 0) {
					if (rs != null) {
						rs.closeRecordStore();
					}
					RecordStore.deleteRecordStore("PWData");
					rs = RecordStore.openRecordStore("PWData", true);
				}
				// One 110-byte buffer serves all three records; each addRecord copies only the
				// first n bytes of it.
				byte[] record = new byte[110];
				record[0] = musicOn;
				// Initial player name and language
				writeString(record, 1, " FDG  ");
				writeString(record, 7, language);
				// RecordStore gives a fresh store the ids 1, 2, 3 in the order records are added.
				// That order is why the settings, high-score and saved-game records have the ids
				// the readers expect. The settings record is 9 bytes: the sound flag, the 6-byte
				// player name and the 2-byte language.
				rs.addRecord(record, 0, 9);
				int offset = 0;
				// First 10 scores
				for (int i = 0; i < 10; i++) {
					// Each entry takes 11 bytes: a 4-byte score, the 6-byte name and the level byte.
					// Ten entries fill exactly 110 bytes, and the scores run 1000, 900 down to
					// 100.
					offset = offset + writeIntToBytes(record, offset, (10 - i) * 100);
					offset = offset + writeString(record, offset, " FDG  ");
					record[offset++] = 1;
				}
				rs.addRecord(record, 0, 110);
				// Empty saved game
				record[0] = 0;
				rs.addRecord(record, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			showErrorAndExit();
		}
		return firstRun;
	}

	// Writes the value as four big-endian bytes
	private int writeIntToBytes(byte[] bytes, int offset, int value) {
		// Writes the most significant byte first, matching readIntFromBytes and
		// DataOutputStream.writeInt. Returns 4 so callers can add it to their offset.
		int shift = 24;
		for (int i = 0; i < 4; i++) {
			bytes[offset + i] = (byte) (0xff & value >>> shift);
			shift -= 8;
		}
		return 4;
	}

	// Reads four big-endian bytes as an int
	private int readIntFromBytes(byte[] bytes, int offset) {
		int shift = 24;
		int result = 0;
		for (int i = 0; i < 4; i++) {
			// Each byte is sign-extended when promoted, so it is shifted into place and masked
			// with 0xff at the same position. For example, byte -1 at shift 0 yields 0xff, not -1.
			result |= 0xff << shift & bytes[offset + i] << shift;
			shift -= 8;
		}
		return result;
	}

	// Load the settings record (1)
	private final void loadSettings() {
		// Layout: byte 0 is the sound flag, bytes 1 to 6 the name, and bytes 7 and 8 the language
		// code.
		byte[] data = readRecord(1);
		musicOn = data[0];
		System.arraycopy(data, 1, playerName, 0, 6);
		// Copy language
		language = readString(data, 7, 2);
	}

	// Save the settings
	private final void saveSettings() {
		// The buffer is 11 bytes although only 9 are filled; the last two stay 0, and loadSettings
		// never reads them.
		byte[] data = new byte[11];
		data[0] = musicOn;
		System.arraycopy(playerName, 0, data, 1, 6);
		writeString(data, 7, language);
		writeRecord(1, data);
	}

	// Save the game state record (3)
	private final void saveGameState() {
		ByteArrayOutputStream byteStream = null;
		DataOutputStream dataStream = null;
		try {
			byteStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(byteStream);

			// The field order here must match loadGameState exactly; adding or moving a field
			// needs the same change in both methods.
			dataStream.writeByte(level);
			dataStream.writeByte(lives);
			dataStream.writeByte(savedLives);
			dataStream.writeInt(score);
			dataStream.writeInt(savedScore);
			// The cast keeps the low 32 bits, which holds about 24 days of play time in
			// milliseconds.
			dataStream.writeInt((int) accumulatedTime);
			dataStream.writeBoolean(timeUp);
			dataStream.writeInt(playerX);
			dataStream.writeInt(playerY);
			dataStream.writeInt(groundX);
			dataStream.writeInt(groundY);
			dataStream.writeInt(playerFixedX);
			dataStream.writeInt(playerFixedY);
			// writeByte keeps only the low 8 bits; player speeds stay between -72 and 48, so they
			// fit.
			dataStream.writeByte(speedX);
			dataStream.writeByte(speedY);
			dataStream.writeInt(anim);
			dataStream.writeInt(spriteSrcX);
			dataStream.writeInt(spriteSrcY);
			dataStream.writeInt(timer);
			dataStream.writeByte(pushSteps);
			dataStream.writeBoolean(remotePush);
			dataStream.writeBoolean(blinkOn);
			dataStream.writeBoolean(landing);
			dataStream.writeBoolean(facingRight);
			dataStream.writeBoolean(onGround);
			dataStream.writeInt(animState);
			dataStream.writeInt(actionFrame);
			dataStream.writeInt(actionTick);
			dataStream.writeByte(currentPortal);
			dataStream.writeByte(enteredPortal);
			dataStream.writeByte(currentItem);

			for (int i = 0; i < MAX_ITEMS; i++) {
				dataStream.writeByte(itemCounts[i]);
			}

			dataStream.writeByte(effectTime);
			dataStream.writeInt(effectX);
			dataStream.writeInt(effectY);
			dataStream.writeByte(effectDx);
			dataStream.writeByte(effectDy);
			dataStream.writeByte(bulletKind);
			dataStream.writeInt(bulletX);
			dataStream.writeInt(bulletY);
			dataStream.writeInt(bulletDx);
			dataStream.writeInt(bulletDy);
			dataStream.writeInt(enemyShotX);
			dataStream.writeInt(enemyShotY);
			dataStream.writeInt(enemyShotVx);
			dataStream.writeInt(enemyShotVy);
			dataStream.writeBoolean(aimedShot);
			dataStream.writeInt(probeX);
			dataStream.writeInt(probeY);
			dataStream.writeByte(probeStep);

			for (int i = 0; i < 4; i++) {
				dataStream.writeByte(barrierFrames[i]);
			}
			dataStream.writeBoolean(probeForward);
			// Only the two player-placed portals are saved; on resume, loadLevel reads the level's
			// own portals again.
			dataStream.writeInt(portalX[0]);
			dataStream.writeInt(portalY[0]);
			dataStream.writeInt(portalX[1]);
			dataStream.writeInt(portalY[1]);
			// Array lengths are written before any contents so that loadGameState can allocate
			// before reading. Lengths come from the arrays and counts from the live totals, and
			// both are needed.
			dataStream.writeInt(visibleBlocks.length);
			dataStream.writeInt(activeActors.length);
			dataStream.writeInt(visibleItems.length);

			dataStream.writeInt(activeBlocks.length);
			dataStream.writeInt(blockType.length);
			dataStream.writeInt(enemyKind.length);
			dataStream.writeInt(itemTypes.length);

			dataStream.writeInt(spawnX);
			dataStream.writeInt(spawnY);
			dataStream.writeShort(chainBonus);

			// Only the blockCount live entries are written; slots past it come back zeroed on
			// load.
			dataStream.writeInt(blockCount);
			for (int i = 0; i < blockCount; i++) {
				dataStream.writeByte(blockType[i]);
				dataStream.writeByte(blockState[i]);
				dataStream.writeByte(blockFrame[i]);
				dataStream.writeByte(blockTimer[i]);
				dataStream.writeByte(blockEntrySlot[i]);
				dataStream.writeInt(blockX[i]);
				dataStream.writeInt(blockY[i]);
			}
			dataStream.writeInt(activeBlockCount);
			for (int i = 0; i < activeBlockCount; i++) {
				dataStream.writeByte(activeBlocks[i]);
			}

			dataStream.writeInt(enemyCount);
			for (int i = 0; i < enemyCount; i++) {
				dataStream.writeByte(enemyKind[i]);
				dataStream.writeShort(enemyFlags[i]);
				dataStream.writeByte(actorFrames[i]);
				dataStream.writeByte(enemyVelocityX[i]);
				dataStream.writeByte(enemyVelocityY[i]);
				dataStream.writeByte(enemyTimers[i]);
				dataStream.writeInt(enemyFixedX[i]);
				dataStream.writeInt(enemyFixedY[i]);
			}

			dataStream.writeInt(itemCount);
			for (int i = 0; i < itemCount; i++) {
				dataStream.writeByte(itemTypes[i]);
				dataStream.writeInt(itemX[i]);
				dataStream.writeInt(itemY[i]);
			}
			// Record 3 replaces the one-byte empty marker, so hasSavedGame reports a save from now
			// on.
			writeRecord(3, byteStream.toByteArray());
		} catch (Exception e) {
			showErrorAndExit();
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (Exception ignore) {
				}
				dataStream = null;
			}
			if (byteStream != null) {
				try {
					byteStream.close();
				} catch (Exception ignore) {
				}
				byteStream = null;
			}
		}
	}

    private final void loadGameState()
    {
        // clearLevel runs first so that every field not in the record starts from its cleared
        // value; loadLevel(level, true) later adds the map, triggers and level portals.
        clearLevel();
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(readRecord(3));
            dataStream = new DataInputStream(byteStream);
            level = dataStream.readByte();
            lives = dataStream.readByte();
            savedLives = dataStream.readByte();
            score = dataStream.readInt();
            savedScore = dataStream.readInt();
            accumulatedTime = dataStream.readInt();
            timeUp = dataStream.readBoolean();
            playerX = dataStream.readInt();
            playerY = dataStream.readInt();
            groundX = dataStream.readInt();
            groundY = dataStream.readInt();
            playerFixedX = dataStream.readInt();
            playerFixedY = dataStream.readInt();
            speedX = dataStream.readByte();
            speedY = dataStream.readByte();
            anim = dataStream.readInt();
            spriteSrcX = dataStream.readInt();
            spriteSrcY = dataStream.readInt();
            timer = dataStream.readInt();
            pushSteps = dataStream.readByte();
            remotePush = dataStream.readBoolean();
            blinkOn = dataStream.readBoolean();
            landing = dataStream.readBoolean();
            facingRight = dataStream.readBoolean();
            onGround = dataStream.readBoolean();
            animState = dataStream.readInt();
            actionFrame = dataStream.readInt();
            actionTick = dataStream.readInt();
            currentPortal = dataStream.readByte();
            enteredPortal = dataStream.readByte();
            currentItem = dataStream.readByte();
            for(int index = 0; index < MAX_ITEMS; index++)itemCounts[index] = dataStream.readByte();
            effectTime = dataStream.readByte();
            effectX = dataStream.readInt();
            effectY = dataStream.readInt();
            effectDx = dataStream.readByte();
            effectDy = dataStream.readByte();
            bulletKind = dataStream.readByte();
            bulletX = dataStream.readInt();
            bulletY = dataStream.readInt();
            bulletDx = dataStream.readInt();
            bulletDy = dataStream.readInt();
            enemyShotX = dataStream.readInt();
            enemyShotY = dataStream.readInt();
            enemyShotVx = dataStream.readInt();
            enemyShotVy = dataStream.readInt();
            aimedShot = dataStream.readBoolean();
            probeX = dataStream.readInt();
            probeY = dataStream.readInt();
            probeStep = dataStream.readByte();
            // The 4 matches the barrierFrames length.
            for(int index = 0; index < 4; index++)barrierFrames[index] = dataStream.readByte();
            probeForward = dataStream.readBoolean();
            // Only the first two portal positions are stored. The other portals keep their current
            // values.
            portalX[0] = dataStream.readInt();
            portalY[0] = dataStream.readInt();
            portalX[1] = dataStream.readInt();
            portalY[1] = dataStream.readInt();
            // Each array length is read before any contents. A negative length throws and ends in
            // the error path. These four arrays are allocated here; of their contents only
            // activeBlocks' entries are read from the record, below.
            visibleBlocks = new byte[dataStream.readInt()];
            activeActors = new byte[dataStream.readInt()];
            visibleItems = new byte[dataStream.readInt()];
            activeBlocks = new byte[dataStream.readInt()];
            // One slot count sizes all seven parallel block arrays, so they always share an index
            // range.
            int blockSlots = dataStream.readInt();
            blockType = new byte[blockSlots];
            blockState = new byte[blockSlots];
            blockFrame = new byte[blockSlots];
            blockTimer = new byte[blockSlots];
            blockEntrySlot = new byte[blockSlots];
            blockX = new int[blockSlots];
            blockY = new int[blockSlots];
            int enemySlots = dataStream.readInt();
           enemyKind = new byte[enemySlots];
            enemyFlags = new short[enemySlots];
            actorFrames = new byte[enemySlots];
            enemyVelocityX = new byte[enemySlots];
            enemyVelocityY = new byte[enemySlots];
            enemyTimers = new byte[enemySlots];
            enemyFixedX = new int[enemySlots];
            enemyFixedY = new int[enemySlots];
            int itemSlots = dataStream.readInt();
            itemTypes = new byte[itemSlots];
            itemX = new int[itemSlots];
            itemY = new int[itemSlots];
            spawnX = dataStream.readInt();
            spawnY = dataStream.readInt();
            chainBonus = dataStream.readShort();
            // The live count is both the loop bound and the stored blockCount. It must not exceed
            // blockSlots, or the loop throws and the error path runs. The same holds for the
            // active, enemy and item counts below.
            int blockTotal = blockCount = dataStream.readInt();
            for(int index = 0; index < blockTotal; index++)
            {
                blockType[index] = dataStream.readByte();
                blockState[index] = dataStream.readByte();
                blockFrame[index] = dataStream.readByte();
                blockTimer[index] = dataStream.readByte();
                blockEntrySlot[index] = dataStream.readByte();
                blockX[index] = dataStream.readInt();
                blockY[index] = dataStream.readInt();
            }
            int activeTotal = activeBlockCount = dataStream.readInt();
            for(int index = 0; index < activeTotal; index++)activeBlocks[index] = dataStream.readByte();
            int enemyTotal = enemyCount = dataStream.readInt();
            for(int index = 0; index < enemyTotal; index++)
            {
                enemyKind[index] = dataStream.readByte();
                enemyFlags[index] = dataStream.readShort();
                actorFrames[index] = dataStream.readByte();
                enemyVelocityX[index] = dataStream.readByte();
                enemyVelocityY[index] = dataStream.readByte();
                enemyTimers[index] = dataStream.readByte();
                enemyFixedX[index] = dataStream.readInt();
                enemyFixedY[index] = dataStream.readInt();
            }
            int itemTotal = itemCount = dataStream.readInt();
            for(int index = 0; index < itemTotal; index++)
            {
                itemTypes[index] = dataStream.readByte();
                itemX[index] = dataStream.readInt();
                itemY[index] = dataStream.readInt();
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

    private final boolean hasSavedGame()
    {
        boolean found = false;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("PWData", false);
            // A record of one byte or less is the empty marker written by initSaveStore and
            // clearSaveFlag.
            if(store.getRecordSize(3) <= 1)found = false;
            else found = true;
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            // A store left open by a failed read or write cannot be deleted, so it is closed first.
            try{store.closeRecordStore();}
            catch(Exception ignored){}
            // Any failure deletes the store, so the next initSaveStore rebuilds it with default
            // records.
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
        return found;
    }

    private final void clearSaveFlag()
    {
        // A single zero byte marks the save slot as empty.
        writeRecord(3, new byte[1]);
    }

    private final byte[] readRecord(int id)
    {
        // data stays null only when the read failed and showErrorAndExit has returned.
        byte[] data = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("PWData", false);
            data = store.getRecord(id);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try{store.closeRecordStore();}
            catch(Exception ignored){}
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
        return data;
    }

    private final void writeRecord(int id, byte[] data)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("PWData", false);
            // setRecord replaces the whole record, so its size can change, as it does between the
            // one-byte empty save and a full one.
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            try{store.closeRecordStore();}
            catch(Exception ignored){}
            try{RecordStore.deleteRecordStore("PWData");}
            catch(Exception ignored){}
            showErrorAndExit();
        }
    }

    private final void repaintNow()
    {
        // Paints the SCREEN_WAIT message box synchronously, then restores the state, so the slow
        // loading that callers do next happens behind that box.
        int savedState = screenState;
        screenState = SCREEN_WAIT;

        repaint();
        serviceRepaints();
        screenState = savedState;
    }

    /**
     * Key handlers only set or clear flags and take no action. The game clears a flag itself once
     * it has acted on the press.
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
        // Number keys and direction keys share flags, so if both are held and one is released, the
        // flag clears while the other key is still down.
        if(key == UP_KEY)upHeld = true;
        else if(key == DOWN_KEY)downHeld = true;
        else if(key == LEFT_KEY)leftHeld = true;
        else if(key == RIGHT_KEY)rightHeld = true;
        else if(key == FIRE_KEY)fireHeld = true;
        else if(key == NOKIA_UP_KEY)upHeld = true;
        else if(key == NOKIA_DOWN_KEY)downHeld = true;
        else if(key == NOKIA_LEFT_KEY)leftHeld = true;
        else if(key == NOKIA_RIGHT_KEY)rightHeld = true;
        else if(key == NOKIA_FIRE_KEY)fireHeld = true;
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
        else if(key == NOKIA_UP_KEY)upHeld = false;
        else if(key == NOKIA_DOWN_KEY)downHeld = false;
        else if(key == NOKIA_LEFT_KEY)leftHeld = false;
        else if(key == NOKIA_RIGHT_KEY)rightHeld = false;
        else if(key == NOKIA_FIRE_KEY)fireHeld = false;
    }

    /**
     * Draw order sets layering: background, portals, blocks, items, player, enemies, sprites,
     * floating numbers, fade, then the footer and dialogs on top.
     */
    private final void paintGame(Graphics graphics)
    {
        // Lays down the wrapped tile buffer with the view's top-left at areaX, areaY; every later
        // sprite uses the same camera offset.
        drawBuffer(graphics, areaX, areaY);

        for(int index = 0; index < portalCount; index++)
        {
            if(portalX[index] != -1)
            {
                // Portals come in pairs (index >> 1). The pair equal to sparkleIndex is drawn from
                // miscImage instead of enemyImage.
                if((index >> 1) != sparkleIndex)
                    drawRegion(graphics, enemyImage, 264, 96 + ((index >> 1) * tileHeight), tileWidth, tileHeight, (portalX[index] - areaX), (portalY[index] - areaY));
                else
                    drawRegion(graphics, miscImage, 29, 0, tileWidth, tileHeight, (portalX[index] - areaX), (portalY[index] - areaY));
            }
        }

        paintBlocks(graphics, areaX, areaY);
        paintItems(graphics, areaX, areaY);

        // Bit 2 of timer hides the player for 4 ticks out of every 8, so it blinks.
        if(!effectOnArrival && (timer & 4) == 0)paintPlayer(graphics, areaX, areaY);

        paintEnemies(graphics, areaX, areaY);
        paintSprites(graphics, areaX, areaY);

        for(int index = 0; index < MAX_PLATES; index++)
        {
            // The number rises as its timer falls. Timer 40 draws at plateY, and timer 10
            // draws (40 - 10) / 3 = 10 pixels higher.
            if(plateTimers[index] > 0)
                drawNumber(plateValue[index], graphics, plateX[index] - areaX, (plateY[index] - ((40 - plateTimers[index]) / 3)) - areaY, true);
        }

        // The footer and the message boxes are drawn after the fade, so they stay visible through
        // it.
        if(fadeMode > 0)paintFade(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(footerImage, 0, screenHeight - 24, 20);

        // Bit 2 of pickupFlash blinks the frame over the picked item's HUD slot, 4 ticks on and 4
        // off.
        if((pickupFlash & 4) != 0)
            drawRegion(graphics, iconImage, 175, 0, 16, 16, pickupIconX, pickupIconY);

        // The pause box takes precedence over a notice, and a notice is hidden while a menu is
        // open.
        if(gamePaused)
            drawMessageBox(graphics, texts[25], (byte)0, 0);
        else if(!menuOpen && noticeTimer > 0)
            drawMessageBox(graphics, noticeText, noticeMode, 0);

        if(hintShown)
        {
            // Worked example: hudTop 31, lineHeight 12 and maxScrollLine 3 give ((24 / 12) + 3) * 12 +
            // 9 = 69.
            int panelHeight = ((((hudTop - 7) / lineHeight) + maxScrollLine) * lineHeight) + 9;
            drawPanel(graphics, (screenWidth - textPanelWidth) >> 1, (textTop - 5), textPanelWidth, panelHeight, 12615680, 9461760);
            drawTextPanel(graphics, 0, 0, false);
        }
    }

    public final void paint(Graphics graphics)
    {
        // Each state draws its own screen; the menu and the input arrow are drawn over any state
        // after the switch.
        switch(screenState)
        {
            case SCREEN_GAME:
                paintGame(graphics);

                break;
            case SCREEN_TITLE:
                drawBuffer(graphics, 0, 0);
                if(fadeMode > 0)paintFade(graphics);
                break;
            case SCREEN_TEXT_PAGE:
                drawTextPanel(graphics, 12615680, 9461760, true);
                drawSoftKeys(graphics, null, texts[16]);
                break;
            // Returns before the menu overlay, so repaintNow shows only the black screen and the
            // message box.
            case SCREEN_WAIT:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                drawMessageBox(graphics, texts[26], (byte)0, 0);

                return;
            case SCREEN_NAME_ENTRY:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bufferImage, 0, 0, 20);
                drawNameCursors(graphics);
                break;
            // The result box. During its fade-out the game stays visible underneath; afterwards
            // the screen is black with the footer.
            case 7:
                if(fadeMode > 0)paintGame(graphics);
                else
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(footerImage, 0, screenHeight - 24, 20);
                }
                drawResultBox(graphics);
                break;
            // The ending. The buffer already holds the text panel, and the player and effect
            // sprites move over it at screen coordinates.
            case 8:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bufferImage, 0, 0, 20);
                paintPlayer(graphics, 0, 0);
                paintSprites(graphics, 0, 0);
                break;
            case 9:
                drawItemInfo(graphics);
                break;
            case SCREEN_CONFIRM:
                drawTextPanel(graphics, 12615680, 9461760, true);
                drawSoftKeys(graphics, texts[21], texts[22]);
                break;
            case SCREEN_LOGO:
                // On the logo, fadeLevel runs 0 to 255 and is used as the grey level of the
                // background.
                graphics.setColor(fadeLevel, fadeLevel, fadeLevel);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 centres the image on the given point.
                graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
                break;
            case SCREEN_LANGUAGE:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            default:
                break;
        }

        if(menuOpen)drawMenu(graphics);

        if(awaitingInput)
        {
            // The prompt arrow shows only once no fade is running, and on the title screen it
            // blinks with blinkOn.
            if(fadeMode == 0)
            {
                if(screenState != SCREEN_TITLE || !blinkOn)
                    drawRegion(graphics, arrowImage, 0, 6, 11, 6, (screenWidth - 11) - 1, (screenHeight - 6) - 2);
            }
        }
    }

    /**
     * Works on local copies, so painting never changes fadeLevel or fadeToggle; advanceFade
     * advances them. Each row's band shrinks by alternately 2 and 1 pixels, which staggers the
     * rows. The fade sweeps bottom-up on FADE_IN and top-down on FADE_OUT.
     */
    private final void paintFade(Graphics graphics)
    {
        int level = fadeLevel;
        boolean toggle = fadeToggle;

        // Ceiling division; for example, a 208-pixel screen with 24-pixel tiles needs 9 rows.
        int rows = ((screenHeight + tileHeight) - 1) / tileHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        int y;
        switch(fadeMode)
        {
            case FADE_IN:
                y = (rows - 1) * tileHeight;
                for(int row = 0; row < rows; row++)
                {
                    // Each band is tileHeight - level tall and the level drops for each row
                    // further up, so the bottom row opens first and rows above follow.
                    graphics.fillRect(0, y, screenWidth, tileHeight - level);
                    level -= toggle ? 1 : 2;
                    toggle = !toggle;
                    if(level < 0)level = 0;
                    y -= tileHeight;
                }
                // level now holds what the last row got. Once even that row is fully open,
                // fadeMode is set to 0 here, so the fade ends during paint, not in update.
                if(level >= tileHeight)fadeMode = 0;
                break;
            case FADE_OUT:
                y = 0;
                for(int row = 0; row < rows; row++)
                {
                    // Bands here are level pixels tall and grow from the top row down, until the
                    // last row is fully covered.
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

    private final void advanceFade()
    {
        // Steps alternate 1 and 2, 3 per two ticks. paintFade uses the same alternation per row,
        // so neighbouring rows lag by 1.5 on average.
        fadeLevel += fadeToggle ? 1 : 2;
        fadeToggle = !fadeToggle;
    }

    private final void paintPlayer(Graphics graphics, int x, int y)
    {
        // spriteSrcX and spriteSrcY are set by updateWalkFrame and the action code; x and y are
        // the camera offset.
        drawRegion(graphics, frameImage, spriteSrcX, spriteSrcY, tileWidth, tileHeight, playerX - x, playerY - y);
    }

    /**
     * enemyShotX, enemyShotY, bulletX and bulletY carry fixedShift fractional bits and are shifted down to
     * pixels. A value of -1 means not shown.
     */
    private final void paintSprites(Graphics graphics, int x, int y)
    {
        if(enemyShotX != -1)drawRegion(graphics, frameImage, 132, (aimedShot ? 192 : 168) + (enemyShotFrame * cellHeight), cellWidth, cellHeight, (enemyShotX >> fixedShift) - x, (enemyShotY >> fixedShift) - y);

        // effectX and effectY are plain pixels, unlike the shots, which are in fixed point.
        if(effectTime > 0)drawRegion(graphics, frameImage, 120, 168 + (effectFrame * cellHeight), cellWidth, cellHeight, effectX - x, effectY - y);

        if(bulletX != -1)
        {
            if(bulletKind == 0)
                drawRegion(graphics, frameImage, 132, 192 + (bulletAnim * cellHeight), cellWidth, cellHeight, (bulletX >> fixedShift) - x, (bulletY >> fixedShift) - y);
            else
                drawRegion(graphics, frameImage, 120, 168 + (bulletAnim * cellHeight), cellWidth, cellHeight, (bulletX >> fixedShift) - x, (bulletY >> fixedShift) - y);
        }

        // probeX is used as the x position of the chain and probeY as its y. -1 hides the
        // chain, and negative barrierFrames entries are skipped.
        if(probeX != -1)
        {
            for(int index = 0; index < 4; index++)
            {
                byte dir = barrierFrames[index];
                // Barrier cells are one cell wide and one tile tall; the frame selects the source
                // column at x 96 + frame * 12.
                if(dir >= 0)drawRegion(graphics, frameImage, 96 + (dir * cellWidth), 216, cellWidth, tileHeight, (probeX + (index * cellWidth)) - x, probeY - y);
            }
        }
    }

    private final void paintBlocks(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < visibleBlockCount; index++)
        {
            byte slot = visibleBlocks[index];
            // Types up to 9 come from blocksImage: column type - 1 and row blockFrame. Other
            // types use an enemyImage frame plus an overlay. A type outside 20..27 falls back to
            // frame 0.
            if(blockType[slot] <= 9)drawRegion(graphics, blocksImage, ((blockType[slot] - ITEM_STONE) * tileWidth), blockFrame[slot] * tileHeight, tileWidth, tileHeight, (blockX[slot] - x), blockY[slot] - y);
            else
            {
                int frame = 0;
                switch(blockType[slot])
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

                paintTile(blockX[slot], blockY[slot], (byte)frame, graphics, x, y);
                drawRegion(graphics, frameImage, 96, 168, tileWidth, tileHeight, blockX[slot] - x, blockY[slot] - y);
                // The random sparkle over blocks in states 6 to 8 (vanishing and teleporting) is
                // skipped while gameplay is stopped, so a paused frame does not jitter.
                if(!lookAround && !cameraTracking && !gamePaused && !menuOpen)
                {
                    byte kind = blockState[slot];
                    if(kind == 6 || kind == 7 || kind == 8)
                        drawRegion(graphics, frameImage, 120, 168 + (effectFrame * cellHeight), cellWidth, cellHeight, ((blockX[slot] - halfCellWidth) + randomInt(tileWidth)) - x, ((blockY[slot] - halfCellHeight) + randomInt(tileHeight)) - y);
                }
            }
        }
    }

    private final void paintItems(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < visibleItemCount; index++)
        {
            byte item = visibleItems[index];
            // visibleItems holds indices into the extra arrays. itemTypes starts at 30, so type 30
            // uses icon column 16, and the icon is inset 3 pixels within its 22x22 frame.
            drawRegion(graphics, iconImage, 16 + ((itemTypes[item] - 30) * 16), 0, 16, 16, (itemX[item] >> fixedShift) - x + 3, (itemY[item] >> fixedShift) - y + 3);
            drawRegion(graphics, frameImage, 96, 192, 22, 22, (itemX[item] >> fixedShift) - x, (itemY[item] >> fixedShift) - y);
        }
    }

    private final void paintHud(byte pickedSlot)
    {
        // Draws the HUD into the top 24 rows of the back buffer, tiling barImage every 48 pixels.
        footerGraphics.setClip(0, 0, screenWidth, 24);
        for(int px = 0; px < screenWidth; px += 48)footerGraphics.drawImage(barImage, px, 0, 20);

        // Slots 7 and 9 get no icon. Each shown slot takes 18 pixels, so the eight shown slots
        // fill 144 pixels from x 2.
        int x = 2;
        for(int slot = 0; slot < MAX_ITEMS; slot++)
        {
            if(slot != 7 && slot != 9)
            {
                if(slot == currentItem)drawRegion(footerGraphics, miscImage, 0, 0, 20, 20, x - 2, 2);
                drawRegion(footerGraphics, iconImage, 16 + (slot * 16), 0, 16, 16, x, 4);
                // pickedSlot starts the 75-tick flash at this slot's screen position, 16 pixels
                // above the icon row of the footer.
                if(slot == pickedSlot)
                {
                    pickupFlash = 75;
                    pickupIconX = (short)x;
                    pickupIconY = (short)((screenHeight - 24) + 4 - 16);
                }
                // Icon 0 is drawn over any slot with none left.
                if(itemCounts[slot] <= 0)drawRegion(footerGraphics, iconImage, 0, 0, 16, 16, x, 4);
                x += 18;
            }
        }

        drawRegion(footerGraphics, miscImage, 20, 0, 9, 9, ((screenWidth - 2) - 18) - 9, 13);
        drawNumber(lives > MAX_LIVES ? MAX_LIVES : lives, footerGraphics, (screenWidth - 2) - 12, 14, false);
        // With left false, drawNumber right-aligns at the given x.
        drawNumber(score, footerGraphics, screenWidth - 2, 3, false);
    }

    private final void paintEnemies(Graphics graphics, int x, int y)
    {
        for(int index = 0; index < activeActorCount; index++)
        {
            byte enemy = activeActors[index];
            byte dir = actorFrames[enemy];
            // actorFrames holds an enemyImage frame index; paintTile turns it into a sheet
            // position.
            paintTile(enemyFixedX[enemy] >> fixedShift, enemyFixedY[enemy] >> fixedShift, dir, graphics, x, y);
            // State 4 is the knocked-out state set by hits, falling blocks and item 6, and it gets
            // the random sparkle while gameplay runs.
            if((enemyFlags[enemy] & 7) == 4 && !lookAround && !cameraTracking && !gamePaused && !menuOpen)
                drawRegion(graphics, frameImage, 120, 168 + (effectFrame * cellHeight), cellWidth, cellHeight, ((enemyFixedX[enemy] >> fixedShift) - halfCellWidth + randomInt(tileWidth)) - x, ((enemyFixedY[enemy] >> fixedShift) - halfCellHeight + randomInt(tileHeight)) - y);
        }
    }

    /**
     * enemyImage stores 8 frames per column. Frame 35 gives column 4, row 3, which is source (96,
     * 72) with 24-pixel tiles.
     */
    private final void paintTile(int x, int y, byte index, Graphics graphics, int camX, int camY)
    {
        int col = index >> 3;
        drawRegion(graphics, enemyImage, col * tileWidth, (index - (col << 3)) * tileHeight, tileWidth, tileHeight, x - camX, y - camY);
    }

    /*
     * Draws the source rectangle of the image at the destination,
     * clipped to the rectangle's size.
     */
    private final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int dstX, int dstY)
    {
        graphics.setClip(dstX, dstY, width, height);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
    }

    private final void drawOverlayTile(int x, int y, int index)
    {
        // overlayImage has four tiles per row; index 5 is row 1, column 1.
        int row = index >> 2;
        int py = row * tileHeight;
        int px = (index - (row << 2)) * tileWidth;
        bufferGraphics.drawImage(overlayImage, x - px, y - py, 20);
    }

    /**
     * Overlay frames replace tile 111 (from swayFrame) and tiles 4 and 126 (from overlayFrame) while
     * their counter is non-zero.
     */
    private final void drawTile(short tile, int x, int y)
    {
        bufferGraphics.setClip(x, y, tileWidth, tileHeight);
        if(tile == 111 && swayFrame != 0)
            drawOverlayTile(x, y, swayFrame - 1);
        else if(tile == 4 && overlayFrame != 0)
            drawOverlayTile(x, y, 1 + overlayFrame);
        else if(tile == 126 && overlayFrame != 0)
            drawOverlayTile(x, y, 4 + overlayFrame);
        else
        {
            // A tile id is 64 * sheet + 16 * row + column; for example, 83 draws sheet 1, row 1,
            // column 3.
            int group = tile >> 6;
            short sub = (short)(tile - (group << 6));
            int row = sub >> 4;
            int py = row * tileHeight;
            int px = (sub - (row << 4)) * tileWidth;
            bufferGraphics.drawImage(tileImages[group], x - px, y - py, 20);
        }
    }

    private final void stopTimeNow()
    {
        // Must pair with markTime: two calls with no markTime between them count the same stretch
        // twice.
        accumulatedTime += System.currentTimeMillis() - lastStart;
    }

    private final void markTime(){lastStart = System.currentTimeMillis();}

    public final boolean update() {

        try {

            // Fade steps advance here for every state, while paintFade decides when the fade is
            // over.
            if (fadeMode > 0) {
                advanceFade();
            }

            // While menuOpen is set, menu input replaces every screen state.
            if (menuOpen) {
                return updateMenuInput() || fadeMode > 0;
            }

            switch (screenState) {

                // State 0 follows the logo; initGame then opens the language menu or the title.
                case 0:

                    initGame();
                    return true;

                case SCREEN_GAME:

                    // The hint panel stays until back, cancel or fire is pressed, and those keys
                    // are then consumed.
                    if (hintShown) { // it has already been displayed

                        if (backPressed || cancelPressed || fireHeld) {
                            fireHeld = false;
                            cancelPressed = false;
                            backPressed = false;
                            hintShown = false;
                            return true;
                        }

                        return false;

                    }

                    // Cancel opens the in-game menu only once the level's fade-in has finished.
                    if (awaitingInput && cancelPressed && fadeMode == 0) {

                        cancelPressed = false;

                        buildMenu((byte) 1);

                        return true;

                    }

                    // While paused nothing advances; fire or back resumes, and markTime restarts
                    // the clock.
                    if (gamePaused) {

                        if (fireHeld || backPressed) {

                            backPressed = false;
                            fireHeld = false;
                            gamePaused = false;

                            markTime();
                            return true;
                        }

                        return fadeMode > 0;

                    }

                    if (noticeTimer > 0) {
                        noticeTimer--;
                    }

                    if (pickupFlash > 0) {
                        pickupFlash--;
                    }

                    if (!cameraTracking) {

                        // Back toggles lookAround. While lookAround is set, fire also toggles it off.
                        // Leaving it calls startCameraMove(false).
                        if ((!lookAround && backPressed) || (lookAround && (backPressed || fireHeld))) {

                            fireHeld = false;
                            backPressed = false;
                            lookAround = !lookAround;

                            if (!lookAround) {
                                startCameraMove(false);
                            }

                            setNotice(
                                    (byte) 75, texts[28] + (lookAround ? texts[29] : texts[30]), (byte) 1
                            );

                        }

                    }

                    // Gameplay, the clock and the plate timers only advance while neither lookAround nor
                    // cameraTracking is set.
                    if (!lookAround && !cameraTracking) {

                        updateSway();

                        updateBlocks();
                        updateBullets();
                        updatePlayer();

                        nowTime = System.currentTimeMillis();

                        // Elapsed time is the current run (nowTime - lastStart) plus
                        // accumulatedTime. timeUp is only ever set here.
                        if (!timeUp && nowTime - lastStart + accumulatedTime >= deadlineMillis) {
                            timeUp = true;
                        }

                        stepEnemies();

                        for (int i = 0; i < MAX_PLATES; i++) {

                            if (plateTimers[i] > 0) {
                                plateTimers[i]--;
                            }

                        }

                    } else if (lookAround) {

                        // Only one direction moves per tick, checked in the order left, right, up,
                        // down, and clampCamera keeps the target on the map.
                        if (leftHeld) {
                            cameraTargetX -= 12;
                        } else if (rightHeld) {
                            cameraTargetX += 12;
                        } else if (upHeld) {
                            cameraTargetY -= 12;
                        } else if (downHeld) {
                            cameraTargetY += 12;
                        }

                        clampCamera();
                    }

                    // Already at the target: nothing scrolls, but true still asks for a repaint.
                    if (cameraTargetX == areaX && cameraTargetY == areaY) {
                        return true;
                    }

                    scrollCamera();

                    return true;

                // State 2 is set by the exit confirmation in applyConfirmChoice.
                case 2:

                    midlet.destroyApp(true);
                    return false;

                case SCREEN_TITLE: return updateTitle() || fadeMode > 0;

                case SCREEN_TEXT_PAGE: return handleScrollInput();

                case SCREEN_NAME_ENTRY: return handleNameInput();

                case 7: return handleResultInput() || fadeMode > 0;

                case 8: return updateEnding();

                case 9: return handleItemInfoInput();

                case SCREEN_CONFIRM: return handleConfirmInput();

                case SCREEN_LOGO:

                    // Logo phases: -1 raises fadeLevel by 5 up to 255, 51 ticks; -2 holds for 40
                    // ticks; -3 lowers it by 5 back to 0.
                    if (fadeMode == -1) {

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
                        splashImage = null;
                        // screenState 0 makes the next update run initGame.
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

    private final boolean tryMove(int x, int y, int dx, int dy) {

        // Returns false when the target is free. Otherwise it tries undoing the x part, then, for
        // upward motion, snapping down to a cell edge, then undoing the y part, and finally
        // undoing both. The first free position goes into collisionX and collisionY, and the
        // undone parts of deltaDx and deltaDy are zeroed. If nothing is free it also returns
        // false, and the caller keeps its moved position.
        collisionX = x;
        collisionY = y;
        deltaDx = dx;
        deltaDy = dy;

        if (!isBlocked()) {
            return false;
        }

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
                int pixelY = y >> fixedShift;

                // Moving up, the head is rounded down to the next cell boundary below, and deltaDy
                // 0 makes isBlocked use its standing test there; for example, pixel 30 becomes 36.
                if (pixelY / cellHeight * cellHeight != pixelY) {
                    collisionY = (pixelY / cellHeight + 1) * cellHeight << fixedShift;
                }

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

    private final boolean isBlocked() { // true, if the object does NOT pass through the coordinates

        boolean result = false;
        int column = 0;

        // ax rounds x to the nearest cell column, and the body covers columns ax and ax + 1; for
        // example, pixel x 30 gives 3. ay is the row of the top edge, rounded up, less one.
        int ax = ((collisionX >> fixedShift) + halfCellWidth) / cellWidth;
        int ay = ((collisionY >> fixedShift) + cellHeight - 1) / cellHeight - 1;

        // Moving up, four rows from ay are examined. Each listed pattern has at least two
        // neighbouring solid rows, so a single isolated solid row never blocks.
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
                if (field == maskA || field == maskB || field == maskC || field == maskD || field == maskE || field == maskF || field == maskG) {
                    return true;
                }

            } while (++column < 2);

            return result;
        }

        // Otherwise rows ay + 1 and ay + 2 are examined, which are the body's two rows when y sits
        // on a cell edge. The body is blocked if both are solid or only the lower one is; a solid
        // upper row alone does not block.
        long maskA = 6L << ay;
        long maskB = 4L << ay;

        // With ay -1 at the map top, the shift is by 63, which leaves 6L and 4L at 0, so bit 0,
        // the top row, stands in.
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

    private final boolean isSupported(int x, int y) {

        // Only a y exactly on a cell boundary can stand; a y mid-cell counts as unsupported, so
        // the body keeps falling.
        int row = y / cellHeight;
        if (row * cellHeight != y) {
            return false;
        }

        int col = (x + halfCellWidth) / cellWidth;

        // 4L << row is the cell two rows below the top, directly under a two-row body; a solid
        // cell there in either column supports it. For example, y 48 gives row 4 and tests row 6.
        long supportMask = 4L << row;

        if ((cellBits[col] & supportMask) != 0L) {
            return true;
        }

        if ((cellBits[col + 1] & supportMask) != 0L) {
            return true;
        }

        return false;
    }

    private final void updateWalkFrame(int oldX, int oldY) { // calculate animation frame

        // Columns per direction, left then right: 0/24 stand and walk, 48/72 run, 96/120 push,
        // 144/168 air. Airborne frames step only every second tick and only if y changed; rising
        // counts up to 3, and falling jumps to 4 and counts up to 6.
        if (!onGround) {

            if (frameCount == 0 && oldY != playerY) {

                if (oldY > playerY) { // rising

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

        } else if (pushSteps <= 0) {

            if (speedX == 0) {

                // After landing, anim runs from 6 to 9 at half rate using the air column, then
                // resets to the standing frame.
                if (landing) {

                    if (frameCount == 0) {

                        anim++;

                        if (anim >= 10) {
                            landing = false;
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

                if (landing) {
                    anim = 0;
                    landing = false;
                }

                if (frameCount == 0 && oldX != playerX) {
                    anim++;
                }

                if (anim > 6) {
                    anim = 0;
                }

                // 36 is the speed cap on tile 3. At or below it the walk uses the standing column;
                // above it, the run column.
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

        } else if (!remotePush) {

            if (frameCount == 0 && oldX != playerX) {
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

        // spriteSrcY follows anim in every branch. A remote push matches none of the branches
        // above, so the sprite column stays unchanged.
        spriteSrcY = anim * tileHeight;

        frameCount++;

        if (frameCount > 1) {
            frameCount = 0;
        }

    }

    private final void beginItemUse() {

        // animState 2 plays rows 7 to 9 at 6 ticks each, then performAction runs. Speed is zeroed
        // so the player stands still while using the item.
        animState = 2;
        actionFrame = 0;
        actionTick = 0;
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
            // A quarter of the view; with 176 pixels the lead stops at 44, about 15 ticks after a
            // turn.
            if (cameraLead < viewWidth >> 2) {
                cameraLead += 3;
            }
        } else if (cameraLead > -(viewWidth >> 2)) {
            cameraLead -= 3;
        }

        if (timer > 0) {
            timer--;
        }

        // During the death or item-use animation input is ignored and only the camera follows.
        if (animState != 0) {
            updateActionAnimation();
            centerCamera();
            return;
        }

        // blinkOn with animState back at 0 means the death animation has finished.
        if (blinkOn) {

            if (lives > 0) {
                respawnPlayer();
            } else {
                // -1 tells showResult that the game is lost.
                showResult(-1);
            }

            return;

        }

        // Old coordinates
        int oldX = playerX;
        int oldY = playerY;
        int oldSrcX = spriteSrcX;
        int oldSrcY = spriteSrcY;

        boolean braking = true;
        boolean collided = false;
        boolean changed = false;

        if (pushSteps <= 0) {

            // Only one key acts per tick, checked in the order up, right, left, down, fire.
            if (upHeld) {

                if (onGround) { // jump
                    anim = 0;
                    // A jump sets speedY to -72, 4.5 pixels per tick upward, which gravity below
                    // then reduces.
                    speedY = -72;
                }

            } else if (rightHeld) {

                facingRight = true;
                braking = false;

                // Reversing or starting gives a kick of 12, then speed grows 3 per tick to 48;
                // from rest that takes 13 ticks, going 12, 15, 18 and on.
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

                // down is consumed here, so one press cycles the item once.
                downHeld = false;
                cycleItem();
                changed = true;

            } else if (fireHeld) {

                // Using an item needs ground under the player, a selection and at least one of
                // that item left.
                if (onGround && currentItem != -1 && itemCounts[currentItem] > 0) {

                    boolean usable = true;

                    // bulletX == -1 means no bullet is in flight. Items 3, 4 and 5 need a free
                    // bullet slot. Item 8 is refused while any block in state 7 or 8 exists.
                    if (bulletX != -1 && (currentItem == 3 || currentItem == 4 || currentItem == 5)) {
                        usable = false;
                    } else if (currentItem == 8) {

                        int index = 0;

                        while (usable && index < activeBlockCount) {

                            byte type = blockState[activeBlocks[index]];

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

                // A refused use consumes the fire press, so holding fire does not retry each tick.
                fireHeld = false;

            }

            if (speedX != 0 || speedY != 0) {

                // Tile under the player's centre point.
                int col = (playerX + cellWidth) / tileWidth;
                int row = (playerY + cellHeight) / tileHeight;

                // tile type 3 limits the speed
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && tileMap[row][col] == 3) {

                    if (speedX > 36) {
                        speedX = 36;
                    } else if (speedX < -36) {
                        speedX = -36;
                    }

                    if (speedY < -72) {
                        speedY = -72;
                    }

                }

                // stepX keeps the speed from before the collision. After a sideways collision
                // speedX becomes 0, so holding toward a wall gives 12 again each tick, and the
                // push test below sees it.
                int stepX = speedX;
                // playerFixedX/playerFixedY hold the position in sub-pixels; playerX/playerY are derived from
                // them after collision.
                playerFixedX += speedX;
                playerFixedY += speedY;

                if (tryMove(playerFixedX, playerFixedY, speedX, speedY)) {

                    playerFixedX = collisionX;
                    playerFixedY = collisionY;

                    speedX = deltaDx;
                    speedY = deltaDy;

                    collided = true;

                }

                playerX = playerFixedX >> fixedShift;
                playerY = playerFixedY >> fixedShift;

                boolean wasGrounded = onGround;

                // Support is tested again from the new pixel position on every moving tick.
                onGround = isSupported(playerX, playerY);

                if (!wasGrounded && onGround) { // landed
                    speedX = 0;
                    upHeld = false;
                    landing = true;
                    anim = 6;
                    // Landing resets enteredPortal, so the portal the player came through works
                    // again.
                    enteredPortal = -1;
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

                // Pressing into a block from the ground tries a plain, adjacent push in the facing
                // direction.
                if ((leftHeld || rightHeld) && collided && onGround && Math.abs(stepX) == 12) {
                    pushBlocks(facingRight, false, false);
                }

            }

            updateWalkFrame(oldX, oldY);

        } else { // walks along with the pushed blocks

            if (!remotePush) {

                // The push walk alternates 1 and 2 pixel steps, 1.5 pixels per frame on average. It
                // does not apply to a remote push.
                int depth = !altStep ? 1 : 2;

                altStep = !altStep;

                playerFixedX += facingRight ? depth << fixedShift : -(depth << fixedShift);

                playerX = playerFixedX >> fixedShift;

                updateWalkFrame(oldX, oldY);

            }

            pushSteps--;

            // An attack fires only on the frame pushSteps reaches 0, and only if fire is still
            // held.
            if (remotePush && pushSteps == 0 && fireHeld) {
                performAction(currentItem);
            }

        }

        if (!onGround) {

            // Gravity adds 6 per tick up to 48, or 3 while up is held; holding up also gives 3 per
            // tick of air control toward the facing side.
            if (speedY < 48) {

                // gravity
                if (!upHeld) {
                    speedY += 6;
                } else {
                    speedY += 3;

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
            // Only frames that end on the ground record the position in groundX/groundY.
            groundX = playerX;
            groundY = playerY;
        }

        // Falling below the map's last pixel row costs a life.
        if (playerY > levelBottom) {
            loseLife();
            changed = true;
        }

        centerCamera();

        // Nothing moved or changed sprite, so pickups, triggers and portals are skipped this
        // frame.
        if (!changed && playerX == oldX && playerY == oldY && spriteSrcX == oldSrcX && spriteSrcY == oldSrcY) {
            return;
        }

        if (playerX != oldX || playerY != oldY) {

            collectItems();

            checkTriggers();

            checkPortals();

        }

    }

    private final void updateCamera(int oldX, int oldY) {

        redrawBorder(areaX, areaY);

        // Borders are redrawn every call. Blocks, enemies and items are refreshed only when the
        // area crosses a cell boundary.
        if (areaX / cellWidth != oldX / cellWidth || areaY / cellHeight != oldY / cellHeight) {
            findVisibleBlocks();
            findVisibleEnemies();
            findVisibleItems();
        }

    }

    private final void cycleItem() { // select the next available item

        // Slots 0, 7 and 9 are never selectable. Starting after the current slot, the search wraps
        // once around all ten and sets -1 when none has a count.
        if (currentItem == -1) {

            for (int i = 0; i < MAX_ITEMS; i++) {
                if ((i != 0) && (i != 7) && (i != 9) && (itemCounts[i] > 0)) {
                    currentItem = i;
                    paintHud((byte) -1);
                    return;
                }
            }

        } else {

            int newpos = currentItem;

            for (int i = 0; i < MAX_ITEMS; i++) {

                newpos++;

                if (newpos >= MAX_ITEMS) {
                    newpos = 0;
                }

                if ((newpos != 0) && (newpos != 7) && (newpos != 9) && (itemCounts[newpos] > 0)) {
                    currentItem = newpos;
                    paintHud((byte) -1);
                    return;
                }

            }

            currentItem = -1;
            paintHud((byte) -1);

        }

    }

    private final void updateSway() { // advance the sway animation of animated tiles

        // Runs once every 6 calls. swayFrame goes 2, 1, 0, 1, 2…, and overlayFrame counts 0 to 3.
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

            overlayFrame++;

            if (overlayFrame > 3) {
                overlayFrame = 0;
            }

            // Only the buffer slots that show these three tile ids are redrawn.
            redrawTileType((short) 111);
            redrawTileType((short) 4);
            redrawTileType((short) 126);

        }

        swayTick++;

        if (swayTick >= 6) {
            swayTick = 0;
        }

    }

    private final boolean rectsOverlap(int xa, int ya, int aw, int ah, int xb, int yb, int bw, int bh) {

        boolean overlap = false;

        // Edges are inclusive: a box at x 0, 12 wide, touches x 11 but not x 12.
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

    private final boolean isHazardAt(int x, int y) {

        // Tile holding the point 11 pixels right of and below x, y. Tiles 3 and 4 stop the barrier
        // from growing into a cell.
        int column = (x + cellWidth - 1) / tileWidth;
        int row = (y + cellHeight - 1) / tileHeight;

        byte tile = tileMap[row][column];

        return tile == 4 || tile == 3;
    }

    private final short tileAt(int column, int row) {

        // Outside the map it gives -1, so callers comparing with 3 or 4 treat off-map as neither.
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            return tileMap[row][column];
        }

        return -1;
    }

    private final boolean startProbe(int ax, int ay, boolean dir) {

        // probeStep starts at -1, so the first 4-tick advance shows step 0.
        probeStep = -1;
        probeForward = dir;
        // Growing left, the strip's left edge sits three cells back, so its last cell is at ax.
        probeX = dir ? ax : ax - 3 * cellWidth;
        probeY = ay;

        for (int idx = 0; idx < 4; idx++) {
            barrierFrames[idx] = -1;
        }

        // Only the first cell is tested now. If it cannot hold a barrier, the barrier is cancelled
        // and the caller shows a plain burst.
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

            // randomInt(portalCount) >> 1 picks a pair; with portalCount 2 it is always pair 0.
            sparkleIndex = (byte) (randomInt(portalCount) >> 1);
            sparkleTime = 5;

        }

        // The enemy shot alternates two frames, changing every 7 ticks as enemyShotTick runs 0 to
        // 6.
        if (enemyShotTick == 0) {
            enemyShotFrame = (byte) ((enemyShotFrame + 1) % 2);
        }

        enemyShotTick++;

        if (enemyShotTick > 6) {
            enemyShotTick = 0;
        }

        // enemy shot
        if (enemyShotX != -1) {

            enemyShotX += enemyShotVx;
            enemyShotY += enemyShotVy;

            int pixelX = enemyShotX >> fixedShift;
            int pixelY = enemyShotY >> fixedShift;

            // The player's hit box starts halfCellWidth in from playerX and is one cell wide and one tile
            // tall. A shot only hits while not dying and timer has run out.
            if (!blinkOn && timer <= 0 && rectsOverlap(playerX + halfCellWidth, playerY, cellWidth, tileHeight, pixelX, pixelY, cellWidth, cellHeight)) {

                enemyShotX = -1;
                loseLife();

            } else if (pixelX >= areaX - cellWidth && pixelX <= areaX + viewWidth && pixelY >= areaY - cellHeight && pixelY <= areaY + viewHeight) {

                // A shot inside the view plus one cell is tested against the two cell rows from
                // its top; a shot off the map width is removed.
                int column = pixelX / cellWidth;
                long mask = 3L << pixelY / cellHeight;

                if (column < 0 || column >= mapWidth << 1 || (cellBits[column] & mask) != 0L) {
                    enemyShotX = -1;
                }

            } else {
                // shot out of the screen
                enemyShotX = -1;
            }

        }

        if (effectTick == 0) {
            // effectFrame cycles 4 frames, changing every 4 ticks; paintBlocks and paintEnemies
            // share it for their sparkles.
            effectFrame = (byte) ((effectFrame + 1) % 4);
        }

        effectTick++;

        if (effectTick > 3) {
            effectTick = 0;
        }

        if (effectTime > 0) {

            effectX += effectDx;
            effectY += effectDy;
            effectTime--;

            // A drifting effect that runs out stops drifting and stays 12 more ticks in place.
            if (effectTime <= 0 && (effectDx != 0 || effectDy != 0)) {
                effectDy = 0;
                effectDx = 0;
                effectTime = 12;
            }

        }

        if (bulletX != -1) {

            if (bulletTick == 0) {
                // Kind 0 has 2 frames changing every 7 ticks; other kinds have 4 frames changing
                // every 4 ticks.
                bulletAnim = (byte) ((bulletAnim + 1) % (bulletKind == 0 ? 2 : 4));
            }

            bulletTick++;

            if (bulletTick > (bulletKind == 0 ? 6 : 3)) {
                bulletTick = 0;
            }

            bulletX += bulletDx;
            bulletY += bulletDy;

            // Only kind 0 falls, gaining 6 per tick up to 72.
            if (bulletKind == 0 && bulletDy < 72) {
                bulletDy += 6;
            }

            int pixelX = bulletX >> fixedShift;
            int pixelY = bulletY >> fixedShift;

            // The horizontal range is the view widened by edgeMarginX less one tile on each side.
            if (pixelX >= areaX - edgeMarginX + tileWidth && pixelX <= areaX + viewWidth + edgeMarginX - tileWidth && pixelY >= areaY - edgeMarginY && pixelY <= areaY + viewHeight + edgeMarginY) {

                int column = pixelX / cellWidth;
                long mask = 3L << pixelY / cellHeight;

                if (column >= 0 && column < mapWidth << 1) {

                    if ((cellBits[column] & mask) != 0L) {

                        if (bulletKind == 0) {

                            // A kind 0 shot that hits a wall starts a barrier on the cell row
                            // above the impact, provided itemCounts[3] is 2 or more; otherwise, or
                            // if startProbe refuses, a burst shows.
                            if (itemCounts[3] < 2 || !startProbe(pixelX - (bulletDx >= 0 ? 0 : halfCellWidth), (pixelY - cellHeight) / cellHeight * cellHeight, bulletDx >= 0)) {
                                setEffect((byte) 12, pixelX, pixelY, (byte) 0, (byte) 0);
                            }

                        } else {

                            setEffect((byte) 12, pixelX, pixelY, (byte) 0, (byte) 0);

                            if (bulletKind == 2) {

                                for (int i = 0; i < visibleBlockCount; i++) {

                                    byte block = visibleBlocks[i];

                                    // Only the first overlapping block with type above 9 changes
                                    // type. boardChanged flags the new type.
                                    if (blockType[block] > 9 && rectsOverlap(blockX[block], blockY[block], tileWidth, tileHeight, pixelX, pixelY, cellWidth, cellHeight)) {
                                        blockType[block] = (byte) transformType(blockType[block]);
                                        boardChanged = true;
                                        break;
                                    }

                                }

                            }

                        }

                        // Any wall hit ends the shot, whatever it did before.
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

        // effectTick was incremented above, so the probe advances once every 4 calls. It ends after
        // 10 steps.
        if (effectTick == 0 && probeX != -1) {

            probeStep++;

            if (probeStep >= 10) {
                probeX = -1;
            } else {

                boolean stopped = false;

                for (int idx = 0; idx < 4; idx++) {

                    // Cells are processed in the growth direction, and the first one that cannot
                    // hold a barrier hides itself and every cell after it.
                    int cell = probeForward ? idx : 3 - idx;
                    int cellX = probeX + cell * cellWidth;

                    int frame;

                    if (!stopped && isClearAt(cellX, probeY) && isSupported(cellX, probeY) && !isHazardAt(cellX, probeY)) {

                        // Each cell plays frames 0, 1, 2, 3, 2, 1, 0 starting idx steps late, and
                        // values outside that run hide it; for example, cell 1 at probeStep 5 gets
                        // 4, which becomes 2.
                        frame = probeStep - idx;

                        if (frame > 3) {
                            frame = 6 - frame;
                        }

                    } else {
                        frame = -1;
                        stopped = true;
                    }

                    barrierFrames[cell] = (byte) frame;
                }

            }

        }

    }

    private final boolean isClearAt(int x, int y) {

        // Tests the two cell rows from y down in one column; a column outside the map width counts
        // as not clear.
        int column = x / cellWidth;
        long mask = 3L << y / cellHeight;

        return column >= 0 && column < mapWidth << 1 && (cellBits[column] & mask) == 0L;
    }

  private final void stepEnemies() {
    // actorIndex is a field so that a removal inside the loop can decrement it and revisit the
    // index that the swap-remove just filled.
    for (this.actorIndex = 0; this.actorIndex < this.activeActorCount; this.actorIndex++) {
      this.actorSlot = this.activeActors[this.actorIndex];

      this.actorType = this.enemyKind[this.actorSlot];
      
      // bits 0-2: state, bits 4-6: flags, bits 8-10: animation step
      this.packedState = this.enemyFlags[this.actorSlot];
      this.actorFlags = (byte)(this.packedState & 0x70);
      this.actorState = (byte)(this.packedState & 7);
      this.animStep = (byte)((this.packedState & 0x700) >> 8);
      
      // State 4 is knocked out. Such an actor skips all movement, and the final else counts its
      // velocityX down by 3 per tick; at 0 or below it scores and is removed, so 24 gives 8 ticks.
      if (this.actorState != 4) {
        this.fixedX = this.enemyFixedX[this.actorSlot];
        this.fixedY = this.enemyFixedY[this.actorSlot];
        
        this.velocityX = this.enemyVelocityX[this.actorSlot];
        this.velocityY = this.enemyVelocityY[this.actorSlot];
        this.actorTimer = this.enemyTimers[this.actorSlot];
        
        // Bit 0x40 of the stored timer records a turn on the previous step. It is stripped, so
        // actorTimer holds only the count.
        if ((this.actorTimer & 0x40) != 0) {
          this.actorTimer = (byte)(this.actorTimer - 64);
          this.turnedLastStep = true;
        } else {
          this.turnedLastStep = false;
        }
        
        this.actorX = this.fixedX >> this.fixedShift;
        this.actorY = this.fixedY >> this.fixedShift;
        this.tallBody = false;
        this.busy = false;
        this.turned = false;
        
        // Types 20 and 25 fly and use the branch further down; all other types walk.
        if (this.actorType != 20 && this.actorType != 25) {
          this.chasing = false;
          this.frame = this.actorFrames[this.actorSlot];
          this.onScreen = false;
          this.actorOnGround = true;

          switch (this.actorType) {
            // Types 21 and 26 shoot, leap gaps and jump walls, and while their timer runs they
            // stand in the shooting animation.
            case 21:
            case 26:
              this.cautious = true;
              this.canLeap = true;
              this.canJump = true;
              this.tallBody = true;
              if (this.actorTimer > 0) {
                this.busy = true;
              } 
              // The shared fire delay counts down only while one of these shooters is on screen.
              if (this.actorX >= this.areaX && this.actorX < this.areaX + this.viewWidth && this.actorY >= this.areaY
                  && this.actorY < this.areaY + this.viewHeight) {
                this.onScreen = true;
                if (this.enemyFireDelay > 0) {
                  this.enemyFireDelay--;
                } 
              }
              break;
            case 22:
              this.cautious = false;
              this.canLeap = false;
              this.canJump = false;
              break;
            // Type 23 may leap, jump and chase only in state 1; in state 0 it does none of these.
            case 23:
              this.cautious = true;
              if (this.actorState == 1) {
                this.canLeap = true;
                this.canJump = true;
                this.chasing = true;
              } else {
                this.canLeap = false;
                this.canJump = false;
              } 
              break;
            // Type 27 can jump a wall but cannot leap a gap, and it is busy, rising instead of
            // walking, while standing in tile 3.
            case 27:
              this.cautious = true;
              this.canJump = true;
              this.canLeap = false;
              if (tileAt(this.actorX / this.tileWidth, (this.actorY + this.tileHeight - 1) / this.tileHeight) == 3) {
                this.busy = true;
              }
              break;
            // Frames 32-39 are a taller pose, which makes the hit box a full tile high.
            default:
              this.cautious = false;
              this.canLeap = false;
              this.canJump = false;
              if ((this.frame >= 32 && this.frame <= 35) || (this.frame >= 36 && this.frame <= 39))
                this.tallBody = true; 
              break;
          } 
          // busy actors skip walking and use the shooting or rising branches below instead.
          if (!this.busy) {
            this.previousX = this.actorX;
            // The assignment runs only when the first test fails. A type 27 in state 1 therefore
            // keeps actorOnGround true from above and skips the support check.
            if ((this.actorType == 27 && this.actorState == 1) || (this.actorOnGround = isSupported(this.actorX, this.actorY))) {
              // A shooter that is on screen and on the ground, with the shared delay run out and
              // no enemy shot in flight, starts a 24-tick shot instead of walking.
              if ((this.actorType == 21 || this.actorType == 26) && this.onScreen && this.enemyFireDelay == 0 && this.enemyShotX == -1) {
                this.actorTimer = 24;
                this.enemyFireDelay = 200 + randomInt(120);
              } else {
                // A chaser turns toward the player whenever it faces away from them.
                if (this.chasing) {
                  if ((this.actorFlags & 0x20) != 0) {
                    if (this.actorX < this.playerX) {
                      this.actorFlags = (byte)(this.actorFlags - 32);
                      this.turned = true;
                    } 
                  } else if (this.actorX > this.playerX + this.cellWidth - 1) {
                    this.actorFlags = (byte)(this.actorFlags + 32);
                    this.turned = true;
                  } 
                }
                // Turn one tile before the edge of the view plus edgeMarginX, keeping walkers near
                // the view.
                if ((this.actorFlags & 0x20) != 0) {
                  if (this.actorX <= this.areaX - this.edgeMarginX + this.tileWidth) {
                    this.actorFlags = (byte)(this.actorFlags - 32);
                    this.turned = true;
                  } 
                } else if (this.actorX >= this.areaX + this.viewWidth + this.edgeMarginX - this.tileWidth) {
                  this.actorFlags = (byte)(this.actorFlags + 32);
                  this.turned = true;
                } 

                // Probe columns: offsetAhead is the column in front, offsetBase the actor's
                // leading column, offsetFar where a leap lands and offsetBack the trailing column.
                // The actor covers cellColumn and cellColumn + 1.
                this.cellColumn = (this.actorX + this.halfCellWidth) / this.cellWidth;
                this.cellRow = this.actorY / this.cellHeight;
                if ((this.actorFlags & 0x20) != 0) {
                  this.offsetAhead = -1;
                  this.offsetBase = 0;
                  this.offsetFar = -3;
                  this.offsetBack = 1;
                  this.facingLeft = true;
                  this.reversedFlags = (byte)(this.actorFlags - 32);
                } else {
                  this.offsetAhead = 2;
                  this.offsetBase = 1;
                  this.offsetFar = 4;
                  this.offsetBack = 0;
                  this.facingLeft = false;
                  this.reversedFlags = (byte)(this.actorFlags + 32);
                }
                
                // If the column ahead is off the map, the actor turns.
                if (this.cellColumn + this.offsetAhead >= 0 && this.cellColumn + this.offsetAhead < this.mapWidth << 1) {
                  this.cellMask = 3L << this.cellRow;
                  this.cellLimit = 2L << this.cellRow;
                  // A value below cellLimit means the lower body row is free; the path counts as
                  // open when that row is free in both front columns, even if the head row is
                  // solid.
                  if ((this.cellBits[this.cellColumn + this.offsetAhead] & this.cellMask) < this.cellLimit
                      && (this.cellBits[this.cellColumn + this.offsetBase] & this.cellMask) < this.cellLimit) {
                    // An open path with no floor under the leading column is an edge. A type 27
                    // off state 0 skips this test and keeps walking.
                    if ((this.actorType != 27 || this.actorState == 0)
                        && (this.cellBits[this.cellColumn + this.offsetBase] & 3L << this.cellRow + 1) == 0L) {
                      // A leaper jumps when the landing column four cells ahead is free at body
                      // height and has floor below, at 18 across and -72 up.
                      if (this.canLeap && this.cellColumn + this.offsetFar >= 0 && this.cellColumn + this.offsetFar < this.mapWidth << 1
                          && (this.cellBits[this.cellColumn + this.offsetFar] & 3L << this.cellRow) == 0L
                          && (this.cellBits[this.cellColumn + this.offsetFar] & 3L << this.cellRow + 1) != 0L) {
                        this.velocityX = (byte)(this.facingLeft ? -18 : 18);
                        this.velocityY = -72;
                      } else if ((this.cellBits[this.cellColumn + this.offsetBase] & 3L << this.cellRow + 3) == 0L) {
                        if (this.actorType != 27 || tileAt(this.cellColumn + this.offsetBase >> 1, this.cellRow + 2 >> 1) != 4) {
                          // Velocity is zeroed only when the actor is already near the front
                          // column: within a cell facing left or a tile facing right, measured
                          // from its left edge.
                          if (Math.abs(this.actorX - (this.cellColumn + this.offsetAhead) * this.cellWidth) < (this.facingLeft ? this.cellWidth : this.tileWidth))
                            this.velocityX = 0; 
                          this.actorFlags = this.reversedFlags;
                          this.turned = true;
                        } 
                      } else if (!this.cautious || (this.actorType != 27 && tileAt(this.cellColumn + this.offsetBase >> 1, this.cellRow + 2 >> 1) == 4)) {
                        // Reached at a drop of one or two rows. Non-cautious walkers turn here;
                        // cautious ones turn only when the floor tile below is 4 and they are not
                        // type 27, and otherwise walk off.
                        if (Math.abs(this.actorX - (this.cellColumn + this.offsetAhead) * this.cellWidth) < (this.facingLeft ? this.cellWidth : this.tileWidth))
                          this.velocityX = 0; 
                        this.actorFlags = this.reversedFlags;
                        this.turned = true;
                      } 
                    } 
                  } else {
                    // Blocked at body height: a jumper needs the two rows above its head free in
                    // both front columns and the row above its head free behind. It then jumps at
                    // -72; otherwise it turns.
                    this.cellMask = 3L << this.cellRow - 2;
                    this.cellLimit = 2L << this.cellRow - 2;
                    if (this.canJump && (this.cellBits[this.cellColumn + this.offsetAhead] & this.cellMask) == 0L
                        && (this.cellBits[this.cellColumn + this.offsetBase] & this.cellMask) == 0L
                        && (this.cellBits[this.cellColumn + this.offsetBack] & this.cellLimit) == 0L) {
                      this.velocityY = -72;
                      // A type 27 that jumps leaves its wall mode and its timer.
                      if (this.actorType == 27) {
                        this.actorState = 0;
                        this.actorTimer = 0;
                      } 
                    } else {
                      this.actorFlags = this.reversedFlags;
                      this.turned = true;
                    }
                  }
                } else {
                  this.actorFlags = this.reversedFlags;
                  this.turned = true;
                }
              } 
            } else if (this.velocityY < 48) {
              this.velocityY = (byte)(this.velocityY + 6);
            } 
            
            // Rising or level, the actor accelerates 3 per tick up to 18 in the facing direction;
            // falling, it bleeds horizontal speed down to 12.
            if (this.velocityY <= 0) {
              if ((this.actorFlags & 0x20) != 0) {
                if (this.velocityX > -18) {
                  this.velocityX = (byte)(this.velocityX - 3);
                }
              } else if (this.velocityX < 18) {
                this.velocityX = (byte)(this.velocityX + 3);
              } 
            } else if ((this.actorFlags & 0x20) != 0) {
              if (this.velocityX < -12) {
                this.velocityX = (byte)(this.velocityX + 3);
              }
            } else if (this.velocityX > 12) {
              this.velocityX = (byte)(this.velocityX - 3);
            } 
            
            // turnedLastStep comes from the timer bit stripped above, so a turn on two steps in a
            // row stops the actor.
            if (this.turned) {
              // turnedLastStep holds the previous step's turn. A second turn in a row, or a turn at speed
              // 3 or less, leaves the actor standing.
              if (!this.turnedLastStep && Math.abs(this.velocityX) > 3) {
                // look for a sliding block coming toward the actor
                if ((this.actorFlags & 0x20) != 0) {
                  // After the turn, the search looks for a block in the actor's row, up to two
                  // tiles away on the side it now has behind it and sliding toward it; if one is
                  // found, the actor is sent off at 12 in the block's direction.
                  this.offsetAhead = this.actorX;
                  this.offsetBase = this.offsetAhead + (this.tileWidth << 1);
                  this.offsetFar = 3;
                  this.cellMask = -12L;
                } else {
                  this.offsetAhead = this.actorX - (this.tileWidth << 1);
                  this.offsetBase = this.actorX + this.tileWidth;
                  this.offsetFar = 2;
                  this.cellMask = 12L;
                } 
                for (int slideIndex = 0; slideIndex < this.activeBlockCount; slideIndex++) {
                  byte block = this.activeBlocks[slideIndex];
                  if (this.blockState[block] == this.offsetFar && this.blockY[block] == this.actorY) {
                    int slideX = this.blockX[block];
                    if (slideX >= this.offsetAhead && slideX <= this.offsetBase) {
                      this.velocityX = (byte)this.cellMask;
                      break;
                    } 
                  } 
                } 
              } else {
                this.velocityX = 0;
              } 
              // A calm type 23 becomes enraged (state 1) on turning once timeUp is set. Enraged
              // frames are the calm ones plus 4 (46-49 calm, 50-53 enraged); the <= 49 test
              // prevents a double shift.
              if (this.actorType == 23 && this.actorState == 0 && this.actorTimer == 0 && this.timeUp) {
                this.actorTimer = 1;
                this.actorState = 1;
                if (this.frame <= 49) {
                  this.frame = (byte)(this.frame + 4);
                  this.actorFrames[this.actorSlot] = this.frame;
                } 
              } 
            } 
            // A type 27 in state 0 that moves onto tile 4 switches to wall mode: its y is snapped
            // so y + 6 is on a tile edge, it stops falling, and it holds frame 88 or 91 for 6
            // steps.
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            if (this.actorType == 27 && this.actorState == 0
                && tileAt((this.fixedX >> this.fixedShift) / this.tileWidth, ((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.tileHeight) == 4) {
              this.actorState = 1;
              this.fixedY = (((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.tileHeight * this.tileHeight - this.halfCellHeight) << this.fixedShift;
              this.velocityY = 0;
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 91 : 88);
              this.actorTimer = 6;
            } else if (tryMove(this.fixedX, this.fixedY, this.velocityX, this.velocityY)) {
              this.fixedX = this.collisionX;
              this.fixedY = this.collisionY;
              this.velocityX = (byte)this.deltaDx;
              this.velocityY = (byte)this.deltaDy;
            } 

            this.actorX = this.fixedX >> this.fixedShift;
            this.actorY = this.fixedY >> this.fixedShift;

            // Animation advances only on steps where the actor's pixel x changed.
            if (this.actorX != this.previousX) {
              
              this.animStep++;
              if (this.animStep > 5) {
                this.animStep = 0;
              }
              
              // A type 27 with its timer set holds its frame until the timer runs out.
              if (this.actorType == 27 && this.actorTimer != 0) {
                this.actorTimer--;
              } else {
                switch (this.actorType) {
                  case 21:
                  case 26:
                  case 27:
                    if (this.actorType == 21) {
                      this.frameSet = 0;
                    } else if (this.actorType == 26) {
                      this.frameSet = 1;
                    } else {
                      this.frameSet = 2;
                    } 
                    
                    // actorFrameTable entries per frame set: [0,1] walk left, [2,3] walk right, [4,5]
                    // falling left, [6,7] falling right, [8,9] rising left, [10,11] rising right,
                    // [12,13] shooting left, [14,15] shooting right. Walk cycles wrap; air cycles
                    // stop on their last frame.
                    if (this.velocityY == 0 && this.actorOnGround) {
                      // A type 27 off state 0 walks on frames 80-82 facing left and 83-85 facing
                      // right.
                      if (this.actorType == 27 && this.actorState != 0) {
                        if (this.velocityX > 0) {
                          if (this.frame >= 83 && this.frame <= 85) {
                            if (this.animStep == 0) {
                              this.frame++;
                              if (this.frame > 85)
                                this.frame = 83; 
                            } 
                            
                            break;
                          } 
                          this.frame = 83;
                          
                          break;
                        } 
                        if (this.frame >= 80 && this.frame <= 82) {
                          if (this.animStep == 0) {
                            this.frame++;
                            if (this.frame > 82)
                              this.frame = 80; 
                          } 
                          
                          break;
                        } 
                        this.frame = 80;
                        
                        break;
                      } 
                      if (this.velocityX > 0) {
                        if (this.frame >= actorFrameTable[this.frameSet][2] && this.frame <= actorFrameTable[this.frameSet][3]) {
                          if (this.animStep == 0) {
                            this.frame++;
                            if (this.frame > actorFrameTable[this.frameSet][3])
                              this.frame = actorFrameTable[this.frameSet][2]; 
                          } 
                          
                          break;
                        } 
                        this.frame = actorFrameTable[this.frameSet][2];
                        
                        break;
                      } 
                      if (this.frame >= actorFrameTable[this.frameSet][0] && this.frame <= actorFrameTable[this.frameSet][1]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > actorFrameTable[this.frameSet][1])
                            this.frame = actorFrameTable[this.frameSet][0]; 
                        } 
                        
                        break;
                      } 
                      this.frame = actorFrameTable[this.frameSet][0];
                      
                      break;
                    } 
                    if (this.velocityY < 0) {
                      if (this.velocityX > 0) {
                        if (this.frame >= actorFrameTable[this.frameSet][10] && this.frame <= actorFrameTable[this.frameSet][11]) {
                          if (this.animStep == 0) {
                            this.frame++;
                            if (this.frame > actorFrameTable[this.frameSet][11])
                              this.frame = actorFrameTable[this.frameSet][11]; 
                          } 
                          
                          break;
                        } 
                        this.frame = actorFrameTable[this.frameSet][10];
                        
                        break;
                      } 
                      if (this.frame >= actorFrameTable[this.frameSet][8] && this.frame <= actorFrameTable[this.frameSet][9]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > actorFrameTable[this.frameSet][9])
                            this.frame = actorFrameTable[this.frameSet][9]; 
                        } 
                      } else {
                        this.frame = actorFrameTable[this.frameSet][8];
                      } 
                      break;
                    } 
                    if (this.velocityX > 0) {
                      if (this.frame >= actorFrameTable[this.frameSet][6] && this.frame <= actorFrameTable[this.frameSet][7]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > actorFrameTable[this.frameSet][7])
                            this.frame = actorFrameTable[this.frameSet][7]; 
                        } 
                        break;
                      } 
                      this.frame = actorFrameTable[this.frameSet][6];
                      break;
                    } 
                    if (this.frame >= actorFrameTable[this.frameSet][4] && this.frame <= actorFrameTable[this.frameSet][5]) {
                      if (this.animStep == 0) {
                        this.frame++;
                        if (this.frame > actorFrameTable[this.frameSet][5])
                          this.frame = actorFrameTable[this.frameSet][5]; 
                      } 
                      break;
                    } 
                    this.frame = actorFrameTable[this.frameSet][4];
                    break;
                  
                  // Type 22 patrols frames 40-42 back and forth, with stepPatrol adding 3 when it
                  // moves right, giving 43-45.
                  case 22:
                    if (this.velocityX > 0) {
                      // Coming from a frame outside the current direction's range forces a step at
                      // once, so the sprite does not keep facing the old way.
                      if (this.frame < 43 || this.frame > 45) {
                        this.animStep = 0;
                      }
                    } else if (this.frame < 40 || this.frame > 42) {
                      this.animStep = 0;
                    } 
                    
                    if (this.animStep == 0) {
                      this.frame = stepPatrol(this.frame, (byte)40, (byte)42, (byte)3, this.actorFlags, (this.velocityX > 0));
                      this.actorFlags = this.patrolFlags;
                    } 
                    break;
                  
                  // Type 23 steps through 46-49 backward when moving right and forward when moving
                  // left, then adds 4 again when it is enraged.
                  case 23:
                    if (this.animStep == 0) {
                      if (this.frame > 49)
                        this.frame = (byte)(this.frame - 4); 
                      if (this.velocityX > 0) {
                        this.frame--;
                        if (this.frame < 46) {
                          this.frame = 49;
                        }
                      } else {
                        this.frame++;
                        if (this.frame > 49) {
                          this.frame = 46;
                        }
                      } 
                      if (this.actorState == 1)
                        this.frame = (byte)(this.frame + 4); 
                    } 
                    break;

                  default:
                    // Frames 32-35 facing left and 36-39 facing right are a pose played while the
                    // player is close. Bit 0x40 runs it forward; coming back past the start, it
                    // ends on patrol frame 26 or 29.
                    if ((this.frame >= 32 && this.frame <= 35) || (this.frame >= 36 && this.frame <= 39)) {
                      if (this.animStep == 0) {
                        
                        if (this.velocityX > 0) {
                          if ((this.actorFlags & 0x40) != 0) {
                            this.frame++;
                            if (this.frame > 39) {
                              this.frame = (byte)(this.frame - 2);
                              this.actorFlags = (byte)(this.actorFlags - 64);
                            } 
                          } else {
                            this.frame--;
                            if (this.frame < 36) {
                              this.frame = 29;
                              this.actorFlags = (byte)(this.actorFlags + 64);
                            } 
                          } 
                        } else if ((this.actorFlags & 0x40) != 0) {
                          this.frame++;
                          if (this.frame > 35) {
                            this.frame = (byte)(this.frame - 2);
                            this.actorFlags = (byte)(this.actorFlags - 64);
                          } 
                        } else {
                          this.frame--;
                          if (this.frame < 32) {
                            this.frame = 26;
                            this.actorFlags = (byte)(this.actorFlags + 64);
                          } 
                        } 
                      } 
                    } else if (this.playerX <= this.actorX - this.tileWidth - this.cellWidth || this.playerX >= this.actorX + this.tileWidth + this.cellWidth
                        || this.playerY <= this.actorY - this.tileHeight - this.cellHeight || this.playerY >= this.actorY + this.tileHeight + this.cellHeight) {
                      // Far from the player, the walker patrols frames 26-28, or 29-31 moving
                      // right.
                      if (this.velocityX > 0) {
                        if (this.frame < 29 || this.frame > 31) {
                          this.animStep = 0;
                        }
                      } else if (this.frame < 26 || this.frame > 28) {
                        this.animStep = 0;
                      } 
                      
                      if (this.animStep == 0) {
                        this.frame = stepPatrol(this.frame, (byte)26, (byte)28, (byte)3, this.actorFlags, (this.velocityX > 0));
                        this.actorFlags = this.patrolFlags;
                      } 
                    } else {
                      // Close to the player, the walker jumps to the first pose frame and plays it
                      // forward from there.
                      if (this.velocityX > 0) {
                        this.frame = 36;
                      } else {
                        this.frame = 32;
                      } 
                      if ((this.actorFlags & 0x40) == 0) {
                        this.actorFlags = (byte)(this.actorFlags + 64);
                      }
                      this.animStep = 0;
                    } 
                    break;
                } 
                
                this.actorFrames[this.actorSlot] = this.frame;
              } 
            } 
            
            // Falling below the map removes the enemy. The swap pulls the last active actor into
            // this index, so actorIndex steps back to process it.
            if (this.actorY > this.levelBottom) {
              this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
              removeEnemy(this.actorSlot);
              this.actorSlot = -1;
              this.actorIndex--;
            } 
          } else if (this.actorType == 21 || this.actorType == 26) {
            // A busy shooter stands still: at 24 and 16 the aim frames show, and at 8 the shot
            // leaves a cell ahead at mid-height at speed 48. The timer counts down on every step.
            this.frameSet = (this.actorType == 21) ? 0 : 1;
            if (this.actorTimer == 24) {
              this.velocityX = 0;
              this.velocityY = 0;
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.actorFrameTable[this.frameSet][12] : this.actorFrameTable[this.frameSet][14];
            } else if (this.actorTimer == 16) {
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.actorFrameTable[this.frameSet][13] : this.actorFrameTable[this.frameSet][15];
            } else if (this.actorTimer == 8) {
              this.aimedShot = false;
              this.enemyShotX = this.actorX + (((this.actorFlags & 0x20) != 0) ? 0 : this.cellWidth) << this.fixedShift;
              this.enemyShotY = this.actorY + this.halfCellHeight << this.fixedShift;
              this.enemyShotVx = ((this.actorFlags & 0x20) != 0) ? -48 : 48;
              this.enemyShotVy = 0;
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.actorFrameTable[this.frameSet][0] : this.actorFrameTable[this.frameSet][2];
            } 
            this.actorTimer--;
          } else if (this.actorType == 27) {
            // A type 27 in tile 3 rises, its vertical speed falling by 6 per tick down to -24. A
            // sideways wall hit reverses it at 18 and moves it 3 pixels down.
            if (this.velocityY > -24) {
              this.velocityY = (byte)(this.velocityY - 6);
            }
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            if (tryMove(this.fixedX, this.fixedY, this.velocityX, this.velocityY)) {
              this.fixedX = this.collisionX;
              this.fixedY = this.collisionY;
              this.velocityX = (byte)this.deltaDx;
              this.velocityY = (byte)this.deltaDy;
              if (this.velocityX == 0) {
                if ((this.actorFlags & 0x20) != 0) {
                  this.actorFlags = (byte)(this.actorFlags - 32);
                  this.velocityX = 18;
                } else {
                  this.actorFlags = (byte)(this.actorFlags + 32);
                  this.velocityX = -18;
                } 
                this.fixedY += 48;
              } 
            } 
            this.actorFrames[this.actorSlot] = (byte)(((this.actorFlags & 0x20) != 0) ? 87 : 90);
          } 
        } else {
          // Flyers (types 20 and 25) are a full tile tall for the hit tests.
          this.tallBody = true;
          if ((this.actorFlags & 0x20) != 0) {
            this.offsetAhead = 0;
            this.facingLeft = true;
            this.reversedFlags = (byte)(this.actorFlags - 32);
          } else {
            this.offsetAhead = 1;
            this.facingLeft = false;
            this.reversedFlags = (byte)(this.actorFlags + 32);
          } 
          if (this.actorX >= this.areaX && this.actorX < this.areaX + this.viewWidth && this.actorY >= this.areaY
              && this.actorY < this.areaY + this.viewHeight) {
            if (this.enemyFireDelay > 0) {
              this.enemyFireDelay--;
            } else if (this.enemyShotX == -1) {
              // Type 20 drops a shot straight down at 48 when the cell below is clear. Type 25
              // instead starts a 24-tick aim if the cell ahead is clear. The fire delay restarts
              // either way.
              if (this.actorType == 20) {
                this.enemyShotX = this.actorX + this.halfCellWidth << this.fixedShift;
                this.enemyShotY = this.actorY + this.cellHeight << this.fixedShift;
                if (isClearAt(this.enemyShotX >> this.fixedShift, this.enemyShotY >> this.fixedShift)) {
                  this.aimedShot = false;
                  this.enemyShotVx = 0;
                  this.enemyShotVy = 48;
                } else {
                  this.enemyShotX = -1;
                } 
              } else if (isClearAt(this.actorX + ((this.velocityX > 0) ? this.tileWidth : -this.cellWidth), this.actorY + this.halfCellHeight)) {
                this.actorTimer = 24;
              } 
              this.enemyFireDelay = 200 + randomInt(120);
            } 
          }
          if (this.actorType == 25 && this.actorTimer > 0) {
            this.busy = true;
          }
          if (!this.busy) {
            this.turned = false;
            int triggerIndex = 0;
            // A type 14 trigger at this row and at the column ahead (cellColumn + offsetAhead)
            // turns the flyer back.
            this.cellColumn = this.actorX / this.tileWidth;
            this.cellRow = (this.actorY + this.cellHeight) / this.tileHeight;
            for (; !this.turned && triggerIndex < this.triggerCount; triggerIndex++) {
              if (this.triggerTypes[triggerIndex] == 14 && this.triggerY[triggerIndex] == this.cellRow
                  && this.triggerX[triggerIndex] == this.cellColumn + this.offsetAhead) {
                this.actorFlags = this.reversedFlags;
                this.turned = true;
                break;
              } 
            } 
            // With no trigger, the flyer turns at the map's outer tiles or the active area's edge;
            // otherwise it speeds up 3 per tick to 24.
            if (!this.turned) {
              if ((this.actorFlags & 0x20) != 0) {
                if (this.actorX < this.tileWidth || this.actorX <= this.areaX - this.edgeMarginX + this.tileWidth) {
                  this.actorFlags = (byte)(this.actorFlags - 32);
                  this.turned = true;
                } else if (this.velocityX > -24) {
                  this.velocityX = (byte)(this.velocityX - 3);
                } 
              } else if (this.actorX > this.levelRight - this.tileWidth || this.actorX >= this.areaX + this.viewWidth + this.edgeMarginX - this.tileWidth) {
                this.actorFlags = (byte)(this.actorFlags + 32);
                this.turned = true;
              } else if (this.velocityX < 24) {
                this.velocityX = (byte)(this.velocityX + 3);
              } 
            }
            // Bit 0x10 sets the bob direction: vertical speed moves by 3 per tick until it reaches
            // -24 or 24 and then reverses. Type 25 changes it only on animation step 0, one tick
            // in four.
            if ((this.actorFlags & 0x10) != 0) {
              if (this.velocityY <= -24) {
                this.actorFlags = (byte)(this.actorFlags - 16);
              } else if (this.actorType == 20 || (this.actorType == 25 && this.animStep == 0)) {
                this.velocityY = (byte)(this.velocityY - 3);
              } 
            } else if (this.velocityY >= 24) {
              this.actorFlags = (byte)(this.actorFlags + 16);
            } else if (this.actorType == 20 || (this.actorType == 25 && this.animStep == 0)) {
              this.velocityY = (byte)(this.velocityY + 3);
            } 
            // A turn on two steps in a row stops the flyer in both axes.
            if (this.turnedLastStep && this.turned) {
              this.velocityX = 0;
              this.velocityY = 0;
            } 
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            this.previousX = this.fixedX >> this.fixedShift;
            // Type 20's frame is 0 rising, 1 level, 2 sinking, plus 3 when moving right.
            if (this.actorType == 20) {
              if (this.velocityY < -3) {
                this.frame = 0;
              } else if (this.velocityY > 3) {
                this.frame = 2;
              } else {
                this.frame = 1;
              } 
              if (this.velocityX > 0) {
                this.frame = (byte)(this.frame + 3);
              }
              this.actorFrames[this.actorSlot] = this.frame;
            } else {
              this.nextFrame = (this.animStep == 0);
              this.frame = this.actorFrames[this.actorSlot];
              if (this.velocityX > 0) {
                if (this.frame < 57 || this.frame > 59) {
                  this.nextFrame = true;
                }
              } else if (this.frame < 54 || this.frame > 56) {
                this.nextFrame = true;
              } 
              if (this.nextFrame) {
                this.frame = stepPatrol(this.frame, (byte)54, (byte)56, (byte)3, this.actorFlags, (this.velocityX > 0));
                this.actorFlags = this.patrolFlags;
                this.actorFrames[this.actorSlot] = this.frame;
              }
            } 
          } else {
            // At 24 and 16 the aim frames show (60/61 left, 62/63 right). At 8 a shot fires with
            // aimedShot set.
            if (this.actorTimer == 24) {
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 62 : 60);
            } else if (this.actorTimer == 16) {
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 63 : 61);
            } else if (this.actorTimer == 8) {
              this.aimedShot = true;
              this.enemyShotX = this.actorX + ((this.velocityX > 0) ? this.tileWidth : -this.cellWidth) << this.fixedShift;
              this.enemyShotY = this.actorY + this.halfCellHeight << this.fixedShift;
              this.enemyShotVx = (this.velocityX > 0) ? 48 : -48;
              this.enemyShotVy = 0;
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 57 : 54);
            } 
            this.actorTimer--;
          } 
          // Flyers use a 4-step animation cycle.
          this.animStep++;
          if (this.animStep > 3) {
            this.animStep = 0;
          }
        } 
        // Written back unless the actor was removed this step; a turn is stored in bit 0x40 of the
        // timer for the next step.
        if (this.actorSlot != -1) {
          this.enemyTimers[this.actorSlot] = (byte)(this.actorTimer + (this.turned ? 64 : 0));
          this.enemyVelocityX[this.actorSlot] = this.velocityX;
          this.enemyVelocityY[this.actorSlot] = this.velocityY;
          this.enemyFixedX[this.actorSlot] = this.fixedX;
          this.enemyFixedY[this.actorSlot] = this.fixedY;
          // State, flags and animation step are packed back into bits 0-2, 4-6 and 8-10.
          this.enemyFlags[this.actorSlot] = (short)(this.actorState | this.actorFlags | this.animStep << 8);
        
          // Contact hurts unless the player is dying or still blinking after a respawn. The enemy
          // box is a cell wide and half a cell in from its x, and it covers only the lower cell
          // unless tallBody is set.
          if (!this.blinkOn && this.timer <= 0
              && rectsOverlap(this.playerX + this.halfCellWidth, this.playerY, this.cellWidth, this.tileHeight, (this.fixedX >> this.fixedShift) + this.halfCellWidth,
                  (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight), this.cellWidth, this.tallBody ? this.tileHeight : this.cellHeight)) {
            loseLife();
          }
          // From here on, actorOnGround means "knock this actor out", set by a type 0 shot or by the
          // barrier.
          this.actorOnGround = false;
          
          // Type 23's box is one cell wide and centred; other types use a full tile width.
          if (this.bulletX != -1
              && rectsOverlap((this.fixedX >> this.fixedShift) + ((this.actorType == 23) ? this.halfCellWidth : 0), (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight),
                  (this.actorType == 23) ? this.cellWidth : this.tileWidth, this.tallBody ? this.tileHeight : this.cellHeight, this.bulletX >> this.fixedShift, this.bulletY >> this.fixedShift,
                  this.cellWidth, this.cellHeight)) {
          
            this.bulletX = -1;
            if (this.bulletKind != 0) {
              // cellX and cellY are the actor's centre rounded down to cell edges, the spot for a
              // kind 1 block, and both of its columns must be free in both rows.
              int cellX = ((this.fixedX >> this.fixedShift) + this.halfCellWidth) / this.cellWidth * this.cellWidth;
              int cellY = ((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.cellHeight * this.cellHeight;
              if ((this.cellBits[cellX / this.cellWidth] & 3L << cellY / this.cellHeight) == 0L
                  && (this.cellBits[cellX / this.cellWidth + 1] & 3L << cellY / this.cellHeight) == 0L) {
              
                if (this.bulletKind == 1) {
                  // the hit actor turns into a solid block
                  if (!rectsOverlap(this.playerX, this.playerY, this.tileWidth, this.tileHeight, cellX, cellY, this.tileWidth, this.tileHeight)) {
                    // The new block keeps the enemy's kind as its type and claims its four cells
                    // at once; it is skipped if the spot overlaps the player.
                    this.blockType[this.blockCount] = this.actorType;
                    this.blockState[this.blockCount] = 0;
                    this.blockFrame[this.blockCount] = 0;
                    this.blockX[this.blockCount] = cellX;
                    this.blockY[this.blockCount] = cellY;
                    int column = cellX / this.cellWidth;
                    int row = cellY / this.cellHeight;
                    this.cellBits[column] = this.cellBits[column] | 3L << row;
                    this.cellBits[column + 1] = this.cellBits[column + 1] | 3L << row;
                    addVisibleBlock((byte)this.blockCount);
                    this.blockCount++;
                    this.boardChanged = true;
                    setEffect((byte)24, cellX - 4, cellY - 4, (byte)0, (byte)0);
                    
                    this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
                    removeEnemy(this.actorSlot);
                    
                    // Enemies around the new block are knocked out the same way
                    // knockOutEnemiesNear does it.
                    for (int otherIndex = 0; otherIndex < this.activeActorCount; otherIndex++) {
                      byte other = this.activeActors[otherIndex];
                      int otherColumn = ((this.enemyFixedX[other] >> this.fixedShift) + this.halfCellWidth) / this.cellWidth;
                      if (column >= otherColumn - 1 && column <= otherColumn + 1) {
                        int otherRow = ((this.enemyFixedY[other] >> this.fixedShift) + this.cellHeight - 1) / this.cellHeight;
                        if (row >= otherRow - 2 && row <= otherRow) {
                          this.enemyVelocityX[other] = 12;
                          this.enemyFlags[other] = 4;
                        } 
                      } 
                    } 
                    // actorIndex steps back to process the actor that the swap moved in.
                    this.chainBonus = 0;
                    this.actorIndex--;
                  } 
                } else {
                  // Kind 2 calms an enraged type 23, taking 4 off its frame; any other enemy
                  // becomes the next type from transformType in place.
                  if (this.actorType == 23 && this.actorState == 1) {
                    this.enemyFlags[this.actorSlot] = (short)(this.actorFlags | this.animStep << 8);
                    if (this.actorFrames[this.actorSlot] > 49) {
                      this.actorFrames[this.actorSlot] = (byte)(this.actorFrames[this.actorSlot] - 4);
                    }
                  } else {
                    initEnemy(this.actorSlot, (byte)transformType(this.actorType), this.fixedX >> this.fixedShift, this.fixedY >> this.fixedShift, this.fixedX <= this.playerFixedX);
                  } 
                  setEffect((byte)24, (this.fixedX >> this.fixedShift) - 4, (this.fixedY >> this.fixedShift) - 4, (byte)0, (byte)0);
                } 
              } 
            } else {
              // A type 0 shot flags a knockout, which is applied below.
              this.actorOnGround = true;
            }

          }
          
          // Barrier cells knock out an enemy that overlaps their lower part, from probeY + 6 down.
          if (!this.actorOnGround && this.probeX != -1) {
            this.actorX = (this.fixedX >> this.fixedShift) + ((this.actorType == 23) ? this.halfCellWidth : 0);
            this.actorY = (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight);

            for (int cellIndex = 0; cellIndex < 4; cellIndex++) {
              if (this.barrierFrames[cellIndex] >= 0
                  && rectsOverlap(this.actorX, this.actorY, (this.actorType == 23) ? this.cellWidth : this.tileWidth, this.tallBody ? this.tileHeight : this.cellHeight,
                      this.probeX + cellIndex * this.cellWidth, this.probeY + this.halfCellHeight, this.cellWidth, this.tileHeight - this.halfCellHeight)) {

                this.actorOnGround = true;

                break;
              } 
            }

          }
          
          if (this.actorOnGround) {
            // A calm type 25 is not knocked out but switched to state 1, with the aim frame and 7
            // timer ticks.
            if (this.actorType == 25 && this.actorState == 0) {
              this.enemyFlags[this.actorSlot] = (short)(byte)(0x1 | this.actorFlags | this.animStep << 8);
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 62 : 60);
              this.enemyTimers[this.actorSlot] = 7;
            } else {
              // Other enemies are knocked out with velocity 24, which counts down to removal over
              // 8 ticks.
              this.enemyVelocityX[this.actorSlot] = 24;
              this.enemyFlags[this.actorSlot] = 4;
            } 
          } 
        } 
      } else if ((this.velocityX = (byte)(this.enemyVelocityX[this.actorSlot] - 3)) <= 0) {
        // Knocked-out types 20, 21 and 25 give 50 points; the others give 30.
        if (this.actorType == 20 || this.actorType == 21 || this.actorType == 25) {
          addScore(50, this.enemyFixedX[this.actorSlot] >> this.fixedShift, this.enemyFixedY[this.actorSlot] >> this.fixedShift);
        } else {
          addScore(30, this.enemyFixedX[this.actorSlot] >> this.fixedShift, this.enemyFixedY[this.actorSlot] >> this.fixedShift);
        } 

        this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
        removeEnemy(this.actorSlot);
        this.actorIndex--;
      } else {
        this.enemyVelocityX[this.actorSlot] = this.velocityX;

      } 
    } 
  }
  
  
  private final int transformType(int direction){
    // 20 and 25 swap with each other. The others form the cycle 21, 23, 22, 24, 26, 27 and back to
    // 21. Other values are returned unchanged.
    switch (direction) {
	case 20: return 25;
	case 21: return 23;
	case 22: return 24;
	case 23: return 22;
	case 24: return 26;
	case 25: return 20;
	case 26: return 27;
	case 27: return 21;
 	}
	return direction;
  }
  
  // bit 0x40 of direction means moving towards maxLimit; it flips when a limit is passed
  private final byte stepPatrol(byte posValue, byte minLimit, byte maxLimit, byte stepSize, byte direction, boolean isMoving){ 
    final boolean countingUp = (direction & 64) != 0;
    patrolFlags = direction;
    // A frame in the right-moving range is first brought back by stepSize into the base range.
    if (posValue > maxLimit) posValue = (byte)(posValue - stepSize);
    
    if(countingUp){ 
        posValue++;
        // Passing a limit bounces the frame back by two and flips bit 0x40; for example, in 40-42,
        // counting up from 42 gives 43, then 41, and the count now runs down.
        if (posValue > maxLimit) { posValue = (byte)(posValue - 2); patrolFlags = (byte)(patrolFlags - 64);
        }  
    }
    else{
        posValue--;
        if (posValue < minLimit) { posValue = (byte)(posValue + 2); patrolFlags = (byte)(patrolFlags + 64);
        }
    }
    // isMoving selects the right-facing copy of the range, stepSize higher.
    if(isMoving) posValue = (byte)(posValue + stepSize);
    return posValue;
  }
  
  /**
   * Swap-remove: the last unit is copied into index, then its entry in activeBlocks and in
   * visibleBlocks is renumbered. Callers must drop index from both lists first, or a stale entry
   * stays behind. Each list holds an index at most once, so the first match is the only one.
   */
  private final void removeBlock(int index){  
    int last = --blockCount;    
    blockType[index]=blockType[last];
    blockState[index]= blockState[last];
    blockFrame[index]=blockFrame[last];    
    blockTimer[index]= blockTimer[last];
    blockEntrySlot[index]=blockEntrySlot[last];    
    blockX[index]= blockX[last];
    blockY[index]=blockY[last];

    int k;
    for (k = 0; k < activeBlockCount; k++) {
      if (blockCount == activeBlocks[k]) {
        activeBlocks[k] = (byte)index;
        break;
      }
    }
    for (k = 0; k < visibleBlockCount; k++) {
      if (blockCount == visibleBlocks[k]) {
        visibleBlocks[k] = (byte)index;
        break;
      }
    }
  }

  /**
   * Same swap-remove for enemies; only activeActors is renumbered.
   */
  private final void removeEnemy(int index){   
    final int last = --enemyCount;
    enemyKind[index]= enemyKind[last];
    enemyFlags[index]=enemyFlags[last];
    actorFrames[index]= actorFrames[last];
    enemyVelocityX[index]=enemyVelocityX[last];    
    enemyVelocityY[index]=enemyVelocityY[last];
    enemyTimers[index]=enemyTimers[last];   
    enemyFixedX[index]= enemyFixedX[last];
    enemyFixedY[index]=enemyFixedY[last];
    for (int j = 0; j < activeActorCount; j++) {
      if (enemyCount == activeActors[j]) {
        activeActors[j] = (byte)index;
        break;
      }
    }
  }
  private final void updateBlocks() {
    // Steps every block in activeBlocks by its state. Then, if anything moved or settled,
    // unsupported blocks start falling and matched pairs start vanishing. States: 0 rest, 1
    // wobble, 2 and 3 slide, 4 fall, 5 and 6 vanish, 7 and 8 teleport.
    int i = 0;
    // A set boardChanged forces both checks this tick.
    boolean fallCheck = this.boardChanged;
    boolean matchCheck = this.boardChanged;
    short gained = 0;
    int popX = -1;
    int popY = -1;
    this.boardChanged = false;

    for(; i < this.activeBlockCount; ++i) {
      byte unit = this.activeBlocks[i];
      byte kind = this.blockState[unit];
      if (kind != 2 && kind != 3) {
        // A falling block keeps three rows reserved: its own two and the one below.
        if (kind == 4) {
          // falling: moves 3 pixels per tick and is checked on every cell boundary
          boolean landed = false;
          int x = this.blockX[unit];
          int y = this.blockY[unit];
          y += 3;
          // Cell bookkeeping happens only when the block reaches a cell boundary, every 4 ticks at
          // 3 pixels per tick.
          if (y / this.cellHeight * this.cellHeight == y) {
            long addBits = 0L;
            int col = x / this.cellWidth;
            int row = y / this.cellHeight;
            this.knockOutEnemiesNear(col, row);
            this.hitPlayerNear(col, row);
            if (!this.startTeleport(unit, x, y)) {
              if (this.isSupported(x, y)) {
                this.blockState[unit] = 0;
                this.blockFrame[unit] = 0;
                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                --i;
                landed = true;
                matchCheck = true;
                this.blockEntrySlot[unit] = -1;
              } else {
                // Still falling: reserve row + 2, the row the block falls into next.
                addBits = 1L << row + 2;
                this.hitPlayerNear(col, row + 1);
              }
            }
            // The row just left is freed in every case, so a landed or teleporting block keeps
            // exactly its own two rows.
            long removeBits = 1L << row - 1;
            this.cellBits[col] += addBits - removeBits;
            this.cellBits[col + 1] += addBits - removeBits;
            fallCheck = true;
          }
          this.blockY[unit] = y;
          int minX = this.areaX - this.tileWidth + 1;
          int maxX = this.areaX + this.viewWidth;
          int minY = this.areaY - this.tileHeight + 1;
          int maxY = this.areaY + this.viewHeight;
          // A unit counts as visible while any part of its tile overlaps the view; visibleBlocks
          // lists only those.
          if (x < minX || x > maxX || y < minY || y > maxY) {
            for(int k = 0; k < this.visibleBlockCount; ++k) {
              if (unit == this.visibleBlocks[k]) {
                this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                break;
              }
            }
            // Below levelBottom the unit leaves the board. Its rows are freed, two if it landed
            // this tick and three otherwise, and it is deleted.
            if (y > this.levelBottom) {
              // A block that landed this tick holds two rows; one still falling holds three.
              long bits = (long)(landed ? 3 : 7) << y / this.cellHeight;
              int col = x / this.cellWidth;
              this.cellBits[col] -= bits;
              this.cellBits[col + 1] -= bits;
              if (!landed) {
                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                --i;
              }
              this.removeBlock(unit);
            }
            continue;
          }
          this.addVisibleBlock(unit);
        } else if (kind == 1) {
          // State 1, wobbling, waits out its timer and then rests again.
          byte delay = this.blockTimer[unit];
          if (delay > 0) {
            this.blockTimer[unit] = (byte)(delay - 1);
          } else {
            this.blockState[unit] = 0;
            this.blockFrame[unit] = 0;
            this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
            --i;
          }
        } else if (kind != 6 && kind != 5) {
          if (kind == 7) {
            // low 5 bits: delay, high 3 bits: target slot
            byte delay = (byte)(this.blockTimer[unit] & 31);
            byte target = (byte)((this.blockTimer[unit] & 224) >>> 5);
            if (delay > 0) {
              this.blockTimer[unit] = (byte)(delay - 1 | target << 5);
            } else {
              byte step = this.blockFrame[unit];
              // Frames 0 to 3 play at 6 ticks each (5 of delay plus the advancing tick); after
              // frame 3 the block moves to the target slot.
              if (step < 3) {
                ++step;
              } else {
                long bits = 3L << this.blockY[unit] / this.cellHeight;
                int col = this.blockX[unit] / this.cellWidth;
                this.cellBits[col] -= bits;
                this.cellBits[col + 1] -= bits;
                // The destination cells were reserved by startTeleport, so only the source cells are
                // cleared. blockFrame stays 3 and kind 8 counts it back to 0.
                int x = this.blockX[unit] = this.portalX[target];
                int y = this.blockY[unit] = this.portalY[target];
                target = 0;
                this.blockState[unit] = 8;
                int minX = this.areaX - this.tileWidth + 1;
                int maxX = this.areaX + this.viewWidth;
                int minY = this.areaY - this.tileHeight + 1;
                int maxY = this.areaY + this.viewHeight;
                if (x < minX || x > maxX || y < minY || y > maxY) {
                  for(int k = 0; k < this.visibleBlockCount; ++k) {
                    if (unit == this.visibleBlocks[k]) {
                      this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                      break;
                    }
                  }
                } else {
                  this.addVisibleBlock(unit);
                }
                fallCheck = true;
              }

              this.blockFrame[unit] = step;
              // target is zeroed after the jump, so kind 8 reads the timer as plain ticks.
              this.blockTimer[unit] = (byte)(5 | target << 5);
            }
          } else if (kind == 8) {
            // Kind 8 counts blockFrame back down to 0, then rests and asks for both checks.
            byte delay = this.blockTimer[unit];
            if (delay > 0) {
              this.blockTimer[unit] = (byte)(delay - 1);
            } else {
              byte step = this.blockFrame[unit];
              if (step > 0) {
                --step;
              } else {
                this.blockState[unit] = 0;
                this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
                --i;
                matchCheck = true;
                fallCheck = true;
              }

              this.blockFrame[unit] = step;
            }
          }
        } else {
          // A matched block, state 5, becomes state 6 and plays frames 0 to 3 before it vanishes.
          this.blockState[unit] = 6;
          byte delay = this.blockTimer[unit];
          if (delay > 0) {
            this.blockTimer[unit] = (byte)(delay - 1);
          } else {
            byte step = this.blockFrame[unit];
            if (step >= 3) {
              long bits = 3L << this.blockY[unit] / this.cellHeight;
              int col = this.blockX[unit] / this.cellWidth;
              this.cellBits[col] -= bits;
              this.cellBits[col + 1] -= bits;
              fallCheck = true;
              // For three blocks cleared in one tick, the first adds 0 + 10 and sets the bonus to
              // 10, the second adds 10 and doubles it to 20, and the third adds 20, for 40 plus
              // type points.
              gained += this.chainBonus;
              // the bonus doubles with every cleared unit up to 160
              if (this.chainBonus == 0) {
                gained += 10;
                this.chainBonus = 10;
              } else if (this.chainBonus < 160) {
                this.chainBonus <<= 1;
              }

              // Apples add 30, lemons 15 and other types above 9 add 10; types 9 and below add
              // nothing extra.
              if (this.blockType[unit] == ITEM_APPLE) {
                gained += 30;
              } else if (this.blockType[unit] == ITEM_LEMON) {
                gained += 15;
              } else if (this.blockType[unit] > 9) {
                gained += 10;
              }

              // popX and popY average the cleared positions pairwise, giving the spot for the
              // score number.
              if (popX == -1) {
                popX = this.blockX[unit];
                popY = this.blockY[unit];
              } else {
                popX = popX + this.blockX[unit] >> 1;
                popY = popY + this.blockY[unit] >> 1;
              }

              this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
              --i;

              for(int k = 0; k < this.visibleBlockCount; ++k) {
                if (unit == this.visibleBlocks[k]) {
                  this.visibleBlocks[k] = this.visibleBlocks[--this.visibleBlockCount];
                  break;
                }
              }

              // This index was already taken out of activeBlocks and visibleBlocks, because removeBlock
              // only renumbers entries pointing at the old last index.
              this.removeBlock(unit);
              // removeBlock moved the last unit into this index, so the step must not be written
              // back to it.
              unit = -1;
              this.checkAllCleared();
            } else {
              ++step;
            }

            if (unit != -1) {
              this.blockFrame[unit] = step;
              this.blockTimer[unit] = 5;
            }
          }
        }
      } else {
        // sliding sideways: low 6 bits count the steps left, bit 0x40 marks reserved cells
        byte steps = (byte)(this.blockTimer[unit] & 63);
        byte reserved = (byte)(this.blockTimer[unit] & 64);
        if (steps > 0) {
          // Steps alternate 1 and 2 pixels, so 8 steps move 4×1 + 4×2 = 12 pixels, one cellWidth.
          int shift = steps % 2 == 0 ? 1 : 2;
          this.blockX[unit] += kind == 2 ? shift : -shift;
          this.blockTimer[unit] = (byte)(steps - 1 + reserved);
        } else {
          this.blockEntrySlot[unit] = -1;
          int x = this.blockX[unit];
          int y = this.blockY[unit];
          int col = x / this.cellWidth;
          int row = y / this.cellHeight;
          if (reserved != 0) {
            // Only the first pushed block carries the reserved flag. The row gained its front
            // column at the push, and now the column its back end left is freed.
            this.cellBits[col + (kind == 2 ? -1 : 2)] -= 3L << row;
          }

          this.knockOutEnemiesNear(col, row);
          this.hitPlayerNear(col, row);
          if (!this.startTeleport(unit, x, y)) {
            this.blockState[unit] = 0;
            this.blockFrame[unit] = 0;
            this.activeBlocks[i] = this.activeBlocks[--this.activeBlockCount];
            --i;
          }

          // Slid blocks may cross the view's edge, so the visible list is rebuilt.
          this.findVisibleBlocks();
          fallCheck = true;
          matchCheck = true;
        }
      }
    }

    if (popX != -1) {
      this.addScore(gained, popX, popY);
    }

    if (fallCheck || matchCheck) {
      if (fallCheck) {
        // Any resting or wobbling block without support starts falling and reserves the row below
        // it.
        for(int j = 0; j < this.blockCount; ++j) {
          byte kind = this.blockState[j];
          if ((kind == 0 || kind == 1) && !this.isSupported(this.blockX[j], this.blockY[j])) {
            this.blockState[j] = 4;
            int col = this.blockX[j] / this.cellWidth;
            long bits = 1L << this.blockY[j] / this.cellHeight + 2;
            this.cellBits[col] += bits;
            this.cellBits[col + 1] += bits;
            this.blockFrame[j] = 1;
            this.addActiveBlock((byte)j);
          }
        }
      }

      if (matchCheck) {
        // two resting units of the same type side by side start vanishing
        for(int j = 0; j < this.blockCount; ++j) {
          byte kind = this.blockState[j];
          if (kind == 0 || kind == 5 || kind == 1) {
            int x = this.blockX[j];
            int y = this.blockY[j];
            byte type = this.blockType[j];

            for(int k = 0; k < this.blockCount; ++k) {
              if (k != j && type == this.blockType[k]) {
                byte otherKind = this.blockState[k];
                if (otherKind == 0 || otherKind == 5 || otherKind == 1) {
                  int otherX = this.blockX[k];
                  int otherY = this.blockY[k];
                  // Neighbours are exactly one tile apart on the same row or the same column.
                  if (y == otherY && (x == otherX - this.tileWidth || x == otherX + this.tileWidth) || x == otherX && (y == otherY - this.tileHeight || y == otherY + this.tileHeight)) {
                    this.blockState[j] = 5;
                    this.blockFrame[j] = 0;
                    this.blockTimer[j] = 5;
                    this.addActiveBlock((byte)j);
                    this.blockState[k] = 5;
                    this.blockFrame[k] = 0;
                    this.blockTimer[k] = 5;
                    this.addActiveBlock((byte)k);
                  }
                }
              }
            }
          }
        }
      }

      // Blocks may have moved under the player, so the player's ground state is tested again.
      this.onGround = this.isSupported(this.playerX, this.playerY);
    }

    --this.wobbleDelay;
    if (this.wobbleDelay <= 0 && this.visibleBlockCount > 0) {
      this.wobbleDelay = 50 + this.randomInt(150);
      byte unit = this.visibleBlocks[this.randomInt(this.visibleBlockCount)];
      // Kind 0 units leave activeBlocks when they come to rest, so adding directly here does not
      // duplicate.
      if (this.blockState[unit] == 0) {
        this.blockState[unit] = 1;
        this.blockFrame[unit] = 1;
        this.blockTimer[unit] = 5;
        this.activeBlocks[this.activeBlockCount++] = unit;
      }
    }

  }

  private final void knockOutEnemiesNear(int col, int row) {
    for(int j = 0; j < this.activeActorCount; ++j) {
      byte enemy = this.activeActors[j];
      // Enemy positions carry fixedShift fraction bits: enemyFixedX 480 → 30 px, +6 → column 3. Rows
      // round up.
      int enemyCol = ((this.enemyFixedX[enemy] >> this.fixedShift) + this.halfCellWidth) / this.cellWidth;
      if (col >= enemyCol - 1 && col <= enemyCol + 1) {
        int enemyRow = ((this.enemyFixedY[enemy] >> this.fixedShift) + this.cellHeight - 1) / this.cellHeight;
        // This hits enemies from the cell's row down to two rows below it, within one column on
        // either side.
        if (row >= enemyRow - 2 && row <= enemyRow) {
          this.enemyVelocityX[enemy] = 12;
          this.enemyFlags[enemy] = 4;
        }
      }
    }

  }

  private final void hitPlayerNear(int col, int row) {
    // This is skipped while blinkOn is set, so one hit costs one life until respawnPlayer clears it.
    if (!this.blinkOn) {
      int playerCol = ((this.playerFixedX >> this.fixedShift) + this.halfCellWidth) / this.cellWidth;
      if (col >= playerCol - 1 && col <= playerCol + 1) {
        int playerRow = ((this.playerFixedY >> this.fixedShift) + this.cellHeight - 1) / this.cellHeight;
        if (row >= playerRow - 1 && row <= playerRow + 1) {
          this.loseLife();
        }
      }
    }

  }

  private final boolean startTeleport(int unit, int x, int y) {
    for(int slot = 0; slot < this.portalCount; ++slot) {
      if (x == this.portalX[slot] && y == this.portalY[slot]) {
        // slots are paired: 0 with 1, 2 with 3, ...
        int other = slot % 2 == 0 ? slot + 1 : slot - 1;
        // With the partner unplaced (portalX -1), the slot acts as plain floor.
        if (this.portalX[other] == -1) {
          return false;
        } else {
          long bits = 3L << this.portalY[other] / this.cellHeight;
          int col = this.portalX[other] / this.cellWidth;
          // The partner slot must be free in both columns of its two rows; otherwise the block
          // stays where it is.
          if ((this.cellBits[col] & bits) == 0L && (this.cellBits[col + 1] & bits) == 0L) {
            // A unit does not teleport from the slot stored in blockEntrySlot. blockEntrySlot keeps the first
            // slot entered and is reset to -1 when the unit lands or ends a slide.
            if (this.blockEntrySlot[unit] == slot) {
              return false;
            }

            if (this.blockEntrySlot[unit] == -1) {
              this.blockEntrySlot[unit] = (byte)slot;
            }

            int otherRow = this.portalY[other] / this.cellHeight;
            this.knockOutEnemiesNear(col, otherRow);
            this.hitPlayerNear(col, otherRow);
            // The destination cells are claimed now, so nothing else moves in during the four exit
            // frames.
            this.cellBits[col] += bits;
            this.cellBits[col + 1] += bits;
            this.blockState[unit] = 7;
            // The target slot goes in the high 3 bits and a 5-tick delay in the low 5. Slots up to
            // 7 fit, matching the 8 entries of portalX.
            this.blockTimer[unit] = (byte)(5 | other << 5);
            this.blockFrame[unit] = 0;
            this.setEffect((byte)24, x - 4, y - 4, (byte)0, (byte)0);
            return true;
          } else {
            return false;
          }
        }
      }
    }

    return false;
  }

  private final boolean isPortalFree(int slot) {
    long bits = 3L << this.portalY[slot] / this.cellHeight;
    int col = this.portalX[slot] / this.cellWidth;
    return (this.cellBits[col] & bits) == 0L && (this.cellBits[col + 1] & bits) == 0L;
  }

  private final void checkAllCleared() {
    if (!this.allCleared) {
      int i;
      // Only types 9 and below must be gone; blocks with types above 9 do not count.
      if (this.blockCount != 0) {
        for(i = 0; i < this.blockCount; ++i) {
          if (this.blockType[i] <= 9) {
            return;
          }
        }
      }

      // Tile 2 becomes tile 1 with its cells freed, and the notice appears only if any tile 2
      // existed.
      if (this.replaceTiles((byte)2, (byte)1, 0L, 0L)) {
        this.setNotice((byte)75, this.texts[31], (byte)1);
      }

      this.allCleared = true;
    }

  }

  private final int randomInt(int bound) {
    int randomNum = this.random.nextInt();
    // For a positive bound the result is 0 to bound - 1; for example, bound 150 gives 0 to 149.
    if (randomNum < 0) randomNum = -randomNum;
    return randomNum % bound;
  }
  

  // each tile covers two bit columns and two bit rows of cellBits
  private final boolean replaceTiles(byte fromTile,byte toTile,long leftBits,long rightBits){
    boolean replaced=false;
    for(int i=0;i<mapHeight;i++){
      for(int j=0;j<mapWidth;j++){
        if(tileMap[i][j]==fromTile){
          tileMap[i][j]=toTile;
          int col=j<<1;
          int shift=i<<1;
          long left=cellBits[col];
          long right=cellBits[col+1];
          // Each column's two rows of this tile are cleared, then the new bits are put in; passing
          // 0 leaves the cells empty.
          left-=(left&(long)3<<shift);
          left+=leftBits<<shift;
          cellBits[col]=left;
          right-=(right&(long)3<<shift);
          right+=rightBits<<shift;
          cellBits[col+1]=right;
          replaced=true;
        }
      }
    }
    if(replaced)
      redrawArea(areaX,areaY);
    return replaced;
  }


  private final void updateActionAnimation(){
    switch(animState){
      // Death: 4 frames of 11 ticks, with anim going from 7 to 10. Then animState 0 lets
      // updatePlayer respawn the player or end the game.
      case 1:
      actionTick++;
      if(actionTick>=11){
        actionFrame++;
        actionTick=0;
        // Four frames of 11 ticks each; anim rises one per frame, and spriteSrcY follows in tile
        // heights.
        if(actionFrame>=4){
          animState=0;
        }
        else if(anim<=9){
          anim++;
          spriteSrcY=anim*tileWidth;
        }
      }
      break;
      // Item use: 3 frames of 6 ticks, with anim going from 7 to 9; then the item acts.
      case 2:
      actionTick++;
      if(actionTick>=6){
        actionFrame++;
        actionTick=0;
        if(actionFrame>=3){
          animState=0;
          anim=0;
          // Items 1 and 2 keep the use pose, since their push follows. Others return to standing,
          // and all but item 3 drop the fire press; item 3 keeps it so performAction can read it
          // for the stronger throw.
          if(currentItem!=1&&currentItem!=2){
            if(facingRight) spriteSrcX=24;
            else spriteSrcX=0;
            spriteSrcY=anim*tileHeight;
            if(currentItem!=3){
              fireHeld=false;
            }
          }
          performAction(currentItem);
          // Only item 6 is consumed here; item 8 is consumed in performAction, and items 1 to 5
          // are not consumed by this path.
          if(currentItem==6) consumeItem();
        }
        else if(anim<9){
          anim++;
          spriteSrcY=anim*tileWidth;
        }
      }
      break;
      case 0:
      break;
    }
  }
  private final void consumeItem(){
    itemCounts[currentItem]--;
    if(itemCounts[currentItem]<=0){
      itemCounts[currentItem]=0;
      cycleItem();
    }
    
    paintHud((byte)-1);
  }

  private final void performAction(int type){
    switch(type){
      case 1:
      // Items 1 and 2 push or pull the nearest block in line from a distance; if nothing moves,
      // the fire press is dropped.
      if(!pushBlocks(facingRight,false,true)) fireHeld=false;
      break;
      
      
      case 2:
      if(!pushBlocks(facingRight,true,true))
        fireHeld=false;
      break;
      
      case 3:
      // + binds tighter than <<, so the whole x is shifted into fixed point. The shot starts a
      // tile right of or a cell left of playerX, and holding fire gives the faster, steeper throw.
      spawnBullet((byte)0,playerX+(facingRight?tileWidth:-cellWidth)<<fixedShift,
      playerY<<fixedShift,facingRight?(fireHeld?48:36):(fireHeld?-48:-36),fireHeld?-72:-48);
      fireHeld=false;
      break;
      
      case 4:
      spawnBullet((byte)1,playerX+(facingRight?tileWidth:-cellWidth)<<fixedShift,
      (playerY+halfCellHeight)<<fixedShift,facingRight?48:-48,0);
      break;
      
       case 5:
      spawnBullet((byte)2,playerX+(facingRight?tileWidth:-cellWidth)<<fixedShift,
      (playerY+halfCellHeight)<<fixedShift,facingRight?48:-48,0);
      break;

      
      case 6:
      // Item 6 resets the chain bonus, knocks out every enemy in view and turns visible blocks
      // with types above 9 back into enemies.
      chainBonus=0;
      int minX=areaX-tileWidth+1;
      int minY=areaY-tileHeight+1;
      int maxX=areaX+viewWidth-1;
      int maxY=areaY+viewHeight-1;
      int pos;
      
      // knock out every enemy inside the view
      for(int n=0;n<enemyCount;n++){
        pos=enemyFixedX[n]>>fixedShift;
        if(pos<minX||pos>maxX) continue;
        pos=enemyFixedY[n]>>fixedShift;
        if(pos<minY||pos>maxY) continue;
        enemyVelocityX[n] = 24;
        enemyFlags[n] = 4;
      }
      
      // turn every visible block of type above 9 back into an enemy
      for(int n=0;n<visibleBlockCount;n++){
        byte unit = visibleBlocks[n];
        if(blockType[unit]<=9) continue;
        long bits=3L<<blockY[unit]/cellHeight;
        int col=blockX[unit]/cellWidth;
        cellBits[col]-=bits;
        cellBits[col+1]-=bits;
        // The new enemy takes index enemyCount; the first loop has already finished, so it is not
        // knocked out.
        initEnemy(enemyCount,blockType[unit],blockX[unit],blockY[unit],true);
        setEffect((byte)24,blockX[unit],blockY[unit],(byte)0,(byte)0);
        enemyCount++;
        // The unit leaves visibleBlocks and activeBlocks before removeBlock, which only renumbers the
        // old last index. n-- rechecks the entry swapped in.
        visibleBlocks[n] = visibleBlocks[--visibleBlockCount];

        // Remove from active units
        for (int k = 0; k < activeBlockCount; k++)
        {
          if(unit == activeBlocks[k])
          {
            activeBlocks[k] = activeBlocks[--activeBlockCount];
            break;
          }
        }
        removeBlock(unit); 
        n--;
        boardChanged = true;
      }
      findVisibleEnemies();
      break;
      
      case 8:
      // Item 8 places portals 0 and 1 in turn; with both placed, they are removed and the next one
      // goes to slot 0.
      if(portalX[0]!=-1&&portalX[1]!=-1){
        portalX[0]=-1;
        portalX[1]=-1;
      }
      int slot;
      if(portalX[0]==-1){
        slot=0;
      }
      else
      {
        slot=1;
      }
      final int column;
      if (facingRight){ //place after player
          // Rounds up to the first cell column at or after the tile's right edge: playerX 30 gives
          // (30 + 24 + 11) / 12 = 5, so x is 60.
          column = (playerX + tileWidth + cellWidth - 1) / cellWidth; 
      }
      else{ //place behind player           
          // Rounds down, also left of column 0, so a slot past the map's left edge is refused.
          column = (playerX - tileWidth + cellWidth) / cellWidth - 1;        
      }
      
      int j = playerY/cellHeight;
      long bits = 3L<<j;
      // the target cells must lie on the map and be empty
      if(column<0||column>=(mapWidth<<1)-1||(cellBits[column]&bits)!=0||(cellBits[column+1]&bits)!=0) break;
      int x=column*cellWidth;
      int y=j*cellHeight;
      
      for(j=0;j<portalCount;j++){
        if(portalX[j]==-1) continue;
        if(x>portalX[j]-tileWidth&&x<portalX[j]+tileWidth&&
        y>portalY[j]-tileHeight&&y<portalY[j]+tileHeight) break;
      }
      // j reaches portalCount only when no placed slot lies within one tile on both axes.
      if(j<portalCount) break;
      portalX[slot]=x;
      portalY[slot]=y;
      // Only the second portal of a pair uses up an item.
      if(slot!=0) consumeItem();
      setEffect((byte)24,x-4,y-4,(byte)0,(byte)0);
      break;
      
    }
  }

  private final boolean addScore(int amount,int x,int y){
    // Thousands are counted with 500 added, so lives come at 500, 1500, 2500 and on; for example,
    // 480 plus 30 crosses from 0 to 1.
    byte oldThousands=(byte)((score+500)/1000);
    score+=amount;
    int extraLives=(byte)((score+500)/1000)-oldThousands;
    // one extra life for every thousand points crossed
    if(extraLives>0) lives+=extraLives;
    paintHud((byte)-1);
    byte slot=-1;
    short lowest=41;
    // This reuses the plate with the lowest timer, the lowest index on ties. 41 is above the 40
    // each plate starts with.
    for(byte k=0;k<MAX_PLATES;k++){
      if(plateTimers[k]<lowest){
        lowest=plateTimers[k];
        slot=k;
      }
    }
    // A slot is always found, since every plate timer is 40 or less.
    plateX[slot]=x;
    plateY[slot]=y;
    plateValue[slot]=(short)amount;
    plateTimers[slot]=40;
    
    return (extraLives>0);
  }


  private final void loseLife(){
    // The life is taken at once. blinkOn then stops further hits, and animState 1 plays the death
    // frames before updatePlayer respawns the player.
    lives--;
    paintHud((byte)-1);
    blinkOn=true;
    animState=1;
    actionFrame=0;
    actionTick=0;
    anim=7;
    if(facingRight) spriteSrcX=24;
    else spriteSrcX=0;
    spriteSrcY=anim*tileHeight;
  }


  private final boolean respawnPlayer(){
    // Waits while any block is still active, so blocks settle before the player returns;
    // updatePlayer calls it again on every tick.
    if(activeBlockCount!=0) return false;
    int offset;
    speedX=0;
    speedY=0;
    anim=0;
    
    blinkOn=false;
    landing=false;
    onGround=false;
    pushSteps=0;
    // 128 ticks of blinking with no damage.
    timer=128;
    enteredPortal=-1;
    currentPortal=-1;
    offset=0;
    // deltaDy 0 makes isBlocked use its standing test for each probe.
    deltaDy=0;

    // look left, right and up, ever farther, for a free spot near the last ground position
    while(true){
      collisionX=(groundX<<fixedShift)-offset;
      collisionY=groundY<<fixedShift;
      if(!isBlocked()) break;
      collisionX=(groundX<<fixedShift)+(offset);
      collisionY=groundY<<fixedShift;
      if(!isBlocked()) break;
      collisionX=groundX<<fixedShift;
      collisionY=(groundY<<fixedShift)-(offset);
      if(!isBlocked()) break;
      // Each round widens the search by one cell in fixed point, and the first round tests the
      // position itself. The loop exits only through a free probe.
      offset+=cellWidth<<fixedShift;
    }
    playerFixedX=collisionX;
    playerFixedY=collisionY;
    playerX=playerFixedX>>fixedShift;
    playerY=playerFixedY>>fixedShift;
    updateWalkFrame(playerX,playerY);
    startCameraMove(true);
    return true;
  }


  /**
   * Adds n unless it is already listed, keeping each index once as removeBlock expects.
   */
  private final void addActiveBlock(byte n){
    int j;
    for(j=0;j<this.activeBlockCount;j++) if(this.activeBlocks[j]==n) break;
    if(j<this.activeBlockCount) return;
    this.activeBlocks[this.activeBlockCount]=n;
    this.activeBlockCount++;
  }
  private final void addVisibleBlock(byte n){
    int j;
    for(j=0;j<this.visibleBlockCount;j++) if(this.visibleBlocks[j]==n) break;
    if(j<this.visibleBlockCount) return;
    this.visibleBlocks[this.visibleBlockCount]=n;
    this.visibleBlockCount++;
  }

    private final void checkTriggers() {
        int index = 0;
        // Triggers are tested against the player's centre point.
        int centerX = playerX + cellWidth;
        int centerY = playerY + cellHeight;
        boolean found = false;
        while (!found && index < triggerCount) {
            int left = triggerX[index];
            int top = triggerY[index];
            // message triggers reach two tiles higher
            if (centerX >= left && centerX <= left + tileWidth - 1 && centerY >= top - (triggerTypes[index] != 15 ? 0 : tileHeight << 1) && centerY <= top + tileHeight - 1) {
                found = true;
                continue;
            }
            index++;
        }
        if (!found) {
            return;
        }
        byte type = triggerTypes[index];
        // Type 13 ends the level, passing its parameter as the next level.
        if (type == 13) {
            showResult(triggerParams[index]);
        } else if (type == 15) {
            // A message fires only once: its type becomes -1.
            triggerTypes[index] = -1;
            scrollLine = 0;
            // The messages are texts from index 72 on.
            panelText = texts[72 + triggerParams[index]];
            panelTop = 0;
            textPanelWidth = screenWidth - 14;
            hintShown = true;
            // Measured with a null Graphics to set textTop and maxScrollLine for paintGame's
            // panel.
            drawTextPanel(null, 0, 0, false);
        }
    }

    private final void collectItems() {
        int index = 0;
        byte item = -1;
        boolean found = false;
        while (!found && index < visibleItemCount) {
            item = visibleItems[index];
            if (rectsOverlap(playerX + halfCellWidth, playerY, cellWidth, tileHeight, (itemX[item] >> fixedShift) + halfCellWidth, (itemY[item] >> fixedShift) + halfCellHeight, cellWidth, cellHeight)) {
                found = true;
                continue;
            }
            index++;
        }
        if (!found) {
            return;
        }
        // kind is the item slot. Slot 7 adds a life and slot 9 adds 250 points; other slots go
        // into itemCounts. The long test refuses a pickup when the slot already holds one, except
        // slots 6 and 8, which have no limit, and slots 0 and 3, which take up to 2. A refused
        // item stays on the map.
        byte kind = (byte) (itemTypes[item] - 30);
        if (kind == 7) {
            lives++;
        } else if (kind == 9) {
            addScore(250, itemX[item] >> fixedShift, itemY[item] >> fixedShift);
        } else if (kind != 6 && kind != 8 && (kind != 0 || itemCounts[0] >= 2) && (kind != 3 || itemCounts[3] >= 2) && itemCounts[kind] >= 1) {
            found = false;
        } else {
            itemCounts[kind]++;
            if (currentItem == -1) {
                cycleItem();
            }
        }
        if (found) {
            setNotice((byte) 75, texts[61 + kind], (byte) 1);
            pickupFlash = 0;
            paintHud(kind);
            // move the last item into the freed slot
            visibleItems[index] = visibleItems[--visibleItemCount];
            itemCount--;
            itemTypes[item] = itemTypes[itemCount];
            itemX[item] = itemX[itemCount];
            itemY[item] = itemY[itemCount];
            // Then the visible entry that pointed at the moved item is renumbered to its new
            // index.
            for (int slot = 0; slot < visibleItemCount; slot++) {
                if (itemCount == visibleItems[slot]) {
                    visibleItems[slot] = item;
                    return;
                }
            }
        }
    }

    private final void checkPortals() {
        int index = 0;
        boolean found = false;
        // Portals work only while the player moves freely and is not rising.
        if (pushSteps <= 0 && speedY >= 0) {
            while (!found && index < portalCount) {
                // Only a strip halfCellHeight high at the feet is tested, for example y + 18 to y + 23 on
                // a 24-pixel sprite. An x of -1 marks an unused slot.
                if (portalX[index] != -1 && rectsOverlap(playerX + halfCellWidth, playerY + cellHeight + halfCellHeight, cellWidth, halfCellHeight, portalX[index] + halfCellWidth, portalY[index] + cellHeight + halfCellHeight, cellWidth, halfCellHeight)) {
                    found = true;
                    continue;
                }
                index++;
            }
            if (!found) {
                currentPortal = -1;
                return;
            }
            if (!isPortalFree(index)) {
                currentPortal = -1;
                return;
            }
            // Standing on either end of the pair just used does nothing until the player steps
            // off.
            if (currentPortal == index >> 1) {
                return;
            }
            // portals come in pairs: the other end is the neighbouring index
            int exit = index % 2 == 0 ? index + 1 : index - 1;
            if (portalX[exit] == -1) {
                currentPortal = -1;
                return;
            }
            if (!isPortalFree(exit)) {
                currentPortal = -1;
                setNotice((byte) 75, texts[32], (byte) 1);
                return;
            }
            currentPortal = (byte) (index >> 1);
            if (enteredPortal == index) {
                return;
            }
            if (enteredPortal == -1) {
                enteredPortal = (byte) index;
            }
            speedX = 0;
            speedY = 0;
            anim = 0;
            landing = false;
            onGround = false;
            timer = 64;
            // The player arrives at the exit's top-left with 64 ticks of protection, and the
            // camera glides there.
            playerX = portalX[exit];
            playerY = portalY[exit];
            playerFixedX = playerX << fixedShift;
            playerFixedY = playerY << fixedShift;
            groundX = playerX;
            groundY = playerY;
            updateWalkFrame(playerX, playerY);
            startCameraMove(true);
        }
    }

    private final void startCameraMove(boolean effectOnArrival) {
        // Resets the lead and the speeds, aims at the player and starts a glide at up to 12 pixels
        // per tick; update keeps gameplay paused until scrollCamera arrives.
        cameraLead = 0;
        centerCamera();
        cameraSpeedY = 0;
        cameraSpeedX = 0;
        cameraBrakeY = 0;
        cameraBrakeX = 0;
        cameraTracking = true;
        this.effectOnArrival = effectOnArrival;
        scrollCamera();
    }

    private final boolean pushBlocks(boolean right, boolean pull, boolean fromDistance) {
        // Up to itemCounts[0] + 1 touching blocks move together.
        int maxBlocks = itemCounts[0] + 1;
        int column;
        int step;
        if (right) {
            // To the right, the search starts at the first column past the player's two; to the
            // left, at the column just before them.
            column = playerX / cellWidth + 2;
            step = 2;
        } else {
            column = playerX / cellWidth - 1;
            step = -2;
        }
        int row = playerY / cellHeight;
        // From a distance, the nearest resting block in the row in that direction becomes the
        // start instead.
        if (fromDistance) {
            int nearest = right ? mapWidth << 1 : -1;
            boolean hit = false;
            for (int n = 0; n < visibleBlockCount; n++) {
                byte block = visibleBlocks[n];
                byte state = blockState[block];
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
        // Collects blocks one tile apart in a row; the search restarts from the list start after
        // each find.
        while (n < visibleBlockCount && count < maxBlocks) {
            byte block = visibleBlocks[n];
            byte state = blockState[block];
            if (state != 0 && state != 1 || blockX[block] / cellWidth != column || blockY[block] / cellHeight != row) {
                n++;
                continue;
            }
            pushedBlocks[count++] = block;
            column += step;
            n = 0;
        }
        if (count == 0) {
            return false;
        }
        if (pull) {
            // A pulled block moves toward the player, and the column it enters must not reach the
            // player's tile.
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
            // Pushing left, the loop ends two columns past the last block, so one is added to get
            // the column the block moves into.
            column++;
        }
        // The entered column must be on the map and free in the block's two rows; it is claimed
        // now, and the first block's timer of 72 (64 + 8) carries the reserved flag.
        if (column >= 0 && column < mapWidth << 1) {
            long mask = 3L << row;
            if ((cellBits[column] & mask) != 0L) {
                return false;
            }
            cellBits[column] |= mask;
            for (int k = 0; k < count; k++) {
                addActiveBlock(pushedBlocks[k]);
                boolean movingRight = right && !pull || !right && pull;
                blockState[pushedBlocks[k]] = movingRight ? (byte) 2 : (byte) 3;
                blockFrame[pushedBlocks[k]] = 1;
                if (k == 0) {
                    // Every block slides 8 steps; only the first one also marks reserved cells (0x40).
                    blockTimer[pushedBlocks[k]] = 72;
                    if (fromDistance) {
                        setEffect((byte) 8, blockX[pushedBlocks[k]] + (right ? -4 : tileWidth - 4), blockY[pushedBlocks[k]] - 4, (byte) (movingRight ? 1 : -1), (byte) 0);
                    }
                } else {
                    blockTimer[pushedBlocks[k]] = 8;
                }
            }
            // The player walks along for 8 ticks, or waits 9 on a remote push; updatePlayer then
            // fires again if fire is still held.
            pushSteps = 8 + (fromDistance ? 1 : 0);
            this.remotePush = fromDistance;
            chainBonus = 0;
            return true;
        }
        return false;
    }

    private final void centerCamera() {
        // The target centres the player's middle in the view, shifted by cameraLead, then clamped
        // to the map.
        cameraTargetX = playerX + cellWidth - (viewWidth >> 1) + cameraLead;
        cameraTargetY = playerY + cellHeight - (viewHeight >> 1);
        clampCamera();
    }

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
        int distX = cameraTargetX - this.areaX;
        int distY = cameraTargetY - this.areaY;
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
            // cameraBrake is the distance needed to stop from the current speed; for example,
            // speed 4 needs 10 pixels, so the camera keeps accelerating while more than brake +
            // speed remains.
            if (distX > cameraBrakeX + cameraSpeedX) {
                // Speed is capped at 6, or at 12 while the camera tracks a move or look-around is on.
                if (cameraSpeedX < (!cameraTracking && !lookAround ? 6 : 12)) {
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
                if (cameraSpeedY < (!cameraTracking && !lookAround ? 6 : 12)) {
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
        // The camera never overshoots: the last step is cut to the remaining distance.
        if (distX - cameraSpeedX < 0) {
            cameraSpeedX = distX;
        }
        if (distY - cameraSpeedY < 0) {
            cameraSpeedY = distY;
        }
        int oldX = this.areaX;
        int oldY = this.areaY;
        this.areaX += forwardX ? cameraSpeedX : -cameraSpeedX;
        this.areaY += forwardY ? cameraSpeedY : -cameraSpeedY;
        updateCamera(oldX, oldY);
        // Arrival ends a glide and shows the arrival effect if one was asked for.
        if (cameraTracking && cameraTargetX == this.areaX && cameraTargetY == this.areaY) {
            cameraTracking = false;
            if (effectOnArrival) {
                setEffect((byte) 24, playerX, playerY - 4, (byte) 0, (byte) 0);
                effectOnArrival = false;
            }
        }
    }

    private final void findVisibleBlocks() {
        // The range adds a tile and a cell of margin. Views under 128 pixels are widened further,
        // so a 96-pixel view gets 16 more pixels on each side.
        int left = areaX - tileWidth - cellWidth + 1;
        int right = areaX + viewWidth + tileWidth;
        // widen the range on small screens
        if (viewWidth < 128) {
            int pad = 128 - viewWidth >> 1;
            left -= pad;
            right += pad;
        }
        int top = areaY - tileHeight - cellHeight + 1;
        int bottom = areaY + viewHeight + tileHeight;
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
                    visibleBlocks[visibleBlockCount++] = (byte) block;
                }
            }
        }
    }

    private final void findVisibleEnemies() {
        // Uses the wider edge margins, so enemies keep moving while off screen.
        int left = areaX - edgeMarginX;
        int top = areaY - edgeMarginY;
        int right = areaX + viewWidth + edgeMarginX;
        int bottom = areaY + viewHeight + edgeMarginY;
        activeActorCount = 0;
        for (int enemy = 0; enemy < enemyCount; enemy++) {
            int x = enemyFixedX[enemy] >> fixedShift;
            if (x >= left && x <= right) {
                int y = enemyFixedY[enemy] >> fixedShift;
                if (y >= top && y <= bottom) {
                    activeActors[activeActorCount++] = (byte) enemy;
                }
            }
        }
    }

    private final void findVisibleItems() {
        int left = areaX - tileWidth - cellWidth + 1;
        int right = areaX + viewWidth + tileWidth;
        int top = areaY - tileHeight - cellHeight + 1;
        int bottom = areaY + viewHeight + tileHeight;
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

    private final void loadImages() {
        for (int n = 0; n < 3; n++) {
            tileImages[n] = loadImage(tileImages[n], new StringBuffer().append("/ts").append(n + 1).append(".png").toString());
        }
        overlayImage = loadImage(overlayImage, "/ta.png");
        enemyImage = loadImage(enemyImage, "/enemies.png");
        blocksImage = loadImage(blocksImage, "/blocks.png");
        miscImage = loadImage(miscImage, "/misc.png");
        barImage = loadImage(barImage, "/bar.png");
    }

    private final void releaseImages() {
        // The tile sheets, overlay, font and sprite sheets stay loaded; only these four are
        // dropped for the title screen.
        enemyImage = null;
        blocksImage = null;
        miscImage = null;
        barImage = null;
    }

    private final void startLevel(boolean resume, int level) {
        loadImages();
        // A new game starts with 3 lives and a score of 0; a resumed game keeps what loadGameState
        // read.
        if (!resume) {
            lives = 3;
            score = 0;
            this.level = level;
        }
        initLevel(resume, false);
    }

    private final void initLevel(boolean resume, boolean restart) {
        // Every start, resume and restart fades in.
        startTransition(true);
        if (!resume) {
            // A restart brings back the lives and score from the start of the level; a fresh start
            // records them.
            if (restart) {
                lives = savedLives;
                score = savedScore;
            } else {
                savedLives = lives;
                savedScore = score;
            }
            for (int n = 0; n < MAX_ITEMS; n++) {
                itemCounts[n] = 0;
            }
            wobbleDelay = 0;
            timer = 0;
            overlayFrame = 0;
            swayFrame = 0;
            // clearLevel is skipped on resume because loadGameState has already filled the arrays.
            clearLevel();
        }
        loadLevel(level, resume);
        if (!resume) {
            resetLevelState(false);
            cycleItem();
            accumulatedTime = 0L;
        } else {
            resetLevelState(true);
        }
        if (level != 0) {
            setNotice((byte) 75, new StringBuffer().append(texts[27]).append(level).toString(), (byte) 0);
        } else {
            noticeTimer = 0;
        }
        paintHud((byte) -1);
        // Restarts keep the current music running.
        if (!restart && musicOn == 1) {
            playLevelMusic();
        }
        markTime();
        // Each new level other than 0 is saved at once, so a later continue starts there.
        if (!resume && !restart && level != 0) {
            saveGameState();
        }
    }

    private final void playLevelMusic() {
        // Levels alternate between /0.mid and /1.mid, and negative levels use /0.mid.
        playMusic(new StringBuffer().append("/").append(level >= 0 ? level % 2 : 0).append(".mid").toString(), 3, true);
    }

    private final void setNotice(byte noticeTimer, String noticeText, byte noticeMode) {
        this.noticeTimer = noticeTimer;
        this.noticeText = noticeText;
        this.noticeMode = noticeMode;
    }

    private final Image loadImage(Image image, String path) {
        // A loaded image is kept, so callers set a field to null to force a reload.
        if (image != null) {
            return image;
        }
        try {
            return Image.createImage(path);
        } catch (Throwable e) {
            showErrorAndExit();
            return null;
        }
    }

    private final void clearLevel() {
        mapWidth = 0;
        mapHeight = 0;
        tileMap = null;
        cellBits = null;
        blockCount = 0;
        blockType = null;
        blockState = null;
        blockFrame = null;
        blockTimer = null;
        blockEntrySlot = null;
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
        enemyKind = null;
        enemyFlags = null;
        actorFrames = null;
        enemyVelocityX = null;
        enemyVelocityY = null;
        enemyTimers = null;
        enemyFixedX = null;
        enemyFixedY = null;
        itemCount = 0;
        itemTypes = null;
        itemX = null;
        itemY = null;
        activeActors = null;
        activeActorCount = 0;
        visibleItems = null;
        visibleItemCount = 0;
        spawnX = 0;
        spawnY = 0;
        allCleared = false;
        deadlineMillis = 0L;
        chainBonus = 0;
        timeUp = false;
        pickupFlash = 0;
        for (int n = 0; n < MAX_PLATES; n++) {
            // -1 marks an unused plate.
            plateTimers[n] = -1;
        }
        hintShown = false;
    }

    private final void resetLevelState(boolean resume) {
        // For example, 40 tiles wide gives levelRight 959, and a 176-pixel view then gives
        // maxCameraX 783.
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
            effectTime = 0;
            bulletX = -1;
            enemyShotX = -1;
            probeX = -1;
            speedX = 0;
            speedY = 0;
            facingRight = true;
            anim = 0;
            blinkOn = false;
            landing = false;
            onGround = false;
            pushSteps = 0;
            animState = 0;
            playerX = spawnX;
            playerY = spawnY;
            playerFixedX = playerX << fixedShift;
            playerFixedY = playerY << fixedShift;
            groundX = spawnX;
            groundY = spawnY;
            enteredPortal = -1;
            currentPortal = -1;
            updateWalkFrame(playerX, playerY);
        }
        // Every start or resume gives 64 ticks of protection.
        timer = 64;
        enemyFireDelay = 200 + randomInt(120);
        lookAround = false;
        cameraTracking = false;
        effectOnArrival = false;
        cameraLead = 0;
        centerCamera();
        // The camera jumps straight to its target instead of gliding.
        areaX = cameraTargetX;
        areaY = cameraTargetY;
        // The visibility lists depend on areaX and areaY, so they are rebuilt only after the
        // camera is placed.
        clearBuffer();
        redrawArea(areaX, areaY);
        findVisibleBlocks();
        findVisibleEnemies();
        findVisibleItems();
        checkAllCleared();
        // The arrival effect marks the player's position.
        setEffect((byte) 24, playerX, playerY - 4, (byte) 0, (byte) 0);
        gamePaused = false;
    }

    private final void loadLevel(int index, boolean resume) {
        try {
            // Index -1 reads one level from /hs.dat; other indices skip that many records in
            // /l.pak.
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(index != -1 ? "/l.pak" : "/hs.dat"));
            // skip the preceding length-prefixed level records
            int skipped = 0;
            // Each record starts with a 16-bit length. skipBytes may skip less than asked, so this
            // loops until the whole record is passed.
            while (skipped < index) {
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
            // The chosen record's length is read and not needed.
            stream.readShort();
            mapWidth = stream.readShort();
            mapHeight = stream.readByte();
            // The time limit is stored in seconds; 300 gives 300000 ms.
            deadlineMillis = stream.readShort() * 1000;
            tileMap = new byte[mapHeight][mapWidth];
            for (int n = 0; n < mapHeight; n++) {
                stream.readFully(tileMap[n]);
            }
            // Two longs per tile column: the collision bits of its left and right half.
            cellBits = new long[mapWidth << 1];
            for (int n = 0; n < mapWidth << 1; n++) {
                cellBits[n] = stream.readLong();
            }
            if (!resume) {
                spawnX = stream.readShort() * tileWidth;
                spawnY = stream.readByte() * tileHeight;
                enemyCount = stream.readByte();
                enemyKind = new byte[enemyCount];
                enemyFlags = new short[enemyCount];
                actorFrames = new byte[enemyCount];
                enemyVelocityX = new byte[enemyCount];
                enemyVelocityY = new byte[enemyCount];
                enemyTimers = new byte[enemyCount];
                enemyFixedX = new int[enemyCount];
                enemyFixedY = new int[enemyCount];
                for (int n = 0; n < enemyCount; n++) {
                    byte type = stream.readByte();
                    short column = stream.readShort();
                    byte row = stream.readByte();
                    initEnemy(n, type, column * tileWidth, row * tileHeight, true);
                }
                blockCount = stream.readByte();
                // Room for every enemy to become a block.
                blockType = new byte[blockCount + enemyCount];
                blockState = new byte[blockCount + enemyCount];
                blockFrame = new byte[blockCount + enemyCount];
                blockTimer = new byte[blockCount + enemyCount];
                blockEntrySlot = new byte[blockCount + enemyCount];
                blockX = new int[blockCount + enemyCount];
                blockY = new int[blockCount + enemyCount];
                for (int n = 0; n < blockCount; n++) {
                    blockType[n] = stream.readByte();
                    blockState[n] = 0;
                    blockFrame[n] = 0;
                    blockEntrySlot[n] = -1;
                    blockX[n] = stream.readShort() * tileWidth;
                    blockY[n] = stream.readByte() * tileHeight;
                }
            } else {
                // On resume, the dynamic parts are read and discarded, since loadGameState has
                // already restored them.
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
            // The level lists its own portals after slots 0 and 1.
            portalCount = (byte) (stream.readByte() + 2);
            for (int n = 2; n < portalCount; n++) {
                portalX[n] = stream.readShort() * tileWidth;
                portalY[n] = stream.readByte() * tileHeight;
            }
            if (!resume) {
                // A fresh start clears the player-placed slots; on resume they keep the saved
                // values.
                portalX[0] = portalX[1] = -1;
            }
            stream.close();
        } catch (Exception e) {
            showErrorAndExit();
        }
        if (!resume) {
            visibleBlocks = new byte[blockCount + enemyCount];
            visibleBlockCount = 0;
            activeActors = new byte[enemyCount];
            activeActorCount = 0;
            visibleItems = new byte[itemCount];
            visibleItemCount = 0;
            activeBlocks = new byte[blockCount + enemyCount];
            activeBlockCount = 0;
            boardChanged = true;
        }
        // mark the cells covered by blocks as occupied
        for (int block = 0; block < blockCount; block++) {
            int x = blockX[block];
            int y = blockY[block];
            cellBits[x / cellWidth] |= 3L << y / cellHeight;
            cellBits[x / cellWidth + 1] |= 3L << y / cellHeight;
            // Blocks saved mid-slide also get the column after their two marked.
            if (resume && (blockState[block] == 2 || blockState[block] == 3)) {
                cellBits[x / cellWidth + 2] |= 3L << y / cellHeight;
            }
        }
    }

    private final void initEnemy(int index, byte type, int x, int y, boolean facingLeft) {
        enemyKind[index] = type;
        // Every enemy starts with flag 0x10, zero velocity and a zero timer; facingLeft adds 0x20.
        enemyFlags[index] = (short) ((facingLeft ? 32 : 0) | 0x10);
        enemyFixedX[index] = x << fixedShift;
        enemyFixedY[index] = y << fixedShift;
        enemyVelocityX[index] = 0;
        enemyVelocityY[index] = 0;
        enemyTimers[index] = 0;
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
                frame = 46;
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
                // A type 27 placed on tile 4 starts on frame 80 or 83 instead of 74 or 77.
                frame = (byte) (hasWallAt(x, y) ? facingLeft ? 80 : 83 : facingLeft ? 74 : 77);
                break;
            default:
                break;
        }
        actorFrames[index] = frame;
    }

    /**
     * True when the tile under the centre line at x, y (pixels) is tile 4, where type 27 walks
     * with frames 80-85.
     */
    private final boolean hasWallAt(int x, int y) {
        return tileAt(x / tileWidth, (y + halfCellHeight) / tileHeight) == 4;
    }

    private final void setViewport(int width, int height, boolean compact) {
        viewWidth = width;
        viewHeight = height;
        compactBuffer = compact;

        // Rounded up; for example, 176 pixels gives 8 tiles.
        viewTilesX = (viewWidth + tileWidth - 1) / tileWidth;
        viewTilesY = (viewHeight + tileHeight - 1) / tileHeight;

        int extra;
        // Spare tiles let the wrapping buffer hold the view plus its border, so no slot must hold
        // two tiles at once.
        if (!compactBuffer) {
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

        bufferTiles = null;
        bufferTiles = new byte[bufferTilesY][bufferTilesX];
        for (int i = 0; i < bufferTilesY; i++) {
            for (int j = 0; j < bufferTilesX; j++) {
                bufferTiles[i][j] = -1;
            }
        }
    }

    private final void clearBuffer() {
        // All slots are marked -1, so the next redrawArea draws every tile.
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        for (int i = 0; i < bufferTilesY; i++) {
            for (int j = 0; j < bufferTilesX; j++) {
                bufferTiles[i][j] = -1;
            }
        }
    }

    private final void redrawArea(int x, int y) {
        // Without compactBuffer the window is one tile wider on each side, spanning viewTilesX + 2 columns
        // against viewTilesX + 3 buffer slots. With compactBuffer it spans viewTilesX + 1 against
        // viewTilesX + 1. Either way no two map tiles in one pass share a slot.
        int margin = !compactBuffer ? 1 : 0;
        int startTileX = (x / tileWidth) - margin;
        int startTileY = (y / tileHeight) - margin;
        int endTileX = startTileX + viewTilesX + margin;
        int endTileY = startTileY + viewTilesY + margin;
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
        // Slots are the tile coordinates modulo the buffer size; for example, tile column 10 of a
        // 9-slot buffer goes to slot 1.
        int startSlotX = startTileX % bufferTilesX;
        int slotY = startTileY % bufferTilesY;
        for (int i = startTileY; i <= endTileY; i++) {
            int slotX = startSlotX;
            for (int j = startTileX; j <= endTileX; j++) {
                refreshTile(j, i, slotX, slotY);
                slotX++;
                if (slotX >= bufferTilesX) {
                    slotX = 0;
                }
            }
            slotY++;
            if (slotY >= bufferTilesY) {
                slotY = 0;
            }
        }
    }

    private final void redrawBorder(int x, int y) {
        // Redraws only the outer ring of the window, its first and last tile rows and columns,
        // which scrolling brings in; inner tiles are already in place.
        int margin = !compactBuffer ? 1 : 0;
        int startTileX = (x / tileWidth) - margin;
        int startTileY = (y / tileHeight) - margin;
        int endTileX = startTileX + viewTilesX + margin;
        int endTileY = startTileY + viewTilesY + margin;
        int iStartTileX = startTileX >= 0 ? startTileX : 0;
        int iEndTileX = endTileX < mapWidth ? endTileX : mapWidth - 1;
        int bufferTileY1 = startTileY % bufferTilesY;
        int bufferTileY2 = endTileY % bufferTilesY;
        int bufferTileX = iStartTileX % bufferTilesX;
        for (int i = iStartTileX; i <= iEndTileX; i++) {
            // Edges that fall outside the map are skipped.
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
                // bufferTiles holds signed bytes, so & 0xFF makes ids above 127 compare correctly.
                if ((bufferTiles[y][x] & 0xFF) == type) {
                    drawTile(type, x * tileWidth, y * tileHeight);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private final void refreshTile(int tileX, int tileY, int bufferX, int bufferY) {
        byte tile = tileMap[tileY][tileX];
        // Redraws only when the slot shows a different tile, so repeated border passes cost
        // little.
        if (bufferTiles[bufferY][bufferX] != tile) {
            bufferTiles[bufferY][bufferX] = tile;
            drawTile((short) (tile & 0xFF), bufferX * tileWidth, bufferY * tileHeight);
        }
    }

    private final void drawBuffer(Graphics g, int x, int y) {
        if (bufferImage != null) {
            boolean wrapX = false;
            boolean wrapY = false;
            // The buffer wraps, so up to four copies are drawn. For example, x 260 in a 216-wide
            // buffer becomes 44; with a 176 view, 44 + 176 passes 216, so a second copy is drawn
            // at 172.
            x = x % bufferWidth;
            y = y % bufferHeight;
            if (x + viewWidth > bufferWidth) {
                wrapX = true;
            }
            if (y + viewHeight > bufferHeight) {
                wrapY = true;
            }
            g.drawImage(bufferImage, -x, -y, 20);
            if (wrapX) {
                g.drawImage(bufferImage, bufferWidth - x, -y, 20);
            }
            if (wrapY) {
                g.drawImage(bufferImage, -x, bufferHeight - y, 20);
            }
            if (wrapX && wrapY) {
                g.drawImage(bufferImage, bufferWidth - x, bufferHeight - y, 20);
            }
        }
    }
    
    private final void setInputReady(boolean ready) {
        awaitingInput = ready;
    }

    private final void showTitle() {
        // The wait screen shows while the images are swapped.
        repaintNow();
        releaseImages();
        areaY = 0;
        areaX = 0;
        splashImage = loadImage(splashImage, "/title.png");
        // The title picture is drawn into the tile buffer, which paint then shows at 0, 0.
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        timer = 0;
        blinkOn = false;
        startTransition(true);
        screenState = SCREEN_TITLE;
        setInputReady(true);
        if (musicOn == 1) {
            playMusic("/title.mid", 3, true);
        }
    }

    private final boolean updateTitle() {
        if (fadeMode == 0) {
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
     * slideStep counts down from 18 to 0. Mode 1 reads the table from 256 down to 0, so the offset
     * shrinks to nothing as the menu slides in. Mode 2 reads it reversed, so the offset grows as
     * it slides out. For example, at step 9 in mode 1 with value 208 the result is 31 * 208 >> 8 =
     * 25.
     */
    private final int easeValue(int value) {
        switch (animMode) {
            case 0:
                return 0;
            case 1:
                return easeTable[slideStep] * value >> 8;
            default:
                return easeTable[18 - slideStep] * value >> 8;
        }
    }

    private final void startAnimation(boolean slideIn, int action) {
        // action becomes animAction, what a slide-out ends in; slide-ins pass -1.
        animMode = (byte) (slideIn ? 1 : 2);
        animAction = (byte) action;
        slideStep = 18;
    }
    
    private final void buildMenu(byte code) {
        int k = 0;
        menuCode = code;
        if (!gamePaused) {
            // Opening a menu stops the level clock, unless a pause has already stopped it.
            stopTimeNow();
        }
        setInputReady(false);
        menuOpen = true;
        menuText = new String[10];
        menuActions = new byte[10];
        menuScroll = (menuSelection = 0);
        switch (menuCode) {
            case 0:
                // Continue appears only when a save exists.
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
                menuText[k] = texts[musicOn == 1 ? 3 : 4];
                menuActions[k++] = 11;
                menuText[k] = texts[5];
                menuActions[k++] = 12;
                menuText[k] = texts[8];
                menuActions[k++] = 3;
                menuText[k] = texts[10];
                menuActions[k++] = 4;
                break;
            case 1:
                menuText[k] = texts[gamePaused ? 12 : 11];
                menuActions[k++] = 5;
                menuText[k] = texts[13];
                menuActions[k++] = 6;
                menuText[k] = texts[7];
                menuActions[k++] = 10;
                menuText[k] = texts[musicOn == 1 ? 3 : 4];
                menuActions[k++] = 11;
                menuText[k] = texts[9];
                menuActions[k++] = 8;
                break;
            case 2: { // language menu: entries are NAME=CODE; the action stores the code's offset
                final String languages = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;";
                int count = 0;
                int start = 0;
                while ((start = languages.indexOf(';', start)) != -1) {
                    count++;
                    start++;
                }
                start = 0;
                for (int i = 0; i < count; i++) {
                    int end = languages.indexOf('=', start);
                    menuText[k] = languages.substring(start, end);
                    // The action value is where the code starts in the string; for example,
                    // ENGLISH=EN gives 8.
                    menuActions[k++] = (byte) (end + 1);
                    end = languages.indexOf(';', end + 1);
                    if (language.compareTo(languages.substring(menuActions[k - 1], end)) == 0) {
                        menuSelection = (byte) i;
                    }
                    start = end + 1;
                }
                break;
            }
        }
        menuItemCount = (byte) k;
        // The menu is centred above hudTop; for example, hudTop 193 with 9 rows gives (193 - 171)
        // >> 1 = 11.
        menuTop = hudTop - Math.min(menuRows, k) * 19 >> 1;
        // Keeps the selection in range and scrolls the menuRows-row window so the selected row is
        // visible.
        if (menuSelection >= k) {
            menuSelection = (byte) (k - 1);
        }
        if (menuScroll > menuSelection) {
            menuScroll = menuSelection;
        }
        if (menuSelection >= menuScroll + menuRows) {
            menuScroll = (byte) (menuSelection - menuRows + 1);
        }
        menuWidth = 0;
        for (int i = 0; i < k; i++) {
            int length = menuText[i].length();
            if (length > menuWidth) {
                menuWidth = length;
            }
        }
        // 7 pixels per character plus padding, and at least two thirds of the screen.
        menuWidth = (menuWidth + 1) * 7 + 6;
        menuWidth = Math.max(screenWidth * 2 / 3, menuWidth);
        startAnimation(true, -1);
    }

    private final boolean updateMenuInput() {
        boolean changed = false;
        if (animMode == 0) {
            if (upHeld) {
                upHeld = false;
                if (menuSelection > 0) {
                    menuSelection--;
                } else {
                    menuSelection = (byte) (menuItemCount - 1);
                }
                if (menuSelection < menuScroll) {
                    menuScroll = menuSelection;
                } else if (menuSelection >= menuScroll + menuRows) {
                    menuScroll = (byte) (menuSelection - menuRows + 1);
                }
                changed = true;
            } else if (downHeld) {
                rightHeld = false;
                downHeld = false;
                if (menuSelection < menuItemCount - 1) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                if (menuSelection < menuScroll) {
                    menuScroll = menuSelection;
                } else if (menuSelection >= menuScroll + menuRows) {
                    menuScroll = (byte) (menuSelection - menuRows + 1);
                }
                changed = true;
            } else if (backPressed || fireHeld) {
                fireHeld = false;
                backPressed = false;
                byte menuValue = menuActions[menuSelection];
                // The sound toggle acts at once. Any other choice slides the menu out first and
                // acts when the slide ends.
                if ((menuCode == 2) || (menuValue != 11)) {
                    // Starting from the title menu, except language, and in-game actions 6, 8 and
                    // 10, also fade out.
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
                // The language menu has no way back.
                if (screenState != SCREEN_LANGUAGE) {
                    startAnimation(false, 1);
                }
            }
        } else {
            slideStep--;
            if (slideStep < 0) {
                slideStep = 0;
                // The action waits until any fade has finished.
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
        byte menuValue = menuActions[menuSelection];
        if (menuCode != 2) {
            switch (menuValue) {
                case 0:
                case 13:
                    repaintNow();
                    if (musicOn == 1) {
                        stopMidi();
                    }
                    // Action 13 starts level 0, and action 0 starts level 1.
                    startLevel(false, menuValue != 13 ? 1 : 0);
                    screenState = SCREEN_GAME;
                    line = 1;
                    break;
                case 1:
                    repaintNow();
                    if (musicOn == 1) {
                        stopMidi();
                    }
                    // Continue: the saved state is loaded first, and startLevel with resume set
                    // keeps it, ignoring its level argument.
                    loadGameState();
                    startLevel(true, 1);
                    screenState = SCREEN_GAME;
                    line = 1;
                    break;
                case 9:
                case 3:
                    showTextPanel(menuValue == 3 ? texts[45] : buildScoreboardText(), 0);
                    menuOpen = false;
                    changed = true;
                    break;
                case 4:
                    showConfirm((byte) 1);
                    return true;
                case 5:
                    // Action 5 toggles pause; closeMenu then restarts the clock only when not
                    // paused.
                    gamePaused = !gamePaused;
                    line = 1;
                    break;
                case 6:
                    repaintNow();
                    initLevel(false, true);
                    line = 1;
                    break;
                case 8:
                    // With level set, this returns before closeMenu, leaving the menu
                    // state to showConfirm.
                    if (level != 0) {
                        showConfirm((byte) 0);
                        return true;
                    }
                    showTitle();
                    line = 1;
                    break;
                case 10:
                    showItemInfo();
                    menuOpen = false;
                    changed = true;
                    break;
                case 11:
                    if (screenState == SCREEN_TITLE) {
                        if (musicOn == 1) {
                            stopMidi();
                        } else {
                            playMusic("/title.mid", 3, true);
                        }
                    } else if (musicOn == 1) {
                        stopMidi();
                    } else {
                        playLevelMusic();
                    }
                    // musicOn 1 is the state in which music plays. The music started or stopped
                    // above depends on whether the title screen or the game is showing. The new
                    // setting is saved, and the label is updated in place.
                    if (musicOn == 1) {
                        musicOn = 0;
                    } else {
                        musicOn = 1;
                    }
                    saveSettings();
                    menuText[menuSelection] = texts[musicOn == 1 ? 3 : 4];
                    changed = true;
                    break;
                case 12:
                    buildMenu((byte) 2);
                    changed = true;
                    break;
            }
        } else {
            String languages = "ENGLISH=EN;DEUTSCH=DE;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;";
            // The stored action is the start index of the language code.
            String newLanguage = languages.substring(menuValue, languages.indexOf(';', menuValue));
            if (newLanguage.compareTo(language) != 0) {
                language = newLanguage;
                loadStrings(language + ".dat");
                saveSettings();
            }
            // From the title, the language menu returns to the main menu; on a first run it leads
            // to the title.
            if (screenState != SCREEN_LANGUAGE) {
                buildMenu((byte) 0);
            } else {
                closeMenu();
                showTitle();
            }
            changed = true;
        }
        if (line != 0) {
            closeMenu();
            changed = true;
        }
        return changed;
    }

    private final boolean goBack() {
        boolean changed = false;
        // From the language menu, back returns to the main menu; otherwise it closes the menu.
        if (menuCode == 2) {
            buildMenu((byte) 0);
            changed = true;
        } else {
            closeMenu();
            changed = true;
        }
        return changed;
    }

    private final void closeMenu() {
        menuOpen = false;
        setInputReady(true);
        menuText = null;
        menuActions = null;
        // The clock restarts only if the game is not paused.
        if (!gamePaused) {
            markTime();
        }
    }

    private final void drawMenu(Graphics g) {
        int k = 0;
        int j = menuScroll;
        // Rows slide in from above: the offset is easeValue of the screen height, and the row
        // spacing opens from 0 to 19.
        int rowY = menuTop - easeValue(screenHeight);
        int rowStep = 19 - easeValue(19);
        if (menuScroll > 0) {
            drawRegion(g, arrowImage, 0, 0, 11, 6, screenWidth - 11 >> 1, rowY - 6 - 2);
        }
        for (; k < menuRows && j < menuItemCount; j++, k++) {
            drawPanel(g, screenWidth - menuWidth >> 1, rowY, menuWidth, 17, j == menuSelection ? 0xF2A100 : 0xC08000, 0x906000);
            drawText(menuText[j], g, screenWidth - (menuText[j].length() - 1) * 7 - 6 >> 1, rowY + 2 + 2, false);
            rowY += rowStep;
        }
        if (menuScroll + menuRows < menuItemCount) {
            drawRegion(g, arrowImage, 0, 6, 11, 6, screenWidth - 11 >> 1, rowY + 2);
        }
        drawSoftKeys(g, texts[18], screenState != SCREEN_LANGUAGE ? texts[16] : null);
    }
    
    // with a null Graphics only measures the text into resultBoxWidth/resultBoxHeight
    private final void drawResultBox(Graphics g) {
        int lineStart = 0;
        int lineCount = 0;
        int textPos = 0;
        int strLen = resultText.length();
        int longestLine = 0;
        int y = 0;
        if (g != null) {
            int x = screenWidth - resultBoxWidth >> 1;
            y = hudTop - resultBoxHeight >> 1;
            drawPanel(g, x, y, resultBoxWidth, resultBoxHeight, 0xC08000, 0x906000);
            y += 6;
        }
        // '#' ends a line, and so does the last character. lineStart marks where the current line
        // starts. A trailing '#' adds no empty line, and an empty text gives height 10.
        for (; textPos < strLen; textPos++) {
            char ch = resultText.charAt(textPos);
            if ((ch == '#') || (textPos == strLen - 1)) {
                if (ch != '#') {
                    textPos++;
                }
                int lineLength = textPos - lineStart;
                if (lineLength > longestLine) {
                    longestLine = lineLength;
                }
                if (g != null) {
                    int drawX = screenWidth - (lineLength * 7) >> 1;
                    for (int i = lineStart; i < textPos; i++) {
                        drawChar(g, drawX, y, resultText.charAt(i));
                        drawX += 7;
                    }
                    y += lineHeight;
                }
                lineStart = textPos + 1;
                lineCount++;
            }
        }
        if (g == null) {
            resultBoxWidth = (longestLine * 7) + 16;
            resultBoxHeight = (lineCount * lineHeight) + 10;
        }
    }

    private final void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor) {
        g.setClip(x, y, width, height);
        g.setColor(borderColor);
        // Two overlapping rectangles make a border with clipped corners, then the fill and two
        // vertical lines inset by 2.
        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 2, width - 6, height - 4);
        g.drawLine(x + 2, y + 3, x + 2, (y + height) - 4);
        g.drawLine((x + width) - 3, y + 3, (x + width) - 3, (y + height) - 4);
    }

    private final void drawMessageBox(Graphics g, String text, byte placement, int y) {
        int width = (text.length() * 7) + 16;
        int height = lineHeight + 10;
        int x = screenWidth - width >> 1;
        // placement 3 uses the given y, 0 centres the box above hudTop, 1 puts it at the top, and
        // any other value places it just above hudTop.
        switch (placement) {
            case 3:
                break;
            case 0:
                y = (hudTop - height) >> 1;
                break;
            case 1:
                y = 5;
                break;
            default:
                y = (hudTop - height) - 5;
                break;
        }
        drawPanel(g, x, y, width, height, 0xC08000, 0x906000);
        drawText(text, g, screenWidth >> 1, y + 6, true);
    }
    
    private final int drawText(String s, Graphics g, int posX, int posY, boolean center) {
        int len = s.length();
        int drawX;
        if (center) {
            // Glyphs are 6 wide on a 7-pixel pitch, so n characters span (n - 1) * 7 + 6 pixels;
            // the method returns the left x.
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

    private final void drawNumber(int number, Graphics g, int x, int y, boolean left) {
        String digits = String.valueOf(number);
        int length = digits.length();
        if (!left) {
            // Right-aligned: n digits span n * 6 - 1 pixels, each 5 wide on a 6-pixel pitch, and
            // digitImage holds 0 to 9 side by side.
            x -= (length * 6) - 1;
        }
        for (int i = 0; i < length; i++) {
            char digit = digits.charAt(i);
            g.setClip(x, y, 5, 7);
            g.drawImage(digitImage, x - ((digit - 48) * 5), y, 20);
            x += 6;
        }
    }

    // font sheet has 18 glyphs of 6x9 per row; accents are 6x2 pieces drawn above (or below for the cedilla)
    private final void drawChar(Graphics g, int x, int y, char c) {
        int glyphIndex = -1;
        int accentCode = -1;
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

                case '\u00C7':
                    glyphIndex = 12;
                    accentCode = 5;
                    break;

                default:
                    return;
            }
        }
        // For example, 'Z' is glyph 35: column 17 and row 1, giving source x 102 and y 9.
        int fontX = (glyphIndex % 18) * 6;
        int fontY = (glyphIndex / 18) * 9;

        g.drawImage(fontImage, x - fontX, y - fontY, 20);
        if (accentCode != -1) {
            // Accent pieces sit from x 96, y 18, in two columns of three 2-pixel rows; code 4 is
            // column 1, row 1. The cedilla, code 5, goes below the glyph and the rest go above.
            g.setClip(x, y + (accentCode != 5 ? -2 : 9), 6, 2);
            fontX = (accentCode / 3) * 6;
            fontY = (accentCode % 3) * 2;
            g.drawImage(fontImage, x - (96 + fontX), y + (accentCode != 5 ? -2 : 9) - (18 + fontY), 20);
        }
    }

    /**
     * Measures the text first so maxScrollLine is known before any scrolling. Keeps the current
     * screenState and menuOpen so restorePreviousScreen can return to them.
     */
    private final void showTextPanel(String text, int top) {
        savedMenuOpen = menuOpen;
        panelText = text;
        scrollLine = 0;
        panelTop = top;
        textPanelWidth = screenWidth;
        drawTextPanel(null, 0, 0, true);
        savedScreenState = screenState;
        screenState = SCREEN_TEXT_PAGE;
        startAnimation(true, -1);
    }

    /**
     * Scrolls two lines per press, clamped to 0..maxScrollLine. While an animation runs it only counts
     * slideStep down. Returns true when a repaint is needed.
     */
    private final boolean handleScrollInput() {
		boolean changed;
		changed = false;
        if (animMode == 0) {
            if (upHeld) {
                upHeld = false;
                if (scrollLine > 0) {
                    scrollLine -= 2;
                    if (scrollLine < 0) {
						scrollLine = 0;
					}
                    changed = true;
                }
            } else if (downHeld) {
                downHeld = false;
                if (scrollLine < maxScrollLine) {
                    scrollLine += 2;
                    if (scrollLine > maxScrollLine) {
						scrollLine = maxScrollLine;
					}
                    changed = true;
                }
            } else if (backPressed || cancelPressed || fireHeld) {
                fireHeld = false;
                cancelPressed = false;
				backPressed = false;
                startAnimation(false, 0);
            }
        } else {
            slideStep--;
            if (slideStep < 0) {
                slideStep = 0;
                if (animMode == 2) {
                    animMode = 0;
					switch (animAction) {
						case 0:
							restorePreviousScreen();
							break;
					}
                } else {
                    animMode = 0;
                }
            }
            changed = true;
        }
        return changed;
    }

    private final void restorePreviousScreen() {
		screenState = savedScreenState;
		menuOpen = savedMenuOpen;
		
        // State 6 is the name-entry screen, which is not rebuilt here; the title screen shows instead.
        if (screenState == SCREEN_NAME_ENTRY) {
            showTitle();
        } else {
            startTransition(true);
            startAnimation(true, -1);
        }
    }

    // With a null Graphics the text is only measured: maxScrollLine and textTop are updated.
    private final void drawTextPanel(Graphics g, int fillColor, int borderColor, boolean scroll) {
		int y = 0;
		int areaHeight = hudTop - panelTop;

		if (g != null && scroll) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int panelWidth = screenWidth - easeValue(screenWidth);
			int panelHeight = areaHeight - easeValue(areaHeight);
			drawPanel(g, (screenWidth - panelWidth) >> 1, panelTop + ((hudTop - panelTop - panelHeight) >> 1), panelWidth, panelHeight, fillColor, borderColor);
		}

		// For example, width 176 gives (176 - 7) / 7 = 24 characters per line.
		int charsPerLine = (textPanelWidth - 7) / 7;
		int fitLines = (areaHeight - (scroll ? 16 : 7)) / lineHeight;
		int lastLine = scrollLine + fitLines;
		int length = panelText.length();
		int lineLength = 0;
		int line = 0;
		int i = 0;
		int breakPos = -1;
		if (g != null) {
			y = 5 + panelTop + (areaHeight - (scroll ? 16 : 7) - fitLines * lineHeight >> 1);
			// Text shorter than the box (negative maxScrollLine) is moved down by half the unused
			// lines, e.g. -2 lines of 12 pixels moves it 12 pixels.
			if (maxScrollLine < 0) {
				y -= maxScrollLine * lineHeight >> 1;
			}
		}

		for (; i < length; i++) {
			char ch = panelText.charAt(i);
			lineLength++;
			// Spaces and punctuation mark break points, and '#' also forces a line end.
			if (ch == ' ' || ch == '.' || ch == ',' || ch == '-' || ch == ':' || ch == '#') {
				breakPos = i;
			}

			if (lineLength >= charsPerLine || ch == '#' || i >= length - 1) {
				// A full line with no break point is cut mid-word, and the text's last character
				// ends the final line.
				if (breakPos == -1 || i >= length - 1) {
					breakPos = i;
				}

				if (g != null && line >= scrollLine) {
					if (animMode == 0) {
						char breakChar = panelText.charAt(breakPos);
						int x;
						// A line ending at a space or '#' is centred without that character.
						if (breakChar != ' ' && breakChar != '#') {
							x = (screenWidth - (breakPos - (i - lineLength + 1) + 1) * 7) >> 1;
						} else {
							x = (screenWidth - (breakPos - (i - lineLength + 1)) * 7) >> 1;
						}

						for (int k = i - lineLength + 1; k <= breakPos; k++) {
							drawChar(g, x, y, panelText.charAt(k));
							x += 7;
						}
					}

					y += lineHeight;
				}

				// Characters after the break carry into the next line, and a space right after the
				// break is skipped.
				lineLength = i - breakPos;
				if (breakPos + 1 < length && panelText.charAt(breakPos + 1) == ' ') {
					i++;
				}

				breakPos = -1;
				line++;
				// Drawing stops after the last line that fits.
				if (g != null && line >= lastLine) {
					break;
				}
			}
		}

		if (g != null) {
			if (scroll && animMode == 0) {
				if (scrollLine > 0) {
					drawRegion(g, arrowImage, 0, 0, 11, 6, (screenWidth >> 1) - 11 + 1, hudTop - 6 - 4);
				}

				if (scrollLine < maxScrollLine) {
					drawRegion(g, arrowImage, 0, 6, 11, 6, (screenWidth >> 1) - 1, hudTop - 6 - 4);
				}
			}
		} else {
			// In measure mode a partial last line still counts.
			if (lineLength > 0) {
				line++;
			}
			maxScrollLine = line - fitLines;
			int top = 5 + panelTop + (areaHeight - (scroll ? 16 : 7) - fitLines * lineHeight >> 1);
			if (maxScrollLine <= 0) {
				top -= maxScrollLine * lineHeight >> 1;
			}
			textTop = top;
		}
	}

    private final String buildScoreboardText() {
		int offset;
		offset = 0;
		byte[] buffer = readRecord(2);

		StringBuffer buf = new StringBuffer();
		buf.append(texts[24]);
		buf.append("##");
		for (int i = 0; i < 10; i++) {
			String scoreStr = "" + readIntFromBytes(buffer, offset);
			// Ranks are padded with zeros to two digits, and scores with spaces to five
			// characters.
			if (i < 9) {
				buf.append('0');
			}
			buf.append(i + 1);
			buf.append(". ");
			buf.append(readString(buffer, offset + 4, 6));
			buf.append(' ');

			byte entryLevel = buffer[offset + 10];
			// handleResultInput treats levels above 50 as past the last level; those show as "**".
			if (entryLevel > 50) {
				buf.append("**");
			} else {
				if (entryLevel <= 9) {
					buf.append('0');
				}
				buf.append(entryLevel);
			}

			buf.append(' ');
			for (int k = scoreStr.length(); k < 5; k++) {
				buf.append(' ');
			}

			buf.append(scoreStr);
			buf.append('#');
			offset += 11; // 4 (score) + 6 (name) + 1 (level)
		}
		return buf.toString();
	}

    private final int writeString(byte[] buf, int offset, String str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			// Only the low byte of each char is stored, so ASCII names and the two-letter language
			// code round-trip.
			buf[offset++] = (byte) str.charAt(i);
		}
		return len;
	}

    private final String readString(byte[] buf, int offset, int len) {
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			// Bytes are sign-extended before the char cast, so only ASCII values read back as
			// written.
			chars[i] = (char) buf[offset++];
		}
		return new String(chars);
	}

    private final void startNameEntry() {
		int offset;
		int calculated;
		setInputReady(false);
		clearLevel();
		noticeTimer = 0;
		offset = 0;
		scoreTable = readRecord(2);
		scoreRank = -1;

		// scoreRank is the first entry this score beats; an equal score does not enter.
		for (int i = 0; i < 10; i++) {
			calculated = readIntFromBytes(scoreTable, offset);
			if (score > calculated) {
				scoreRank = (byte) i;
				break;
			}
			offset += 11; // 4 (score) + 6 (name) + 1 (level)
		}

		if (scoreRank == -1) {
			scoreTable = null;
			showTitle();
		} else {
			cursorPos = 5;
			// The cursor stops on the first of the trailing spaces; two trailing spaces after a
			// fourth character put it at 4.
			while (cursorPos > 0 && playerName[cursorPos] == ' ' && playerName[cursorPos - 1] == ' ') {
				cursorPos--;
			}
			gridIndex = 0;
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPanel(bufferGraphics, 0, 0, screenWidth, hudTop, 12615680, 9461760);
			calculated = screenWidth >> 1;
			// The nine lines of text are centred above hudTop.
			int y = hudTop - 9 * lineHeight >> 1;
			drawText(texts[38], bufferGraphics, calculated, y, true);
			y += lineHeight << 1;
			drawText(texts[39] + score, bufferGraphics, calculated, y, true);
			y += lineHeight;
			// nameX is where the first name character lands: the returned x plus 7 pixels per
			// character of the prefix.
			nameX = drawText(texts[40] + readString(playerName, 0, 6), bufferGraphics, calculated, y, true)
					+ texts[40].length() * 7;
			nameY = y;
			y += lineHeight << 1;
			// The four rows form the 10 by 4 grid that selectedGridChar indexes, 0 to 39,
			// row-major.
			gridX = calculated = drawText("0123456789", bufferGraphics, calculated, y, true);
			gridY = y;
			y += lineHeight;
			drawText("ABCDEFGHIJ", bufferGraphics, calculated, y, false);
			y += lineHeight;
			drawText("KLMNOPQRST", bufferGraphics, calculated, y, false);
			y += lineHeight;
			drawText("UVWXYZ!-. ", bufferGraphics, calculated, y, false);
			drawSoftKeys(bufferGraphics, texts[19], texts[17]);
			screenState = SCREEN_NAME_ENTRY;
		}
	}

    private final void drawNameCursors(Graphics g) {
		int x;
		g.setColor(cursorBlinkOn ? 4161535 : 12615680);
		x = nameX + cursorPos * 7;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, nameY - 1, 8, 11);
		drawChar(g, x, nameY, (char) playerName[cursorPos]);
		g.setColor(4161535);
		x = gridX + gridIndex % 10 * 7;
		int y = gridY + gridIndex / 10 * lineHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 8, 11);
		drawChar(g, x, y, selectedGridChar());
	}

    private final char selectedGridChar() {
		// 0-9 are digits, 10-35 letters, then '!', '-', '.' and a space, matching the rows drawn
		// in startNameEntry.
		return gridIndex < 10 ? (char) (48 + gridIndex)
				: (gridIndex < 36 ? (char) (65 + gridIndex - 10)
						: (gridIndex == 36 ? '!' : (gridIndex == 37 ? '-' : (gridIndex == 38 ? '.' : ' '))));
	}

    private final void redrawName() {
		bufferGraphics.setColor(12615680);
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		// 41 pixels covers six 7-pixel characters less the trailing gap.
		bufferGraphics.fillRect(nameX, nameY, 41, lineHeight);
		drawText(readString(playerName, 0, 6), bufferGraphics, nameX, nameY, false);
	}

    private final boolean handleNameInput() {
		int offset;
		boolean changed;
		changed = false;

		// noticeTimer toggles the cursor blink every 11 ticks.
		if (noticeTimer > 0) {
			noticeTimer--;
		} else {
			noticeTimer = 10;
			cursorBlinkOn = !cursorBlinkOn;
			changed = true;
		}

		if (leftHeld) {
			leftHeld = false;
			// Grid moves wrap around: left from 0 goes to 39, and up from 3 goes to 33.
			gridIndex--;
			if (gridIndex < 0) {
				gridIndex += 40;
			}
			changed = true;
		} else if (rightHeld) {
			rightHeld = false;
			gridIndex++;
			if (gridIndex >= 40) {
				gridIndex -= 40;
			}
			changed = true;
		} else if (upHeld) {
			upHeld = false;
			gridIndex -= 10;
			if (gridIndex < 0) {
				gridIndex += 40;
			}
			changed = true;
		} else if (downHeld) {
			downHeld = false;
			gridIndex += 10;
			if (gridIndex >= 40) {
				gridIndex -= 40;
			}
			changed = true;
		} else if (fireHeld) {
			fireHeld = false;
			// Fire writes the selected character and advances, staying on the sixth place once
			// there.
			playerName[cursorPos] = (byte) selectedGridChar();
			if (cursorPos < 5) {
				cursorPos++;
			}
			redrawName();
			changed = true;
		} else {
			if (backPressed) {
				backPressed = false;
				// Inserts at rank scoreRank and shifts the lower entries down one, dropping the
				// tenth. E.g. rank 7 moves 22 bytes (entries 7 and 8 into 8 and 9); rank 9 just
				// overwrites.
				offset = scoreRank * 11; // 4 (score) + 6 (name) + 1 (level)
				if (scoreRank < 9) {
					System.arraycopy(scoreTable, offset, scoreTable, offset + 11, 11 * (10 - scoreRank) - 11); // 4 (score) + 6 (name) + 1 (level)
				}

				writeIntToBytes(scoreTable, offset, score);
				System.arraycopy(playerName, 0, scoreTable, offset + 4, 6);
				// Stores the level reached, which is above 50 after the last level.
				scoreTable[offset + 10] = (byte) level;

				writeRecord(2, scoreTable);
				scoreTable = null;
				saveSettings();

				showTextPanel(buildScoreboardText(), 0);
				return true;
			}

			if (cancelPressed) {
				cancelPressed = false;
				// Cancel deletes: on a space it first steps back, so repeated presses erase
				// backward.
				if (cursorPos > 0 && playerName[cursorPos] == ' ') {
					cursorPos--;
				}
				playerName[cursorPos] = 32;
				redrawName();
				changed = true;
			}
		}
		return changed;
	}


    private final void startTransition(boolean fadeIn) {
        fadeLevel = 0;
        fadeMode = fadeIn ? FADE_IN : FADE_OUT;
        fadeToggle = true;
    }

    private final void showResult(int next) {
		StringBuffer helpBuf;
		noticeTimer = 0;
		startTransition(false);
		stopTimeNow();
		setInputReady(false);
		nextLevel = next;

		// Level 0 has its own texts for a win and a loss.
		if (level == 0) {
			if (nextLevel != -1) {
				resultText = texts[71];
			} else {
				resultText = texts[37];
			}
		} else if (nextLevel > 0) {
			int bonus = 0;
			// The time bonus is one point per second left; a 300 s limit finished in 250.4 s gives
			// 49.
			if (accumulatedTime < deadlineMillis) {
				bonus = (int) ((deadlineMillis - accumulatedTime) / 1000L);
				addScore(bonus, -1, -1);
			}

			// The cast binds before the division, so the time is shown in whole seconds.
			int totalSeconds = (int) accumulatedTime / 1000;
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds - minutes * 60;

			helpBuf = new StringBuffer(80);
			helpBuf.append(texts[33]);
			helpBuf.append("##");
			helpBuf.append(texts[34]);
			if (minutes <= 9) {
				helpBuf.append('0');
			}
			helpBuf.append(minutes);
			helpBuf.append(':');
			if (seconds <= 9) {
				helpBuf.append('0');
			}

			helpBuf.append(seconds);
			helpBuf.append("#");
			helpBuf.append(texts[35]);
			helpBuf.append(bonus);
			padNumber(helpBuf, bonus);

			helpBuf.append("##");
			helpBuf.append(texts[36]);
			helpBuf.append(score);
			padNumber(helpBuf, score);

			resultText = helpBuf.toString();
		} else {
			resultText = texts[37];
		}

		// The text is measured before it is shown.
		drawResultBox(null);
		screenState = 7;
	}

    private final void padNumber(StringBuffer sb, int number) {
        // Pads to five digits; for example, 42 gets three spaces.
        if (number <= 9) {
            sb.append("    ");
        } else if (number <= 99) {
            sb.append("   ");
        } else if (number <= 999) {
            sb.append("  ");
        } else if (number <= 9999) {
            sb.append(" ");
        }
    }

    /**
     * Back, cancel or fire leaves the result screen. A positive result becomes the new level: up
     * to 50 it is loaded, above 50 the save is cleared and startEnding runs.
     */
    private final boolean handleResultInput() {
		if (!backPressed && !cancelPressed && !fireHeld) {
			return false;
		} else {
			fireHeld = false;
			cancelPressed = false;
			backPressed = false;
			if (level == 0) {
				showTitle();
			} else if (nextLevel > 0) {
				level = nextLevel;
				if (level <= 50) {
					repaintNow();
					initLevel(false, false);
					screenState = SCREEN_GAME;
					setInputReady(true);
				} else {
					clearSaveFlag();
					startEnding();
				}
			} else {
				// A loss asks whether to retry the level.
				showConfirm((byte) 2);
			}
			return true;
		}
	}

    private final void startEnding() {
		frameCount = 0;
		pushSteps = 0;
		onGround = true;
		landing = false;
		facingRight = true;
		animState = 0;
		anim = 0;
		speedX = 0;
		speedY = 0;
		playerX = screenWidth >> 1;

		// The player walks along the bottom of the screen or of the buffer, whichever is shorter.
		if (screenHeight <= bufferHeight) {
			playerY = screenHeight - tileHeight;
		} else {
			playerY = bufferHeight - tileHeight;
		}

		playerFixedX = playerX << fixedShift;
		playerFixedY = playerY << fixedShift;
		updateWalkFrame(playerX, playerY);
		enemyShotX = -1;
		bulletX = -1;
		probeX = -1;
		effectX = playerX + halfCellWidth - speedX;
		// bulletY is reused as the effect's vertical target.
		effectY = bulletY = playerY;
		effectTime = 1;
		scrollLine = 0;
		panelText = texts[46];
		panelTop = 0;
		textPanelWidth = screenWidth;
		drawTextPanel(null, 0, 0, true);
		// Measured first, then drawn once into the buffer; paint state 8 shows it with the sprites
		// over it.
		drawTextPanel(bufferGraphics, 0, 0, true);
		screenState = 8;
	}

    private final boolean updateEnding() {
		if (!backPressed && !cancelPressed && !fireHeld) {
			// effectFrame steps once every four frames, cycling through 4 frames.
			if (effectTick == 0) {
				effectFrame = (byte) ((effectFrame + 1) % 4);
			}
			effectTick++;
			if (effectTick > 3) {
				effectTick = 0;
			}
			// effectY moves 1 pixel per frame toward bulletY; a new target is picked only
			// once it is reached.
			if (effectY == bulletY) {
				bulletY = playerY - tileWidth + randomInt(tileWidth + cellWidth);
			} else if (effectY < bulletY) {
				effectY++;
			} else {
				effectY--;
			}

			effectX = playerX + halfCellWidth - speedX;

			int prevX = playerX;
			// speedX is the speed in 1/16 pixels. It changes by 3 per frame up to ±48 (3
			// pixels per frame), and near an edge it slows to zero before reversing.
			if (facingRight) {
				if (playerX >= screenWidth - (tileWidth << 1)) {
					if (speedX > 0) {
						speedX -= 3;
					} else {
						facingRight = false;
					}
				} else if (speedX < 48) {
					speedX += 3;
				}
			} else if (playerX <= tileWidth) {
				if (speedX < 0) {
					speedX += 3;
				} else {
					facingRight = true;
				}
			} else if (speedX > -48) {
				speedX -= 3;
			}
			playerFixedX += speedX;
			playerX = playerFixedX >> fixedShift;
			updateWalkFrame(prevX, playerY);
			return true;
		} else {
			fireHeld = false;
			cancelPressed = false;
			backPressed = false;
			startNameEntry();
			return true;
		}
	}

    private final void showItemInfo() {
        // Top 34 leaves room for the 32-pixel header drawn by drawItemInfo.
        showTextPanel(texts[infoPageTexts[infoPage]], 34);
        screenState = 9;
    }

    private final boolean handleItemInfoInput() {
		boolean changed = false;
		if (rightHeld) {
			rightHeld = false;
			infoPage++;
			if (infoPage >= infoPageTexts.length) {
				infoPage = 0;
			}
			scrollLine = 0;
			panelText = texts[infoPageTexts[infoPage]];
			textPanelWidth = screenWidth;
			drawTextPanel(null, 0, 0, true);
			changed = true;
		} else if (leftHeld) {
			leftHeld = false;
			infoPage--;
			if (infoPage < 0) {
				infoPage = (byte) (infoPageTexts.length - 1);
			}
			scrollLine = 0;
			panelText = texts[infoPageTexts[infoPage]];
			textPanelWidth = screenWidth;
			drawTextPanel(null, 0, 0, true);
			changed = true;
		}
		// | is used instead of ||, so the scroll handler runs and consumes its keys on every tick.
		return changed | handleScrollInput();
	}

    private final void drawItemInfo(Graphics g) {
		int panelWidth;
		int panelHeight;
		String text;
		drawTextPanel(g, 12615680, 9461760, true);
		int y = 32;

		panelWidth = screenWidth - easeValue(screenWidth);
		panelHeight = y - easeValue(y);
		drawPanel(g, (screenWidth - panelWidth) >> 1, (y - panelHeight) >> 1, panelWidth, panelHeight, 12615680,
				9461760);

		if (animMode == 0) {
			byte mapping = iconIndices[infoPage];
			// Pages 0 to 2 have no item icon and show one of three titles instead.
			if (mapping == -1) {
				text = infoPage == 0 ? texts[41] : (infoPage == 1 ? texts[42] : texts[43]);
				drawText(text, g, screenWidth >> 1, 6 + (22 - lineHeight >> 1), true);
			} else {
				int iconX = (screenWidth - 22) >> 1;
				int iconY = (y - 22) >> 1;
				drawRegion(g, iconImage, 16 * (1 + mapping), 0, 16, 16, iconX + 3, iconY + 3);
				drawRegion(g, frameImage, 96, 192, 22, 22, iconX, iconY);
			}

			// Left and right arrows show that the pages can be flipped.
			drawRegion(g, arrowImage, 11, 0, 6, 11, 5, (y - 11) >> 1);
			drawRegion(g, arrowImage, 17, 0, 6, 11, screenWidth - 6 - 5, (y - 11) >> 1);
		}

		drawSoftKeys(g, null, texts[16]);
	}

    private final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		// The bar slides down by up to 13 pixels along with the slide animation.
		int slide = easeValue(13);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(12615680);
		g.fillRect(0, hudTop + 2 + slide, screenWidth, 13);
		if (leftLabel != null) {
			drawText(leftLabel, g, 2, hudTop + 2 + 2 + slide, false);
		}

		if (rightLabel != null) {
			drawText(rightLabel, g, screenWidth - (6 + (rightLabel.length() - 1) * 7) - 2, hudTop + 2 + 2 + slide, false);
		}
	}

    /**
     * Choice 0, 1 or any other value selects the prompt text and, in applyConfirmChoice, the
     * action.
     */
    private final void showConfirm(byte choice) {
		confirmKind = choice;
		scrollLine = 0;
		panelTop = 0;
		textPanelWidth = screenWidth;
		menuOpen = false;

		switch (confirmKind) {
			case 0:
				panelText = texts[47];
				break;
			case 1:
				panelText = texts[48];
				break;
			default:
				panelText = texts[49];
		}

		screenState = SCREEN_CONFIRM;
		drawTextPanel(null, 0, 0, true);
		startAnimation(true, -1);
	}

    private final boolean handleConfirmInput() {
        if (animMode == 0) {
            // The left soft key confirms and the right one declines, each after the slide-out.
            if (backPressed) {
                backPressed = false;
                startAnimation(false, 0);
                return true;
            } else if (cancelPressed) {
                cancelPressed = false;
                startAnimation(false, 1);
                return true;
            } else if (upHeld) {
                upHeld = false;
                if (scrollLine > 0) {
                    scrollLine -= 2;
                    if (scrollLine < 0) {
                        scrollLine = 0;
                    }
                    return true;
                }
            } else if (downHeld) {
                downHeld = false;
                if (scrollLine < maxScrollLine) {
                    scrollLine += 2;
                    if (scrollLine > maxScrollLine) {
                        scrollLine = maxScrollLine;
                    }
                    return true;
                }
            }
            return false;
        } else {
            slideStep--;
            if (slideStep < 0) {
                slideStep = 0;
                if (animMode == 2) {
                    animMode = 0;
                    switch (animAction) {
                        case 0:
                            applyConfirmChoice(true);
                            break;
                        case 1:
                            applyConfirmChoice(false);
                            break;
                    }
                } else {
                    animMode = 0;
                }
            }
            return true;
        }
    }

    private final void applyConfirmChoice(boolean confirm) {
		switch (confirmKind) {
			case 0:
				// Kind 0 saves and goes to the title, or returns to the in-game menu.
				if (confirm) {
					saveGameState();
					showTitle();
				} else {
					screenState = SCREEN_GAME;
					menuOpen = true;
					startTransition(true);
					startAnimation(true, -1);
				}
				break;
			case 1:
				if (confirm) {
					// Kind 1 exits through screenState 2 on the next update, or returns to the
					// title menu.
					screenState = 2;
					menuOpen = false;
				} else {
					screenState = SCREEN_TITLE;
					menuOpen = true;
					startTransition(true);
					startAnimation(true, -1);
				}
				break;
			default:
				if (confirm) {
					repaintNow();
					// Confirm restarts the level stored in level; declining clears the save
					// and goes to name entry.
					startLevel(false, level);
					screenState = SCREEN_GAME;
					setInputReady(true);
				} else {
					clearSaveFlag();
					startNameEntry();
				}
		}
	}
}
