import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game screen: loads the level map, fonts and the images drawn on top of the board. */
public final class GameScreen extends BaseCanvas implements Runnable {
  public static int currentMode;
  public static int tileHeight;
  public static int tileWidth;
  public static boolean started;
  public static boolean finished;
  public static byte bodyFontIndex;
  public static byte fontIndex;
  public static byte defaultFontIndex;
  public static int mapRows;
  public static int mapHeight;
  public static int mapColumns;
  public static int mapWidth;
  public static boolean initialized = false;
  public static boolean loaded;
  public static final int[] ENCODED_BACKGROUND_PREFIX;
  public static final int[] ENCODED_LAYER_PREFIX;
  public static final int[] ENCODED_SIZE_TABLE_FILE;
  public static final int[] ENCODED_LEVELS_FILE;
  public static final int[] ENCODED_PANEL_IMAGE;
  public static final int[] ENCODED_OVERLAY_IMAGE;
  public static final int[] ENCODED_SPLASH_PREFIX;
  public static final int[] ENCODED_LAYER_SUFFIX;
  public static final int[] ENCODED_TEXT_FILE;
  private int digitCount;
  private int digitFontCount;
  private int cellDataSize;
  public static int backgroundCount;
  private int highlightCount;
  private int visitedCount;
  public static int tickCount;
  public static int[][] layerTileSets;
  public static int selectedIndex;
  public static boolean dirty;
  private static boolean textLoadFailed;
  public static boolean running;
  public static boolean backdropEnabled;
  public static boolean reloading;
  private int panelOffset;
  private float[] splashWidths;
  private int[][] digitSpacing;
  private int[] digitHeights;
  private Image[] digitImages;
  private int[] digitWidths;
  public static int currentLevel;
  private int layerIndex;
  public static int backgroundIndex;
  private int borderSize;
  public static int iconSize;
  public static boolean limitedMode;
  private int[] visitedLevels;
  public static boolean menuVisible;
  public static BitmapFont[] fonts;
  private Image backgroundImage;
  public static Font systemFont;
  public static long startTime;
  public Graphics graphics;
  public static int frameCount;
  public static boolean repaintNeeded;
  public static String message;
  private static int screenHeight;
  private static int splashWidth;
  public int[] primaryValues;
  public int[] secondaryValues;
  public static long lastTime;
  public static int[] scores;
  public static int[] records;
  public static int score;
  public static int[] levelStates;
  public static boolean musicEnabled;
  public static boolean vibrationEnabled;
  public int[] levelStars;
  public int menuItemHeight;
  public int menuItemWidth;
  public int[] effectHeights;
  public Image[] effectImages;
  public int[] effectWidths;
  public static long pausedAt;
  private int[] backdropFrame;
  public int backdropHeight;
  public int backdropThird;
  private Image backdropImage;
  public int backdropWidth;
  public static int combo;
  public static boolean gameOver;
  public static int[] bonusValues;
  private int menuButtonRows;
  private int menuButtonColumns;
  private int[] menuButtonFrame;
  private int menuButtonHeight;
  private Image menuButtonImage;
  private int menuButtonWidth;
  public static int levelCount;
  private int margin;
  private int visitLimit;
  public static int maxTextWidth;
  private int spacing;
  private Image panelImage;
  private Image overlayImage;
  private Image[] splashImages;
  public static int padding;
  public static int charWidth;
  public static byte screenClass;
  public static byte nextState;
  public static byte loadingState;
  public Image[] popupImages;
  public int popupHeight;
  public int popupWidth;
  private int buttonRows;
  private int buttonColumns;
  private int[] buttonFrame;
  public int buttonHeight;
  public int buttonWidth;
  public static Image scrollBody;
  public static int rowHeight;
  public static int rowWidth;
  public Image[] buttonImages;
  private int lineGap;
  private int[] scrollFrame;
  private int scrollStep;
  public static Image[] scrollImages;
  private int scrollRows;
  private int scrollColumns;
  private int scrollHeight;
  private int scrollWidth;
  private int starRows;
  private int starColumns;
  private int[] starFrame;
  private int starHeight;
  public static Image starImage;
  private Image bottomStarImage;
  private int bottomStarRows;
  private int bottomStarColumns;
  private int[] bottomStarFrame;
  private int bottomStarHeight;
  private int bottomStarWidth;
  private int starWidth;
  private int[][] layerSets;
  private int[] customLayer;
  private Image[] softKeyImages;
  public int softKeyHeight;
  public int softKeyWidth;
  public static boolean suspended;
  public static int[] sizeOffsets;
  public static int[] sizeScales;
  public static int[] sizeWidths;
  public static int[] sizeHeights;
  public static Image[] layerImages;
  public static int[] sizeExtras;
  public static int[] sizeMarginsX;
  public static int[] sizeMarginsY;
  private Image starBurstImage;
  private int starBurstRows;
  private int starBurstColumns;
  private int[] starBurstFrame;
  private int[][] cellBounds;
  private int statisticIconRows;
  private int statisticIconColumns;
  private int[] statisticIconFrame;
  private Image statisticImage;
  private int statisticIconHeight;
  private Image statisticIconImage;
  private int statisticIconWidth;
  public static String[][] texts;
  private static int screenWidth;
  private int[][] cellData;
  private int[] highlightRows;
  private int[] highlightColumns;
  private int[] highlightFrameCount;
  private int[][] highlightFrames;
  private int[] highlightHeights;
  private Image[] highlightImages;
  private int[] highlightWidths;

