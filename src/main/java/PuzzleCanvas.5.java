import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Units live in parallel arrays indexed by unit. bulletKind2 is the state, bulletOwner a step
 * counter, frameIdD a packed timer and frameIdE the slot entered. activeUnits lists units with
 * per-tick work, and enemyOrder lists those inside the view.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable{
  private int tileWidth = 24;
  private int tileHeight = 24;

  /**
   * Each tile spans two cells in each direction, and units occupy bit columns col and col+1.
   */
  private int cellWidth = 12;
  private int cellHeight = 12;
  private int offsetX = 6;
  private int offsetY = 6;
  /**
   * Fixed-point positions such as cursorX and enemyPixelX use this many fraction bits, 16 units
   * per pixel.
   */
  private int shiftBits = 4;
  public String texts[]=null;
  public String message=null;
  public boolean paused=false;
  public byte phase;
  public boolean exiting=false;
  private Random random;
  private boolean fireHeld;
  private int probeX,probeY;
  private int bonusY;

  private int ballX,ballY;
  private int moveSteps;
  private int elapsedSeconds;
  private int bottomLimit;
  private int cursorX,cursorY;
  private int jumpPhase;
  private int fallSpeed;
  private int bounceCount;
  private int exitSrcX;
  private int dragX;
  private int timer;
  private int cooldown;
  private boolean blinkOn,drifting;
  private boolean facingRight;
  private boolean alert;
  private int lives;
  private int score;
  private int currentItem;
  private byte[] itemCounts=new byte[10];
  private byte angle,angleStep;
  public int score2;
  public  int elapsedTime;
  public  int highScore;
  public int currentLevel; 
  public int animTick3;
  public int coins;
  public byte difficulty;
  public  byte armor;
  public byte fadeStep;
  public  byte fadeTarget;
  public byte gamma;
  public byte alphaLevel;
  public byte blendMode;
  public boolean atEdge;
  public boolean blocked;
  
  
  private byte facingBits;
  private int idleCounter;
  private boolean boardChanged;
  private int animState;
  private int animFrame2;
  private int animTick;
  private int[] plateX=new int[5];
  private int[] plateY=new int[5];
  private short[] plateKind=new short[5];
  private byte[] cooldowns=new byte[5];
  private int areaX;
  private int areaY;
  private byte[][] tileMap;
  /**
   * One long per bit column, two per tile; bit r is set while cell row r is occupied.
   */
  private long[] cellBits;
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
  private byte[] itemQueue;
  private int itemQueueCount;
  private boolean allCleared;
  private short checksum;
  private byte cardCount;
  private int[] cardX=new int[8];
  private int[] cardY=new int[8];
  
  private int mapCols;
  private int mapRows;
  
  private int viewWidth;
  private int viewHeight;
  
  
  /**
   * 20 and 25 swap, and 21→23→22→24→26→27→21 form a cycle; any other value comes back unchanged.
   */
  private final int mapDirection(int direction){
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
    final boolean moveRight = (direction & 64) != 0;
    facingBits = direction;
    // A position above maxLimit is first pulled back by stepSize, which isMoving adds again at the
    // end.
    if (posValue > maxLimit) posValue = (byte)(posValue - stepSize);
    
    if(moveRight){ 
        posValue++;
        // Overshooting steps back 2, so max 5 and pos 5 gives 6 and then 4. Subtracting 64 clears
        // bit 0x40, since moveRight showed it set.
        if (posValue > maxLimit) { posValue = (byte)(posValue - 2); facingBits = (byte)(facingBits - 64);
        }  
    }
    else{
        posValue--;
        if (posValue < minLimit) { posValue = (byte)(posValue + 2); facingBits = (byte)(facingBits + 64);
        }
    }
    if(isMoving) posValue = (byte)(posValue + stepSize);
    return (byte)posValue;
  }
  
  /**
   * Swap-remove: the last unit is copied into index, then its entry in activeUnits and in
   * enemyOrder is renumbered. Callers must drop index from both lists first, or a stale entry
   * stays behind. Each list holds an index at most once, so the first match is the only one.
   */
  private final void removeUnit(int index){  
    int last = --bulletCount;    
    bulletType[index]=bulletType[last];
    bulletKind2[index]= bulletKind2[last];
    bulletOwner[index]=bulletOwner[last];    
    frameIdD[index]= frameIdD[last];
    frameIdE[index]=frameIdE[last];    
    bulletX2[index]= bulletX2[last];
    bulletY[index]=bulletY[last];

    int k;
    for (k = 0; k < activeCount; k++) {
      if (bulletCount == activeUnits[k]) {
        activeUnits[k] = (byte)index;
        break;
      }
    }
    for (k = 0; k < enemyCount; k++) {
      if (bulletCount == enemyOrder[k]) {
        enemyOrder[k] = (byte)index;
        break;
      }
    }
  }

  /**
   * Same swap-remove for items; only itemQueue is renumbered.
   */
  private final void removeItem(int index){   
    final int last = --enemyCount2;
    enemyKind[index]= enemyKind[last];
    enemyFlags[index]=enemyFlags[last];
    enemyDirA[index]= enemyDirA[last];
    enemyDirB[index]=enemyDirB[last];    
    enemyStateA[index]=enemyStateA[last];
    enemyDirs[index]=enemyDirs[last];   
    enemyPixelX[index]= enemyPixelX[last];
    enemyPixelY[index]=enemyPixelY[last];
    for (int j = 0; j < itemQueueCount; j++) {
      if (enemyCount2 == itemQueue[j]) {
        itemQueue[j] = (byte)index;
        break;
      }
    }
  }
  private final void updateUnits() {
    int i = 0;
    boolean fallCheck = this.boardChanged;
    boolean matchCheck = this.boardChanged;
    short gained = 0;
    int popX = -1;
    int popY = -1;
    this.boardChanged = false;

    for(; i < this.activeCount; ++i) {
      byte unit = this.activeUnits[i];
      byte kind = this.bulletKind2[unit];
      if (kind != 2 && kind != 3) {
        if (kind == 4) {
          // falling: moves 3 pixels per tick and is checked on every cell boundary
          boolean landed = false;
          int x = this.bulletX2[unit];
          int y = this.bulletY[unit];
          y += 3;
          // At 3 pixels per tick and 12-pixel cells, a boundary comes every 4 ticks, provided y
          // stays a multiple of 3.
          if (y / this.cellHeight * this.cellHeight == y) {
            long addBits = 0L;
            int col = x / this.cellWidth;
            int row = y / this.cellHeight;
            this.flagItemsNear(col, row);
            this.flagPlayerNear(col, row);
            if (!this.claimSlot(unit, x, y)) {
              if (this.isSupported(x, y)) {
                this.bulletKind2[unit] = 0;
                this.bulletOwner[unit] = 0;
                this.activeUnits[i] = this.activeUnits[--this.activeCount];
                --i;
                landed = true;
                matchCheck = true;
                this.frameIdE[unit] = -1;
              } else {
                addBits = 1L << row + 2;
                this.flagPlayerNear(col, row + 1);
              }
            }
            long removeBits = 1L << row - 1;
            // Occupancy is kept with + and -, not | and &~. A bit must therefore be clear before
            // it is added and set before it is subtracted, or the sum carries into the next row. A
            // falling unit holds three bit rows (7 << top row) and a resting one holds two (3 <<
            // row). At each boundary the row below is added and the row above dropped, or only
            // dropped once the unit lands or teleports.
            this.cellBits[col] += addBits - removeBits;
            this.cellBits[col + 1] += addBits - removeBits;
            fallCheck = true;
          }
          this.bulletY[unit] = y;
          int minX = this.areaX - this.tileWidth + 1;
          int maxX = this.areaX + this.viewWidth;
          int minY = this.areaY - this.tileHeight + 1;
          int maxY = this.areaY + this.viewHeight;
          // A unit counts as visible while any part of its tile overlaps the view; enemyOrder
          // lists only those.
          if (x < minX || x > maxX || y < minY || y > maxY) {
            for(int k = 0; k < this.enemyCount; ++k) {
              if (unit == this.enemyOrder[k]) {
                this.enemyOrder[k] = this.enemyOrder[--this.enemyCount];
                break;
              }
            }
            // Below bottomLimit the unit leaves the board. Its rows are freed, two if it landed
            // this tick and three otherwise, and it is deleted.
            if (y > this.bottomLimit) {
              long bits = (long)(landed ? 3 : 7) << y / this.cellHeight;
              int col = x / this.cellWidth;
              this.cellBits[col] -= bits;
              this.cellBits[col + 1] -= bits;
              if (!landed) {
                this.activeUnits[i] = this.activeUnits[--this.activeCount];
                --i;
              }
              this.removeUnit(unit);
            }
            continue;
          }
          this.enqueuePending(unit);
        } else if (kind == 1) {
          byte delay = this.frameIdD[unit];
          if (delay > 0) {
            this.frameIdD[unit] = (byte)(delay - 1);
          } else {
            this.bulletKind2[unit] = 0;
            this.bulletOwner[unit] = 0;
            this.activeUnits[i] = this.activeUnits[--this.activeCount];
            --i;
          }
        } else if (kind != 6 && kind != 5) {
          if (kind == 7) {
            // low 5 bits: delay, high 3 bits: target slot
            byte delay = (byte)(this.frameIdD[unit] & 31);
            byte target = (byte)((this.frameIdD[unit] & 224) >>> 5);
            if (delay > 0) {
              this.frameIdD[unit] = (byte)(delay - 1 | target << 5);
            } else {
              byte step = this.bulletOwner[unit];
              if (step < 3) {
                ++step;
              } else {
                long bits = 3L << this.bulletY[unit] / this.cellHeight;
                int col = this.bulletX2[unit] / this.cellWidth;
                this.cellBits[col] -= bits;
                this.cellBits[col + 1] -= bits;
                // The destination cells were reserved by claimSlot, so only the source cells are
                // cleared. bulletOwner stays 3 and kind 8 counts it back to 0.
                int x = this.bulletX2[unit] = this.cardX[target];
                int y = this.bulletY[unit] = this.cardY[target];
                target = 0;
                this.bulletKind2[unit] = 8;
                int minX = this.areaX - this.tileWidth + 1;
                int maxX = this.areaX + this.viewWidth;
                int minY = this.areaY - this.tileHeight + 1;
                int maxY = this.areaY + this.viewHeight;
                if (x < minX || x > maxX || y < minY || y > maxY) {
                  for(int k = 0; k < this.enemyCount; ++k) {
                    if (unit == this.enemyOrder[k]) {
                      this.enemyOrder[k] = this.enemyOrder[--this.enemyCount];
                      break;
                    }
                  }
                } else {
                  this.enqueuePending(unit);
                }
                fallCheck = true;
              }

              this.bulletOwner[unit] = step;
              this.frameIdD[unit] = (byte)(5 | target << 5);
            }
          } else if (kind == 8) {
            byte delay = this.frameIdD[unit];
            if (delay > 0) {
              this.frameIdD[unit] = (byte)(delay - 1);
            } else {
              byte step = this.bulletOwner[unit];
              if (step > 0) {
                --step;
              } else {
                this.bulletKind2[unit] = 0;
                this.activeUnits[i] = this.activeUnits[--this.activeCount];
                --i;
                matchCheck = true;
                fallCheck = true;
              }

              this.bulletOwner[unit] = step;
            }
          }
        } else {
          // A match sets kind 5 and the first tick turns it into 6. The match search takes kind 5
          // but not 6, so it can add partners in the same pass without restarting units already
          // vanishing.
          this.bulletKind2[unit] = 6;
          byte delay = this.frameIdD[unit];
          if (delay > 0) {
            this.frameIdD[unit] = (byte)(delay - 1);
          } else {
            byte step = this.bulletOwner[unit];
            if (step >= 3) {
              long bits = 3L << this.bulletY[unit] / this.cellHeight;
              int col = this.bulletX2[unit] / this.cellWidth;
              this.cellBits[col] -= bits;
              this.cellBits[col + 1] -= bits;
              fallCheck = true;
              // The bonus is added before it doubles, so successive units give 10, 10, 20, 40, 80,
              // 160, 160. performAction case 6 resets the chain to 0.
              gained += this.checksum;
              // the bonus doubles with every cleared unit up to 160
              if (this.checksum == 0) {
                gained += 10;
                this.checksum = 10;
              } else if (this.checksum < 160) {
                this.checksum <<= 1;
              }

              if (this.bulletType[unit] == 20) {
                gained += 30;
              } else if (this.bulletType[unit] == 21) {
                gained += 15;
              } else if (this.bulletType[unit] > 9) {
                gained += 10;
              }

              if (popX == -1) {
                popX = this.bulletX2[unit];
                popY = this.bulletY[unit];
              } else {
                // + binds tighter than >>, so the sum is halved. Later pops weigh more: pops at 0,
                // 24 and 48 give 12, then 30.
                popX = popX + this.bulletX2[unit] >> 1;
                popY = popY + this.bulletY[unit] >> 1;
              }

              this.activeUnits[i] = this.activeUnits[--this.activeCount];
              --i;

              for(int k = 0; k < this.enemyCount; ++k) {
                if (unit == this.enemyOrder[k]) {
                  this.enemyOrder[k] = this.enemyOrder[--this.enemyCount];
                  break;
                }
              }

              // This index was already taken out of activeUnits and enemyOrder, because removeUnit
              // only renumbers entries pointing at the old last index.
              this.removeUnit(unit);
              // removeUnit moved the last unit into this index, so the step must not be written
              // back to it.
              unit = -1;
              this.checkAllCleared();
            } else {
              ++step;
            }

            if (unit != -1) {
              this.bulletOwner[unit] = step;
              this.frameIdD[unit] = 5;
            }
          }
        }
      } else {
        // sliding sideways: low 6 bits count the steps left, bit 0x40 marks reserved cells
        byte steps = (byte)(this.frameIdD[unit] & 63);
        byte reserved = (byte)(this.frameIdD[unit] & 64);
        if (steps > 0) {
          // Steps alternate 1 and 2 pixels, so 16 steps move 8×1 + 8×2 = 24 pixels, one tileWidth.
          int shift = steps % 2 == 0 ? 1 : 2;
          this.bulletX2[unit] += kind == 2 ? shift : -shift;
          this.frameIdD[unit] = (byte)((byte)(steps - 1) + reserved);
        } else {
          this.frameIdE[unit] = -1;
          int x = this.bulletX2[unit];
          int y = this.bulletY[unit];
          int col = x / this.cellWidth;
          int row = y / this.cellHeight;
          if (reserved != 0) {
            // A right-mover (kind 2) frees column col-1, which it has left; a left-mover frees
            // column col+2.
            this.cellBits[col + (kind == 2 ? -1 : 2)] -= 3L << row;
          }

          this.flagItemsNear(col, row);
          this.flagPlayerNear(col, row);
          if (!this.claimSlot(unit, x, y)) {
            this.bulletKind2[unit] = 0;
            this.bulletOwner[unit] = 0;
            this.activeUnits[i] = this.activeUnits[--this.activeCount];
            --i;
          }

          this.updateVisibleTiles();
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
        for(int j = 0; j < this.bulletCount; ++j) {
          byte kind = this.bulletKind2[j];
          if ((kind == 0 || kind == 1) && !this.isSupported(this.bulletX2[j], this.bulletY[j])) {
            this.bulletKind2[j] = 4;
            int col = this.bulletX2[j] / this.cellWidth;
            // This shifts by row+2, the third row a falling unit covers below its two resting
            // rows.
            long bits = 1L << this.bulletY[j] / this.cellHeight + 2;
            this.cellBits[col] += bits;
            this.cellBits[col + 1] += bits;
            this.bulletOwner[j] = 1;
            this.enqueueActive((byte)j);
          }
        }
      }

      if (matchCheck) {
        // two resting units of the same type side by side start vanishing
        for(int j = 0; j < this.bulletCount; ++j) {
          byte kind = this.bulletKind2[j];
          // Resting (0), wobbling (1) and just-matched (5) units can all match.
          if (kind == 0 || kind == 5 || kind == 1) {
            int x = this.bulletX2[j];
            int y = this.bulletY[j];
            byte type = this.bulletType[j];

            for(int k = 0; k < this.bulletCount; ++k) {
              if (k != j && type == this.bulletType[k]) {
                byte otherKind = this.bulletKind2[k];
                if (otherKind == 0 || otherKind == 5 || otherKind == 1) {
                  int otherX = this.bulletX2[k];
                  int otherY = this.bulletY[k];
                  // Matches need exact alignment: the same row one tileWidth apart, or the same
                  // column one tileHeight apart.
                  if (y == otherY && (x == otherX - this.tileWidth || x == otherX + this.tileWidth) || x == otherX && (y == otherY - this.tileHeight || y == otherY + this.tileHeight)) {
                    this.bulletKind2[j] = 5;
                    this.bulletOwner[j] = 0;
                    this.frameIdD[j] = 5;
                    this.enqueueActive((byte)j);
                    this.bulletKind2[k] = 5;
                    this.bulletOwner[k] = 0;
                    this.frameIdD[k] = 5;
                    this.enqueueActive((byte)k);
                  }
                }
              }
            }
          }
        }
      }

      this.alert = this.isSupported(this.ballX, this.ballY);
    }

    --this.idleCounter;
    if (this.idleCounter <= 0 && this.enemyCount > 0) {
      // The next wobble comes after 50 to 199 ticks.
      this.idleCounter = 50 + this.randomInt(150);
      byte unit = this.enemyOrder[this.randomInt(this.enemyCount)];
      // Kind 0 units leave activeUnits when they come to rest, so adding directly here does not
      // duplicate.
      if (this.bulletKind2[unit] == 0) {
        this.bulletKind2[unit] = 1;
        this.bulletOwner[unit] = 1;
        this.frameIdD[unit] = 5;
        this.activeUnits[this.activeCount++] = unit;
      }
    }

  }

  private final void flagItemsNear(int col, int row) {
    for(int j = 0; j < this.itemQueueCount; ++j) {
      byte item = this.itemQueue[j];
      // Item positions carry shiftBits fraction bits: enemyPixelX 480 → 30 px, +6 → column 3. Rows
      // round up.
      int itemCol = ((this.enemyPixelX[item] >> this.shiftBits) + this.offsetX) / this.cellWidth;
      if (col >= itemCol - 1 && col <= itemCol + 1) {
        int itemRow = ((this.enemyPixelY[item] >> this.shiftBits) + this.cellHeight - 1) / this.cellHeight;
        // This hits items from two rows above down to the cell's row, within one column on either
        // side.
        if (row >= itemRow - 2 && row <= itemRow) {
          this.enemyDirB[item] = 12;
          this.enemyFlags[item] = 4;
        }
      }
    }

  }

  private final void flagPlayerNear(int col, int row) {
    // This is skipped while blinkOn is set, so one hit costs one life until initLevel clears it.
    if (!this.blinkOn) {
      int playerCol = ((this.cursorX >> this.shiftBits) + this.offsetX) / this.cellWidth;
      if (col >= playerCol - 1 && col <= playerCol + 1) {
        int playerRow = ((this.cursorY >> this.shiftBits) + this.cellHeight - 1) / this.cellHeight;
        if (row >= playerRow - 1 && row <= playerRow + 1) {
          this.beginRespawn();
        }
      }
    }

  }

  private final boolean claimSlot(int unit, int x, int y) {
    for(int slot = 0; slot < this.cardCount; ++slot) {
      if (x == this.cardX[slot] && y == this.cardY[slot]) {
        // slots are paired: 0 with 1, 2 with 3, ...
        int other = slot % 2 == 0 ? slot + 1 : slot - 1;
        // With the partner unplaced (cardX -1), the slot acts as plain floor.
        if (this.cardX[other] == -1) {
          return false;
        } else {
          long bits = 3L << this.cardY[other] / this.cellHeight;
          int col = this.cardX[other] / this.cellWidth;
          if ((this.cellBits[col] & bits) == 0L && (this.cellBits[col + 1] & bits) == 0L) {
            // A unit does not teleport from the slot stored in frameIdE. frameIdE keeps the first
            // slot entered and is reset to -1 when the unit lands or ends a slide.
            if (this.frameIdE[unit] == slot) {
              return false;
            }

            if (this.frameIdE[unit] == -1) {
              this.frameIdE[unit] = (byte)slot;
            }

            int otherCol = this.cardX[other] / this.cellWidth;
            int otherRow = this.cardY[other] / this.cellHeight;
            this.flagItemsNear(otherCol, otherRow);
            this.flagPlayerNear(otherCol, otherRow);
            // Partner cells are reserved now, so no other unit can claim them while this one fades
            // out.
            this.cellBits[col] += bits;
            this.cellBits[col + 1] += bits;
            this.bulletKind2[unit] = 7;
            // The target slot goes in the high 3 bits and a 5-tick delay in the low 5. Slots up to
            // 7 fit, matching the 8 entries of cardX.
            this.frameIdD[unit] = (byte)(5 | other << 5);
            this.bulletOwner[unit] = 0;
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

  private final boolean isSlotFree(int slot) {
    long bits = 3L << this.cardY[slot] / this.cellHeight;
    int col = this.cardX[slot] / this.cellWidth;
    return (this.cellBits[col] & bits) == 0L && (this.cellBits[col + 1] & bits) == 0L;
  }

  private final void checkAllCleared() {
    if (!this.allCleared) {
      int i;
      // With no units left, the check passes straight on.
      if (this.bulletCount != 0) {
        for(i = 0; i < this.bulletCount; ++i) {
          if (this.bulletType[i] <= 9) {
            return;
          }
        }
      }

      // Tile code 2 becomes 1 and its cells are emptied. allCleared is set even when no tile
      // changed, so this runs once until it is reset.
      if (this.replaceTiles((byte)2, (byte)1, 0L, 0L)) {
        this.showMessage((byte)75, this.texts[31], (byte)1);
      }

      this.allCleared = true;
    }

  }

  private final int randomInt(int bound) {
    int randomNum = this.random.nextInt();
    // bound must be positive; % by zero throws ArithmeticException.
    if (randomNum < 0) randomNum = -randomNum;
    return randomNum % bound;
  }
  

  // each tile covers two bit columns and two bit rows of cellBits
  private final boolean replaceTiles(byte ch1,byte ch2,long bits1,long bits2){
    boolean flag=false;
    for(int i=0;i<mapRows;i++){
      for(int j=0;j<mapCols;j++){
        if(tileMap[i][j]==ch1){
          tileMap[i][j]=ch2;
          // Tile (i, j) maps to bit columns 2j and 2j+1 and bit rows 2i and 2i+1; tile row 3,
          // column 2 uses columns 4 and 5 at shift 6. bits1 and bits2 must fit in two bits, and a
          // long allows at most 32 tile rows.
          int col=j<<1;
          int shift=i<<1;
          long left=(long)cellBits[col];
          long right=cellBits[col+1];
          left-=(left&(long)3<<shift);
          left+=bits1<<shift;
          cellBits[col]=left;
          right-=(right&(long)3<<shift);
          right+=bits2<<shift;
          cellBits[col+1]=right;
          flag=true;
        }
      }
    }
    if(flag)
      redrawArea(areaX,areaY);
    return flag;
  }


  private final void updateStepAnimation(){
    switch(animState){
      case 1:
      animTick++;
      if(animTick>=11){
        animFrame2++;
        animTick=0;
        // Four frames of 11 ticks each; bounceCount rises one per frame, and dragX follows in tile
        // widths.
        if(animFrame2>=4){
          animState=0;
        }
        else if(bounceCount<=9){
          bounceCount++;
          dragX=bounceCount*tileWidth;
        }
      }
      break;
      case 2:
      animTick++;
      if(animTick>=6){
        animFrame2++;
        animTick=0;
        if(animFrame2>=3){
          animState=0;
          bounceCount=0;
          if(currentItem!=1&&currentItem!=2){
            if(facingRight) exitSrcX=24;
            else exitSrcX=0;
            dragX=bounceCount*tileHeight;
            if(currentItem!=3){
              fireHeld=false;
            }
          }
          int k=currentItem;
          // The selected item's action fires when the third frame ends, and item 6 is consumed
          // afterwards.
          performAction(k);
          if(currentItem==6) consumeItem();
        }
        else if(bounceCount<9){
          bounceCount++;
          dragX=bounceCount*tileWidth;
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
      if(!tryStartJump(facingRight,false,true)) fireHeld=false;
      break;
      
      
      case 2:
      if(!tryStartJump(facingRight,true,true))
        fireHeld=false;
      break;
      
      case 3:
      // + binds tighter than <<, so the whole x is shifted into fixed point. The shot starts a
      // tile right of or a cell left of ballX, and holding fire gives the faster, steeper throw.
      spawnBullet((byte)0,ballX+(facingRight?tileWidth:-cellWidth)<<shiftBits,
      ballY<<shiftBits,facingRight?(fireHeld?48:36):(fireHeld?-48:-36),fireHeld?-72:-48);
      fireHeld=false;
      break;
      
      case 4:
      spawnBullet((byte)1,ballX+(facingRight?tileWidth:-cellWidth)<<shiftBits,
      (ballY+offsetY)<<shiftBits,facingRight?48:-48,0);
      break;
      
       case 5:
      spawnBullet((byte)2,ballX+(facingRight?tileWidth:-cellWidth)<<shiftBits,
      (ballY+offsetY)<<shiftBits,facingRight?48:-48,0);
      break;

      
      case 6:
      // Restarts the chain bonus used when units vanish.
      checksum=0;
      int minX=areaX-tileWidth+1;
      int minY=areaY-tileHeight+1;
      int maxX=areaX+viewWidth-1;
      int maxY=areaY+viewHeight-1;
      int pos;
      
      // flag every item inside the view
      for(int n=0;n<enemyCount2;n++){
        pos=enemyPixelX[n]>>shiftBits;
        if(pos<minX||pos>maxX) continue;
        pos=enemyPixelY[n]>>shiftBits;
        if(pos<minY||pos>maxY) continue;
        enemyDirB[n] = 24;
        enemyFlags[n] = 4;
      }
      
      // turn every visible unit of type above 9 into an item
      for(int n=0;n<enemyCount;n++){
        byte unit = enemyOrder[n];
        if(bulletType[unit]<=9) continue;
        long bits=3L<<bulletY[unit]/cellHeight;
        int col=bulletX2[unit]/cellWidth;
        cellBits[col]-=bits;
        cellBits[col+1]-=bits;
        // The new item takes index enemyCount2; the first loop has already finished, so it is not
        // flagged.
        initEnemy(enemyCount2,bulletType[unit],bulletX2[unit],bulletY[unit],true);
        setEffect((byte)24,bulletX2[unit],bulletY[unit],(byte)0,(byte)0);
        enemyCount2++;
        // The unit leaves enemyOrder and activeUnits before removeUnit, which only renumbers the
        // old last index. n-- rechecks the entry swapped in.
        enemyOrder[n] = enemyOrder[--enemyCount];

        // Remove from active units
        for (int k = 0; k < activeCount; k++)
        {
          if(unit == activeUnits[k])
          {
            activeUnits[k] = activeUnits[--activeCount];
            break;
          }
        }
        removeUnit(unit); 
        n--;
        boardChanged = true;
      }
      updateVisibleEnemies();
      break;
      
      case 8:
      // Only slots 0 and 1 are placed here. A full pair is cleared and placement restarts at slot
      // 0, and only the second slot costs an item.
      if(cardX[0]!=-1&&cardX[1]!=-1){
        cardX[0]=-1;
        cardX[1]=-1;
      }
      // 'p' represents the slot in the array to use
      int p;
      if(cardX[0]==-1){
        p=0;
      }
      else
      {
        p=1;
      }
      final int poffset;
      if (facingRight){ //place after player
          // Rounds up to the first cell column at or after the tile's right edge: ballX 30 gives
          // (30 + 24 + 11) / 12 = 5, so x is 60.
          poffset = (ballX + tileWidth + cellWidth - 1) / cellWidth; 
      }
      else{ //place behind player           
          poffset = (ballX - tileWidth) / cellWidth;        
      }
      
      int j = ballY/cellHeight;
      long bits = 3L<<j;
      // the target cells must lie on the map and be empty
      if(poffset<0||poffset>=(mapCols<<1)-1||(cellBits[poffset]&bits)!=0||(cellBits[poffset+1]&bits)!=0) break;
      int x=poffset*cellWidth;
      int y=j*cellHeight;
      
      for(j=0;j<cardCount;j++){
        if(cardX[j]==-1) continue;
        if(x>cardX[j]-tileWidth&&x<cardX[j]+tileWidth&&
        y>cardY[j]-tileHeight&&y<cardY[j]+tileHeight) break;
      }
      // j reaches cardCount only when no placed slot lies within one tile on both axes.
      if(j<cardCount) break;
      cardX[p]=x;
      cardY[p]=y;
      if(p!=0) consumeItem();
      setEffect((byte)24,x-4,y-4,(byte)0,(byte)0);
      break;
      
    }
  }

  private final boolean addScore(int amount,int x,int y){
    byte value=(byte)((score+500)/1000);
    score+=amount;
    // Rounding at 500 puts the thresholds at 500, 1500, 2500. Going from 1400 to 1600 takes
    // (x+500)/1000 from 1 to 2, so one life.
    int value2=(byte)((score+500)/1000)-value;
    // one extra life for every thousand points crossed
    if(value2>0) lives+=value2;
    paintHud((byte)-1);
    byte slot=-1;
    short lowest=41;
    // This reuses the plate with the lowest cooldown, the lowest index on ties. 41 is above the 40
    // each plate starts with.
    for(byte k=0;k<5;k++){
      if(cooldowns[k]<lowest){
        lowest=(short)cooldowns[k];
        slot=k;
      }
    }
    plateX[slot]=x;
    plateY[slot]=y;
    plateKind[slot]=(short)amount;
    cooldowns[slot]=40;
    
    return (value2>0);
  }


  private final void beginRespawn(){
    lives--;
    paintHud((byte)-1);
    blinkOn=true;
    animState=1;
    animFrame2=0;
    animTick=0;
    bounceCount=7;
    if(facingRight) exitSrcX=24;
    else exitSrcX=0;
    dragX=bounceCount*tileHeight;
  }


  private final boolean initLevel(){
    // Refuses with false while any unit is still active.
    if(activeCount!=0) return false;
    int offset;
    jumpPhase=0;
    fallSpeed=0;
    bounceCount=0;
    
    blinkOn=false;
    drifting=false;
    alert=false;
    cooldown=0;
    timer=128;
    angleStep=-1;
    angle=-1;
    offset=0;
    bonusY=0;

    // look left, right and up, ever farther, for a free spot near the start
    while(true){
      probeX=(moveSteps<<shiftBits)-offset;
      probeY=elapsedSeconds<<shiftBits;
      if(!isBlocked()) break;
      probeX=(moveSteps<<shiftBits)+(offset);
      probeY=elapsedSeconds<<shiftBits;
      if(!isBlocked()) break;
      probeX=moveSteps<<shiftBits;
      probeY=(elapsedSeconds<<shiftBits)-(offset);
      if(!isBlocked()) break;
      // Each round widens the search by one cell in fixed point, and the first round tests the
      // start itself. The loop exits only through a free probe.
      offset+=cellWidth<<shiftBits;
    }
    cursorX=probeX;
    cursorY=probeY;
    ballX=cursorX>>shiftBits;
    ballY=cursorY>>shiftBits;
    updateWalkFrame(ballX,ballY);
    beginCameraMove(true);
    return true;
  }


  /**
   * Adds n unless it is already listed, keeping each index once as removeUnit expects.
   */
  private final void enqueueActive(byte n){
    int j;
    for(j=0;j<this.activeCount;j++) if(this.activeUnits[j]==n) break;
    if(j<this.activeCount) return;
    this.activeUnits[this.activeCount]=n;
    this.activeCount++;
  }
  private final void enqueuePending(byte n){
    int j;
    for(j=0;j<this.enemyCount;j++) if(this.enemyOrder[j]==n) break;
    if(j<this.enemyCount) return;
    this.enemyOrder[this.enemyCount]=n;
    this.enemyCount++;
  }

}
