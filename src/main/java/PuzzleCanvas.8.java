import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Each frame's input and drawing follow screenState; the values set here are 1, 2, 3, 4, 6, 7, 8,
 * 9 and 10.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {
	private PuzzleWorld midlet;
	private String language = "EN";
	public boolean paused = false;
	public boolean exiting = false;

    private int edgeMargin;
    private int hudTop;
    private int halfHeight;
    private byte[] enteredCode = new byte[6]; 

	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
    private boolean fireHeld;
	private boolean backPressed;
	private boolean cancelPressed;

    private int frameCount;
    private int screenState;

    /**
     * Indices into texts, one per page of the level-select screen; iconIndices must keep the same
     * length (11).
     */
    private short[] keyCodes = {50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
    private byte keyByte;

	private int bufferHeight;

	/**
	 * cursorX and cursorY are fixed-point with this many fraction bits, so ballX = cursorX >> 4
	 * and a levelIndex of 48 moves 3 pixels per frame.
	 */
	private int shiftBits = 4;
    
	private int tileWidth = 24;
	private int tileHeight = 24;
	private int cellWidth = 12;
	private int lineHeight = 12;
    private int ballX;
    private int ballY;
	private int cursorX;
	private int cursorY;
    private int levelIndex;

    private int bounceCount;
    private int cooldown;
	private int offsetX = 6;
	private int offsetY = 6;
	private boolean drifting;

    private int score;
    private String helpText;
	private int hintIndex;

    private int effectX;
    private byte rotation;
    private int currentTargetY;
	private int targetY;

    private int flyX;
	private int flyY;
    private int bonusTimer;

	private Graphics bufferGraphics;

	private int screenWidth;
	private int screenHeight;

    private int hintMax;
	private int cursorMin;
	private int cursorMax;

    private int boxWidth;
	private boolean flagX;
	private boolean flagV = false;

	public int lastKey;
	public byte difficulty;
	public short bonusTime;
	private int fallSpeed;

    private Image sheetImage;
    private Image arrowImage;
    private byte animFrame;
    private boolean facingRight;

    private Image frameImage;
    private Image iconImage;

    private String hintText;
    private int boxCenterY;

    private long deadlineMillis;
	public int currentLevel;

    private Random random;

	public int score2;
    public byte phase;

	public String[] texts = null;

	private Player player = null;

    private int digitX;
    private int digitY;
	private byte blinkTimer;

	public int scoreHigh;
	public int scoreMid;

	private boolean alert;
	private int animState;

    private byte animTick2;

    public int elapsedTime;
	private long accumulatedTime;
    public String message = null;
    private int bulletX;

	private byte animMode;
    private int animStep;

	private int codeX;
	private int codeY;
	private byte cursorPos;
	private byte infoByteA;
	private byte[] infoData;
	private boolean blinkOn2;
	
	private int hasSavedGame;
	private int infoIntE;

	private byte cursorChar;

	private byte animAction;
	public int currentLevel8;
	private int fadeLevel;
	private boolean fadeToggle;
	private byte fadeMode; 

    /**
     * -1 pages show a title string (texts 41 to 43 for options 0 to 2); other values pick a
     * 16-pixel column of iconImage.
     */
    private byte[] iconIndices = {-1, -1, -1, 0, 1, 2, 3, 4, 5, 6, 8};

	private byte selectedOption = 0;

    /**
     * Measures the text first so cursorMax is known before any scrolling. Keeps the current
     * screenState and flagV so restorePreviousScreen can return to them.
     */
    private final void showTextPanel(String text, int top) {
        flagX = flagV;
        hintText = text;
        cursorMin = 0;
        hintMax = top;
        boxWidth = screenWidth;
        drawTextPanel((Graphics)null, 0, 0, true);
        hintIndex = screenState;
        screenState = 4;
        startAnimation(true, -1);
    }

    /**
     * Scrolls two lines per press, clamped to 0..cursorMax. While an animation runs it only counts
     * animStep down. Returns true when a repaint is needed.
     */
    private final boolean handleScrollInput() {
		boolean changed;
		changed = false;
        if (animMode == 0) {
            if (upHeld) {
                upHeld = false;
                if (cursorMin > 0) {
                    cursorMin -= 2;
                    if (cursorMin < 0) {
						cursorMin = 0;
					}
                    changed = true;
                }
            } else if (downHeld) {
                downHeld = false;
                if (cursorMin < cursorMax) {
                    cursorMin += 2;
                    if (cursorMin > cursorMax) {
						cursorMin = cursorMax;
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
            animStep--;
            if (animStep < 0) {
                animStep = 0;
                // Only a finished mode-2 animation acts on animAction; any other mode just ends.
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
            // Every animation tick changes the picture, so always repaint.
            changed = true;
        }
        return changed;
    }

    private final void restorePreviousScreen() {
		screenState = hintIndex;
		flagV = flagX;
		
        // State 6 is the name-entry screen, which is not rebuilt here; the menu opens instead.
        if (screenState == 6) {
            openMenu();
        } else {
            startTransition(true);
            startAnimation(true, -1);
        }
    }

    // With a null Graphics the text is only measured: cursorMax and boxCenterY are updated.
    private final void drawTextPanel(Graphics g, int borderColor, int bgColor, boolean scroll) {
		int y = 0;
		int areaHeight = hudTop - hintMax;

		if (g != null && scroll) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int panelWidth = screenWidth - easeValue(screenWidth);
			int panelHeight = areaHeight - easeValue(areaHeight);
			drawPanel(g, (screenWidth - panelWidth) >> 1, hintMax + ((hudTop - hintMax - panelHeight) >> 1), panelWidth, panelHeight, borderColor, bgColor);
		}

		// Text is laid out at 7 pixels per character, e.g. a 128-pixel box holds (128 - 7) / 7 =
		// 17 characters per line.
		int charsPerLine = (boxWidth - 7) / 7;
		// A scrolling panel keeps 16 pixels for the arrows, otherwise 7, e.g. 160 pixels with
		// scroll and 12-pixel lines gives 144 / 12 = 12 lines.
		int fitLines = (areaHeight - (scroll ? 16 : 7)) / lineHeight;
		int lastLine = cursorMin + fitLines;
		int length = hintText.length();
		int lineLength = 0;
		int line = 0;
		int i = 0;
		int breakPos = -1;
		if (g != null) {
			y = 5 + hintMax + (areaHeight - (scroll ? 16 : 7) - fitLines * lineHeight >> 1);
			// Text shorter than the box (negative cursorMax) is moved down by half the unused
			// lines, e.g. -2 lines of 12 pixels moves it 12 pixels.
			if (cursorMax < 0) {
				y -= cursorMax * lineHeight >> 1;
			}
		}

		for (; i < length; i++) {
			char ch = hintText.charAt(i);
			lineLength++;
			// A line may break after a space, period, comma, hyphen, colon or '#'.
			if (ch == ' ' || ch == '.' || ch == ',' || ch == '-' || ch == ':' || ch == ':' || ch == '#') {
				breakPos = i;
			}

			// A line ends when full, on '#' (forced newline) or at the last character.
			if (lineLength >= charsPerLine || ch == '#' || i >= length - 1) {
				// With no break character on the line, it is cut at the current character.
				if (breakPos == -1 || i >= length - 1) {
					breakPos = i;
				}

				if (g != null && line >= cursorMin) {
					if (animMode == 0) {
						char breakChar = hintText.charAt(breakPos);
						int x;
						if (breakChar != ' ' && breakChar != '#') {
							// Centres the line; a trailing space or '#' is not counted in its
							// width.
							x = (screenWidth - (breakPos - (i - lineLength + 1) + 1) * 7) >> 1;
						} else {
							x = (screenWidth - (breakPos - (i - lineLength + 1)) * 7) >> 1;
						}

						for (int k = i - lineLength + 1; k <= breakPos; k++) {
							drawChar(g, x, y, hintText.charAt(k));
							x += 7;
						}
					}

					y += lineHeight;
				}

				// Characters after the break point carry over as the start of the next line.
				lineLength = i - breakPos;
				if (breakPos + 1 < length && hintText.charAt(breakPos + 1) == ' ') {
					i++;
				}

				breakPos = -1;
				line++;
				// When drawing, stop after the last visible line.
				if (g != null && line >= lastLine) {
					break;
				}
			}
		}

		if (g != null) {
			if (scroll && animMode == 0) {
				if (cursorMin > 0) {
					drawRegion(g, arrowImage, 0, 0, 11, 6, (screenWidth >> 1) - 11 + 1, hudTop - 6 - 4);
				}

				if (cursorMin < cursorMax) {
					drawRegion(g, arrowImage, 0, 6, 11, 6, (screenWidth >> 1) - 1, hudTop - 6 - 4);
				}
			}
		} else {
			if (lineLength > 0) {
				line++;
			}
			// Lines beyond what fits, e.g. 20 lines in a 12-line box gives 8; zero or negative
			// means no scrolling.
			cursorMax = line - fitLines;
			int top = 5 + hintMax + (areaHeight - (scroll ? 16 : 7) - fitLines * lineHeight >> 1);
			if (cursorMax <= 0) {
				top -= cursorMax * lineHeight >> 1;
			}
			boxCenterY = top;
		}
	}

    /**
     * Record 2 holds 10 entries of 11 bytes: 4-byte score, 6-byte name, 1 level byte. '#'
     * separates lines for drawTextPanel.
     */
    private final String buildScoreboardText() {
		int offset;
		offset = 0;
		byte[] buffer = readRecord(2);

		StringBuffer buf = new StringBuffer();
		buf.append(texts[24]);
		buf.append("##");
		for (int i = 0; i < 10; i++) {
			String scoreStr = "" + readIntFromBytes(buffer, offset);
			if (i < 9) {
				buf.append('0');
			}
			buf.append(i + 1);
			buf.append(". ");
			buf.append(readString(buffer, offset + 4, 6));
			buf.append(' ');

			byte level = buffer[offset + 10];
			// handleConfirm treats levels above 50 as past the last level; those show as "**".
			if (level > 50) {
				buf.append("**");
			} else {
				if (level <= 9) {
					buf.append('0');
				}
				buf.append(level);
			}

			buf.append(' ');
			// Right-aligns the score in five columns, e.g. "123" gets two spaces; longer scores
			// push the column right.
			for (int k = scoreStr.length(); k < 5; k++) {
				buf.append(' ');
			}

			buf.append(scoreStr);
			buf.append('#');
			offset += 11; // 4 (score) + 6 (name) + 1 (level)
		}
		return buf.toString();
	}

    /**
     * Stores only the low 8 bits of each character. Returns the number of bytes written.
     */
    private final int writeString(byte[] buf, int offset, String str) {
		int len = str.length();
		for (int i = 0; i < len; i++) {
			buf[offset++] = (byte) str.charAt(i);
		}
		return len;
	}

    /**
     * Bytes are cast straight to char, so values above 127 come back as large char values.
     */
    private final String readString(byte[] buf, int offset, int len) {
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = (char) buf[offset++];
		}
		return new String(chars);
	}

    private final void setupCodeEntry() {
		int offset;
		int calculated;
		setInputReady(false);
		clearLevelData();
		blinkTimer = 0;
		offset = 0;
		infoData = readRecord(2);
		infoByteA = -1;

		for (int i = 0; i < 10; i++) {
			calculated = readIntFromBytes(infoData, offset);
			// Ranks by the first entry scoring strictly less, so a tie goes below the existing
			// entry.
			if (score > calculated) {
				infoByteA = (byte) i;
				break;
			}
			offset += 11; // 4 (score) + 6 (name) + 1 (level)
		}

		// Not good enough for the table: skip name entry.
		if (infoByteA == -1) {
			infoData = null;
			openMenu();
		} else {
			// Puts the cursor just after the last non-space of the previous name, e.g. "BOB   "
			// gives position 3.
			cursorPos = 5;
			while (cursorPos > 0 && enteredCode[cursorPos] == ' ' && enteredCode[cursorPos - 1] == ' ') {
				cursorPos--;
			}
			cursorChar = 0;
			// The static part of the screen is drawn once into the buffer; later only the name
			// field and cursors are redrawn.
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			drawPanel(bufferGraphics, 0, 0, screenWidth, hudTop, 12615680, 9461760);
			calculated = screenWidth >> 1;
			int y = hudTop - 9 * lineHeight >> 1;
			drawText(texts[38], bufferGraphics, calculated, y, true);
			y += lineHeight << 1;
			drawText(texts[39] + score, bufferGraphics, calculated, y, true);
			y += lineHeight;
			// codeX is where the first name character lands: the returned x plus 7 pixels per
			// character of the prefix.
			codeX = drawText(texts[40] + readString(enteredCode, 0, 6), bufferGraphics, calculated, y, true)
					+ texts[40].length() * 7;
			codeY = y;
			y += lineHeight << 1;
			// The four rows form the 10 by 4 grid that currentCodeChar indexes, 0 to 39,
			// row-major.
			digitX = calculated = drawText("0123456789", bufferGraphics, calculated, y, true);
			digitY = y;
			y += lineHeight;
			drawText("ABCDEFGHIJ", bufferGraphics, calculated, y, false);
			y += lineHeight;
			drawText("KLMNOPQRST", bufferGraphics, calculated, y, false);
			y += lineHeight;
			drawText("UVWXYZ!-. ", bufferGraphics, calculated, y, false);
			drawSoftKeys(bufferGraphics, texts[19], texts[17]);
			screenState = 6;
		}
	}

    private final void drawCodeCursor(Graphics g) {
		int x;
		g.setColor(blinkOn2 ? 4161535 : 12615680);
		x = codeX + cursorPos * 7;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, codeY - 1, 8, 11);
		drawChar(g, x, codeY, (char) enteredCode[cursorPos]);
		g.setColor(4161535);
		x = digitX + cursorChar % 10 * 7;
		int y = digitY + cursorChar / 10 * lineHeight;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(x - 1, y - 1, 8, 11);
		drawChar(g, x, y, currentCodeChar());
	}

    /**
     * 0-9 digits, 10-35 A-Z, 36 '!', 37 '-', 38 '.', 39 space.
     */
    private final char currentCodeChar() {
		return cursorChar < 10 ? (char) (48 + cursorChar)
				: (cursorChar < 36 ? (char) (65 + cursorChar - 10)
						: (cursorChar == 36 ? '!' : (cursorChar == 37 ? '-' : (cursorChar == 38 ? '.' : ' '))));
	}

    private final void redrawCodeField() {
		bufferGraphics.setColor(12615680);
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		bufferGraphics.fillRect(codeX, codeY, 41, lineHeight);
		drawText(readString(enteredCode, 0, 6), bufferGraphics, codeX, codeY, false);
	}

    private final boolean handleCodeInput() {
		int bValue;
		int offset;
		boolean changed;
		changed = false;

		if (blinkTimer > 0) {
			blinkTimer--;
		} else {
			// The cursor blink toggles every 11 frames.
			blinkTimer = 10;
			blinkOn2 = !blinkOn2;
			changed = true;
		}

		if (leftHeld) {
			leftHeld = false;
			cursorChar--;
			if (cursorChar < 0) {
				cursorChar += 40;
			}
			changed = true;
		} else if (rightHeld) {
			rightHeld = false;
			cursorChar++;
			if (cursorChar >= 40) {
				cursorChar -= 40;
			}
			changed = true;
		} else if (upHeld) {
			upHeld = false;
			// Moves one grid row with wrap-around, e.g. 3 goes to -7 + 40 = 33.
			cursorChar -= 10;
			if (cursorChar < 0) {
				cursorChar += 40;
			}
			changed = true;
		} else if (downHeld) {
			downHeld = false;
			cursorChar += 10;
			if (cursorChar >= 40) {
				cursorChar -= 40;
			}
			changed = true;
		} else if (fireHeld) {
			fireHeld = false;
			enteredCode[cursorPos] = (byte) currentCodeChar();
			// The cursor stays on the last slot, so later characters overwrite it.
			if (cursorPos < 5) {
				cursorPos++;
			}
			redrawCodeField();
			changed = true;
		} else {
			if (backPressed) {
				backPressed = false;
				// Inserts at rank infoByteA and shifts the lower entries down one, dropping the
				// tenth. E.g. rank 7 moves 22 bytes (entries 7 and 8 into 8 and 9); rank 9 just
				// overwrites.
				offset = infoByteA * 11; // 4 (score) + 6 (name) + 1 (level)
				if (infoByteA < 9) {
					System.arraycopy(infoData, offset, infoData, offset + 11, 11 * (10 - infoByteA) - 11); // 4 (score) + 6 (name) + 1 (level)
				}

				writeIntToBytes(infoData, offset, score);
				System.arraycopy(enteredCode, 0, infoData, offset + 4, 6);
				infoData[offset + 10] = (byte) hasSavedGame;

				writeRecord(2, infoData);
				infoData = null;
				saveSettings();

				bValue = 1;
				showTextPanel(buildScoreboardText(), 0);
				return true;
			}

			if (cancelPressed) {
				cancelPressed = false;
				// If the current slot is already blank, the cursor steps back first, so each press
				// erases one character.
				if (cursorPos > 0 && enteredCode[cursorPos] == ' ') {
					cursorPos--;
				}
				enteredCode[cursorPos] = 32;
				redrawCodeField();
				changed = true;
			}
		}
		return changed;
	}


    private final void startTransition(boolean fadeIn) {
        fadeLevel = 0;
        // 1 fades in, 2 fades out.
        fadeMode = (byte) (fadeIn ? 1 : 2);
        fadeToggle = true;
    }

    private final void showResult(int state) {
		StringBuffer helpBuf;
		blinkTimer = 0;
		startTransition(false);
		accumulateTime();
		setInputReady(false);
		infoIntE = state;

		if (hasSavedGame == 0) {
			if (infoIntE != -1) {
				helpText = texts[71];
			} else {
				helpText = texts[37];
			}
		} else if (infoIntE > 0) {
			int bonus = 0;
			// Time bonus: one point per full second left before the deadline.
			if (accumulatedTime < deadlineMillis) {
				bonus = (int) ((deadlineMillis - accumulatedTime) / 1000L);
				addScore(bonus, -1, -1);
			}

			int totalSeconds = (int) accumulatedTime / 1000;
			// E.g. 125000 ms is 125 s, shown as 02:05.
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

			helpText = helpBuf.toString();
		} else {
			helpText = texts[37];
		}

		// Measure only; this sets the layout values for the result text.
		drawHelp((Graphics)null);
		screenState = 7;
	}

    /**
     * Appends trailing spaces so the number and padding fill five columns, e.g. 42 gets three;
     * numbers above 9999 get none.
     */
    private final void padNumber(StringBuffer sb, int number) {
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
     * to 50 it is loaded, above 50 the save is cleared and startGame runs.
     */
    private final boolean handleConfirm() {
		if (!backPressed && !cancelPressed && !fireHeld) {
			return false;
		} else {
			fireHeld = false;
			cancelPressed = false;
			backPressed = false;
			if (hasSavedGame == 0) {
				openMenu();
			} else if (infoIntE > 0) {
				hasSavedGame = infoIntE;
				if (hasSavedGame <= 50) {
					repaintNow();
					loadLevelState(false, false);
					screenState = 1;
					setInputReady(true);
				} else {
					clearSaveFlag();
					startGame();
				}
			} else {
				setMenuChoice((byte) 2);
			}
			return true;
		}
	}

    private final void startGame() {
		frameCount = 0;
		cooldown = 0;
		alert = true;
		drifting = false;
		facingRight = true;
		animState = 0;
		bounceCount = 0;
		levelIndex = 0;
		fallSpeed = 0;
		ballX = screenWidth >> 1;

		// Starts on the bottom row of the smaller of the screen and the buffer.
		if (screenHeight <= bufferHeight) {
			ballY = screenHeight - tileHeight;
		} else {
			ballY = bufferHeight - tileHeight;
		}

		cursorX = ballX << shiftBits;
		cursorY = ballY << shiftBits;
		updateWalkFrame(ballX, ballY);
		flyX = -1;
		bulletX = -1;
		bonusTimer = -1;
		effectX = ballX + offsetX - levelIndex;
		currentTargetY = targetY = ballY;
		rotation = 1;
		cursorMin = 0;
		hintText = texts[46];
		hintMax = 0;
		boxWidth = screenWidth;
		drawTextPanel((Graphics)null, 0, 0, true);
		drawTextPanel(bufferGraphics, 0, 0, true);
		screenState = 8;
	}

    private final boolean updateGame() {
		if (!backPressed && !cancelPressed && !fireHeld) {
			// animFrame steps once every four frames, cycling through 4 frames.
			if (animTick2 == 0) {
				animFrame = (byte) ((animFrame + 1) % 4);
			}
			animTick2++;
			if (animTick2 > 3) {
				animTick2 = 0;
			}
			// currentTargetY moves 1 pixel per frame toward targetY; a new target is picked only
			// once it is reached.
			if (currentTargetY == targetY) {
				targetY = ballY - tileWidth + randomInt(tileWidth + cellWidth);
			} else if (currentTargetY < targetY) {
				currentTargetY++;
			} else {
				currentTargetY--;
			}

			effectX = ballX + offsetX - levelIndex;

			int prevX = ballX;
			// levelIndex is the speed in 1/16 pixels. It changes by 3 per frame up to ±48 (3
			// pixels per frame), and near an edge it slows to zero before reversing.
			if (facingRight) {
				if (ballX >= screenWidth - (tileWidth << 1)) {
					if (levelIndex > 0) {
						levelIndex -= 3;
					} else {
						facingRight = false;
					}
				} else if (levelIndex < 48) {
					levelIndex += 3;
				}
			} else if (ballX <= tileWidth) {
				if (levelIndex < 0) {
					levelIndex += 3;
				} else {
					facingRight = true;
				}
			} else if (levelIndex > -48) {
				levelIndex -= 3;
			}
			cursorX += levelIndex;
			ballX = cursorX >> shiftBits;
			updateWalkFrame(prevX, ballY);
			return true;
		} else {
			fireHeld = false;
			cancelPressed = false;
			backPressed = false;
			setupCodeEntry();
			return true;
		}
	}

    private final void startLevelIntro() {
        // Top 34 leaves room for the 32-pixel header drawn by drawLevelSelect.
        showTextPanel(texts[keyCodes[selectedOption]], 34);
        screenState = 9;
    }

    private final boolean handleLevelSelect() {
		boolean changed = false;
		if (rightHeld) {
			rightHeld = false;
			selectedOption++;
			if (selectedOption >= keyCodes.length) {
				selectedOption = 0;
			}
			cursorMin = 0;
			hintText = texts[keyCodes[selectedOption]];
			boxWidth = screenWidth;
			drawTextPanel((Graphics)null, 0, 0, true);
			changed = true;
		} else if (leftHeld) {
			leftHeld = false;
			selectedOption--;
			if (selectedOption < 0) {
				selectedOption = (byte) (keyCodes.length - 1);
			}
			cursorMin = 0;
			hintText = texts[keyCodes[selectedOption]];
			boxWidth = screenWidth;
			drawTextPanel((Graphics)null, 0, 0, true);
			changed = true;
		}
		// The non-short-circuit '|' keeps scroll input handled even after a page change.
		return changed | handleScrollInput();
	}

    private final void drawLevelSelect(Graphics g) {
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
			byte mapping = iconIndices[selectedOption];
			if (mapping == -1) {
				text = selectedOption == 0 ? texts[41] : (selectedOption == 1 ? texts[42] : texts[43]);
				drawText(text, g, screenWidth >> 1, 6 + (22 - lineHeight >> 1), true);
			} else {
				int iconX = (screenWidth - 22) >> 1;
				int iconY = (y - 22) >> 1;
				drawRegion(g, iconImage, 16 * (1 + mapping), 0, 16, 16, iconX + 3, iconY + 3);
				drawRegion(g, frameImage, 96, 192, 22, 22, iconX, iconY);
			}

			drawRegion(g, arrowImage, 11, 0, 6, 11, 5, (y - 11) >> 1);
			drawRegion(g, arrowImage, 17, 0, 6, 11, screenWidth - 6 - 5, (y - 11) >> 1);
		}

		drawSoftKeys(g, (String) null, texts[16]);
	}

    private final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		int slide = easeValue(13);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(12615680);
		g.fillRect(0, hudTop + 2 + slide, screenWidth, 13);
		if (leftLabel != null) {
			drawText(leftLabel, g, 2, hudTop + 2 + 2 + slide, false);
		}

		if (rightLabel != null) {
			// Right-aligns the label; its last glyph is counted as 6 pixels wide.
			drawText(rightLabel, g, screenWidth - (6 + (rightLabel.length() - 1) * 7) - 2, hudTop + 2 + 2 + slide, false);
		}
	}

    /**
     * Choice 0, 1 or any other value selects the prompt text and, in activateMenuChoice, the
     * action.
     */
    private final void setMenuChoice(byte choice) {
		keyByte = choice;
		cursorMin = 0;
		hintMax = 0;
		boxWidth = screenWidth;
		flagV = false;

		switch (keyByte) {
			case 0:
				hintText = texts[47];
				break;
			case 1:
				hintText = texts[48];
				break;
			default:
				hintText = texts[49];
		}

		screenState = 10;
		drawTextPanel((Graphics)null, 0, 0, true);
		startAnimation(true, -1);
	}

    private final boolean handleMenuInput() {
        if (animMode == 0) {
            // Back confirms (action 0), cancel declines (action 1); each acts only after the
            // closing animation.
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
                if (cursorMin > 0) {
                    cursorMin -= 2;
                    if (cursorMin < 0) {
                        cursorMin = 0;
                    }
                    return true;
                }
            } else if (downHeld) {
                downHeld = false;
                if (cursorMin < cursorMax) {
                    cursorMin += 2;
                    if (cursorMin > cursorMax) {
                        cursorMin = cursorMax;
                    }
                    return true;
                }
            }
            return false;
        } else {
            animStep--;
            if (animStep < 0) {
                animStep = 0;
                if (animMode == 2) {
                    animMode = 0;
                    switch (animAction) {
                        case 0:
                            activateMenuChoice(true);
                            break;
                        case 1:
                            activateMenuChoice(false);
                            break;
                    }
                } else {
                    animMode = 0;
                }
            }
            return true;
        }
    }

    private final void activateMenuChoice(boolean confirm) {
		switch (keyByte) {
			case 0:
				if (confirm) {
					saveGameState();
					openMenu();
				} else {
					screenState = 1;
					flagV = true;
					startTransition(true);
					startAnimation(true, -1);
				}
				break;
			case 1:
				if (confirm) {
					screenState = 2;
					flagV = false;
				} else {
					screenState = 3;
					flagV = true;
					startTransition(true);
					startAnimation(true, -1);
				}
				break;
			default:
				if (confirm) {
					repaintNow();
					// Confirm restarts the level stored in hasSavedGame; declining clears the save
					// and goes to name entry.
					setupLevel(false, hasSavedGame);
					screenState = 1;
					setInputReady(true);
				} else {
					clearSaveFlag();
					setupCodeEntry();
				}
		}
	}
}