  /**
   * The digit strip holds digitCount glyphs side by side, so the glyph width is the image width
   * divided by digitCount. The first font file has no numeric suffix, and later fonts are numbered
   * from 2.
   */
  private final void loadDigitFonts() {
    if (shouldSkipLoading()) {
      return;
    }
    digitImages = new Image[digitFontCount];
    digitWidths = new int[digitFontCount];
    digitHeights = new int[digitFontCount];
    digitSpacing = new int[digitFontCount][digitCount];
    for (int font = 0; font < digitFontCount; font++) {
      String suffix = Integer.toString(font + 1);
      if (font == 0) {
        suffix = "";
      }
      try {
        try {
          digitImages[font] = Util.loadImage("cifri" + suffix);
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        freeMemory();
        digitImages[font] = null;
      }
      if (digitImages[font] != null) {
        digitWidths[font] = digitImages[font].getWidth() / digitCount;
        digitHeights[font] = digitImages[font].getHeight();
        for (int digit = 0; digit < digitCount; digit++) {
          // Only font 0 gets negative spacing, which overlaps its glyphs. The other fonts keep a
          // spacing of 0.
          switch (font) {
            case 0:
              switch (screenClass) {
                case 0:
                  digitSpacing[font][digit] = -2;
                  continue;
                case 1:
                case 2:
                  digitSpacing[font][digit] = -1;
                  continue;
                default:
                  digitSpacing[font][digit] = -2;
                  continue;
              }
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * When there is more than one background, the index is nudged off the previous one, then clamped
   * back into the range 0 to backgroundCount - 1.
   */
  private void loadRandomBackground() {
    if (shouldSkipLoading()) {
      return;
    }
    if (backgroundCount == 0) {
      return;
    }
    int previous = backgroundIndex;
    backgroundIndex = Util.random(0, backgroundCount - 1);
    // avoid showing the same background twice in a row
    if (backgroundCount > 1 && backgroundIndex == previous) {
      backgroundIndex++;
    }
    if (backgroundIndex >= backgroundCount) {
      backgroundIndex = backgroundCount - 1;
    }
    String name = Util.decode(ENCODED_BACKGROUND_PREFIX) + backgroundIndex + ".jpg";
    try {
      backgroundImage = Util.loadPhoto(name);
      backgroundImage = scaleToScreen(backgroundImage);
    } catch (Exception e) {
      return;
    } catch (OutOfMemoryError e) {
      freeMemory();
    }
  }

  /**
   * Fonts equal to the default font index are not loaded here.
   */
  private void loadFonts(boolean loadBody, boolean loadText) {
    if (shouldSkipLoading()) {
      return;
    }
    if (loadBody && bodyFontIndex != defaultFontIndex) {
      try {
        fonts[bodyFontIndex].image = Util.loadImage("fnt" + bodyFontIndex);
      } catch (OutOfMemoryError e) {
        freeMemory();
      }
    }
    if (loadText && fontIndex != defaultFontIndex) {
      try {
        fonts[fontIndex].image = Util.loadImage("fnt" + fontIndex);
        return;
      } catch (OutOfMemoryError e) {
        freeMemory();
        return;
      }
    }
  }

  /**
   * A level index past the last level is clamped back to the last level, and the ending is shown
   * instead of loading.
   */
  private final void startLevel() {
    if (currentLevel >= levelCount) {
      currentLevel = levelCount - 1;
      showEnding();
      return;
    }
    // In limited mode, each distinct level entered is counted once. When the count passes
    // visitLimit, the limit screen is shown and the level is not loaded.
    if (limitedMode) {
      if (visitedCount <= visitLimit) {
        int isNew = 1;
        for (int i = 0; i < visitedCount; i++) {
          if (visitedLevels[i] == currentLevel) {
            isNew = 0;
            break;
          }
        }
        if (isNew != 0) {
          if (visitedCount < visitedLevels.length) {
            visitedLevels[visitedCount] = currentLevel;
          }
          visitedCount++;
        }
      }
      if (visitedCount > visitLimit) {
        showLimitReached();
        return;
      }
    }
    // Large images are released and garbage is collected before the level assets load, so that
    // memory is free for them.
    setState((byte) 0);
    resetLevel();
    clearEffects();
    layerImages = null;
    splashImages = null;
    softKeyImages = null;
    menuButtonImage = null;
    backgroundImage = null;
    popupImages = null;
    collectGarbage();
    setLoadingSteps(10);
    loadingState = 2;
    for (int i = 0; i < 1; i++) {
      advanceLoading(1);
    }
    collectGarbage();
    resetScore();
    // The level map must load before the other assets, because it sets mapWidth and mapHeight and
    // allocates cellData.
    loadLevelMap();
    resetCounters();
    advanceLoading(1);
    loadTerrain(false);
    advanceLoading(1);
    loadFirstLayer(false);
    advanceLoading(1);
    loadHighlights();
    advanceLoading(1);
    loadSoftKeys();
    advanceLoading(1);
    loadMenuButtons();
    advanceLoading(1);
    loadButtons(false);
    advanceLoading(1);
    loadEffects(2, 0);
    advanceLoading(1);
    loadDigitFonts();
    advanceLoading(1);
    prepareLevel();
    loadStarBurst();
    // Play only starts running if the game is not suspended at the end of loading.
    running = !suspended;
    advanceLoading(1);
    resetCamera();
    resetBonuses();
    Util.random(0, 2);
    nextState = 2;
    loadingState = -1;
    long now = System.currentTimeMillis();
    // The first frame is scheduled 100 ms after now.
    scheduleFrame(now + 100L, now);
  }

  /**
   * Effect slots are indexed by effect id (0 to 7) and persist across calls. Each kind loads only
   * its own ids, and variant matters only for kinds that aren't listed.
   */
  private void loadEffects(int kind, int variant) {
    if (effectImages == null) {
      effectImages = new Image[8];
      effectWidths = new int[8];
      effectHeights = new int[8];
    }
    int count = 0;
    int[] ids = new int[8];
    switch (kind) {
      case 1:
        count++;
        ids[0] = 3;
        count++;
        ids[1] = 4;
        break;
      case 2:
        count++;
        ids[0] = 0;
        break;
      case 5:
        count++;
        ids[0] = 2;
        break;
      case 6:
        count++;
        ids[0] = 5;
        break;
      case 9:
        count++;
        ids[0] = 7;
        break;
      default:
        if (variant == 1) {
          count++;
          ids[0] = 6;
        }
        break;
    }
    for (int i = 0; i < count; i++) {
      int id = ids[i];
      String name = effectImageName(id);
      try {
        try {
          effectImages[id] = Util.loadImage(name);
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
      }
      if (effectImages[id] != null) {
        effectWidths[id] = effectImages[id].getWidth();
        effectHeights[id] = effectImages[id].getHeight();
      }
    }
  }

  /**
   * Each level is stored as 80 bytes, one per cell of an 8 x 10 map, so level n starts at byte n *
   * 80. For example, level 3 starts at offset 240. The cell values are Java bytes, so they are
   * signed and range from -128 to 127.
   */
  private final void loadLevelMap() {
    byte[] data = Util.resources.readBytes(Util.decode(ENCODED_LEVELS_FILE), -1);
    int offset = 0;
    mapColumns = 8;
    mapRows = 10;
    for (int i = 0; i < currentLevel; i++) {
      offset += 80;
    }
    int[][] map = new int[mapRows][mapColumns];
    for (int row = 0; row < mapRows; row++) {
      for (int col = 0; col < mapColumns; col++) {
        map[row][col] = data[offset++];
      }
    }
    // on a landscape screen the map is transposed
    if (screenWidth > screenHeight) {
      int[][] transposed = new int[mapColumns][mapRows];
      for (int row = 0; row < mapColumns; row++) {
        for (int col = 0; col < mapRows; col++) {
          transposed[row][col] = map[col][row];
        }
      }
      map = transposed;
      int columns = mapColumns;
      mapColumns = mapRows;
      mapRows = columns;
    }
    // The pixel size of the map follows from the tile size set by applyScreenClass. With the
    // default 20-pixel tiles in portrait, this is 8 * 20 = 160 wide and 10 * 20 = 200 high.
    mapWidth = mapColumns * tileWidth;
    mapHeight = mapRows * tileHeight;
    initMapTiles(map);
    initMapObjects(map);
    initMapFlags(map);
    // There is one cellData entry per map cell, each cellDataSize ints long. The entries are
    // allocated fresh for every level.
    cellData = new int[mapColumns * mapRows][cellDataSize];
  }

  private void loadBackdrop() {
    if (!backdropEnabled) {
      return;
    }
    try {
      try {
        backdropImage = Util.loadImage("podlozhka");
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
    }
    if (backdropImage != null && backdropFrame == null) {
      // The backdrop is a strip of 9 frames in one row. backdropThird is one third of the frame
      // height.
      backdropFrame = frameSize(backdropImage, 9, 1);
      backdropWidth = backdropFrame[0];
      backdropHeight = backdropFrame[1];
      backdropThird = backdropHeight / 3;
    }
  }

  /**
   * Only the first tile id of the chosen layer set is loaded, and it goes into slot 0.
   */
  private void loadFirstLayer(boolean custom) {
    if (layerImages == null) {
      layerImages = new Image[20];
    }
    String prefix = Util.decode(ENCODED_LAYER_PREFIX);
    int[] layer = custom ? customLayer : layerSets[layerIndex];
    int first = layer[0];
    try {
      layerImages[0] = Util.loadImage(prefix + first + Util.decode(ENCODED_LAYER_SUFFIX));
    } catch (Exception e) {
      return;
    } catch (OutOfMemoryError e) {
    }
  }

  private final void loadMenuButtons() {
    if (shouldSkipLoading()) {
      return;
    }
    String name = "gl_menu_knp";
    try {
      try {
        menuButtonImage = Util.loadImage(name);
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      freeMemory();
      menuButtonImage = null;
    }
    if (menuButtonImage != null && menuButtonFrame == null) {
      menuButtonFrame = frameSize(menuButtonImage, menuButtonColumns, menuButtonRows);
      menuButtonWidth = menuButtonFrame[0];
      menuButtonHeight = menuButtonFrame[1];
    }
  }

  private final void loadPanel() {
    if (shouldSkipLoading()) {
      return;
    }
    if (panelImage == null) {
      try {
        panelImage = Util.loadImage(Util.decode(ENCODED_PANEL_IMAGE));
      } catch (OutOfMemoryError e) {
        freeMemory();
      }
    }
    if (panelImage != null) {
      // The panel offset depends on softKeyHeight, so the soft keys must be loaded first for this
      // to use their size.
      panelOffset = offsetFor(softKeyHeight);
    }
  }

  /**
   * With lastOnly, only image index 2 is loaded. Otherwise indexes 0 and 1 are loaded. Running out
   * of memory drops the whole array.
   */
  private final void loadSplashImages(boolean lastOnly) {
    if (shouldSkipLoading()) {
      return;
    }
    splashImages = new Image[3];
    splashWidths = new float[3];
    int start = lastOnly ? 2 : 0;
    int count = lastOnly ? 1 : 2;
    for (int i = start; i < start + count; i++) {
      try {
        splashImages[i] = Util.loadImage(Util.decode(ENCODED_SPLASH_PREFIX) + (i + 1));
      } catch (OutOfMemoryError e) {
        freeMemory();
        splashImages = null;
      }
      if (splashImages != null && splashImages[i] != null) {
        if (i == 2) {
          splashWidths[i] = splashWidth;
        } else {
          splashWidths[i] = screenWidth;
        }
      }
      // images wider than the screen are scaled down to the screen width
      if (splashImages != null && splashImages[i] != null && splashImages[i].getWidth() > screenWidth) {
        try {
          // The image is scaled to the screen width and keeps its aspect ratio. For example, a 480
          // x 200 image on a 240-pixel screen becomes 240 x 100.
          splashImages[i] = Util.resize(splashImages[i], 0, 0, splashImages[i].getWidth(), splashImages[i].getHeight(), screenWidth,
              splashImages[i].getHeight() * screenWidth / splashImages[i].getWidth(), 0, true, true);
        } catch (OutOfMemoryError e) {
          freeMemory();
        }
      }
    }
  }

  /**
   * Only the scale of record 1 picks the screen class, so the size table must hold at least two
   * records. The fonts must already be loaded, because charWidth is measured with the default
   * font. Any scale not listed below falls back to class 0.
   */
  private final void applyScreenClass() {
    if (sizeScales[1] == 12) {
      screenClass = 2;
    } else if (sizeScales[1] == 16) {
      screenClass = 1;
    } else if (sizeScales[1] == 36) {
      screenClass = 3;
    } else if (sizeScales[1] == 48) {
      screenClass = 4;
    } else if (sizeScales[1] == 72) {
      screenClass = 5;
    } else {
      screenClass = 0;
    }
    switch (screenClass) {
      case 1:
        iconSize = 20;
        tileHeight = 21;
        tileWidth = 21;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 2;
        lineGap = 1;
        borderSize = 1;
        spacing = 3;
        margin = 6;
        break;
      case 2:
        iconSize = 14;
        tileHeight = 16;
        tileWidth = 16;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 1;
        lineGap = 0;
        borderSize = 1;
        spacing = 2;
        margin = 5;
        break;
      case 3:
        iconSize = 45;
        tileHeight = 45;
        tileWidth = 45;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 5;
        lineGap = 2;
        borderSize = 3;
        spacing = 4;
        margin = 9;
        break;
      case 4:
        iconSize = 55;
        tileHeight = 59;
        tileWidth = 59;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 6;
        lineGap = 3;
        borderSize = 4;
        spacing = 4;
        margin = 9;
        break;
      case 5:
        iconSize = 70;
        tileHeight = 96;
        tileWidth = 96;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 6;
        lineGap = 4;
        borderSize = 6;
        spacing = 5;
        margin = 10;
        break;
      default:
        iconSize = 32;
        tileHeight = 20;
        tileWidth = 20;
        charWidth = fonts[defaultFontIndex].stringWidth("0");
        padding = 3;
        lineGap = 2;
        borderSize = 2;
        spacing = 3;
        margin = 8;
        break;
    }
    updateMetrics();
  }

  private final void loadPopup() {
    if (shouldSkipLoading()) {
      return;
    }
    popupImages = new Image[2];
    String prefix = "/pu";
    for (int i = 0; i < 2; i++) {
      try {
        popupImages[i] = Util.loadImage(prefix + i);
      } catch (OutOfMemoryError e) {
        freeMemory();
      }
      // If either popup image is missing, the whole popup set is dropped. Image 1 is a strip of 3
      // frames.
      if (popupImages[i] == null) {
        popupImages = null;
        return;
      }
      switch (i) {
        case 1:
          popupWidth = popupImages[i].getWidth() / 3;
          popupHeight = popupImages[i].getHeight();
          break;
        default:
          break;
      }
    }
  }

  private static void loadScrollBody() {
    if (scrollBody != null) {
      return;
    }
    try {
      scrollBody = Util.loadImage("scroll_body");
      return;
    } catch (OutOfMemoryError e) {
      return;
    }
  }

  private final void loadButtons(boolean all) {
    int fontHeight = fonts[defaultFontIndex].height();
    // The default row size is three font heights, for example 3 * 12 = 36. It is set before the
    // skip check, so rows have a size even when no button images are loaded.
    rowWidth = (fontHeight << 1) + fontHeight;
    rowHeight = rowWidth;
    if (shouldSkipLoading()) {
      return;
    }
    buttonImages = new Image[4];
    int count = all ? 4 : 2;
    for (int i = 0; i < count; i++) {
      try {
        try {
          buttonImages[i] = Util.loadImage("knp_l" + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        freeMemory();
      }
      // Only the second button image defines the frame size. The other images are assumed to share
      // its layout.
      if (buttonImages[i] != null && i == 1) {
        buttonFrame = frameSize(buttonImages[i], buttonColumns, buttonRows);
        buttonWidth = buttonFrame[0];
        buttonHeight = buttonFrame[1];
        rowWidth = buttonWidth;
        // The row height adds one eighth and the menu item height adds one quarter. For example, a
        // 40-pixel button gives rows of 45 and menu items of 50.
        rowHeight = buttonHeight + (buttonHeight >> 3);
        menuItemWidth = buttonWidth;
        menuItemHeight = buttonHeight + (buttonHeight >> 2);
      }
    }
  }

  private void loadScrollBar() {
    if (shouldSkipLoading()) {
      return;
    }
    String prefix = "prokrutka_";
    scrollImages = new Image[2];
    for (int i = 0; i < 2; i++) {
      try {
        try {
          scrollImages[i] = Util.loadImage(prefix + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        freeMemory();
      }
      if (scrollImages[i] != null && scrollFrame == null) {
        scrollFrame = frameSize(scrollImages[i], scrollColumns, scrollRows);
        scrollWidth = scrollFrame[0];
        scrollHeight = scrollFrame[1];
      }
    }
    // The step is the frame height plus one quarter, for example 16 + 4 = 20. If no scroll image
    // loaded, scrollHeight is still 0 and so is the step.
    scrollStep = scrollHeight + (scrollHeight >> 2);
  }

  private void loadStars() {
    if (shouldSkipLoading()) {
      return;
    }
    String name = "star_vib_lvl";
    try {
      try {
        starImage = Util.loadImage(name);
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      freeMemory();
    }
    if (starImage != null) {
      starFrame = frameSize(starImage, starColumns, starRows);
      starWidth = starFrame[0];
      starHeight = starFrame[1];
    }
  }

  private final void loadBottomStars() {
    if (shouldSkipLoading()) {
      return;
    }
    String name = "star_vibor_lvl_niz";
    try {
      bottomStarImage = Util.loadImage(name);
    } catch (OutOfMemoryError e) {
      freeMemory();
    }
    if (bottomStarImage != null && bottomStarFrame == null) {
      bottomStarFrame = frameSize(bottomStarImage, bottomStarColumns, bottomStarRows);
      bottomStarWidth = bottomStarFrame[0];
      bottomStarHeight = bottomStarFrame[1];
    }
  }

  private final void loadSoftKeys() {
    if (shouldSkipLoading()) {
      return;
    }
    if (softKeyImages == null) {
      softKeyImages = new Image[2];
    }
    String name = "soft-knp";
    // The names tried are "soft-knp" and "soft-knp1". Each image is a strip of 5 keys. The last
    // image that loads sets the key size.
    for (int i = 0; i < 2; i++) {
      if (i > 0) {
        name = name + i;
      }
      if (softKeyImages[i] == null) {
        try {
          try {
            softKeyImages[i] = Util.loadImage(name);
          } catch (Exception e) {
          }
        } catch (OutOfMemoryError e) {
          freeMemory();
          return;
        }
        if (softKeyImages[i] != null) {
          softKeyWidth = softKeyImages[i].getWidth() / 5;
          softKeyHeight = softKeyImages[i].getHeight();
        }
      }
    }
  }

  private final void loadOverlay(boolean withSplash) {
    if (overlayImage == null) {
      try {
        try {
          overlayImage = Util.loadPlainImage(Util.decode(ENCODED_OVERLAY_IMAGE));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        overlayImage = null;
      }
    }
    if (withSplash) {
      loadSplashImages(false);
    }
  }

  /** Loads the tiles of one set: the ids before the negative separator when {@code primary}, else those after it. */
  private void loadLayerTiles(int set, boolean primary) {
    int unused = 0;
    if (layerImages == null || primary) {
      layerImages = new Image[20];
    }
    int[] ids = layerTileSets[set];
    int length = ids.length;
    if (length <= 0) {
      return;
    }
    int primaryCount = 0;
    int secondaryCount = 0;
    int[] primaryIds = null;
    int[] secondaryIds = null;
    int beforeSeparator = 1;
    for (int i = 0; i < length; i++) {
      if (ids[i] < 0) {
        beforeSeparator = 0;
      } else if (beforeSeparator != 0) {
        primaryCount++;
      } else {
        secondaryCount++;
      }
    }
    if (primaryCount > 0) {
      primaryIds = new int[primaryCount];
      System.arraycopy(ids, 0, primaryIds, 0, primaryCount);
    }
    if (secondaryCount > 0) {
      secondaryIds = new int[secondaryCount];
      System.arraycopy(ids, primaryCount + 1, secondaryIds, 0, secondaryCount);
    }
    int count = primary ? primaryCount : secondaryCount;
    int[] selected = primary ? primaryIds : secondaryIds;
    for (int i = 0; i < count; i++) {
      // Ids outside the 20 slots are skipped, and so are slots that are already filled.
      if (selected[i] < layerImages.length && layerImages[selected[i]] == null) {
        if (primary) {
          loadTileImage(selected[i]);
        } else {
          loadLayerImage(set, selected[i]);
        }
      }
    }
  }

  /** Reads the size table: seven big-endian 16-bit values per record. */
  private static void loadSizeTable() {
    int offset = 0;
    byte[] data = Util.resources.readBytes(Util.decode(ENCODED_SIZE_TABLE_FILE), -1);
    int count = data.length / 14;
    sizeWidths = new int[count];
    sizeHeights = new int[count];
    sizeScales = new int[count];
    sizeOffsets = new int[count];
    sizeMarginsX = new int[count];
    sizeMarginsY = new int[count];
    sizeExtras = new int[count];
    for (int i = 0; i < count; i++) {
      // Each value is read high byte first, and the 0xff mask stops the sign from extending. For
      // example, bytes 0x01 0x40 give 320.
      sizeWidths[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeHeights[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeScales[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeOffsets[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeMarginsX[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeMarginsY[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      sizeExtras[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
    }
  }

  private void loadStarBurst() {
    if (shouldSkipLoading()) {
      return;
    }
    try {
      try {
        starBurstImage = Util.loadImage("star_exp");
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      freeMemory();
    }
    if (starBurstImage != null && starBurstFrame == null) {
      starBurstFrame = frameSize(starBurstImage, starBurstColumns, starBurstRows);
    }
  }

  private final void loadStatisticImages() {
    if (shouldSkipLoading()) {
      return;
    }
    try {
      try {
        // If the icon loads and the second image fails, the icon is kept.
        statisticIconImage = Util.loadImage("knp_statistic_ico");
        statisticImage = Util.loadImage("knp_statistic");
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      freeMemory();
    }
    if (statisticIconImage != null && statisticIconFrame == null) {
      statisticIconFrame = frameSize(statisticIconImage, statisticIconColumns, statisticIconRows);
      statisticIconWidth = statisticIconFrame[0];
      statisticIconHeight = statisticIconFrame[1];
    }
  }

  private static void loadTexts() {
    texts = Util.resources.readTable(Util.decode(ENCODED_TEXT_FILE));
    // A missing text table ends the application and sets a flag.
    if (texts == null) {
      NET_Lizard.quit();
      textLoadFailed = true;
      return;
    }
    // measures the widest string of rows 1 and 2; only row 1's width is kept
    int row = 1;
    while (row <= 2) {
      int maxWidth = 0;
      String[] line = texts[row];
      int i = 0;
      while (true) {
        if (i >= line.length) {
          switch (row) {
            case 1:
              maxTextWidth = maxWidth;
              break;
            default:
              break;
          }
          row++;
          break;
        }
        int width = fonts[defaultFontIndex].stringWidth(line[i]);
        if (width > maxWidth) {
          maxWidth = width;
        }
        i++;
      }
    }
  }

  private void loadHighlights() {
    highlightImages = new Image[highlightCount];
    highlightFrames = new int[highlightCount][];
    highlightWidths = new int[highlightCount];
    highlightHeights = new int[highlightCount];
    highlightColumns = new int[highlightCount];
    highlightRows = new int[highlightCount];
    highlightFrameCount = new int[highlightCount];
    // Every highlight is a 3 x 1 strip of frames.
    for (int i = 0; i < highlightCount; i++) {
      highlightRows[i] = 1;
      highlightColumns[i] = 3;
      highlightFrameCount[i] = highlightColumns[i] * highlightRows[i];
      try {
        try {
          highlightImages[i] = Util.loadImage("zasvetka" + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
      }
      if (highlightImages[i] != null && highlightFrames[i] == null) {
        highlightFrames[i] = frameSize(highlightImages[i], highlightColumns[i], highlightRows[i]);
        highlightWidths[i] = highlightFrames[i][0];
        highlightHeights[i] = highlightFrames[i][1];
      }
    }
  }
}
