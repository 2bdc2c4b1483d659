package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TetrisBot
{
  public static Random random = new Random();
  /** AI step: 0 pick candidates, 1 simulate one candidate, 2 plan the moves, 3 play the moves. */
  public int searchState;
  /** Score gained by each simulated candidate. */
  public int[] candidateScores;
  public int bestCandidateScore;
  /**
   * AI candidates to test. Encoding: value / 4 → column, value % 4 → number of
   * rotations needed from the current piece orientation.
   */
  public int[] colRotation;
  public int candidateIndex;
  public int candidateCount;
  /** Queued AI moves: 1 left, 2 right, 3 rotate, 4 drop. */
  public int[] moveQueue = new int[10];
  public int currentMoveIndex;
  public int moveCount;
  public long lastMoveTime;
  public int moveIntervalMs;
  /** Single-element working buffer used by settleBoard to track the score. */
  public int[] tempScore;
  public int boardLeft;
  public int boardTop;
  /**
   * Cells are stored row-major, 8 per row, with columns mirrored: screen column c lives at index 7
   * - c + row * 8. Piece, landing and paint code convert with 8 - c - 1. Flood fill works in
   * storage columns, and adjacency is the same either way.
   */
  public int[] grid;
  public int[] gridBackup;
  /**
   * Pending garbage per screen column: 0 when none, else 16 | colour.
   */
  public int[] pendingGarbage;
  public int[] pendingGarbageBackup;
  public long lastActivityTime;
  public int garbageInterval;
  /** Scratch space for the flood-fill algorithm (stores tile positions). */
  public int[] floodFillStack;
  public int floodFillHead;
  public int floodFillStackSize;
  public int largestGroup;
  /** The current piece, then the next ones. */
  public int[] pieceQueue;
  public int pieceQueueLength;
  public int chainLength;
  public int chainPoints;
  public int pendingAttacks;
  public int score;
  public int scoreRange;
  public int baseScore;
  public int highScore;
  /**
   * Flags: 1 sped up (garbage every garbageInterval ms), 2 board settling after a placement, 4 piece
   * placed and waiting to respawn, 8 board image needs redrawing, 16 a block fell this pass, 32 row
   * 2 occupied, 64 blocks still falling or clearing.
   */
  public int gameState;
  public int targetProgress;
  public int progress;
  /** Current piece position — left column and top row. */
  public int pieceCol;
  public int pieceRow;
  /** Fall progress within the current row, in percent. */
  public int fallPercent;
  public int fallTicks;
  public int dropSpeed;
  public Image blockImage;
  public Graphics blockGraphics;
  /** Row each of the four piece tiles will land in when dropped. */
  public int landingRowBottomLeft, landingRowBottomRight;
  public int landingRowTopLeft, landingRowTopRight;
  public boolean isPlayer;
  public int availableColorBits;

  public TetrisBot()
  {
    colRotation = new int[28]; // 7 columns × 4 rotations
    candidateScores = new int[28];
    tempScore = new int[1];
    pieceQueue = new int[4];
    floodFillStack = new int[144]; // 18 rows × 8 columns

    grid = new int[144]; // 18 rows × 8 columns
    gridBackup = new int[144];
    pendingGarbage = new int[8];
    pendingGarbageBackup = new int[8];

    // Offscreen board image, redrawn when dirty and blitted every frame.
    blockImage = Image.createImage(10 * 7 + 4, 18 * 9 + 2);
    blockGraphics = blockImage.getGraphics();
  }

  /**
   * boardIndex 0 means the human board; in split mode the same value also picks the screen half.
   * Bit n of availableColorBits enables colour n.
   */
  public final void start(int boardIndex, int score, int scoreRange, int dropSpeed, int highScore, int availableColorBits)
  {
    this.isPlayer = (boardIndex == 0);
    this.availableColorBits = availableColorBits;
    searchState = 0;
    candidateIndex = 0;
    candidateCount = 0;
    currentMoveIndex = 0;
    moveCount = 0;
    bestCandidateScore = 0;
    // versusOption 0..2 sets AI strength: more candidates sampled and a shorter pause between moves.
    switch (GameScreen.versusOption)
    {
      case 0:
        candidateCount = 14;
        moveIntervalMs = 800;
        break;

      case 1:
        candidateCount = 21;
        moveIntervalMs = 600;
        break;

      case 2:
        candidateCount = 28;
        moveIntervalMs = 400;
        break;
    }
    this.score = score;
    this.baseScore = this.score;
    this.scoreRange = scoreRange;
    this.highScore = highScore;
    this.dropSpeed = dropSpeed;
    floodFillHead = 0;
    floodFillStackSize = 0;
    largestGroup = 0;
    chainLength = 0;
    chainPoints = 0;
    pendingAttacks = 0;
    gameState = 0;
    for (int i = 0; i < this.grid.length; i++)
    {
      grid[i] = 0;
    }
    for (int i = 0; i < this.pendingGarbage.length; i++)
    {
      pendingGarbage[i] = 0;
    }
    updateLandingRows(this.grid);
    // Four spawns fill the preview queue; the last one also resets the piece to column 3, row 1.
    this.pieceQueueLength = 4;
    for (int i = 0; i < this.pieceQueueLength; i++)
    {
      spawnNewTetromino();
    }
    boardTop = 30;
    // Position the board horizontally.
    switch (GameScreen.gameMode)
    {
      case 0:
        // The subtraction binds before the shift, so (gameWidth - 74) / 2 centres the board; e.g.
        // 176 → 51.
        boardLeft = GameEngine.gameWidth - (4 + 10 * 7) >> 1;
        targetProgress = 0;
        progress = 0;
        break;
      case 1:
        // Each board is centred in its half. With gameWidth 176, board 0 gets 44 - 37 = 7 and
        // board 1 gets 88 + 44 - 37 = 95.
        boardLeft = (boardIndex * (GameEngine.gameWidth >> 1)) + (GameEngine.gameWidth >> 2) - (4 + 10 * 7) / 2;
        targetProgress = 50;
        progress = 50;
        break;
      case 2:
        boardLeft = GameEngine.gameWidth - (4 + 10 * 7) >> 1;
        targetProgress = 100;
        progress = 100;
        break;
    }

    lastActivityTime = System.currentTimeMillis();
    garbageInterval = 3000;
  }

  public final void markDirty()
  {
    gameState |= 8;
  }

  public final void update()
  {
    boolean shouldSettleTetromino = false;
    int curTetromino = this.pieceQueue[0];

    // The piece is steered only while flag 4 is clear. Once it is placed, input and AI wait until
    // the board settles and a new piece spawns, so the AI never simulates while a real chain is
    // still open.
    if ((gameState & 4) == 0)
    {
      if (isPlayer)
      {
        // Human player controls.
        if (GameEngine.isKeyPressed(65568L))
        {
          curTetromino = rotate(curTetromino);
        }
        else if (GameEngine.isKeyPressed(8208L))
        {
          // A shift checks both of the piece's rows in the destination column; pieceCol + 2 is the
          // column just right of the 2-wide piece. These checks keep pieceCol within 0..6.
          if (isEmpty(pieceCol - 1, pieceRow))
          {
            pieceCol--;
          }
        }
        else if (GameEngine.isKeyPressed(16448L))
        {
          if (isEmpty(pieceCol + 2, pieceRow))
          {
            pieceCol++;
          }
        }
        else if (GameEngine.isKeyPressed(33024L))
        {
          shouldSettleTetromino = true;
        }
      }
      else
      {
        // AI player: simulate (column, rotation) placements and pick the best.
        switch (searchState)
        {
          case 0:
            // Picks column+rotation pairs to evaluate.
            candidateIndex = 0;
            bestCandidateScore = 0;

            if (candidateCount < 28)
            {
              // Random sampling: pick unique column+rotation combos to test.
              for (int tested = 0; tested < candidateCount; tested++)
              {
                int candidate;
                boolean isDuplicate;
                do
                {
                  isDuplicate = false;
                  // Masking keeps the value non-negative before the modulo. The rejection loop
                  // ends because fewer than 28 values are taken.
                  candidate = (random.nextInt() & 255) % 28;
                  for (int tested2 = 0; tested2 < tested; tested2++)
                  {
                    if (candidate == colRotation[tested2])
                    {
                      isDuplicate = true;
                      break;
                    }
                  }
                } while (isDuplicate);
                colRotation[tested] = candidate;
              }
            }
            else
            {
              // Test all 28 combos in order.
              for (int tested = 0; tested < candidateCount; tested++)
              {
                colRotation[tested] = tested;
              }
            }

            searchState = 1;
            break;

          case 1:
            // Simulate dropping the piece at the current candidate column+rotation
            // and record the score it gains.
            int savedPieceCol = pieceCol;
            int savedTetromino = curTetromino;
            // Copy current grid state so we don't corrupt the real board.
            System.arraycopy(grid, 0, gridBackup, 0, grid.length);
            // The pending-garbage counters are copied too, because the simulated settle drops them
            // into the backup board.
            System.arraycopy(pendingGarbage, 0, pendingGarbageBackup, 0, pendingGarbage.length);

            // Apply the candidate: set column and rotate piece as needed.
            pieceCol = colRotation[candidateIndex] / 4; // column
            for (int i = 0; i < colRotation[candidateIndex] % 4; i++) // rotation
            {
              curTetromino = rotate(curTetromino);
            }

            // Placing with false writes the tiles straight at the landing rows computed on the
            // backup board, so simulation needs no falling. placeTetromino then resets the landing
            // rows to -1; they are recomputed from the real grid later this tick.
            updateLandingRows(gridBackup);
            placeTetromino(false, gridBackup, curTetromino);
            int state = 2;
            tempScore[0] = score;
            // Runs settle passes until flag 2 clears, i.e. until the whole chain finishes. That
            // final branch also resets chainLength and largestGroup, so the shared chain
            // counters are left at zero.
            do
            {
              state = settleBoard(false, state, gridBackup, pendingGarbageBackup, tempScore);
            }
            while ((state & 2) != 0);
            // Store score delta for this (column, rotation) candidate.
            candidateScores[candidateIndex] = tempScore[0] - score;
            bestCandidateScore = Math.max(bestCandidateScore, candidateScores[candidateIndex]);

            // Restore original state.
            pieceCol = savedPieceCol;
            curTetromino = savedTetromino;

            candidateIndex++;
            if (candidateIndex >= candidateCount)
            {
              searchState = 2;
            }
            break;

          case 2:
            // Select a random highest-scoring candidate and queue the moves
            // (left/right moves + rotations) needed to reach that position.
            int chosenIndex;
            // Ends because at least one sampled candidate equals bestCandidateScore; ties are broken
            // at random.
            do
            {
              chosenIndex = (random.nextInt() & 255) % candidateCount;
            }
            while (candidateScores[chosenIndex] != bestCandidateScore);

            currentMoveIndex = 0;
            moveCount = 0;
            // Plot the movement path between the current and the target column.
            int targetCol = colRotation[chosenIndex] / 4;
            // Steps targetCol toward pieceCol to count the shifts; pieceCol itself stays put until
            // the moves play. The worst case is 6 shifts + 3 rotations + 1 drop = 10, the size of
            // moveQueue.
            while (pieceCol != targetCol)
            {
              if (pieceCol < targetCol)
              {
                targetCol--;
                moveQueue[moveCount++] = 2;
                continue;
              }
              if (pieceCol > targetCol)
              {
                targetCol++;
                moveQueue[moveCount++] = 1;
              }
            }
            // Rotate the piece by (index % 4) steps.
            for (int i = 0; i < colRotation[chosenIndex] % 4; i++)
            {
              moveQueue[moveCount++] = 3;
            }
            // Queue the final drop command.
            moveQueue[moveCount++] = 4;

            searchState = 3;
            break;

          case 3:
            // Execute the queued moves one at a time with a pause between them.
            if (System.currentTimeMillis() - lastMoveTime > moveIntervalMs)
            {
              lastMoveTime = System.currentTimeMillis();
              // Each move rechecks the board, so a blocked shift is skipped and the piece can land
              // off target.
              switch (moveQueue[currentMoveIndex++])
              {
                case 1:
                  if (isEmpty(pieceCol - 1, pieceRow)) // if can move left
                  {
                    pieceCol--;
                  }
                  break;
                case 2:
                  if (isEmpty(pieceCol + 2, pieceRow)) // if can move right
                  {
                    pieceCol++;
                  }
                  break;
                case 3:
                  curTetromino = rotate(curTetromino);
                  break;
                case 4:
                  shouldSettleTetromino = true;
                  break;
                default:
                  break;
              }
              if (currentMoveIndex >= moveCount)
              {
                searchState = 0;
              }
            }
            break;
        }
      }

      // Update block position.
      updateLandingRows(this.grid);
      // Every dropSpeed ticks the piece sinks 10% of a row. The first row starts from 0 and later
      // rows from 10, so the first row takes 10 steps and later ones 9. For example, dropSpeed 3
      // gives 30 ticks, then 27 per row.
      if (++this.fallTicks >= this.dropSpeed)
      {
        this.fallTicks = 0;
        this.fallPercent += 10;
      }
      if (this.fallPercent >= 100)
      {
        this.fallPercent = 10;
        this.pieceRow++;
      }
      // pieceRow >= 16 is tested first so the read of row pieceRow + 2 stays within the 18 rows.
      // The piece lands when its bottom row is 17 or either cell below it is filled.
      if (this.pieceRow >= 16 || grid[8 - this.pieceCol - 1 + (this.pieceRow + 2) * 8] != 0 || grid[8 - this.pieceCol - 2 + (this.pieceRow + 2) * 8] != 0)
      {
        shouldSettleTetromino = true;
        gameState |= 4;
        gameState |= 8;
      }
      // Copy changes back.
      pieceQueue[0] = curTetromino;
      if (shouldSettleTetromino)
      {
        // The piece is placed at its current rows, not its landing rows. Flag 2 then lets gravity
        // pull the tiles down one row per tick.
        placeTetromino(true, this.grid, curTetromino);
        // A search or queued moves cut short by the landing start over for the next piece.
        searchState = 0;
        GameScreen.startCursor(0, 1000L);
        gameState |= 2;
        gameState |= 4;
      }
    }

    // Once the board has settled after a placement, spawn a new tetromino.
    if ((gameState & 2) == 0 && (gameState & 4) != 0)
    {
      spawnNewTetromino();
      gameState &= ~4;
    }
    // The score goes through a one-element array so settleBoard can update either the real score
    // or a simulated one.
    this.tempScore[0] = this.score;
    gameState = settleBoard(true, gameState, this.grid, this.pendingGarbage, this.tempScore);
    this.score = this.tempScore[0];
    if (this.score > this.highScore)
    {
      this.highScore = this.score;
    }
    switch (GameScreen.gameMode)
    {
      case 0:
        // e.g. baseScore 0, scoreRange 500, score 125 → 25%. scoreRange must not be 0. The
        // remaining value then climbs 1 per tick toward it.
        this.targetProgress = Math.min((this.score - this.baseScore) * 100 / this.scoreRange, 100);
        if (this.progress < this.targetProgress)
        {
          this.progress = Math.min(this.progress + 1, 100);
        }
        break;
      case 2:
        this.targetProgress = Math.min((GameScreen.matchTime * 100) / GameScreen.levelData[135 + GameScreen.timedOption], 100);
        this.progress = this.targetProgress;
        break;
    }
    // Garbage is added only after speedUp has set flag 1, at the interval given there, and never
    // while blocks are falling or clearing.
    if ((gameState & 64) == 0 && System.currentTimeMillis() - lastActivityTime > garbageInterval)
    {
      lastActivityTime = System.currentTimeMillis();
      if ((gameState & 1) != 0)
      {
        // Add another pending garbage cell.
        addGarbageRow();
      }
    }
  }

  /**
   * Paste a tetromino into the board buffer.
   * @param original If true, places at the piece position; otherwise at the landing rows.
   * @param board The grid to write to.
   * @param piece Packed 16-bit piece descriptor (4 nibbles = 4 block colours).
   */
  private void placeTetromino(boolean original, int[] board, int piece)
  {
    // Unpack the 4 tile colours.
    int topLeft = piece >> 12 & 0x000F;
    int topRight = piece >> 8 & 0x000F;
    int bottomLeft = piece >> 4 & 0x000F;
    int bottomRight = piece >> 0 & 0x000F;
    // OR 0x10 marks each cell as "filled".
    board[8 - (pieceCol + 1) + (original ? pieceRow : landingRowTopLeft) * 8] = 0x10 | topLeft;
    board[8 - (pieceCol + 2) + (original ? pieceRow : landingRowTopRight) * 8] = 0x10 | topRight;
    board[8 - (pieceCol + 1) + (original ? pieceRow + 1 : landingRowBottomLeft) * 8] = 0x10 | bottomLeft;
    board[8 - (pieceCol + 2) + (original ? pieceRow + 1 : landingRowBottomRight) * 8] = 0x10 | bottomRight;
    // Clear the landing rows.
    landingRowTopLeft = -1;
    landingRowTopRight = -1;
    landingRowBottomLeft = -1;
    landingRowBottomRight = -1;
  }

  /**
   * Core game-logic tick: applies gravity to unsupported blocks, performs matching
   * and clears, drops pending garbage cells, and updates scores/states.
   *
   * <p>Each cell packs its colour (bits 0-3), filled flag (4), mark flag (5),
   * clearing flag (6), animation time (7-14), shine flag (15) and clear countdown (16+).
   *
   * @param original true for real gameplay, false for AI simulation (no effects).
   * @param gameStateFlags current game-state bits.
   * @param board the grid array to operate on.
   * @param garbage pending garbage cells per column.
   * @param score single-element array holding the score (modified in place).
   * @return updated game-state flags.
   */
  private int settleBoard(boolean original, int gameStateFlags, int[] board, int[] garbage, int[] score)
  {
    // In play a cell shows 6 clearing frames (time 0..5) after its countdown. In simulation it
    // vanishes on the first tick its countdown is 0.
    int clearThreshold = original ? 5 : 0;
    int newState;
    // Reset the clearing (64) and moving (16) flags for this pass.
    if (((newState = gameStateFlags & ~64 & ~16) & 2) != 0)
    {
      // Gravity — single full pass from bottom to top.
      for (int y = 16; y >= 0; y--)
      {
        for (int x = 0; x < 8; x++)
        {
          if ((board[8 - x - 1 + y * 8] >> 4 & 1) == 1 && (board[8 - x - 1 + (y + 1) * 8] >> 4 & 1) == 0)
          {
            // Drop the block: copy it to the row below and clear it here.
            board[8 - x - 1 + (y + 1) * 8] = board[8 - x - 1 + y * 8];
            board[8 - x - 1 + y * 8] = 0;
            // A block moved: redraw and defer matching.
            newState |= 8 | 16 | 64;
          }
        }
      }
    }
    // Perform matching only when nothing moved in the gravity pass.
    if ((newState & 2) != 0 & (newState & 16) == 0)
    {
      // Flood-fill each connected group of same-coloured cells,
      // via implicit queue (floodFillStack / floodFillStackSize).
      for (int y = 0; y < 18; y++)
      {
        for (int x = 0; x < 8; x++)
        {
          // A cell is marked (32) when it is queued, so no cell enters the queue twice and the
          // 144-entry stack cannot overflow.
          if (((board[x + y * 8] >> 4) & 7) == 1) // filled, not yet marked and not clearing
          {
            floodFillHead = 0;
            floodFillStackSize = 0;
            floodFillStack[floodFillStackSize++] = x << 8 | y;
            while (floodFillHead < floodFillStackSize)
            {
              int xy = floodFillStack[floodFillHead++];
              int fillX = xy >> 8 & 255;
              int fillY = xy & 255;

              board[fillX + fillY * 8] |= 32;
              int color = board[fillX + fillY * 8] & 15; // Identify the color

              if (fillX > 0 && ((board[fillX - 1 + fillY * 8] >> 4) & 7) == 1 && color == (board[fillX - 1 + fillY * 8] & 15)) // scan left tile
              {
                board[fillX - 1 + fillY * 8] |= 32;
                floodFillStack[floodFillStackSize++] = (fillX - 1) << 8 | fillY;
              }

              if (fillX < 7 && ((board[fillX + 1 + fillY * 8] >> 4) & 7) == 1 && color == (board[fillX + 1 + fillY * 8] & 15)) // scan right tile
              {
                board[fillX + 1 + fillY * 8] |= 32;
                floodFillStack[floodFillStackSize++] = (fillX + 1) << 8 | fillY;
              }

              if (fillY > 0 && ((board[fillX + (fillY - 1) * 8] >> 4) & 7) == 1 && color == (board[fillX + (fillY - 1) * 8] & 15)) // scan up tile
              {
                board[fillX + (fillY - 1) * 8] |= 32;
                floodFillStack[floodFillStackSize++] = fillX << 8 | (fillY - 1);
              }

              if (fillY < 17 && ((board[fillX + (fillY + 1) * 8] >> 4) & 7) == 1 && color == (board[fillX + (fillY + 1) * 8] & 15)) // scan down tile
              {
                board[fillX + (fillY + 1) * 8] |= 32;
                floodFillStack[floodFillStackSize++] = fillX << 8 | (fillY + 1);
              }
            }
            int colorId = board[x + y * 8] & 15;
            switch (colorId)
            {
              case 5: // Colour 5 groups are never cleared by matching.
                break;
              case 6 :
              {
                int cell = board[x + y * 8];
                int shine = (cell >> 15) & 1;
                // A lone colour 6 cell loses its shine, and a pair starts shining unless it
                // already is. Three or more clear and blast their neighbours.
                switch (floodFillStackSize)
                {
                  case 1 :
                    cell = 22; // filled, colour 6
                    break;
                  case 2 :
                    if (shine == 0)
                    {
                      cell = 32790; // shining, filled, colour 6
                    }
                    break;
                  default :
                    cell = 86; // clearing, filled, colour 6
                    break;
                }

                for (int i = 0; i < floodFillStackSize; i++)
                {
                  int xy = this.floodFillStack[i];
                  int blkX = xy >> 8 & 255;
                  int blkY = xy & 255;
                  board[blkX + blkY * 8] = cell;
                  if (cell == 86)
                  {
                    blast(board, blkX, blkY, i, score);
                  }
                }
                newState |= 8;
                break;
              }
              default:
              {
                // Groups of four or more are cleared.
                if (floodFillStackSize >= 4)
                {
                  int totalX = 0;
                  int totalY = 0;

                  for (int i = 0; i < floodFillStackSize; i++)
                  {
                    // Sum the pixel positions to find the group's centre.
                    int xy = floodFillStack[i];
                    int px = xy >> 8 & 255;
                    int py = xy & 255;

                    totalX += 9 * (8 - px - 1);
                    totalY += 9 * py;

                    // Clear countdown, clearing flag (64), filled flag (16) and colour.
                    board[px + py * 8] = i << 16 | 64 | 16 | colorId;
                  }

                  // Positions are in screen pixels, 9 px per cell, with the column mirrored back
                  // by 8 - px - 1; storage column 0 is screen x 63.
                  int mx = totalX / floodFillStackSize; // the x coordinate of the center.
                  int my = totalY / floodFillStackSize; // the y coordinate of the center.
                  newState |= 64 | 8;
                  // Increase combo counter.
                  chainLength++;
                  if (original)
                  {
                    if (isPlayer && chainLength == 1)
                    {
                      GameEngine.playMusic(1, false);
                    }
                    GameScreen.addEffect(1, 1 + (boardLeft + mx), 1 + (boardTop + my), 10, 0, chainLength, floodFillStackSize, 0);
                  }
                  // Increase score
                  score[0] = Math.min(99999, score[0] + GameScreen.scoreMultiplier * chainLength * floodFillStackSize);
                  // Track the largest group of this chain.
                  largestGroup = Math.max(largestGroup, floodFillStackSize);
                }
                break;
              }
            }
          }
        }
      }
      // Clear the marks for the next round.
      for (int y = 0; y < 18; y++)
      {
        for (int x = 0; x < 8; x++)
        {
          board[x + y * 8] &= ~32;
        }
      }
      // Drop pending garbage cells into the top row.
      for (int i = 0; i < 8; i++)
      {
        // Pending garbage lands in row 0 of its column, overwriting that cell, and only during a
        // matching pass while a placement settles. Flag 64 keeps the chain open so the garbage
        // falls and matches before the chain ends.
        int pending = (garbage[i] >> 4) & 1;
        int color = garbage[i] & 15;
        if (pending == 1)
        {
          board[8 - i - 1] = 16 | color;
          garbage[i] = 0;
          newState |= 8 | 64;
        }
      }
    }
    // Advance cells that are clearing or shining.
    for (int y = 0; y < 18; y++)
    {
      for (int x = 0; x < 8; x++)
      {
        int filled = (board[x + y * 8] >> 4) & 1;
        if (filled == 1)
        {
          int countdown = board[x + y * 8] >> 16 & 255;
          int shine = board[x + y * 8] >> 15 & 1;
          int time = board[x + y * 8] >> 7 & 255;
          int flag = board[x + y * 8] >> 6 & 1;
          int marked = board[x + y * 8] >> 5 & 1;
          int color = board[x + y * 8] & 15;

          // The countdown runs first, then time. A cell with countdown i is emptied after i + 6
          // ticks in play (e.g. 2 → 8 ticks) and after i + 1 ticks in simulation.
          if (flag == 1)
          {
            if (countdown == 0)
            {
              time++;
            }
            else
            {
              countdown--;
            }
            // Empty the cell once its timer passes the threshold.
            if (time > clearThreshold)
            {
              if (original)
              {
                // Centre of the cell (there is 1 pixel offset for the top-left corner).
                spawnBurst(1 + (boardLeft) + ((8 - x - 1) * 9) + 4, 1 + (boardTop) + (y * 9) + 4, Math.min(5, color));
                GameScreen.startCursor(3, 1000L);
              }
              flag = 0;
              time = 0;
              countdown = 0;
              shine = 0;
              marked = 0;
              filled = 0;
              color = 0;
            }
            newState |= 8 | 64;
          }
          else if (shine == 1)
          {
            time++;
            // Shine time cycles 0..11; paint shows it as frames 56..61.
            if (time >= 12)
            {
              time = 0;
            }
            newState |= 8;
          }
          // Repack the cell.
          board[x + y * 8] = countdown << 16 | shine << 15 | time << 7 | flag << 6 | marked << 5 | filled << 4 | color;
        }
      }
    }

    // Once nothing is clearing any more, finish the chain.
    if ((newState & 64) == 0)
    {
      if ((newState & 2) != 0)
      {
        newState &= ~2;

        // Chain bonus.
        if (chainLength >= 3)
        {
          if (original)
          {
            GameScreen.addEffect(4, boardLeft + (5 * 7 + 1), boardTop + 79 + 2, 19, 0, chainLength, 1, 0);
            if (isPlayer)
            {
              GameEngine.playMusic(5, false);
              GameEngine.vibrate(300);
            }
          }
          // e.g. multiplier 1 and a 3-group chain: +45. A chain bonus replaces the big-group
          // bonus.
          score[0] = Math.min(99999, score[0] + GameScreen.scoreMultiplier * chainLength * 15);
        }
        else
        {
          // Big group bonus.
          if (largestGroup >= 8)
          {
            if (original)
            {
              GameScreen.addEffect(3, boardLeft + (5 * 7 + 1), boardTop + 79 + 2, 15, 0, largestGroup, 1, 0);
              if (isPlayer)
              {
                GameEngine.playMusic(0, false);
                GameEngine.vibrate(300);
              }
            }
            // e.g. an 8-cell group with multiplier 1: +32.
            score[0] = Math.min(99999, score[0] + GameScreen.scoreMultiplier * largestGroup * 4);
          }
        }
        if (original)
        {
          lastActivityTime = System.currentTimeMillis();
          pendingAttacks = chainLength;
          chainPoints += 3 * chainLength;
        }

        // Reset the chain counters.
        chainLength = 0;
        largestGroup = 0;
        // Flag 32 is set while any cell of row 2 is filled.
        newState &= ~32;
        for (int i = 0; i < 8; i++)
        {
          // Row 2 is the lower row of a freshly spawned piece (pieceRow 1). Any non-zero cell
          // counts.
          if (board[i + 2 * 8] != 0)
          {
            newState |= 32;
            break;
          }
        }
      }
    }

    if (!original)
    {
      // Simulation never requests a redraw.
      newState &= ~8;
    }
    return newState;
  }

  /**
   * Spawn a cleared-cell effect: two particle bursts in opposite directions.
   */
  private static void spawnBurst(int x, int y, int size)
  {
    int angle = (random.nextInt() & 255) % 36; // Pick a random angle.
    GameScreen.addEffect(0, x, y, 8, angle, 50, size, 0);
    GameScreen.addEffect(0, x, y, 8, (angle + 18) % 36, 50, size, 0);
  }

  /**
   * Mark the filled cells of the 3×3 neighbourhood for clearing. Colour 5 and 6
   * cells that were not clearing yet spread the blast further.
   *
   * @param board the grid to operate on.
   * @param x tile column.
   * @param y tile row.
   * @param index the clear countdown to assign to these tiles.
   * @param score single-element score array.
   */
  private void blast(int[] board, int x, int y, int index, int[] score)
  {
    for (int dy = -1; dy < 2; dy++)
    {
      for (int dx = -1; dx < 2; dx++)
      {
        // Blasts reach colour 5 cells too, although matching never clears them.
        if (isCellFilled(board, x + dx, y + dy))
        {
          int color = board[x + dx + (y + dy) * 8] & 15;
          int wasClearing = board[x + dx + (y + dy) * 8] >> 6 & 1;

          board[x + dx + (y + dy) * 8] = index << 16 | 64 | 16 | color;

          // wasClearing is read before the overwrite, and the neighbour is marked clearing before
          // recursing. Each cell therefore triggers at most one further blast, and the recursion
          // ends. Each blast adds 3 points.
          if (wasClearing == 0 && (color == 5 || color == 6))
          {
            blast(board, x + dx, y + dy, index + 1, score);
          }
        }
      }
    }
    score[0] = Math.min(99999, score[0] + 3);
  }

  private static boolean isCellFilled(int[] board, int x, int y)
  {
    if (x >= 0 && x <= 7 && y >= 0 && y <= 17)
    {
      if ((board[x + y * 8] >> 4 & 1) == 1)
      {
        return true;
      }
    }
    return false;
  }

  private boolean isEmpty(int x, int y)
  {
    // Column x must be free in both of the piece's rows, y and y + 1. Only the column is
    // range-checked; y + 1 must already be a valid row.
    if (x >= 0 && x <= 7)
    {
      if (grid[8 - x - 1 + y * 8] == 0 && grid[8 - x - 1 + (y + 1) * 8] == 0)
      {
        return true;
      }
    }
    return false;
  }

  public final void paint(Graphics g)
  {
    if ((gameState & 8) != 0)
    {
      // Render background based on game mode.
      switch (GameScreen.gameMode)
      {
        case 0:
        case 2:
          blockGraphics.setColor(GameScreen.boardColor);
          blockGraphics.fillRect(0, 0, 74, 164);
          blockGraphics.setColor(GameScreen.boardLineColor);
          blockGraphics.drawLine(0, 28, 74, 28);
          blockGraphics.setColor(GameScreen.boardBorderColor);
          blockGraphics.drawRect(0, 0, 73, 163);
          break;

        case 1:
          int levelColor = isPlayer ? GameScreen.levelData[9 + 2 * (GameScreen.levelIndex / 3)] : GameScreen.levelData[9 + 2 * (GameScreen.levelIndex / 3) + 1];

          int tintColor = GameScreen.darken(levelColor, 64);
          int bgColor = GameScreen.darken(tintColor, 48);
          int lineColor = GameScreen.darken(bgColor, 24);
          int borderColor = GameScreen.darken(bgColor, 96);

          // Background.
          blockGraphics.setColor(bgColor);
          blockGraphics.fillRect(0, 0, 74, 164);
          // Separator line.
          blockGraphics.setColor(lineColor);
          blockGraphics.drawLine(0, 28, 74, 28);
          // Playing area border.
          blockGraphics.setColor(borderColor);
          blockGraphics.drawRect(0, 0, 73, 163);
          break;
      }

      for (int y = 0; y < 18; y++)
      {
        for (int x = 0; x < 8; x++)
        {
          // Draw the pending garbage cell of this column in the top row.
          if (y == 0 && (pendingGarbage[x] >> 4 & 1) != 0)
          {
            GameEngine.spriteSheets[0].draw(blockGraphics, 1 + x * 9, 1 + y * 9, 8 * (pendingGarbage[x] & 15) + 7, 20);
          }
          int block = grid[8 - x - 1 + y * 8];
          // Draw an occupied block...
          if ((block >> 4 & 1) != 0)
          {
            int time = block >> 7 & 255;
            int shine = block >> 15 & 1;
            int frame;
            int color = block & 15;
            switch (color)
            {
              case 6:
                if (shine == 1)
                {
                  frame = 56 + time / 2;
                }
                else
                {
                  frame = 8 * color + time;
                }
                break;

              default:
                // Get block animation
                frame = 8 * color + time;
                break;
            }

            GameEngine.spriteSheets[0].draw(blockGraphics, 1 + x * 9, 1 + y * 9, frame, 20);
          }
        }
      }
      // The image is rebuilt only while flag 8 is set; otherwise the cached board is just blitted.
      gameState &= ~8;
    }
    g.drawImage(blockImage, boardLeft, boardTop, 20);
    int currentX = pieceCol * 9;
    // fallPercent is a percentage of a 9 px row: 10 → 0 px, 90 → 8 px.
    int currentY = pieceRow * 9 + (fallPercent * 9 / 100);
    // Render the landing shadow when all landing rows are known.
    if (landingRowTopLeft != -1 && landingRowTopRight != -1 && landingRowBottomLeft != -1 && landingRowBottomRight != -1)
    {
      int topLeft = pieceQueue[0] >> 12 & 0x000F;
      int topRight = pieceQueue[0] >> 8 & 0x000F;
      int bottomLeft = pieceQueue[0] >> 4 & 0x000F;
      int bottomRight = pieceQueue[0] >> 0 & 0x000F;
      // Render drop shadows.
      GameEngine.spriteSheets[0].draw(g, 1 + boardLeft + ((0 + pieceCol) * 9), 1 + boardTop + (landingRowTopLeft * 9), 8 * topLeft + 6, 20);
      GameEngine.spriteSheets[0].draw(g, 1 + boardLeft + ((1 + pieceCol) * 9), 1 + boardTop + (landingRowTopRight * 9), 8 * topRight + 6, 20);
      GameEngine.spriteSheets[0].draw(g, 1 + boardLeft + ((0 + pieceCol) * 9), 1 + boardTop + (landingRowBottomLeft * 9), 8 * bottomLeft + 6, 20);
      GameEngine.spriteSheets[0].draw(g, 1 + boardLeft + ((1 + pieceCol) * 9), 1 + boardTop + (landingRowBottomRight * 9), 8 * bottomRight + 6, 20);
    }
    // Render the falling piece unless it has just been placed.
    if ((gameState & 4) == 0)
    {
      paintBlock(g, pieceQueue[0], 1 + boardLeft + currentX, 1 + boardTop + currentY);
    }

    // Draw next pieces in modes 0 and 2.
    switch (GameScreen.gameMode)
    {
      case 0:
      case 2:
        paintBlock(g, pieceQueue[1], (GameEngine.canvasWidth - (2 + 10 * 7) >> 2) - 9, 2 + 28);
        paintBlock(g, pieceQueue[2], (GameEngine.canvasWidth - (2 + 10 * 7) >> 2) - 9, 2 + 28 + 27);
        paintBlock(g, pieceQueue[3], (GameEngine.canvasWidth - (2 + 10 * 7) >> 2) - 9, 2 + 28 + 27 + 27);
        break;
    }
  }

  /**
   * Paint a 2×2 tetromino block as 4 colour tiles.
   *
   * @param g graphics context.
   * @param block packed 16-bit piece descriptor.
   * @param x left pixel position.
   * @param y top pixel position.
   */
  private static void paintBlock(Graphics g, int block, int x, int y)
  {
    int tile0 = block >> 12 & 0x000F;
    int tile1 = block >> 8 & 0x000F;
    int tile2 = block >> 4 & 0x000F;
    int tile3 = block >> 0 & 0x000F;
    GameEngine.spriteSheets[0].draw(g, x, y, 8 * tile0, 20);
    GameEngine.spriteSheets[0].draw(g, x + 9, y, 8 * tile1, 20);
    GameEngine.spriteSheets[0].draw(g, x, y + 9, 8 * tile2, 20);
    GameEngine.spriteSheets[0].draw(g, x + 9, y + 9, 8 * tile3, 20);
  }

  private void spawnNewTetromino() /* Creating a piece of tetromino*/
  {
    int colorType1, colorType2;
    // Pick two different colour types; unavailable picks fall back to colour 0.
    do
    {
      // Needs at least one of colours 1..4 enabled: every disabled pick becomes 0, and the two
      // picks must differ.
      int pick = (random.nextInt() & 15) % 5;
      if (((availableColorBits >> pick) & 1) == 1)
      {
        colorType1 = pick;
      }
      else
      {
        colorType1 = 0;
      }
      pick = (random.nextInt() & 15) % 5;
      if (((availableColorBits >> pick) & 1) == 1)
      {
        colorType2 = pick;
      }
      else
      {
        colorType2 = 0;
      }
    }
    while (colorType1 == colorType2);

    int piece = 0;
    // Bit mask choosing which tiles take the first colour.
    int mask = 1 + ((random.nextInt() & 15) % 14);
    int specialIndex = -1;
    // Occasionally place a colour 5 or 6 block, if either is available.
    if ((random.nextInt() & 15) % 10 == 0 && (availableColorBits & 96) != 0)
    {
      specialIndex = (random.nextInt() & 15) % 4;
    }
    for (int i = 0; i < 4; i++)
    {
      // Tile 0 is shifted left three more times and ends in the top nibble (top-left); tile 3 ends
      // in the lowest (bottom-right). Mask bit i picks tile i.
      int shifted = piece << 4;
      if (i == specialIndex)
      {
        int color;
        do
        {
          int pick = 5 + (random.nextInt() & 15) % 2;
          if (((availableColorBits >> pick) & 1) == 1)
          {
            color = pick;
          }
          else
          {
            color = 0;
          }
        }
        while (color == 0);
        piece = shifted | color;
      }
      else if (((mask >> i) & 1) == 1)
      {
        piece = shifted | colorType1;
      }
      else
      {
        piece = shifted | colorType2;
      }
    }

    // Shift the queue and append the new piece at the tail.
    for (int i = 0; i < this.pieceQueueLength - 1; i++)
    {
      pieceQueue[i] = pieceQueue[i + 1];
    }

    pieceQueue[pieceQueueLength - 1] = piece;

    // The new piece occupies screen columns 3 and 4, rows 1 and 2.
    pieceCol = 3;
    pieceRow = 1;
    fallPercent = 0;
    fallTicks = 0;
  }

  private void updateLandingRows(int[] board)
  {
    // Bottom tiles land on the first filled cell of their column.
    landingRowBottomLeft = findLandingRow(board, pieceCol, pieceRow, 18);
    landingRowBottomRight = findLandingRow(board, pieceCol + 1, pieceRow, 18);

    // Top tiles land above the bottom tiles.
    landingRowTopLeft = findLandingRow(board, pieceCol, pieceRow, landingRowBottomLeft);
    landingRowTopRight = findLandingRow(board, pieceCol + 1, pieceRow, landingRowBottomRight);
  }

  /*
    Scans a column downwards from startRow until a filled cell or endRow
    is reached, and returns the row just above it.
   */
  private static int findLandingRow(int[] board, int col, int startRow, int endRow)
  {
    int row;
    // In an empty column the bottom tile lands on row 17 and the top tile on 16. If startRow is
    // itself filled or equals endRow, startRow - 1 is returned.
    for (row = startRow; row != endRow; row++)
    {
      // Stop at the first filled cell.
      if ((board[8 - col - 1 + row * 8] >> 4 & 1) != 0)
      {
        break;
      }
    }
    --row;
    return row;
  }

  private static int rotate(int curTetromino)
  {
    // Rotate the four tile colours of the 2×2 piece.
    return (curTetromino >> 4 & 0x000F) << 12 | (curTetromino >> 12 & 0x000F) << 8 | (curTetromino >> 0 & 0x000F) << 4 | (curTetromino >> 8 & 0x000F);
  }

  public final void addGarbageRow()
  {
    int pendingColumns = 0;
    // Count columns that already have a pending cell.
    for (int i = 0; i < pendingGarbage.length; i++)
    {
      if (pendingGarbage[i] != 0)
      {
        pendingColumns++;
      }
    }

    // Every column already has a pending cell.
    if (pendingColumns == 8)
    {
      return;
    }

    int col, newColor;
    do
    {
      col = (random.nextInt() & 15) % 8;
    } while (pendingGarbage[col] != 0);

    do
    {
      // Needs at least one of bits 0..6 set in availableColorBits.
      newColor = (random.nextInt() & 15) % 7;
    } while (((availableColorBits >> newColor) & 1) != 1);

    // Pending flag 16 plus the cell colour.
    pendingGarbage[col] = 16 | newColor;
    // Mark the board as dirty.
    gameState |= 8;
  }

  public final void speedUp(int interval)
  {
    // Flag 1 is what lets update start adding garbage at interval.
    gameState |= 1;
    garbageInterval = interval;
    GameScreen.addEffect(2, boardLeft + (5 * 7 + 1), boardTop + 40, 29, 0, 0, 1, 0);
    if (isPlayer)
    {
      GameEngine.playMusic(4, false);
      GameEngine.vibrate(300);
    }
  }

  public final boolean isSpeedUp()
  {
    if ((gameState & 1) != 0)
    {
      return true;
    }
    return false;
  }

  /* Whether a cell of row 2 was filled after the last chain ended. */
  public final boolean isDefeated()
  {
    if ((gameState & 32) != 0)
    {
      return true;
    }
    return false;
  }
}
