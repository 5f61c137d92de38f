import com.nokia.mid.ui.FullCanvas;

/**
 * Game canvas. stepEnemies advances every active actor by one step. Positions are fixed point
 * (pixel << fixedShift), and velocities use the same sixteenth-pixel units.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {
  private int tileWidth = 24;
  private int tileHeight = 24;
  private int cellWidth = 12;
  private int cellHeight = 12;
  private int halfCellWidth = 6;
  private int halfCellHeight = 6;
  /**
   * With a shift of 4, a stored value of 16 is one pixel. A velocity of 18 moves 1.125 px per
   * step, and -72 lifts 4.5 px.
   */
  private int fixedShift = 4;
  public String[] textLines = null;
  public String text = null;
  public byte mode;
  public boolean active = false;
  public boolean done = false;
  private int viewMargin;
  private int movedX;
  private int movedY;
  private int movedVx;
  private int movedVy;
  private int playerX;
  private int playerY;
  private int worldWidth;
  private int worldBottom;
  private int referenceX;
  private int invulnerableTime;
  private boolean playerHit;
  private int shotX;
  private int shotY;
  private byte shotType;
  private int enemyShotX;
  private int enemyShotY;
  private int enemyShotVx;
  private int enemyShotVy;
  private int enemyFireDelay;
  private boolean enemyShotFlag;
  private int barrierX;
  private int barrierY;
  /**
   * One entry per barrier cell; a negative entry means that cell is absent. A barrierX of -1
   * disables the whole barrier.
   */
  private byte[] barrierCells = new byte[4];
  private byte patrolFlags;
  private boolean blocksChanged;
  private int viewX;
  private int viewY;
  private boolean enraged;
  /**
   * One long per half-tile column, so mapColumns * 2 entries. Bit n set means cell row n is solid,
   * so a column holds at most 64 rows. A mask such as 3L << row tests a tile-high pair of rows.
   */
  private long[] solidColumns;
  private int blockCount;
  private byte[] blockTypes;
  private byte[] blockStates;
  private byte[] blockTimers;
  private int[] blockXs;
  private int[] blockYs;
  private byte[] slidingBlocks;
  private int slidingBlockCount;
  private int tileObjectCount;
  private byte[] tileObjectTypes;
  private int[] tileObjectColumns;
  private int[] tileObjectRows;
  private byte[] actorTypes;
  private byte[] actorFrames;
  private byte[] actorVelocityXs;
  private byte[] actorVelocityYs;
  private byte[] actorTimers;
  private short[] actorStates;
  private int[] actorXs;
  private int[] actorYs;
  /**
   * Slot numbers of live actors, packed in [0, activeActorCount). Removal swaps the last entry
   * into the hole, so order is not kept.
   */
  private byte[] activeActors;
  private int activeActorCount;
  private short chainCount;
  private int mapColumns;
  private int viewWidth;
  private int viewHeight;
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
  public boolean blocked;
  public boolean onScreen;
  public boolean nextFrame;
  public boolean onGround;
  public short packedState;
  public long cellMask;
  public long cellLimit;

  /**
   * Advances every active actor by one step. Walkers follow the floor, flyers (types 20 and 25)
   * bob and turn, and state 4 actors count down before scoring and removal. Each actor's values
   * are loaded into the shared fields, changed, and written back at the end. A removed actor sets
   * actorSlot to -1 and decrements actorIndex, so the entry swapped into its place is still
   * processed this pass.
   */
  private final void stepEnemies() {
    for (this.actorIndex = 0; this.actorIndex < this.activeActorCount; this.actorIndex++) {
      this.actorSlot = this.activeActors[this.actorIndex];

      this.actorType = this.actorTypes[this.actorSlot];
      
      // bits 0-2: state, bits 4-6: flags, bits 8-10: animation step
      this.packedState = this.actorStates[this.actorSlot];
      // Flag 0x20 means facing left, 0x10 is the vertical direction of flyers, and 0x40 is the
      // back-and-forth direction of the default group's close-range animation.
      this.actorFlags = (byte)((int)this.packedState & 0x70);
      this.actorState = (byte)((int)this.packedState & 7);
      this.animStep = (byte)(((int)this.packedState & 0x700) >> 8);
      
      // State 4 is the knocked-out countdown handled at the bottom of the loop; no movement
      // happens in it.
      if (this.actorState != 4) {
        this.fixedX = this.actorXs[this.actorSlot];
        this.fixedY = this.actorYs[this.actorSlot];
        
        this.velocityX = this.actorVelocityXs[this.actorSlot];
        this.velocityY = this.actorVelocityYs[this.actorSlot];
        this.actorTimer = this.actorTimers[this.actorSlot];
        
        // Bit 0x40 of the stored timer records that the actor turned on its previous step. Timers
        // must therefore stay below 64; the largest used here is 24.
        if ((this.actorTimer & 0x40) != 0) {
          this.actorTimer = (byte)(this.actorTimer - 64);
          this.blocked = true;
        } else {
          this.blocked = false;
        }
        
        this.actorX = this.fixedX >> this.fixedShift;
        this.actorY = this.fixedY >> this.fixedShift;
        this.tallBody = false;
        this.busy = false;
        this.turned = false;
        
        if (this.actorType != 20 && this.actorType != 25) {
          this.chasing = false;
          this.frame = this.actorFrames[this.actorSlot];
          this.onScreen = false;
          this.onGround = true;

          switch (this.actorType) {
            case 21:
            case 26:
              this.cautious = true;
              this.canLeap = true;
              this.canJump = true;
              this.tallBody = true;
              if (this.actorTimer > 0) {
                this.busy = true;
              } 
              // Only on-screen shooters count the fire delay down. The delay is one shared field,
              // so each on-screen shooter lowers it once per step.
              if (this.actorX >= this.viewX && this.actorX < this.viewX + this.viewWidth && this.actorY >= this.viewY
                  && this.actorY < this.viewY + this.viewHeight) {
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
            case 27:
              this.cautious = true;
              this.canJump = true;
              this.canLeap = false;
              // Standing on tile 3 sends type 27 into its rising branch instead of walking.
              if (tileAt(this.actorX / this.tileWidth, (this.actorY + this.tileHeight - 1) / this.tileHeight) == 3) {
                this.busy = true;
              }
              break;
            default:
              this.cautious = false;
              this.canLeap = false;
              this.canJump = false;
              // Frames 32-39 are the close-range animation and use a full tile-high hit box.
              if ((this.frame >= 32 && this.frame <= 35) || (this.frame >= 36 && this.frame <= 39))
                this.tallBody = true; 
              break;
          } 
          if (!this.busy) {
            this.previousX = this.actorX;
            // The assignment runs only when the first test fails. A type 27 in state 1 therefore
            // keeps onGround true from above and skips the support check.
            if ((this.actorType == 27 && this.actorState == 1) || (this.onGround = isSupported(this.actorX, this.actorY))) {
              // Shoot only when on screen, the shared delay has run out, and no enemy shot is in
              // flight (enemyShotX is -1 when none). Timer 24 makes the actor busy and drives the
              // shot sequence below.
              if ((this.actorType == 21 || this.actorType == 26) && this.onScreen && this.enemyFireDelay == 0 && this.enemyShotX == -1) {
                this.actorTimer = 24;
                this.enemyFireDelay = 200 + randomInt(120);
              } else {
                // Facing left, it turns once the player is to its right. Facing right, it turns
                // only once actorX passes playerX + cellWidth - 1.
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
                // Turn one tile before the edge of the view plus viewMargin, keeping walkers near
                // the view.
                if ((this.actorFlags & 0x20) != 0) {
                  if (this.actorX <= this.viewX - this.viewMargin + this.tileWidth) {
                    this.actorFlags = (byte)(this.actorFlags - 32);
                    this.turned = true;
                  } 
                } else if (this.actorX >= this.viewX + this.viewWidth + this.viewMargin - this.tileWidth) {
                  this.actorFlags = (byte)(this.actorFlags + 32);
                  this.turned = true;
                } 

                // cellColumn is x + 6 rounded down to the half-tile grid. cellRow is the top cell
                // of the body, which spans cellRow and cellRow + 1.
                this.cellColumn = (this.actorX + this.halfCellWidth) / this.cellWidth;
                this.cellRow = this.actorY / this.cellHeight;
                // Offsets are half-tile columns from cellColumn. Ahead is just beyond the two-cell
                // body, base is the front body column, far is the leap target, and back is the
                // rear body column.
                if ((this.actorFlags & 0x20) != 0) {
                  this.offsetAhead = -1;
                  this.offsetBase = 0;
                  this.offsetFar = -3;
                  this.offsetBack = 1;
                  this.facingLeft = true;
                  // reversedFlags is actorFlags with only the facing bit flipped.
                  this.reversedFlags = (byte)(this.actorFlags - 32);
                } else {
                  this.offsetAhead = 2;
                  this.offsetBase = 1;
                  this.offsetFar = 4;
                  this.offsetBack = 0;
                  this.facingLeft = false;
                  this.reversedFlags = (byte)(this.actorFlags + 32);
                }
                
                // Only the ahead column is bounds-checked. Off the map, the actor turns (else
                // branch below).
                if (this.cellColumn + this.offsetAhead >= 0 && this.cellColumn + this.offsetAhead < this.mapColumns << 1) {
                  // (value & 3 << row) < 2 << row means row + 1 is free while row may be either.
                  // In other words, the lower body cell can move into that column.
                  this.cellMask = 3L << this.cellRow;
                  this.cellLimit = 2L << this.cellRow;
                  if ((this.solidColumns[this.cellColumn + this.offsetAhead] & this.cellMask) < this.cellLimit
                      && (this.solidColumns[this.cellColumn + this.offsetBase] & this.cellMask) < this.cellLimit) {
                    if ((this.actorType != 27 || this.actorState == 0)
                        && (this.solidColumns[this.cellColumn + this.offsetBase] & 3L << this.cellRow + 1) == 0L) {
                      // A leap needs the far column open at body height with floor just below it,
                      // i.e. a gap with ground beyond. Velocities 18 and -72 carry the actor over.
                      if (this.canLeap && this.cellColumn + this.offsetFar >= 0 && this.cellColumn + this.offsetFar < this.mapColumns << 1
                          && (this.solidColumns[this.cellColumn + this.offsetFar] & 3L << this.cellRow) == 0L
                          && (this.solidColumns[this.cellColumn + this.offsetFar] & 3L << this.cellRow + 1) != 0L) {
                        this.velocityX = (byte)(this.facingLeft ? -18 : 18);
                        this.velocityY = -72;
                      } else if ((this.solidColumns[this.cellColumn + this.offsetBase] & 3L << this.cellRow + 3) == 0L) {
                        if (this.actorType != 27 || tileAt(this.cellColumn + this.offsetBase >> 1, this.cellRow + 2 >> 1) != 4) {
                          // Stop dead only when already close to the edge cell: within one cell
                          // facing left, or one tile facing right, since actorX is the body's left
                          // edge.
                          if (Math.abs(this.actorX - (this.cellColumn + this.offsetAhead) * this.cellWidth) < (this.facingLeft ? this.cellWidth : this.tileWidth))
                            this.velocityX = 0; 
                          this.actorFlags = this.reversedFlags;
                          this.turned = true;
                        } 
                      } else if (!this.cautious || (this.actorType != 27 && tileAt(this.cellColumn + this.offsetBase >> 1, this.cellRow + 2 >> 1) == 4)) {
                        if (Math.abs(this.actorX - (this.cellColumn + this.offsetAhead) * this.cellWidth) < (this.facingLeft ? this.cellWidth : this.tileWidth))
                          this.velocityX = 0; 
                        this.actorFlags = this.reversedFlags;
                        this.turned = true;
                      } 
                    } 
                  } else {
                    // Blocked at body height. Check the two rows above (row - 2 and row - 1) for a
                    // step up.
                    this.cellMask = 3L << this.cellRow - 2;
                    this.cellLimit = 2L << this.cellRow - 2;
                    // Jump only if both front columns are clear above and the rear column's row -
                    // 1 is clear; otherwise turn.
                    if (this.canJump && (this.solidColumns[this.cellColumn + this.offsetAhead] & this.cellMask) == 0L
                        && (this.solidColumns[this.cellColumn + this.offsetBase] & this.cellMask) == 0L
                        && (this.solidColumns[this.cellColumn + this.offsetBack] & this.cellLimit) == 0L) {
                      this.velocityY = -72;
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
            
            // Rising or level: accelerate 3 per step toward the facing side, up to 18. Falling:
            // ease back toward 12.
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
            
            if (this.turned) {
              // blocked holds the previous step's turn. A second turn in a row, or a turn at speed
              // 3 or less, leaves the actor standing.
              if (!this.blocked && Math.abs(this.velocityX) > 3) {
                // look for a sliding block coming toward the actor
                if ((this.actorFlags & 0x20) != 0) {
                  // Scratch fields are reused: offsetAhead..offsetBase is the pixel range
                  // searched, offsetFar is the block state to match, and cellMask is the velocity
                  // to take on (-12 or 12).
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
                for (int slideIndex = 0; slideIndex < this.slidingBlockCount; slideIndex++) {
                  byte block = this.slidingBlocks[slideIndex];
                  if (this.blockStates[block] == this.offsetFar && this.blockYs[block] == this.actorY) {
                    int blockX = this.blockXs[block];
                    if (blockX >= this.offsetAhead && blockX <= this.offsetBase) {
                      this.velocityX = (byte)(int)this.cellMask;
                      break;
                    } 
                  } 
                } 
              } else {
                this.velocityX = 0;
              } 
              // A calm type 23 becomes enraged (state 1) on turning while enraged is set. Enraged
              // frames are the calm ones plus 4 (46-49 calm, 50-53 enraged); the <= 49 test
              // prevents a double shift.
              if (this.actorType == 23 && this.actorState == 0 && this.actorTimer == 0 && this.enraged) {
                this.actorTimer = 1;
                this.actorState = 1;
                if (this.frame <= 49) {
                  this.frame = (byte)(this.frame + 4);
                  this.actorFrames[this.actorSlot] = this.frame;
                } 
              } 
            } 
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            // Entering tile 4 switches type 27 to state 1 and snaps its centre line to the tile
            // boundary: y = floor((y + 6) / 24) * 24 - 6. For example, y = 40 px becomes 18 px.
            if (this.actorType == 27 && this.actorState == 0
                && tileAt((this.fixedX >> this.fixedShift) / this.tileWidth, ((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.tileHeight) == 4) {
              this.actorState = 1;
              this.fixedY = (((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.tileHeight * this.tileHeight - this.halfCellHeight) << this.fixedShift;
              this.velocityY = 0;
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 91 : 88);
              this.actorTimer = 6;
            } else if (tryMove(this.fixedX, this.fixedY, this.velocityX, this.velocityY)) {
              this.fixedX = this.movedX;
              this.fixedY = this.movedY;
              this.velocityX = (byte)this.movedVx;
              this.velocityY = (byte)this.movedVy;
            } 

            this.actorX = this.fixedX >> this.fixedShift;
            this.actorY = this.fixedY >> this.fixedShift;

            // Animation advances only on steps where the pixel x changed. animStep runs 0-5, so
            // frames change every sixth such step.
            if (this.actorX != this.previousX) {
              
              this.animStep++;
              if (this.animStep > 5) {
                this.animStep = 0;
              }
              
              // A type 27 with a pending timer (6 after landing on tile 4) counts it down instead
              // of animating.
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
                    
                    // tileTable entries per frame set: [0,1] walk left, [2,3] walk right, [4,5]
                    // falling left, [6,7] falling right, [8,9] rising left, [10,11] rising right,
                    // [12,13] shooting left, [14,15] shooting right. Walk cycles wrap; air cycles
                    // stop on their last frame.
                    if (this.velocityY == 0 && this.onGround) {
                      // Type 27 outside state 0 walks with fixed frames: 80-82 left and 83-85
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
                        if (this.frame >= tileTable[this.frameSet][2] && this.frame <= tileTable[this.frameSet][3]) {
                          if (this.animStep == 0) {
                            this.frame++;
                            if (this.frame > tileTable[this.frameSet][3])
                              this.frame = tileTable[this.frameSet][2]; 
                          } 
                          
                          break;
                        } 
                        this.frame = tileTable[this.frameSet][2];
                        
                        break;
                      } 
                      if (this.frame >= tileTable[this.frameSet][0] && this.frame <= tileTable[this.frameSet][1]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > tileTable[this.frameSet][1])
                            this.frame = tileTable[this.frameSet][0]; 
                        } 
                        
                        break;
                      } 
                      this.frame = tileTable[this.frameSet][0];
                      
                      break;
                    } 
                    if (this.velocityY < 0) {
                      if (this.velocityX > 0) {
                        if (this.frame >= tileTable[this.frameSet][10] && this.frame <= tileTable[this.frameSet][11]) {
                          if (this.animStep == 0) {
                            this.frame++;
                            if (this.frame > tileTable[this.frameSet][11])
                              this.frame = tileTable[this.frameSet][11]; 
                          } 
                          
                          break;
                        } 
                        this.frame = tileTable[this.frameSet][10];
                        
                        break;
                      } 
                      if (this.frame >= tileTable[this.frameSet][8] && this.frame <= tileTable[this.frameSet][9]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > tileTable[this.frameSet][9])
                            this.frame = tileTable[this.frameSet][9]; 
                        } 
                      } else {
                        this.frame = tileTable[this.frameSet][8];
                      } 
                      break;
                    } 
                    if (this.velocityX > 0) {
                      if (this.frame >= tileTable[this.frameSet][6] && this.frame <= tileTable[this.frameSet][7]) {
                        if (this.animStep == 0) {
                          this.frame++;
                          if (this.frame > tileTable[this.frameSet][7])
                            this.frame = tileTable[this.frameSet][7]; 
                        } 
                        break;
                      } 
                      this.frame = (byte)tileTable[this.frameSet][6];
                      break;
                    } 
                    if (this.frame >= tileTable[this.frameSet][4] && this.frame <= tileTable[this.frameSet][5]) {
                      if (this.animStep == 0) {
                        this.frame++;
                        if (this.frame > tileTable[this.frameSet][5])
                          this.frame = tileTable[this.frameSet][5]; 
                      } 
                      break;
                    } 
                    this.frame = tileTable[this.frameSet][4];
                    break;
                  
                  case 22:
                    if (this.velocityX > 0) {
                      // A frame outside its current cycle is replaced at once by forcing animStep
                      // to 0.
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
                  
                  case 23:
                    if (this.animStep == 0) {
                      // Step the calm frame within 46-49 (moving right counts down, moving left
                      // counts up, both wrapping), then re-add 4 if enraged.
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
                    // With 0x40 set, the frame counts up; passing 35 or 39 steps it back 2 and
                    // clears the flag. Counting down below 32 or 36 returns to walk frame 26 or 29
                    // and sets the flag again.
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
                      // Player close: start the close-range animation, counting up.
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
            
            // Fell below the world, so swap-remove the actor. --activeActorCount runs before the
            // read, so removing the last entry copies it onto itself harmlessly.
            if (this.actorY > this.worldBottom) {
              this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
              removeItem((int)this.actorSlot);
              this.actorSlot = -1;
              this.actorIndex--;
            } 
          } else if (this.actorType == 21 || this.actorType == 26) {
            // Shot sequence, with the timer counting 24 down to 0: at 24 the actor freezes on the
            // first aim frame, at 16 it shows the second, and at 8 it launches the shot.
            this.frameSet = (this.actorType == 21) ? 0 : 1;
            if (this.actorTimer == 24) {
              this.velocityX = 0;
              this.velocityY = 0;
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.tileTable[this.frameSet][12] : this.tileTable[this.frameSet][14];
            } else if (this.actorTimer == 16) {
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.tileTable[this.frameSet][13] : this.tileTable[this.frameSet][15];
            } else if (this.actorTimer == 8) {
              this.enemyShotFlag = false;
              // + binds tighter than <<, so the whole pixel position is shifted into fixed point.
              // The shot starts at actorX facing left, or actorX + cellWidth facing right.
              this.enemyShotX = this.actorX + (((this.actorFlags & 0x20) != 0) ? 0 : this.cellWidth) << this.fixedShift;
              this.enemyShotY = this.actorY + this.halfCellHeight << this.fixedShift;
              this.enemyShotVx = ((this.actorFlags & 0x20) != 0) ? -48 : 48;
              this.enemyShotVy = 0;
              this.actorFrames[this.actorSlot] = ((this.actorFlags & 0x20) != 0) ? this.tileTable[this.frameSet][0] : this.tileTable[this.frameSet][2];
            } 
            this.actorTimer--;
          } else if (this.actorType == 27) {
            // Rising branch for type 27 over tile 3: accelerate upward by 6, up to a speed of -24.
            if (this.velocityY > -24) {
              this.velocityY = (byte)(this.velocityY - 6);
            }
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            if (tryMove(this.fixedX, this.fixedY, this.velocityX, this.velocityY)) {
              this.fixedX = this.movedX;
              this.fixedY = this.movedY;
              this.velocityX = (byte)this.movedVx;
              this.velocityY = (byte)this.movedVy;
              // Hitting a wall reverses direction at walking speed and nudges the actor down 3 px
              // (48).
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
          // Flying types. offsetAhead here is a tile column offset: 0 facing left, 1 facing right.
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
          // The delay is reset to 200 + randomInt(120) whether or not a shot actually leaves.
          if (this.actorX >= this.viewX && this.actorX < this.viewX + this.viewWidth && this.actorY >= this.viewY
              && this.actorY < this.viewY + this.viewHeight) {
            if (this.enemyFireDelay > 0) {
              this.enemyFireDelay--;
            } else if (this.enemyShotX == -1) {
              if (this.actorType == 20) {
                // Type 20 drops its shot straight down from below its centre, but only into a
                // clear cell; otherwise enemyShotX goes back to -1.
                this.enemyShotX = this.actorX + this.halfCellWidth << this.fixedShift;
                this.enemyShotY = this.actorY + this.cellHeight << this.fixedShift;
                if (isClearAt(this.enemyShotX >> this.fixedShift, this.enemyShotY >> this.fixedShift)) {
                  this.enemyShotFlag = false;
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
            int objectIndex = 0;
            this.cellColumn = this.actorX / this.tileWidth;
            this.cellRow = (this.actorY + this.cellHeight) / this.tileHeight;
            // A type 14 tile object in the tile ahead, on the flyer's row, turns it.
            for (; !this.turned && objectIndex < this.tileObjectCount; objectIndex++) {
              if (this.tileObjectTypes[objectIndex] == 14 && this.tileObjectRows[objectIndex] == this.cellRow
                  && this.tileObjectColumns[objectIndex] == this.cellColumn + this.offsetAhead) {
                this.actorFlags = this.reversedFlags;
                this.turned = true;
                break;
              } 
            } 
            if (!this.turned) {
              if ((this.actorFlags & 0x20) != 0) {
                if (this.actorX < this.tileWidth || this.actorX <= this.viewX - this.viewMargin + this.tileWidth) {
                  this.actorFlags = (byte)(this.actorFlags - 32);
                  this.turned = true;
                } else if (this.velocityX > -24) {
                  this.velocityX = (byte)(this.velocityX - 3);
                } 
              } else if (this.actorX > this.worldWidth - this.tileWidth || this.actorX >= this.viewX + this.viewWidth + this.viewMargin - this.tileWidth) {
                this.actorFlags = (byte)(this.actorFlags + 32);
                this.turned = true;
              } else if (this.velocityX < 24) {
                this.velocityX = (byte)(this.velocityX + 3);
              } 
            }
            // Flag 0x10 set accelerates upward until -24, then clears; clear accelerates downward
            // until 24, then sets. Type 20 changes speed every step (0 to 24 takes 8 steps); type
            // 25 only when animStep is 0, one step in four.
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
            // A second consecutive turn stops the flyer for this step.
            if (this.blocked && this.turned) {
              this.velocityX = 0;
              this.velocityY = 0;
            } 
            this.fixedX += this.velocityX;
            this.fixedY += this.velocityY;
            this.previousX = this.fixedX >> this.fixedShift;
            // Type 20 frames: 0 rising, 1 level, 2 falling, each plus 3 when moving right.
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
              // Type 25 walk frames are 54-56 left and 57-59 right; a frame outside the current
              // range is replaced at once.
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
            // enemyShotFlag set.
            if (this.actorTimer == 24) {
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 62 : 60);
            } else if (this.actorTimer == 16) {
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 63 : 61);
            } else if (this.actorTimer == 8) {
              this.enemyShotFlag = true;
              this.enemyShotX = this.actorX + ((this.velocityX > 0) ? this.tileWidth : -this.cellWidth) << this.fixedShift;
              this.enemyShotY = this.actorY + this.halfCellHeight << this.fixedShift;
              this.enemyShotVx = (this.velocityX > 0) ? 48 : -48;
              this.enemyShotVy = 0;
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 57 : 54);
            } 
            this.actorTimer--;
          } 
          // Flyers cycle animStep through 0-3.
          this.animStep++;
          if (this.animStep > 3) {
            this.animStep = 0;
          }
        } 
        // The 0x40 timer bit carries this step's turn into the next step.
        if (this.actorSlot != -1) {
          this.actorTimers[this.actorSlot] = (byte)(this.actorTimer + (this.turned ? 64 : 0));
          this.actorVelocityXs[this.actorSlot] = this.velocityX;
          this.actorVelocityYs[this.actorSlot] = this.velocityY;
          this.actorXs[this.actorSlot] = this.fixedX;
          this.actorYs[this.actorSlot] = this.fixedY;
          this.actorStates[this.actorSlot] = (short)((int)this.actorState | this.actorFlags | this.animStep << 8);
        
          // Player box is (x + 6, y) at 12 x 24. Actor box starts at x + 6 and is 12 x 24 when
          // tallBody, else the lower 12 x 12. The check is skipped while the player is already hit
          // or invulnerable.
          if (!this.playerHit && this.invulnerableTime <= 0
              && rectsOverlap(this.playerX + this.halfCellWidth, this.playerY, this.cellWidth, this.tileHeight, (this.fixedX >> this.fixedShift) + this.halfCellWidth,
                  (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight), this.cellWidth, this.tallBody ? this.tileHeight : this.cellHeight)) {
            beginRespawn();
          }
          // From here on, onGround means "knock this actor out", set by a type 0 shot or by the
          // barrier.
          this.onGround = false;
          
          // Type 23 gets a 12 px wide box offset by 6; other types get a full tile width.
          if (this.shotX != -1
              && rectsOverlap((this.fixedX >> this.fixedShift) + ((this.actorType == 23) ? this.halfCellWidth : 0), (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight),
                  (this.actorType == 23) ? this.cellWidth : this.tileWidth, this.tallBody ? this.tileHeight : this.cellHeight, this.shotX >> this.fixedShift, this.shotY >> this.fixedShift,
                  this.cellWidth, this.cellHeight)) {
          
            this.shotX = -1;
            if (this.shotType != 0) {
              // Snap the actor's centre to the half-tile grid, e.g. x = 50 px gives (50 + 6) / 12
              // * 12 = 48. Conversion needs both columns of that tile-high spot to be empty.
              int cellX = ((this.fixedX >> this.fixedShift) + this.halfCellWidth) / this.cellWidth * this.cellWidth;
              int cellY = ((this.fixedY >> this.fixedShift) + this.halfCellHeight) / this.cellHeight * this.cellHeight;
              if ((this.solidColumns[cellX / this.cellWidth] & 3L << cellY / this.cellHeight) == 0L
                  && (this.solidColumns[cellX / this.cellWidth + 1] & 3L << cellY / this.cellHeight) == 0L) {
              
                if (this.shotType == 1) {
                  // the hit actor turns into a solid block
                  if (!rectsOverlap(this.playerX, this.playerY, this.tileWidth, this.tileHeight, cellX, cellY, this.tileWidth, this.tileHeight)) {
                    this.blockTypes[this.blockCount] = this.actorType;
                    this.blockStates[this.blockCount] = 0;
                    this.blockTimers[this.blockCount] = 0;
                    this.blockXs[this.blockCount] = cellX;
                    this.blockYs[this.blockCount] = cellY;
                    int column = cellX / this.cellWidth;
                    int row = cellY / this.cellHeight;
                    // Mark two columns by two rows solid, so floor checks see the new block at
                    // once.
                    this.solidColumns[column] = this.solidColumns[column] | 3L << row;
                    this.solidColumns[column + 1] = this.solidColumns[column + 1] | 3L << row;
                    enqueuePending((byte)this.blockCount);
                    this.blockCount++;
                    this.blocksChanged = true;
                    setEffect((byte)24, cellX - 4, cellY - 4, (byte)0, (byte)0);
                    
                    // The actor's fields were already written back above before this removal.
                    this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
                    removeItem((int)this.actorSlot);
                    
                    // Other actors within one column either side, whose lower body row is at most
                    // two rows below the block, are knocked out with a countdown of 12 (4 steps).
                    for (int otherIndex = 0; otherIndex < this.activeActorCount; otherIndex++) {
                      byte other = this.activeActors[otherIndex];
                      int otherColumn = ((this.actorXs[other] >> this.fixedShift) + this.halfCellWidth) / this.cellWidth;
                      if (column >= otherColumn - 1 && column <= otherColumn + 1) {
                        int otherRow = ((this.actorYs[other] >> this.fixedShift) + this.cellHeight - 1) / this.cellHeight;
                        if (row >= otherRow - 2 && row <= otherRow) {
                          this.actorVelocityXs[other] = 12;
                          this.actorStates[other] = 4;
                        } 
                      } 
                    } 
                    this.chainCount = 0;
                    this.actorIndex--;
                  } 
                } else {
                  // A hit on an enraged type 23 only calms it: back to state 0, with frames
                  // lowered by 4.
                  if (this.actorType == 23 && this.actorState == 1) {
                    this.actorStates[this.actorSlot] = (short)(0x0 | this.actorFlags | this.animStep << 8);
                    if (this.actorFrames[this.actorSlot] > 49) {
                      this.actorFrames[this.actorSlot] = (byte)(this.actorFrames[this.actorSlot] - 4);
                    }
                  } else {
                    int dir = mapDirection((int)this.actorType);
                    initEnemy(this.actorSlot, (byte)dir, this.fixedX >> this.fixedShift, this.fixedY >> this.fixedShift, this.fixedX <= this.referenceX);
                  } 
                  setEffect((byte)24, (this.fixedX >> this.fixedShift) - 4, (this.fixedY >> this.fixedShift) - 4, (byte)0, (byte)0);
                } 
              } 
            } else {
              // A type 0 shot knocks the actor out.
              this.onGround = true;
            }

          }
          
          // Barrier cells are 12 px wide, start 6 px down and are 18 px tall. Touching any present
          // cell knocks the actor out.
          if (!this.onGround && this.barrierX != -1) {
            this.actorX = (this.fixedX >> this.fixedShift) + ((this.actorType == 23) ? this.halfCellWidth : 0);
            this.actorY = (this.fixedY >> this.fixedShift) + (this.tallBody ? 0 : this.cellHeight);

            for (int cellIndex = 0; cellIndex < 4; cellIndex++) {
              if (this.barrierCells[cellIndex] >= 0
                  && rectsOverlap(this.actorX, this.actorY, (this.actorType == 23) ? this.cellWidth : this.tileWidth, this.tallBody ? this.tileHeight : this.cellHeight,
                      this.barrierX + cellIndex * this.cellWidth, this.barrierY + this.halfCellHeight, this.cellWidth, this.tileHeight - this.halfCellHeight)) {

                this.onGround = true;

                break;
              } 
            }

          }
          
          if (this.onGround) {
            // Type 25 in state 0 switches to state 1 with timer 7 instead of being knocked out.
            // The byte cast keeps only the low 8 bits, so its animStep restarts at 0.
            if (this.actorType == 25 && this.actorState == 0) {
              this.actorStates[this.actorSlot] = (short)(byte)(0x1 | this.actorFlags | this.animStep << 8);
              this.actorFrames[this.actorSlot] = (byte)((this.velocityX > 0) ? 62 : 60);
              this.actorTimers[this.actorSlot] = 7;
            } else {
              // Knock-out: state 4 with a countdown of 24, which runs out after 8 steps.
              this.actorVelocityXs[this.actorSlot] = 24;
              this.actorStates[this.actorSlot] = 4;
            } 
          } 
        } 
      } else if ((this.velocityX = (byte)(this.actorVelocityXs[this.actorSlot] - 3)) <= 0) {
        if (this.actorType == 20 || this.actorType == 21 || this.actorType == 25) {
          addScore(50, this.actorXs[this.actorSlot] >> this.fixedShift, this.actorYs[this.actorSlot] >> this.fixedShift);
        } else {
          addScore(30, this.actorXs[this.actorSlot] >> this.fixedShift, this.actorYs[this.actorSlot] >> this.fixedShift);
        } 

        this.activeActors[this.actorIndex] = this.activeActors[--this.activeActorCount];
        removeItem((int)this.actorSlot);
        this.actorIndex--;
      } else {
        this.actorVelocityXs[this.actorSlot] = this.velocityX;

      } 
    } 
  }
}
