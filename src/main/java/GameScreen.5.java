import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
  private Cell[] cells;
  
  public static int frameCount;
  
  public static boolean advanced;
  
  public static boolean isPaused;
  
  public static boolean fastMode;
  
  public static byte bodyFontIndex;
  
  public static byte defaultPage;
  
  public static byte fontIndex;
  
  private int[][] edgeTypes;
  
  private int[][][] cellSprites;
  
  public static int gridRows;
  
  public static int boardBottom;
  
  public static int gridCols;
  
  public static int boardRight;
  
  public static boolean running = true;
  
  public static final int[] blockXOffsets;
  
  public static final int[] guideSlots;
  
  private int colorCount;
  
  private int[] groupSizes;
  
  private int levelNumber;
  
  private int groupLength;
  
  public static int linesPerPage;
  
  private int[][] cellCounts;
  
  public static int activeCount;
  
  public static int columnWidth;
  
  public static int hintCount;
  
  private int animCount;
  
  public static boolean isLocked;
  
  public static int rawMode;
  
  public static int cursorRow;
  
  public static int cursorCol;
  
  public static int lastIndex;
  
  public static int frameTick;
  
  public static int[] arrowFrames;
  
  public static int lastTick;
  
  public static int arrowFrameWidth;
  
  public static Image[] arrowImages;
  
  public static int[][] spriteFrames;
  
  private int[] frameOrder;
  
  public static int difficulty;
  
  private boolean fading;
  
  public static boolean finished;
  
  public static boolean gameOver;
  
  public static boolean hintsEnabled;
  
  private int areaHeight;
  
  private Image backBuffer;
  
  private int cursorDx;
  
  private int cursorDy;
  
  public static boolean hintShown;
  
  public static int[] cooldowns;
  
  public static int rowSpacing;
  
  public static boolean exitRequested;
  
  private int[][] digitTable;
  
  private int[] digitHeights;
  
  private Image[] blockImages;
  
  private int[] digitWidths;
  
  public static int comboCount;
  
  public static int pageIndex;
  
  private int labelWidth2;
  
  private int labelHeight;
  
  private int labelX;
  
  private String[] labelLines;
  
  private float scrollOffsetA;
  
  private float scrollOffsetB;
  
  private int[] freeEdges;
  
  public static Font2[] fonts;
  
  private static boolean pendingDraw;
  
  private int[][] cellIndex;
  
  private int introWidth;
  
  private static int screenHeight;
  
  private static int centerY;
  
  public int[] cellsA;
  
  public int[] cellsB;
  
  private int footerTop;
  
  private int activeSpriteIndex;
  
  public static int[] animFrames;
  
  public static int[] animDelays;
  
  private boolean[] isCellLocked;
  
  private boolean[] disabledFlags;
  
  public static int[] bonusTable;
  
  public static int cellTotal;
  
  public static boolean dead;
  
  public static boolean hidden;
  
  public static byte difficultyLevel;
  
  public static int highScore;
  
  private String hintText;
  
  public static int currentPage;
  
  public static int bonusBase;
  
  public static int pauseCount;
  
  private int[][] tileGrid;
  
  public static String[][] strings;
  
  private long accumulatedTime;
  
  private long nextSpawnTime;
  
  private long delayTime;
  
  private long introEnd;
  
  private static long idleSince;
  
  private byte[][] actionMatrix;
  
  private boolean isMirrored;
  
  private byte currentLevel;
  
  private int introX;
  
  private static int screenWidth;
  
  private static int centerX;
  
  private static int thirdWidth;
  
  private int[][] animStates;
  
  
  /**
   * Assigns each filled cell a shape code based on which of its four neighbours are filled, with
   * diagonal checks for some shapes. The array takes its size from grid, but the loops stop at
   * gridRows and gridCols, so grid must have at least that many rows and columns. grid[0] must
   * exist.
   */
  private void computeEdgeTypes(int[][] grid) {
    if (grid == null)
      return; 
    this.edgeTypes = new int[grid.length][(grid[0]).length];
    int row = 0;
    while (row < gridRows) {
      int col = 0;
      while (col < gridCols) {
        // -1 marks an empty cell, so readers can tell it apart from shape code 0.
        if (grid[row][col] == 0) {
          this.edgeTypes[row][col] = -1;
        } else if (isCellPositive(col - 1, row, grid)) {
          if (isCellPositive(col, row - 1, grid)) {
            if (isCellPositive(col + 1, row, grid)) {
              if (isCellPositive(col, row + 1, grid));
              this.edgeTypes[row][col] = 8;
            } else if (isCellPositive(col, row + 1, grid)) {
              this.edgeTypes[row][col] = 8;
            } else {
              this.edgeTypes[row][col] = 4;
            } 
          } else if (isCellPositive(col + 1, row, grid)) {
            if (isCellPositive(col, row + 1, grid)) {
              if (isCellPositive(col - 1, row - 1, grid)) {
                // Left, right and down are filled but up is not. The two upper diagonals then pick
                // between 7, 5, 6 and 1.
                this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 7 : 5;
              } else {
                this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 6 : 1;
              } 
            } else if (isCellPositive(col - 1, row - 1, grid)) {
              this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 7 : 5;
            } else {
              this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 6 : 1;
            } 
          } else if (isCellPositive(col, row + 1, grid)) {
            // Only left and down are filled. The upper-left diagonal picks 39 over 2.
            this.edgeTypes[row][col] = isCellPositive(col - 1, row - 1, grid) ? 39 : 2;
          } else {
            this.edgeTypes[row][col] = isCellPositive(col - 1, row - 1, grid) ? 41 : 10;
          } 
        } else if (isCellPositive(col, row - 1, grid)) {
          if (isCellPositive(col + 1, row, grid)) {
            if (isCellPositive(col, row + 1, grid)) {
              this.edgeTypes[row][col] = 8;
            } else {
              this.edgeTypes[row][col] = 3;
            } 
          } else if (isCellPositive(col, row + 1, grid)) {
            this.edgeTypes[row][col] = 8;
          } else {
            this.edgeTypes[row][col] = 12;
          } 
        } else if (isCellPositive(col + 1, row, grid)) {
          if (isCellPositive(col, row + 1, grid)) {
            // Only right and down are filled. The upper-right diagonal picks 38 over 0.
            this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 38 : 0;
          } else {
            this.edgeTypes[row][col] = isCellPositive(col + 1, row - 1, grid) ? 40 : 9;
          } 
        } else if (isCellPositive(col, row + 1, grid)) {
          this.edgeTypes[row][col] = 11;
        } else {
          this.edgeTypes[row][col] = 8;
        } 
        col++;
      } 
      row++;
    } 
  }
  
  /**
   * For every empty cell and for a one-cell ring around the board, records up to four overlay
   * sprite ids taken from the filled neighbours. cellCounts holds how many leading entries of each
   * sprite list are valid. Both arrays are two larger than the grid in each dimension to hold the
   * ring.
   */
  private void computeCellSprites(int[][] grid) {
    if (grid == null)
      return; 
    this.cellSprites = new int[grid.length + 2][(grid[0]).length + 2][10];
    this.cellCounts = new int[grid.length + 2][(grid[0]).length + 2];
    int row = 0;
    while (row < gridRows + 2) {
      int col = 0;
      while (col < gridCols + 2) {
        // the sprite grid has a one-cell border around the board
        int x = col - 1;
        int y = row - 1;
        // Only positions that are empty or off the board get sprites. Filled cells keep a count of
        // 0. For example, sprite column 0 maps to board x = -1, which always takes this branch.
        if (x < 0 || y < 0 || x >= gridCols || y >= gridRows || grid[y][x] == 0) {
          int count = 0;
          int[] sprites = this.cellSprites[row][col];
          if (isCellPositive(x - 1, y, grid)) {
            if (isCellPositive(x, y - 1, grid)) {
              if (isCellPositive(x + 1, y, grid)) {
                if (isCellPositive(x, y + 1, grid)) {
                  count++;
                  // When all four sides are filled, one combined sprite 17 replaces the edge and
                  // corner pieces.
                  sprites[0] = 17;
                } else {
                  count++;
                  sprites[0] = 13;
                  count++;
                  sprites[1] = 14;
                  count++;
                  sprites[2] = isCellPositive(x - 1, y + 1, grid) ? 35 : 23;
                  count++;
                  sprites[3] = isCellPositive(x + 1, y + 1, grid) ? 37 : 22;
                } 
              } else if (isCellPositive(x, y + 1, grid)) {
                count++;
                sprites[0] = 13;
                count++;
                sprites[1] = 15;
                count++;
                sprites[2] = isCellPositive(x + 1, y - 1, grid) ? 31 : 27;
                count++;
                sprites[3] = isCellPositive(x + 1, y + 1, grid) ? 33 : 29;
              } else {
                count++;
                sprites[0] = 13;
                count++;
                sprites[1] = isCellPositive(x - 1, y + 1, grid) ? 35 : 23;
                count++;
                sprites[2] = isCellPositive(x + 1, y - 1, grid) ? 31 : 27;
              } 
            } else if (isCellPositive(x + 1, y, grid)) {
              if (isCellPositive(x, y + 1, grid)) {
                count++;
                sprites[0] = 15;
                count++;
                sprites[1] = 16;
                count++;
                sprites[2] = isCellPositive(x - 1, y - 1, grid) ? 34 : 25;
                count++;
                sprites[3] = isCellPositive(x + 1, y - 1, grid) ? 36 : 24;
              } else {
                count++;
                sprites[0] = isCellPositive(x - 1, y - 1, grid) ? 34 : 25;
                count++;
                sprites[1] = isCellPositive(x - 1, y + 1, grid) ? 35 : 23;
                count++;
                sprites[2] = isCellPositive(x + 1, y - 1, grid) ? 36 : 24;
                count++;
                sprites[3] = isCellPositive(x + 1, y + 1, grid) ? 37 : 22;
              } 
            } else if (isCellPositive(x, y + 1, grid)) {
              count++;
              sprites[0] = 15;
              count++;
              sprites[1] = isCellPositive(x - 1, y - 1, grid) ? 34 : 25;
              count++;
              sprites[2] = isCellPositive(x + 1, y + 1, grid) ? 33 : 29;
            } else {
              count++;
              sprites[0] = isCellPositive(x - 1, y - 1, grid) ? 34 : 25;
              count++;
              sprites[1] = isCellPositive(x - 1, y + 1, grid) ? 35 : 23;
            } 
          } else if (isCellPositive(x, y - 1, grid)) {
            if (isCellPositive(x + 1, y, grid)) {
              if (isCellPositive(x, y + 1, grid)) {
                count++;
                sprites[0] = 14;
                count++;
                sprites[1] = 16;
                count++;
                sprites[2] = isCellPositive(x - 1, y - 1, grid) ? 30 : 26;
                count++;
                sprites[3] = isCellPositive(x - 1, y + 1, grid) ? 32 : 28;
              } else {
                count++;
                sprites[0] = 14;
                count++;
                sprites[1] = isCellPositive(x - 1, y - 1, grid) ? 30 : 26;
                count++;
                sprites[2] = isCellPositive(x + 1, y + 1, grid) ? 37 : 22;
              } 
            } else if (isCellPositive(x, y + 1, grid)) {
              count++;
              sprites[0] = isCellPositive(x - 1, y - 1, grid) ? 30 : 26;
              count++;
              sprites[1] = isCellPositive(x + 1, y - 1, grid) ? 31 : 27;
              count++;
              sprites[2] = isCellPositive(x - 1, y + 1, grid) ? 32 : 28;
              count++;
              sprites[3] = isCellPositive(x + 1, y + 1, grid) ? 33 : 29;
            } else {
              count++;
              sprites[0] = isCellPositive(x - 1, y - 1, grid) ? 30 : 26;
              count++;
              sprites[1] = isCellPositive(x + 1, y - 1, grid) ? 31 : 27;
            } 
          } else if (isCellPositive(x + 1, y, grid)) {
            if (isCellPositive(x, y + 1, grid)) {
              count++;
              sprites[0] = 16;
              count++;
              sprites[1] = isCellPositive(x - 1, y + 1, grid) ? 32 : 28;
              count++;
              sprites[2] = isCellPositive(x + 1, y - 1, grid) ? 36 : 24;
            } else {
              count++;
              sprites[0] = isCellPositive(x + 1, y - 1, grid) ? 36 : 24;
              count++;
              sprites[1] = isCellPositive(x + 1, y + 1, grid) ? 37 : 22;
            } 
          } else if (isCellPositive(x, y + 1, grid)) {
            count++;
            sprites[0] = isCellPositive(x - 1, y + 1, grid) ? 32 : 28;
            count++;
            sprites[1] = isCellPositive(x + 1, y + 1, grid) ? 33 : 29;
          } 
          // count always equals the number of sprite slots written, so 0 to 4.
          this.cellCounts[row][col] = count;
        } 
        col++;
      } 
      row++;
    } 
  }
  
  /**
   * Each rating is 0 to 3, so the total is at most 3 * cellTotal.
   */
  private final int countStars() {
    int total = 0;
    for (int index = 0; index < cellTotal; index++)
      total += getStarRating(index); 
    return total;
  }
  
  /**
   * Checks only the first cell of each group. A group counts as locked when that cell is locked.
   */
  private int countLockedPieces() {
    int total = 0;
    for (int index = 0; index < this.colorCount; index++) {
      Cell cell;
      if ((cell = this.cells[this.cellIndex[index][0]]).locked)
        total++; 
    } 
    return total;
  }
  
  // counts consecutively numbered sound resources with any supported extension
  private static int countSoundFiles(String prefix) {
    int index = 0;
    while (true) {
      // Stops at the first index that has none of the four extensions, so a gap ends the count.
      // With files 0, 1 and 3 present, the result is 2.
      if (GameUtil.loader.resourceSize(String.valueOf(prefix) + index + ".mid") <= 0 && GameUtil.loader.resourceSize(String.valueOf(prefix) + index + ".amr") <= 0 && GameUtil.loader.resourceSize(String.valueOf(prefix) + index + ".mp3") <= 0 && GameUtil.loader.resourceSize(String.valueOf(prefix) + index + ".wav") <= 0)
        break; 
      index++;
    } 
    return index;
  }
  
  /**
   * Returns null when no sprite is active. Otherwise returns the screen position of the active
   * cell plus the cursor offset, as {x, y}.
   */
  private int[] getCursorPosition() {
    if (this.activeSpriteIndex < 0)
      return null; 
    Cell cell = this.cells[this.activeSpriteIndex];
    int boardX = getBoardX();
    int boardY = getCenterY();
    int cellX = boardX + cell.x + cell.offsetX;
    int cellY = boardY + cell.y + cell.offsetY;
    int[] position;
    (position = new int[2])[0] = cellX + this.cursorDx;
    position[1] = cellY + this.cursorDy;
    return position;
  }
  
  private final int lineHeight(int style) {
    // Uses the bitmap digit height when a digit strip is loaded for this style, and the font
    // height otherwise.
    return (this.blockImages != null && this.blockImages[style] != null) ? this.digitHeights[style] : fonts[fontIndex].getHeight();
  }
  
  private final int measureText(String text, int style) {
    if (text == null)
      return 0; 
    int length;
    if ((length = text.length()) <= 0)
      return 0; 
    // Bitmap text: each glyph adds the fixed digit width, and every glyph after the first also
    // adds the spacing entry from digitTable. ':', '%' and 'm' share glyph 10 and '/' uses 11. Any
    // other character is treated as a digit. If a glyph falls outside the table, the previous
    // spacing is kept. For example, "12" measures 2 * width + table[2].
    if (this.blockImages != null && this.blockImages[style] != null) {
      int width = 0;
      int spacing = 0;
      for (int index = 0; index < length; index++) {
        char ch;
        int glyph;
        if ((ch = text.charAt(index)) == ':') {
          glyph = 10;
        } else if (ch == '%') {
          glyph = 10;
        } else if (ch == '/') {
          glyph = 11;
        } else if (ch == 'm') {
          glyph = 10;
        } else {
          glyph = ch - 48;
        } 
        if (glyph < (this.digitTable[style]).length)
          spacing = this.digitTable[style][glyph]; 
        width += this.digitWidths[style];
        if (index > 0)
          width += spacing; 
      } 
      return width;
    } 
    return fonts[fontIndex].stringWidth(text);
  }
  
  private final int countFlagged() {
    int total = 0;
    for (int i = cellTotal - 1; i >= 0; i--) {
      if (this.isCellLocked[i])
        total++; 
    } 
    return total;
  }
  
  // converts to 8-bit fixed point, shifting the magnitude so the sign is kept
  public static int toFixed(int value) {
    // Example: -3 becomes -768, the same magnitude as 3 becoming 768.
    return (value >= 0) ? (value << 8) : -(-value << 8);
  }
  
  private final int sumPieceSizes() {
    int total = 0;
    for (int index = 0; index < cellTotal; index++)
      total += this.cellsA[index]; 
    return total;
  }
  
  private int getStateTile(int state) {
    int tile = 0;
    switch (state) {
      case 0:
        tile = 13;
        break;
      case 1:
        tile = 14;
        break;
      case 2:
        if (hintsEnabled) {
          // Tile 0 appears only when a next entry exists and is either flagged or advanced mode is
          // on. The bound check keeps comboCount + 1 inside disabledFlags.
          if (comboCount + 1 < cellTotal && (this.disabledFlags[comboCount + 1] || advanced)) {
            tile = 0;
            break;
          } 
          tile = 12;
          break;
        } 
        tile = 12;
        break;
      case 3:
        tile = 12;
        break;
    } 
    return tile;
  }
  
  private final int mapKeyToAction(int keyIndex) {
    // Action codes sit in the current level's row, starting at column 4. Any code not mapped below
    // returns -1.
    byte code = this.actionMatrix[this.currentLevel][4 + keyIndex];
    if (this.isMirrored) {
      switch (this.currentLevel) {
        case 0:
          switch (code) {
            case 1:
              return 9;
            case 2:
              return 0;
            case 7:
              return 13;
            case 9:
              return 7;
            case 11:
              return 12;
            case 22:
              return 14;
            case 23:
              return 11;
          } 
          break;
      } 
    } else {
      switch (this.currentLevel) {
        case 0:
          switch (code) {
            case 5:
              return 2;
            case 12:
              return 1;
            case 13:
              return 3;
            case 18:
              return 0;
            case 27:
              return 4;
            case 28:
              return 5;
            case 38:
              return 6;
            case 7:
              return 7;
            case 20:
              return 16;
            case 29:
              return 15;
          } 
          break;
        case 1:
          switch (code) {
            case 4:
              return 7;
            case 8:
              return 9;
            case 9:
              return 10;
            case 25:
              return 11;
            case 32:
              return 1;
          } 
          break;
      } 
    } 
    return -1;
  }
  
  /**
   * Returns null for any screen number outside 0 to 7.
   */
  private static String getOutcomeName(int screen) {
    switch (screen) {
      case 0:
        return "win";
      case 1:
        return "lose";
      case 2:
        return "load";
      case 3:
        return "help";
      case 4:
        return "about";
      case 5:
        return "level";
      case 6:
        return "score";
      case 7:
        return "statistic";
    } 
    return null;
  }
  
  /**
   * A value of 0 means no result, so it rates 0. Otherwise lower is better: 45 gives 3 stars, 75
   * gives 2, 120 gives 1, and 150 or more gives 0.
   */
  private final int getStarRating(int index) {
    if (this.cellsB[index] == 0)
      return 0; 
    if (this.cellsB[index] < 60)
      return 3; 
    if (this.cellsB[index] < 90)
      return 2; 
    if (this.cellsB[index] < 150)
      return 1; 
    return 0;
  }
  
  private static int getBoardX() {
    // Subtraction binds tighter than the shift, so this centres the board horizontally. A 240-wide
    // screen with a 200-wide board gives 20.
    return screenWidth - boardRight >> 1;
  }
  
  private int getCenterY() {
    // Centres the board in the space below footerTop. footerTop 40, height 320 and board height
    // 200 give 40 + 40 = 80.
    return this.footerTop + (screenHeight - this.footerTop - boardBottom >> 1);
  }
  
  public static int findLastLoaded(int index) {
    // Walks down to the nearest font whose image is loaded. Index 0 is returned even if its image
    // is missing.
    for (; index > 0 && (fonts[index]).image == null; index--);
    return index;
  }
  
  private final int countHighlighted() {
    int total = 0;
    for (int i = cellTotal - 1; i >= 0; i--) {
      if (this.disabledFlags[i])
        total++; 
    } 
    return total;
  }
  
  private static int pickLevel(int value, int shift) {
    // Shifts the magnitude so negative values round toward zero. Here -300 >> 8 gives -1, where a
    // plain arithmetic shift would give -2.
    return (value >= 0) ? (value >> shift) : -(-value >> shift);
  }
  
  public static int toIntFromFixed(int value) {
    // Inverse of toFixed, rounding toward zero. 768 gives 3 and -770 gives -3.
    return (value >= 0) ? (value >> 8) : -(-value >> 8);
  }
  
  private static int calcBonusTotal() {
    int total = 0;
    // Equivalent to currentPage * linesPerPage + bonusBase. It is 0 plus bonusBase when
    // currentPage is 0 or negative.
    for (int page = 0; page < currentPage; page++)
      total += linesPerPage; 
    return total + bonusBase;
  }
  
  private static int computeStepCount(int index) {
    int step = 1;
    int position = 0;
    int remaining = cooldowns[index];
    while (remaining > 0) {
      remaining -= rowSpacing;
      if ((position += step) >= 2) {
        step = -step;
        position += step << 1;
      } 
    } 
    return position;
  }
  
  /**
   * Formats the time as mm:ss, with minutes wrapping at 60. For example, 3725000 ms is 3725 s,
   * which gives 5 seconds and 62 % 60 = 2 minutes, so "02:05". The digits are also stored in
   * animFrames and animDelays, which need at least two slots each.
   */
  private static String formatTime(long millis) {
    int totalSeconds = (int)(millis / 1000L);
    int seconds = totalSeconds % 60;
    int wholeMinutes = totalSeconds - seconds;
    int withinHour = wholeMinutes % 3600;
    int minutes = withinHour / 60;
    animFrames[1] = minutes % 10;
    animFrames[0] = minutes / 10;
    animDelays[1] = seconds % 10;
    animDelays[0] = seconds / 10;
    StringBuffer stringBuffer;
    (stringBuffer = new StringBuffer()).append(animFrames[0]);
    stringBuffer.append(animFrames[1]);
    stringBuffer.append(":");
    stringBuffer.append(animDelays[0]);
    stringBuffer.append(animDelays[1]);
    return stringBuffer.toString();
  }
  
  /**
   * Matches a pair in either order on fields 4 and 5, and returns the first match or -1.
   */
  private int findPairIndex(int first, int second) {
    for (int i = 0; i < this.animCount; i++) {
      int[] state;
      if ((state = this.animStates[i])[4] == first && state[5] == second)
        return i; 
      if (state[4] == second && state[5] == first)
        return i; 
    } 
    return -1;
  }
  
  private final void resetGame() {
    // Play state is reset before the dead flag is set and the state is saved, so the save reflects
    // the cleared play.
    resetPlay();
    dead = true;
    pendingDraw = false;
    saveState((byte)3);
    clearBoard();
  }
  
  public final void hideNotify() {
    hidden = true;
    pauseCount = 1;
    initCounters();
    // Only acts while a draw is pending and play has neither finished nor ended. An exit is
    // requested only when input is not suspended.
    if (pendingDraw && !finished && !gameOver) {
      idleSince = 0L;
      if (!InputHandler.isSuspended()) {
        exitRequested = true;
        pendingDraw = false;
      } 
    } 
  }
  
  public static final String getExtraInfo() {
    return "";
  }
  
  public static final int getHighScore() {
    return highScore;
  }
  
  private void buildSpacing() {
    loadLoadImage();
    int height = this.areaHeight;
    this.backBuffer = null;
    // Builds a ramp from height / 3 upward and then mirrors it back down. There are normally 12
    // entries, or 2 * step when height / 3 is under 6. With height 90 the ramp runs 30, 35, ...,
    // 60 and then descends 55, 50, and so on.
    int step = height / 3;
    int base = height / 3;
    int count = 12;
    int half = 6;
    if (6 > step) {
      half = step;
      count = step << 1;
    } 
    this.frameOrder = new int[count];
    int index;
    for (index = 0; index <= half; index++)
      this.frameOrder[index] = base + index * (step / half); 
    // the second half mirrors the first
    int mirror = half - 1;
    while (index < count) {
      this.frameOrder[index] = this.frameOrder[mirror];
      index++;
      mirror--;
    } 
  }
  
  private void resetTimer() {
    this.accumulatedTime = 0L;
    // The first spawn comes after a random delay between 10000 and 15000 time units.
    this.nextSpawnTime = GameUtil.randomInt(10000, 15000);
  }
  
  private void startLevelIntro() {
    this.fading = true;
    this.delayTime = this.introEnd;
    this.hintText = String.valueOf(strings[4][0]) + " " + Integer.toString(this.levelNumber);
    int i = findLastLoaded(fontIndex);
    int j = fonts[i].getHeight();
    // The intro width is the smaller screen side minus two line heights, and its height is three
    // line heights.
    this.introX = (screenWidth < screenHeight ? screenWidth : screenHeight) - (j << 1);
    this.introWidth = j + (j << 1);
    this.scrollOffsetA = this.introWidth;
    this.scrollOffsetB = 0.0F;
  }
  
  private void onSizeChanged() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    thirdWidth = screenWidth / 3;
    // The static centre and size values feed all later layout, so they must be set before
    // initOptions runs.
    GameUtil.setScreenSize(this, screenWidth, screenHeight);
    initOptions();
  }
  
  private final void layoutHeader() {
    if (!isSpecialState())
      return; 
    int textIndex = 0;
    if (this.isMirrored) {
      switch (this.currentLevel) {
        case 6:
          textIndex = 1;
          break;
        case 8:
          textIndex = 2;
          break;
        case 21:
          textIndex = 3;
          break;
        case 24:
          textIndex = 5;
          break;
        case 26:
          textIndex = 6;
          break;
      } 
    } else {
      switch (this.currentLevel) {
        case 3:
          textIndex = 2;
          break;
        case 23:
          textIndex = 4;
          break;
      } 
    } 
    int font = findLastLoaded(defaultPage);
    int minSide;
    // Wrap width is the smaller side minus one eighth. A 240-pixel side gives 210.
    int maxWidth = (minSide = screenWidth < screenHeight ? screenWidth : screenHeight) - (minSide >> 3);
    String str = strings[5][textIndex];
    this.labelLines = GameUtil.loader.wrapText(str, fonts[font], maxWidth, true);
    int height = fonts[font].getHeight();
    int spacing = fonts[font].lineSpacing;
    // n lines with spacing only between them: n * (height + spacing) - spacing.
    int textHeight = this.labelLines.length * (height + spacing) - spacing;
    this.labelX = maxWidth;
    this.labelWidth2 = fonts[font].stringWidth("00");
    // The label box is padded above and below by the width of "00".
    this.labelHeight = textHeight + (this.labelWidth2 << 1);
  }
  
  /**
   * Collects the cells of a group whose neighbour one step in direction (dx, dy) is not part of
   * the same group. These are the group's leading edge for that direction. freeEdges has a fixed
   * capacity of 80, so a group must not exceed that size. groupLength holds the number collected.
   */
  private void collectFreeEdges(int group, int dx, int dy) {
    if (this.freeEdges == null)
      this.freeEdges = new int[80]; 
    this.groupLength = 0;
    for (int i = 0; i < this.groupSizes[group]; i++) {
      Cell cell = this.cells[this.cellIndex[group][i]];
      int covered = 0;
      for (int k = 0; k < this.groupSizes[group]; k++) {
        if (i != k) {
          Cell other = this.cells[this.cellIndex[group][k]];
          if (cell.gridX + dx == other.gridX && cell.gridY + dy == other.gridY) {
            covered = 1;
            break;
          } 
        } 
      } 
      if (covered == 0)
        this.freeEdges[this.groupLength++] = this.cellIndex[group][i]; 
    } 
  }
  
  private static void applyDifficulty() {
    if (fonts == null)
      return; 
    int index = 0;
    while (index < 1) {
      // Character spacing is tightened by difficultyLevel. Line spacing is always 3.
      if (fonts[index] != null)
        switch (difficultyLevel) {
          case 0:
          case 4:
            (fonts[index]).charSpacing = -3;
            (fonts[index]).lineSpacing = 3;
            break;
          case 3:
            (fonts[index]).charSpacing = -4;
            (fonts[index]).lineSpacing = 3;
            break;
          case 5:
            (fonts[index]).charSpacing = -7;
            (fonts[index]).lineSpacing = 3;
            break;
          default:
            (fonts[index]).charSpacing = 0;
            (fonts[index]).lineSpacing = 3;
            break;
        }  
      index++;
    } 
  }
}
