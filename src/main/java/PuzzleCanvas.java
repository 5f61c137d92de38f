import com.nokia.mid.ui.FullCanvas;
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

public final class PuzzleCanvas extends FullCanvas implements Runnable {
	private int halfTileWidth = 12;
	private int tileWidth = 24;
	private int tileHeight = 24;
	private int halfTileHeight = 12;
	private int smallTileWidth = 12;
	private int smallTileHalfWidth = 6;
	private int smallTileHalfHeight = 6;
	private int tileInset = 4;
	public String[] texts = null;
	public String currentMusic = null;
	private Player player = null;
	public byte phase;
	private PuzzleWorld midlet;
	private Random random;
	private int screenWidth;
	private int screenHeight;
	private int hudTop;
	private int screenState;
	private String language = "EN";
	public boolean paused = false;
	public boolean exiting = false;
	private int edgeMargin;
	private int halfHeight;
	private byte[] enteredCode = new byte[6];
	private boolean upHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean downHeld;
	private boolean fireHeld;
	private boolean backPressed;
	private boolean cancelPressed;
	private int upCode;
	private int downCode;
	private int leftCode;
	private int rightCode;
	private int fireCode;
	private int ballX;
	private int ballY;
	private int moveSteps;
	private int elapsedSeconds;
	private int scrollX;
	private int scrollY;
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
	private byte[] itemCounts = new byte[10];
	private byte bonusA;
	private byte bonusB;
	private boolean itemUsed;
	private boolean itemReady;
	private boolean levelComplete = false;
	private int markerX;
	private int markerY;
	private int markerTimer;
	private boolean markerVisible;
	private int effectX;
	private int currentTargetY;
	private byte effectTimer;
	private byte effectDx;
	private byte effectDy;
	private byte effectFrame;
	private byte effectKind;
	private int bulletX;
	private int targetY;
	private int boxX;
	private int boxY;
	private byte bulletKind;
	private byte bulletDx;
	private byte bulletDy;
	private int flyX;
	private int flyY;
	private int comboCount;
	private int flyDy;
	private int flyDx;
	private byte flyFrame;
	private byte flyKind;
	private boolean bonusActive;
	private int bonusTimer;
	private int bonusMax;
	private byte chainLen;
	private byte[] chainDirs = new byte[4];
	private boolean chainActive;
	private final byte[][] frameTable = {{6, 9, 10, 13, 18, 19, 20, 21, 22, 23, 24, 25, 14, 15, 16, 17},
			{64, 68, 69, 73, 67, 68, 72, 73, 64, 65, 69, 70, 64, 65, 69, 70},
			{74, 76, 77, 79, 87, 87, 90, 90, 86, 87, 89, 90, -1, -1, -1, -1}};
	public int score2;
	public int elapsedTime;
	public int highScore;
	public int currentLevel;
	public int bonus;
	public int cameraY;
	public int animTick3;
	public int cellRow;
	public int coins;
	public int ammo;
	public int health;
	public int lastKey;
	public int keys;
	public byte difficulty;
	public byte jumpPower;
	public byte brightness;
	public byte contrast;
	public byte armor;
	public byte fadeStep;
	public byte fadeTarget;
	public byte gamma;
	public byte alphaLevel;
	public byte blendMode;
	public boolean showGrid;
	public boolean downPressed;
	public boolean fullscreen;
	public boolean canClimb;
	public boolean canWalk;
	public boolean canFall;
	public boolean atEdge;
	public boolean blocked;
	public boolean fastTick;
	public boolean inArea;
	public boolean animChanged;
	public boolean hitWall;
	public short bonusTime;
	public long startTime;
	public long endTime;
	private byte popupType;
	private int popupTimer;
	private boolean popupVisible;
	private int popupY;
	private byte messageIndex;
	private byte messageKind;
	private int animState;
	private int animFrame2;
	private int animTick;
	private int[] sparkX = new int[5];
	private int[] sparkY = new int[5];
	private short[] sparkTime = new short[5];
	private byte[] sparkType = new byte[5];
	private boolean sparksActive;
	private byte sparkCount;
	private short levelTime;
	private short bestTime;
	private byte[] levelRatings = new byte[3];
	private int mapWidth;
	private int mapHeight;
	private int mapPixelWidth;
	private int mapPixelHeight;
	private int cameraX;
	private int cameraTargetX;
	private int cameraTargetY;
	private int cameraSpeedX;
	private int cameraSpeedY;
	private int bottomLimit;
	private int rightLimit;
	private int hasSavedGame;
	private int saveB;
	private int saveC;
	private long accumulatedTime;
	private long levelStartTime;
	private long pauseStartTime;
	private boolean dirty;
	private int fadeLevel;
	private byte fadeMode;
	private boolean fadeDone;
	private Image fontImage;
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
	private Image digitImage;
	private byte[][] tileMap;
	private long[] rowMasks;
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
	private int activeIndex;
	private byte[] unitFlags;
	private byte[] unitStates;
	private int[] unitX;
	private int[] unitY;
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
	private int itemQueueLength;
	private byte[] levelData;
	private int levelDataPos;
	private int dataOffset;
	private int dataLimit;
	private boolean dataLoaded;
	private long lastTickTime;
	private short checksum;
	private byte tickCount;
	private int[] cardX = new int[8];
	private int[] cardY = new int[8];
	private int cardIndex;
	private int cardTimer;
	private int viewWidth;
	private int viewHeight;
	private int viewX;
	private int viewY;
	private int tilesAcross;
	private int tilesDown;
	private int scrollOffsetX;
	private int scrollOffsetY;
	private boolean viewDirty;
	private byte[][] layerMap;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Image endImage;
	private int logoTimer;
	private byte fadeIndex;
	private byte fadeDirection;
	private final short[] fadeCurve = {0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
	private boolean dialogOpen = false;
	private boolean helpShown = false;
	private boolean confirmShown = false;
	private boolean menuLocked = false;
	private String[] menuItems;
	private byte[] menuActions;
	private byte menuId;
	private byte menuSelection;
	private byte itemCount2;
	private byte cellSize;
	private byte menuTop;
	private byte blinkTimer;
	private byte menuScroll;
	private String titleText;
	private int titleX;
	private int titleY;
	private String messageText;
	private int messageX;
	private int messageY;
	private int messageWidth;
	private int messageHeight;
	private int messageLines;
	private int messageScroll;
	private int messageTimer;
	private boolean messageVisible;
	private String inputText;
	private int inputCursor;
	private byte[] inputBuffer;
	private byte inputLength;
	private byte inputChar;
	private byte inputKey;
	private int keyCodeHeld;
	private int keyRepeatCount;
	private int keyRepeatTimer;
	private int keyPressTime;
	private boolean keyRepeating;
	private int inputTimer;
	private byte levelSelect = 0;
	/**
	 * Parallel to levelItems: the same index pairs a code with an item, and -1 stands for no item.
	 */
	private short[] levelCodes = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
	private byte[] levelItems = {-1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};
	private byte pendingState;

	/**
	 * Loads the string table from the given resource.
	 */
	public final void loadStrings(String s) {
		DataInputStream stream = null;
		texts = null;
		try {
			stream = new DataInputStream(getClass().getResourceAsStream(s));
			// A negative count fails when the array is created and ends in the error path. A count
			// of 0 gives an empty table.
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
		// A looped request for the tune already playing returns at once. A one-shot play clears
		// currentMusic, so the next looped request always restarts.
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
			player.setLoopCount(loop ? -1 : 1);
			// The player is realized before getControl is called, and a missing VolumeControl just
			// leaves the volume unchanged.
			player.realize();
			try {
				VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
				if (control != null) {
					// For example, volume 4 gives level 100, the top of the VolumeControl range.
					control.setLevel(volume * 25);
				}
			} catch (Exception e) {
			}
			player.prefetch();
			player.start();
			currentMusic = resource;
			try {
				Thread.sleep(250L);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
	}

	private final void stopMidi() {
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
			// player and currentMusic are cleared even when stopping or closing throws.
			player = null;
		}
		currentMusic = null;
	}

	public PuzzleCanvas(PuzzleWorld midlet) {
		this.midlet = midlet;
		loadStrings(language + ".dat");

		phase = 1;
		random = new Random(System.currentTimeMillis());
		screenWidth = getWidth();
		screenHeight = getHeight();
		// This is screenHeight - 15, for example 193 on a screen 208 pixels high.
		hudTop = (screenHeight - 2 - 9) - 4;
		// The 24 pixels left off the view match the height of the footer image made in initGame.
		setViewport(screenWidth, screenHeight - 24, true);

		// Load title image, used at startup
		endImage = loadImage(endImage, "/logo.png");
		fadeLevel = 0;
		fadeMode = -1;
		screenState = 11;
	}

	private final void showErrorAndExit() {
		Alert alert = new Alert("Error", texts[44], null, AlertType.ERROR);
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
		// paused is set true by showNotify, so here it marks a canvas that was visible. Hiding it
		// while phase is 1 stops the music and turns the sound setting off.
		if (paused) {
			paused = false;
			if (phase == 1) {
				stopMidi();
				phase = 0;
			}
		}
		// dialogOpen makes the time accounting run only once until the flag is cleared again.
		if (!dialogOpen) {
			dialogOpen = true;
			accumulateTime();
		}
	}

	/**
	 * Refreshes the sound menu entry and marks the canvas as shown.
	 */
	public void showNotify() {
		// Menu entries with action 11 show texts[3] when phase is 1 and texts[4] otherwise.
		if (!paused) {
			if (menuItems != null) {
				for (int i = 0; i < itemCount2; i++) {
					if (menuActions[i] == 11) {
						menuItems[i] = texts[phase == 1 ? 3 : 4];
					}
				}
			}
		}
		paused = true;
	}

	public void run() {
		boolean redraw = true;
		while (!exiting) {
			long frameStart = System.currentTimeMillis();
			// updateFrame runs twice per loop, and a paint happens at most once between the two
			// runs. The paint is made only while the canvas is shown, and serviceRepaints waits
			// for it to finish.
			boolean changed = redraw | updateFrame();
			if (paused && changed) {
				changed = false;
				repaint();
				serviceRepaints();
			}
			redraw = changed | updateFrame();
			// Keep each frame at about 62 ms
			long frameTime = System.currentTimeMillis() - frameStart + 10L;
			if (frameTime < 62L) {
				try {
					Thread.sleep(62L - frameTime);
				} catch (Exception e) {
				}
			}
		}
		if (phase == 1) {
			stopMidi();
		}
		midlet.notifyDestroyed();
	}

	private final void initGame() {
		// For example, hudTop 193 gives (193 - 20) / 19 = 9.
		cellSize = (byte) ((hudTop - 20) / 19);
		fontImage = loadImage(fontImage, "/font.png");
		loadImages();
		// Open the RMS Record Store for the settings and high-scores.
		boolean firstRun = initSaveStore();
		String language2 = language;
		loadSettings();
		// Strings are reloaded only when the stored language differs from the one loaded in the
		// constructor.
		if (language2.compareTo(language) != 0) {
			loadStrings(language + ".dat");
		}
		digitImage = loadImage(digitImage, "/numbers.png");
		arrowImage = loadImage(arrowImage, "/arrows.png");
		frameImage = loadImage(frameImage, "/merlin.png");
		iconImage = loadImage(iconImage, "/items.png");
		footerImage = Image.createImage(screenWidth, 24);
		backBuffer = footerImage.getGraphics();
		createBuffer();
		// The margins are half of what a 576x480 area leaves around the view. They are raised to
		// at least 4 tile widths (96 px) and 2 tile heights (48 px).
		edgeMargin = (576 - viewWidth) >> 1;
		halfHeight = (480 - viewHeight) >> 1;
		if (edgeMargin < (tileWidth << 2)) { // At least 4 tiles wide.
			edgeMargin = tileWidth << 2;
		}
		if (halfHeight < (tileHeight << 1)) { // At least 2 tiles high.
			halfHeight = tileHeight << 1;
		}
		clearLevelData();
		// Placeholder images for the run below
		for (int i = 0; i < 3; i++) {
			tileImages[i] = Image.createImage(1, 1);
		}
		overlayImage = Image.createImage(1, 1);
		blocksImage = Image.createImage(1, 1);
		cellSheet = Image.createImage(1, 1);
		cursorImage = Image.createImage(1, 1);
		backImage = Image.createImage(1, 1);

		// Game data, sprites, and map
		loadLevelData(-1, false);
		initLevel(false);

		// These lives and item values only apply during the warm-up run. clearLevelData follows
		// the run.
		lives = 99;
		itemCounts[3] = 2;
		currentItem = 3;

		// Run the game logic for 500 frames without drawing
		fireHeld = true;
		for (int i = 0; i < 500; i++) {
			updateSway();
			updateUnits();
			updateBullets();
			leftHeld = false;
			upHeld = false;
			rightHeld = false;
			downHeld = !fireHeld;
			updatePlayer();
			fireHeld = false;
			updateTimers();
			moveCameraTowardTarget();
		}
		clearLevelData();

		for (int i = 0; i < 3; i++) {
			tileImages[i] = null;
		}
		overlayImage = null;
		blocksImage = null;
		cellSheet = null;
		cursorImage = null;
		backImage = null;

		blinkTimer = 0;

		fireHeld = false;
		upHeld = false;
		downHeld = false;
		rightHeld = false;

		if (firstRun) {
			fireHeld = false;
			cancelPressed = false;
			backPressed = false;
			screenState = 12;
			buildMenu((byte) 2);
		} else {
			enterMainMenu();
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
				rs = RecordStore.openRecordStore("PWData", true);
				records = rs.getNumRecords();
			} catch (Exception ie) {
			}

			// Any count other than 3 rebuilds the store. A store with some other number of records
			// is deleted first, so the new records start again at id 1.
			if (records != 3) {
				firstRun = true;
				if (records != 0) {
					if (rs != null) {
						rs.closeRecordStore();
					}
					RecordStore.deleteRecordStore("PWData");
					rs = RecordStore.openRecordStore("PWData", true);
				}
				byte[] v2 = new byte[110];
				v2[0] = phase;
				// Initial code and language
				writeString(v2, 1, " FDG  ");
				writeString(v2, 7, language);
				// RecordStore gives a fresh store the ids 1, 2, 3 in the order records are added.
				// That order is why the settings, high-score and saved-game records have the ids
				// the readers expect. The settings record is 9 bytes: the sound flag, the 6-byte
				// code and the 2-byte language.
				rs.addRecord(v2, 0, 9);
				int offset1 = 0;
				// First 10 scores
				for (int i = 0; i < 10; i++) {
					// Each entry takes 11 bytes: a 4-byte score, the 6-byte name and a flag byte.
					// Ten entries fill exactly 110 bytes, and the scores run 1000, 900 down to
					// 100.
					offset1 = offset1 + writeIntToBytes(v2, offset1, (10 - i) * 100);
					offset1 = offset1 + writeString(v2, offset1, " FDG  ");
					v2[offset1++] = (byte) 1;
				}
				rs.addRecord(v2, 0, 110);
				// Empty saved game
				v2[0] = 0;
				rs.addRecord(v2, 0, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			showErrorAndExit();
		}
		return firstRun;
	}

	// Writes the value as four big-endian bytes
	private int writeIntToBytes(byte[] bytes, int offset, int value) {
		// Writes big-endian, for example 1000 as 00 00 03 E8. The return value is the byte count,
		// so callers can advance their offset.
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
		int mask = 255;
		for (int i = 0; i < 4; i++) {
			// Shift binds tighter than &, so each byte is moved into place and then masked. The
			// mask drops the sign extension of a negative byte: 0xE8 is the byte -24 and would
			// otherwise fill the upper bits with ones.
			result |= mask << shift & bytes[offset + i] << shift;
			shift -= 8;
		}
		return result;
	}

	// Load the settings record (1)
	private final void loadSettings() {
		byte[] data = readRecord(1);
		phase = data[0];
		System.arraycopy(data, 1, enteredCode, 0, 6);
		// Copy language
		language = readString(data, 7, 2);
	}

	// Save the settings
	private final void saveSettings() {
		// The language goes at bytes 7 and 8, the same layout that loadSettings reads.
		byte[] data = new byte[11];
		data[0] = phase;
		System.arraycopy(enteredCode, 0, data, 1, 6);
		writeString(data, 7, language);
		writeRecord(1, data);
	}

	// Save the game state record (3)
	private final void saveGameState() {
		ByteArrayOutputStream bais = null;
		DataOutputStream dais = null;
		try {
			bais = new ByteArrayOutputStream();
			dais = new DataOutputStream(bais);

			// The write order and the width of each field are the record format. A loader must
			// read the same fields in the same order. Values written with writeByte keep only
			// their low 8 bits, and accumulatedTime is cut to an int.
			dais.writeByte(hasSavedGame);
			dais.writeByte(lives);
			dais.writeByte(saveC);
			dais.writeInt(score);
			dais.writeInt(saveB);
			dais.writeInt((int) accumulatedTime);
			dais.writeBoolean(dirty);
			dais.writeInt(ballX);
			dais.writeInt(ballY);
			dais.writeInt(moveSteps);
			dais.writeInt(elapsedSeconds);
			dais.writeInt(cursorX);
			dais.writeInt(cursorY);
			dais.writeByte(levelIndex);
			dais.writeByte(fallSpeed);
			dais.writeInt(bounceCount);
			dais.writeInt(exitSrcX);
			dais.writeInt(dragX);
			dais.writeInt(timer);
			dais.writeByte(cooldown);
			dais.writeBoolean(flagD);
			dais.writeBoolean(blinkOn);
			dais.writeBoolean(drifting);
			dais.writeBoolean(facingRight);
			dais.writeBoolean(alert);
			dais.writeInt(animState);
			dais.writeInt(animFrame2);
			dais.writeInt(animTick);
			dais.writeByte(bonusA);
			dais.writeByte(bonusB);
			dais.writeByte(currentItem);

			for (int i = 0; i < 10; i++) {
				dais.writeByte(itemCounts[i]);
			}

			dais.writeByte(effectTimer);
			dais.writeInt(effectX);
			dais.writeInt(currentTargetY);
			dais.writeByte(effectDx);
			dais.writeByte(effectDy);
			dais.writeByte(bulletKind);
			dais.writeInt(bulletX);
			dais.writeInt(targetY);
			dais.writeInt(boxX);
			dais.writeInt(boxY);
			dais.writeInt(flyX);
			dais.writeInt(flyY);
			dais.writeInt(comboCount);
			dais.writeInt(flyDy);
			dais.writeBoolean(bonusActive);
			dais.writeInt(bonusTimer);
			dais.writeInt(bonusMax);
			dais.writeByte(chainLen);

			for (int i = 0; i < 4; i++) {
				dais.writeByte(chainDirs[i]);
			}
			dais.writeBoolean(chainActive);
			dais.writeInt(cardX[0]);
			dais.writeInt(cardY[0]);
			dais.writeInt(cardX[1]);
			dais.writeInt(cardY[1]);
			// Array lengths are written ahead of the entries, so a reader can allocate the arrays
			// before filling them. Each loop below writes only the entries up to its count, not
			// the whole array.
			dais.writeInt(enemyOrder.length);
			dais.writeInt(itemQueue.length);
			dais.writeInt(levelData.length);

			dais.writeInt(activeUnits.length);
			dais.writeInt(bulletType.length);
			dais.writeInt(enemyKind.length);
			dais.writeInt(extraType.length);

			dais.writeInt(dataOffset);
			dais.writeInt(dataLimit);
			dais.writeShort(checksum);

			dais.writeInt(bulletCount);
			for (int i = 0; i < bulletCount; i++) {
				dais.writeByte(bulletType[i]);
				dais.writeByte(bulletKind2[i]);
				dais.writeByte(bulletOwner[i]);
				dais.writeByte(frameIdD[i]);
				dais.writeByte(frameIdE[i]);
				dais.writeInt(bulletX2[i]);
				dais.writeInt(bulletY[i]);
			}
			dais.writeInt(activeCount);
			for (int i = 0; i < activeCount; i++) {
				dais.writeByte(activeUnits[i]);
			}

			dais.writeInt(enemyCount2);
			for (int i = 0; i < enemyCount2; i++) {
				dais.writeByte(enemyKind[i]);
				dais.writeShort(enemyFlags[i]);
				dais.writeByte(enemyDirA[i]);
				dais.writeByte(enemyDirB[i]);
				dais.writeByte(enemyStateA[i]);
				dais.writeByte(enemyDirs[i]);
				dais.writeInt(enemyPixelX[i]);
				dais.writeInt(enemyPixelY[i]);
			}

			dais.writeInt(extraCount);
			for (int i = 0; i < extraCount; i++) {
				dais.writeByte(extraType[i]);
				dais.writeInt(extraA[i]);
				dais.writeInt(extraB[i]);
			}
			// The streams are closed in finally, whether or not the write succeeded.
			writeRecord(3, bais.toByteArray());
		} catch (Exception e) {
			showErrorAndExit();
		} finally {
			if (dais != null) {
				try {
					dais.close();
				} catch (Exception ignore) {
				}
				dais = null;
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception ignore) {
				}
				bais = null;
			}
		}
	}

}
