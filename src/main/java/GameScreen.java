import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int fadeAlpha;
	private Cell[] cells;
    private int maxGroupSize;
	private int sweepHeight;
    private int maxColorGroups;
	public static int restHeight;
	private int sweepWidth;
	public static int freeSlotMin;
	private int sweepX;
	private int sweepY;
	public static int gridCellHeight;
	public static int cellWidth;
	public static boolean allLevelsUnlocked;
	public static boolean firstRun;
	public static boolean debugKeysOn;
	public static boolean traceLoads;
    public static boolean isActive;
    public static boolean hintShown;
	public static boolean showFps;
	public static boolean smallScreen;
    public static boolean isMenuOpen;
    public static boolean isReady2;
	public static byte titleFont;
	public static byte textFont;
	public static byte baseFont;
    private int[][] edgeTypes;
    private int[][][] cellSprites;
	public static int gridRows;
	public static int boardHeight;
	public static int gridCols;
    public static boolean hasMusicFiles;
	public static int boardWidth;
	public static boolean keyLocked;
	public static boolean hasSound = true;
	public static boolean pointerSupported;
	public static boolean canVibrate = false;
	public static boolean isArcade;
	public static final int[] photoPrefixCodes = {};
	public static final int[] tileImagePrefixCodes = {};
    public static final int[] ENCODED_SIZE_TABLE_FILE = {2};
    public static final int[] infoFileCodes = {4};
	public static final int[] levelMapFileCodes = {1};
	public static final int[] panelImageCodes = {};
	public static final int[] overlayImageCodes = {};
    public static final int[] frameColors = {};
	public static final int[] splashPrefixCodes = {};
	public static final int[] tileImageSuffixCodes = {};
  public static final int[] ENCODED_TEXT_FILE = {3};
    public static final int[] keyCodes = {};
    public static final int[] colSteps = {};
	public static final int[] jumpSlots = {};
    public static String siteUrl;
    private int dragOffsetX;
    private int dragOffsetY;
	private int cellCount;
	private int colorCount;
	private int[] groupSizes;
    private static int musicFileCount;
    private static int soundFileCount;
	private int hintCount;
  // ints per link record in animStates (0-7: x, y, kind, height, the two cells, -, glow)
  private int linkRecordSize = 8;
  // highlight strips: link glow kinds 0 and 1, sparkle 2
  private int highlightCount = 3;
	public static int levelsPerPage;
    private int[][] overlayCounts;
    public static int photoCount;
	private int particleCount;
    public static int resultStars;
    // star slots on the result panel (ratings are 0-3)
    public static int maxStars = 3;
    private int visibleRows;
	public static int selectedIndex;
	private int animCount;
    private int edgeCellCount;
	private int glowStartFrame;
    public static boolean inputBlocked;
    public static int selectedLevel;
	public static boolean pressTracked;
  public static int rawMode;
    public static int cursorRow;
  public static int arrowColumns;
	private int lockedPieceTotal;
	private int totalMoves;
	private int restartCount;
  public static int lastIndex2;
  public static int frameTick;
    public static int arrowFillColor;
    public static int[] arrowFrames;
	public static int arrowShadowColor;
	public static int arrowFrameWidth;
    public static Image[] arrowImages;
  public static int[][] levelData;
    private int[] spinnerOffsets;
    public static int arrowNudge;
	public static boolean cheatEntryOpen;
    private boolean bannerVisible;
    private static boolean usingKeys;
    private boolean dialogDropping;
    public static boolean hideCursor;
    private boolean hasHeader;
    // what kinds the built board holds
    private boolean hasFree;
    private boolean hasPinned;
    private boolean hasLockedPinned;
    public static boolean closing;
	private boolean compactMenu;
    public static int[] highScores;
	public static boolean isSwitchOn;
	private boolean showBonus;
    // menu layout flags: the carousel is frozen, the main menu fits centred, the list
    // scrolls
    private boolean frozen;
    private boolean menuCentered;
    private boolean menuScrollable;
    private static boolean quitRequested;
    public static boolean finished;
	private boolean levelSelectCancelled;
    public static boolean showProgressBar;
	public static boolean gameOver;
	public static boolean fixedLayout;
	private boolean timedLoopCancelled;
    // text screens flash the left soft key for every key
    private boolean leftKeyOnly;
	public static boolean hasPointer;
	public static boolean resultWon;
	private boolean isCleared;
    // level-select page dots fit
    private boolean showFooter;
    public static boolean hasBackground;
	private boolean isResolving;
    // the level-select title fits
    private boolean showTitle;
    private boolean gameHeapLow;
    private boolean menuHeapLow;
    private boolean levelsHeapLow;
	public static boolean memoryLow;
    public static boolean leftKeyInGame;
    private int loadingRows = 3;
    private int loadingColumns = 1;
    private int[] loadingFrames;
    private boolean selectionCancelled;
  private int loadingFrameHeight;
    private Image loadingImage;
	private Image[] cursorImages;
  private int cursorDx;
  private int cursorDy;
    public static boolean forceLeftKey;
    public static boolean levelWon;
    // every hintIndex-th completed level gives one more consumable
    private int hintIndex = 3;
    public static boolean touchControls;
    public static boolean vibrateOn;
	private int[] cellGroups;
    public static int tickCount;
  public static int[][] layerTileSets = new int[17][0];
    public static int boardBottom;
  public static boolean dirty;
  private static boolean textLoadFailed;
  public static boolean animationsOff;
  public static boolean backdropEnabled;
  public static boolean cheatsUsed;
  public static boolean tutorialShown;
    public static int boardRight;
    public static int revealCounter;
    private int idleTicks;
    private float[] splashSlideOffsets;
	public static int[] softKeyPressTimes = new int[2];
    private static byte[][] pauseMenu = buildPauseMenu();
  public static int rowSpacing;
	public static boolean inPauseMenu;
    private int[][] digitSpacing;
    private int[] digitHeights;
    public static int menuPadding;
    private int cursorFrame;
    private int[][] frameRects;
    public static boolean addonEnabled;
	private int saveCallCount;
	private Image[] digitStrips;
    // digit strips: one font (only style 0 is drawn), 12 glyphs 0-9 and 10, 11
    private int digitFontCount = 1;
    private int digitCount = 12;
    private int[] digitWidths;
	public static int levelIndex;
    private int layoutIndex;
  public static int backgroundIndex;
    private int borderSize;
    public static int iconSize;
  public static boolean firstLaunch;
  private int[] visitedLevels;
  // trial flag and its level-visit limit
  public static boolean limitedMode;
  private int visitLimit;
    private int headerY;
  private int labelPad;
    public static boolean photosReady;
    private int labelHeight;
    private int labelWidth;
    private String[] labelLines;
    private float introSlideIn;
    private float introSlideOut;
  private int[] freeEdges;
	public static Font2[] fonts;
	private Image backImage;
  public static Font systemFont;
  public static long freeMemory;
  public Graphics offscreenGraphics;
  public static int bestScore;
    public static boolean debugMode;
    private static boolean playing;
    public static boolean landscape;
	private int[][] cellIndex;
	public static String placeholderMark = "%d";
    private int introHeight;
	private static int screenHeight;
    private static int centerY;
  public int[] primaryValues;
  public int[] secondaryValues;
  public static long lastTime;
  public static int[] scores;
  public static int[] records;
  public static int score;
  public static int[] levelStates;
  public static boolean musicEnabled;
  public static boolean vibrationEnabled2;
    public int[] levelStars;
	public int[] earnedStars;
	public int[] finishSeconds;
	private int movesThisLevel;
    public static long elapsedMillis;
	private int heldGroup;
    private int topBarHeight;
	private int activeGroup;
    public static int[] levelTimes;
	public static int[] levelMoves;
  private int activeSpriteIndex;
    private int indentLevel;
    private int gameHeapLowStep;
    private int spinnerPhase;
    private int lineCount;
    private int carouselSpacing;
    private int carouselTileHeight;
    private int bottomPad;
    private float carouselOffset;
    private float selectedItemOffsetY;
    private int optionIndex;
    private int itemCount;
    private int headerImageIndex;
    private int levelSelectLowHeapIter;
    public int buttonImageHeight;
	public static int pendingAction;
    public int itemHeight;
    public int itemWidth;
  public int menuItemWidth;
	public static int[] cheatKeys = new int[5];
    public static int menuCursor;
	public static boolean pendingKeyHandled;
    public int[] iconImageHeights;
    // the key code of each cell of About's 3 x 4 touch keypad, in the grid's order
    public int[] keypadKeys = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
    public int[] splashCodes = {};
    public static int menuX;
    public static int menuY2;
    public static int menuHeight;
    public static String statusText2;
    public static long startTime;
    public static int popupX;
    public static int popupY;
    public static boolean redrawAll;
    public static int smallHeapIter;
	public static int idleTicks2;
    public int textInset;
	public static boolean saveAvailable;
    public static int waveOffset;
  public static int[] secondDigits = new int[2];
  // the minute digits of formatTime
  public static int[] minuteDigits = new int[2];
	public static long startTime2;
	public static int elapsedSeconds;
	public static boolean timerRunning;
	public static int moveCount3;
	public static String[] menuLabels;
	public static int[] menuIds;
	public static int scoreX;
	public static int scoreY;
	public static int timeX;
	public static int timeY;
	public static int movesX;
	public static int movesY;
	public static int levelX;
	public static int levelY;
	private Image logoImage;
	public static int pageCount;
	private int helpPageCount;
    public static boolean keyReleasePending;
	private Image frameImage2;
	private float slideY;
	private float slideX;
	public static boolean isCancelled;
    public int carouselStep;
	private Image[] tileImages;
	public static byte loadingTarget;
	public static boolean pointerActive;
	public static boolean pointerJustPressed;
	public static boolean pointerJustReleased;
	private int previousLayout;
	public Image[] iconImages;
  public int[] iconImageWidths;
	public static int loadingStepCount;
	public static boolean spinnerFullRedraw;
	public static int loadingBarHeight;
	public static int loadingBarFill;
	public static int loadingStepsDone;
	public static int loadingPercent;
	public static String messageText;
    public static long lastSpinnerTime;
	public static int loadingBarWidth;
	public static int loadingBarX;
	public static int loadingBarY;
	private boolean[] levelCompleted;
	private boolean[] levelUnlocked;
    private int[] backdropFrame;
    public static boolean isAutoScroll;
    public static int scrollSpeed;
	public static byte cheatState;
	public static boolean[] cheatsActivated;
	public int frameSliceHeight;
	public int frameSliceThird;
    private Image backdropImage;
    public int frameSliceWidth;
	public static boolean isTextLocalized;
    private float dialogDropY;
    private float dropDistance;
    public static int textBoxHeight;
    public static int[] levelSizes;
    public static long lastCheatKeyTime;
    public static int textLineCount;
	public static boolean firstLineShown;
    public static int textBoxFont;
	public static String[] labels;
	public static int[] lineHeights;
  private int menuButtonRows;
  private int menuButtonColumns;
	public static int totalTextHeight;
    public static int scrollPos;
    public static int scrollDelta;
    public static int titleSlideOffset;
    public static int scrollVelocity;
    public static int textBoxWidth;
    public static int bonusScore;
    public Image splashLogo;
    private static Image titleImage;
    private static int titleHeight;
    private static int titleWidth;
    public short logoBarWidth = -1;
    public static int textColumnWidth;
    public static int textX;
    public static int textY;
    public static int textBoxX;
    public static int textBoxY;
    public static int maxScroll;
    public static int minScroll;
    public static int textBottomPad;
    public static int textSidePad;
    public static int rightPad;
    public static int textTopPad;
    private int[] iconLayout;
    private int barHeight;
    private Image iconSheet;
    public static boolean isLevelDone;
    // the pointer was released
    public static boolean pointerClicked;
    public static int cellWidthCfg;
    public static int cellHeightCfg;
    public static byte lowHeapScreen;
    private int cursorTargetX;
    private int barWidth;
    public static int shakeDirection;
	public static int levelCount;
	public static int pageTotal;
    private int infoCount;
    private int colCount;
    private int particleMin;
    public static int listDragY;
	private Image panelBackground;
    private Image[] buttonImages;
    private int buttonY;
  public static boolean hidden;
    public static byte layoutSizeClass;
    private static Random random = new Random();
    public static boolean repaintDone;
	public static byte screenMode;
    private float[][] particles;
    public Image[] overlayImages;
    public int minItemHeight;
    public int switchTileWidth;
    public static int lineGap;
    public static int boxHeight;
    public static int resultLineHeight;
    private int resultPortraitHeight;
    private int resultPortraitIndex;
    public static int boxInset;
    public static int boxPadding;
    public static int buttonRowWidth;
    private String resultSummaryText;
    public static int boxWidth;
    public static int boxX;
    public static int boxY;
    public static int resultTicks;
    public static int portraitDelay;
    public static int offsetX;
    public static int offsetY;
    private int[] imageSlices;
    public static int bounceCount;
  private int collidedCellId;
  private Image panelImage;
  private Image overlayImage;
  private Image[] splashImages;
    public static int shakeAmount;
    public static int angle;
    public static int bounceLimit;
  public static byte screenClass;
  public static byte loadingState;
	public static boolean applyScroll;
    public static boolean keyPressed2;
    public static boolean keyBlocked;
	private int lastGroupKey;
    private int[] bounceTimers;
	public static int highScore;
    // the slide-in's turning speed in degrees per second
    public static int angleStep;
    public static int transitionKind;
    public static boolean autoUnblock;
    public Image offscreenImage;
    private String hintText;
    public int cellHeight;
    public int cellSliceWidth;
    private int levelRows;
    private int gridColumns;
	private int gridRows2;
    public static Image scrollThumbImage;
    public static int scrollThumbY;
    public static int scrollThumbHeight;
    public static int scrollBarWidth;
    public static int boardCellHeight;
    public static int iconClipX;
	public static int slotHeight;
  public Image[] popupImages;
  public int popupHeight;
  public int bufferMode;
    public static int[][] columnXs;
    public static int[][] columnYs;
    public static int scrollBarY;
    public Image[] cellImages;
    public static int gapX;
    private int innerPadding;
	public static int currentPage;
    // knp_l sheets: 1 column of 3 slices
    private int buttonColumns = 1;
    private int buttonRows = 3;
    private int boardGap;
    public static Image[] pageDotImages;
    public static Image scrollBodyImage;
    private int titlePad;
    private int headerHeight;
    private Image buttonImage;
    private int[] starChoiceData;
    private int starChoiceWidth;
    private int titleSpacing;
    private String titleText;
    private int headerWidth;
    private int contentTop;
    private int listSelectedHeight;
    private int footerHeight;
    private float shakeStrength;
    private int blockBottom;
    public static int levelBoardHeight;
    public static int levelBoardWidth;
    public static int levelBoardX;
	private int starTotalTimer;
    // the star total level select shows and the one it showed last
    private int shownStarTotal;
    private int lastStarTotal;
    public static int blockTop;
    private int counterFallbackHeight;
    private int counterPadding;
    private int counterHeight;
    private Image counterIcon;
    private int counterIconHeight;
    private int counterIconWidth;
    private int counterPadX;
    private int counterPadY;
    private String counterText;
    private int counterWidth;
    private int counterY;
    private int counterFallbackWidth;
    private int pageTitleHeight;
    public static int spinAngle;
    private Image[] softImages;
    private float titleBottom;
    private int titleY;
    private int counterValue;
    public int bottomMargin;
    private int[] cellOrder;
    private int softKeyInset;
    public int softWidth;
    public static int softKeySlideX;
	public static int pageLine;
    public static int[] spriteHeights;
    public static int[] spriteWidths;
    public static int[] spriteSrcX;
    public static int[] spriteSrcY;
    public static int[] spriteSheet;
    public static int[] spriteOffsetX;
    public static int[] spriteOffsetY;
    public static int messageTimer;
    public Image splashImage;
    public short loadProgress = -1;
    public static boolean inMainMenu;
    private int frameHeight;
    private int frameLength;
    private int[][] layouts = {{0, 0}};
    private int[][] frameX;
    private int tolerance;
    private int[][] frameY;
    private int frameGapX;
    private int[][] cellX;
    private int[][] board;
    private int rowGap;
    private int frameOffsetX;
    private int framePadding;
    private int[] blockDefault = {0, 0};
    private int statisticsGap;
    public static int menuWidth;
    // the touch y correction
    public static int pointerOffsetY;
    private static byte[][] mainMenu = buildMainMenu();
    private Image frameImage;
    private Image iconImage2;
    private int iconWidth;
    public static int statisticsPage;
    private Image[] effectImages;
  public Image[] menuButtonImages;
    private int contentBottom;
    private int[] drawOrder;
    private int footerTopY;
    public int menuButtonHeight;
    public String[] wrappedLines;
    private int footerRowHeight;
    private int scoreBoardHeight;
    private int scoreBoardWidth;
    private int scoreBoardX;
    private int scoreBoardY;
    private int statisticsTitleHeight;
    private int foundCell;
    private String[] statisticValues;
    private int fallbackCell;
    private int scrollStep;
    // the page-dot step of loadPageDotImages
    private int dotStep;
  // frame layout of the page-dot images (loadPageDotImages)
  private int[] dotFrame;
  private int scrollRows;
    private static int conRecordSize;
	private int scrollRemaining;
    private static int optRecordSize;
	private int animTick;
	private static long frameDelay = 50;
	public static boolean soundEnabled;
	public static int soundVolume;
    public boolean paintSuspended;
	public static boolean debugView;
	private Image[] resultStarImages;
    private int resultStarHeight;
    private int sliceAreaHeight;
  private int scrollWidth;
  // star_vib_lvl: one frame (the filled star) in the plain placeholder
  private int starRows = 1;
  private int starColumns = 1;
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
    public static int resumeState;
  public static boolean animationsEnabled;
  public static Image[] layerImages;
  private Image starBurstImage;
  private int starBurstRows;
  private int starBurstColumns;
  private int[] starBurstFrame;
	private int[][] tileMap;
	public static int helpPage;
    public boolean initialized;
  private int statisticIconRows;
  private int statisticIconColumns;
  private int[] statisticIconFrame;
  private Image statisticImage;
  private int statisticIconHeight;
	private int helpScrollDuration;
  private Image statisticIconImage;
	private int statScrollRemaining;
    public static String[][] strings;
    public static Thread gameThread;
	public static long pressTime;
    public boolean extraItemAlt;
    private long totalPlayTime;
    private static long frameTime;
    private static long updateTime;
	private long longestTime;
  // spawn clock of resetTimer
  private long accumulatedTime;
  private long nextSpawnTime;
	private long bestTime;
    private static long totalAlloc;
  private long introDuration = 2000L;
    private static long drawTime;
  private static long idleSince;
    public static long releaseTime;
	public int flyDeviceState;
	public int alphaSupportState;
    private boolean panKeyHeld;
    private int panX;
    private int panY;
    private static long fadeFrameStart;
    private static long drawStart;
	private static long endTime;
	private static long startClock;
	public static boolean vibrateSelect;
	public static boolean vibrateHit;
	public static boolean vibrateShort;
	public static boolean vibrateLong;
    public static boolean vibrationEnabled;
	private byte[][] actionMatrix;
    private int listHeight;
	private boolean isPauseMenu;
    private byte menuScroll;
	private int menuAreaHeight;
	private byte menuScreen;
	private byte selectedItem;
    private byte visibleCount;
	private byte fittingItems;
    private int menuItemGap;
    private int menuItemHeight;
    private String[] menuItemLabels;
    private int maxItemWidth;
    private int menuCenterOffset;
    private int introBoxWidth;
    // the open menu's left x
    private int menuLeftX;
    private int menuY;
    public static int messageWidth;
	private int menuTop;
	private static int screenWidth;
    private static int centerX;
  private static int keypadCellWidth;
    public static int touchX;
    public static int pressX;
    public static int dragX;
    public static int touchY;
    public static int pressY;
	private int[][] animStates;
  private int[] highlightRows;
  private int[] highlightColumns;
  private int[] highlightFrameCount;
    private int[][] glowData;
    private int thirdCellWidth;
    private int thirdCellHeight;
    private int[] glowHeight;
	private Image[] glowImages;
    private int[] frameCounts;


























































































	/**
	 * Runs until a confirm or back key ends it. Before the loop, the level index is split into a
	 * page and a line: with levelsPerPage 5 and levelIndex 12, page 2 and line 2 are chosen. If
	 * levelIndex reaches pageTotal * levelsPerPage, no page is set.
	 */
	private void runLevelSelect() {
		byte savedMode = screenMode;
		clearPointerFlags();
		int comboLeft = levelIndex;
		for (int row = 0; row < pageTotal; row++) {
			if (comboLeft < levelsPerPage) {
				currentPage = row;
				pageLine = comboLeft;
				break;
			}
			comboLeft -= levelsPerPage;
		}
		resetPageScroll();
		animTick = toFixed(screenHeight >> 2);
		int keepRunning = 1;
		pendingAction = 0;
		long lastTick = System.currentTimeMillis();
		while (keepRunning != 0) {
			long nowTick;
			long elapsed = (nowTick = System.currentTimeMillis()) - lastTick;
			lastTick = nowTick;
			try {
				updatePageScroll(elapsed);
				redraw();
				switch (pendingAction) {
				case 1:
				case 50:
					moveLevelCursor(0, -1);
					pendingAction = 0;
					break;
				case 2:
				case 52:
					// Left and right keep pendingAction after they act, so holding the key repeats
					// the move each time the idle check passes. Up, down and the diagonals clear
					// it and move once per press.
					if (!isKeyRepeatDue()) {
						break;
					}
					moveLevelCursor(-1, 0);
					break;
				case 5:
				case 54:
					if (!isKeyRepeatDue()) {
						break;
					}
					moveLevelCursor(1, 0);
					break;
				case 6:
				case 56:
					moveLevelCursor(0, 1);
					pendingAction = 0;
					break;
				case 20:
				case 21:
				case 42:
				case 53:
					// Confirm is ignored while a scroll is still running. A disabled entry is
					// accepted only when allLevelsUnlocked is set.
					if (scrollRemaining > 0) {
						pendingAction = 0;
						break;
					}
					int index = getSelectedLevel();
					if (!levelUnlocked[index]) {
						if (!allLevelsUnlocked) {
							pendingAction = 0;
							break;
						}
					}
					playSoundEffect(6);
					animateKeyPress(pendingAction);
					levelSelectCancelled = false;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 22:
				case 35:
					animateKeyPress(pendingAction);
					levelSelectCancelled = true;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 49:
					moveLevelCursor(-1, -1);
					pendingAction = 0;
					break;
				case 51:
					moveLevelCursor(1, -1);
					pendingAction = 0;
					break;
				case 55:
					moveLevelCursor(-1, 1);
					pendingAction = 0;
					break;
				case 57:
					moveLevelCursor(1, 1);
					pendingAction = 0;
					break;
				default:
					break;
				}
				// Exceptions, including interrupts from sleep, are swallowed so that one bad frame
				// never ends the loop.
				pendingKeyHandled = true;
				if (keyReleasePending) {
					pendingAction = 0;
					keyReleasePending = false;
				}
				if (pointerActive) {
					pendingAction = 0;
				}
				Thread.sleep(frameDelay);
			} catch (Exception ignored) {
			}
		}
		clearImages();
		if (levelSelectCancelled) {
			loadDigitFonts();
		}
		// Both loops save screenMode on entry and restore it on exit, because the screens they
		// drive change it.
		screenMode = savedMode;
	}

	// Shows the splash image for about a second; false when there is none.
	private final boolean showIntro() {
		screenMode = 4;
		loadOverlay(true);
		loadLayerTiles(4, true);
		probePhoto(10);
		if (panelBackground != null) {
			startClock = System.currentTimeMillis();
			long lastTick = System.currentTimeMillis();
			do {
				long nowTick;
				long elapsed = (nowTick = System.currentTimeMillis()) - lastTick;
				lastTick = nowTick;
				redraw();
				animate(elapsed);
				endTime = System.currentTimeMillis();
				try {
					Thread.sleep(50L);
				} catch (Exception ignored) {
				}
			} while (endTime - startClock < 1000L);
			return true;
		}
		return false;
	}

	/**
	 * Left and right move the column at once. Confirm waits until statScrollRemaining has fallen to zero.
	 * It drops by an eighth of the screen width per frame, and by at least 1, so the wait also
	 * ends on narrow screens.
	 */
	private void runStatisticsScreen() {
		byte savedMode = screenMode;
		clearPointerFlags();
		resetStatisticsPage();
		int keepRunning = 1;
		pendingAction = 0;
		System.currentTimeMillis();
		while (keepRunning != 0) {
			System.currentTimeMillis();
			try {
				if (statScrollRemaining > 0) {
					int step;
					if ((step = screenWidth >> 3) < 1) {
						step = 1;
					}
					statScrollRemaining -= step;
				}
				redraw();
				switch (pendingAction) {
				case 1:
				case 50:
					pendingAction = 0;
					break;
				case 2:
				case 52:
					moveColumn(-1);
					pendingAction = 0;
					break;
				case 5:
				case 54:
					moveColumn(1);
					pendingAction = 0;
					break;
				case 6:
				case 56:
					pendingAction = 0;
					break;
				case 20:
				case 21:
				case 42:
				case 53:
					if (statScrollRemaining > 0) {
						pendingAction = 0;
						break;
					}
					animateKeyPress(pendingAction);
					timedLoopCancelled = false;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 22:
				case 35:
					animateKeyPress(pendingAction);
					timedLoopCancelled = true;
					keepRunning = 0;
					pendingAction = 0;
					break;
				default:
					break;
				}
				Thread.sleep(frameDelay);
			} catch (Exception ignored) {
			}
		}
		clearSpriteImages();
		if (timedLoopCancelled) {
			loadDigitFonts();
		}
		screenMode = savedMode;
	}

	private final void initControls() {
		if (pointerSupported) {
			pointerSupported = hasPointerEvents();
		}
		hasPointer = pointerSupported;
	}

	private void setMusic(boolean on) {
		soundEnabled = on;
		if (on) {
			soundVolume = 100;
		} else {
			soundVolume = 0;
		}
		setSoundVolume(soundVolume);
		isCleared = false;
		redraw();
		screenMode = 0;
	}

	private void addHint() {
		hintCount++;
		showBonus = true;
	}

	/**
	 * Byte arrays handled here keep four header bytes; entries start at index 4 and byte 2 counts
	 * them. A value already present returns the same array unchanged.
	 */
	private static byte[] insertValue(byte[] bytes, int value, int[] slots) {
		for (int i = 4; i < bytes.length; i++) {
			if (bytes[i] == value) {
				return bytes;
			}
		}
		// The new value goes right after the last entry that matches any of the given slots, or at
		// index 4 when none match or slots[0] is -1. With entries {7, 3, 9} at indices 4..6 and
		// slots {3}, insertAt becomes 6.
		int insertAt = 4;
		if (slots[0] != -1) {
			for (int s = 0; s < slots.length; s++) {
				for (int i = 4; i < bytes.length; i++) {
					if (bytes[i] == slots[s]) {
						if (insertAt < i + 1) {
							insertAt = i + 1;
						}
					}
				}
			}
		}
		byte[] grown = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, grown, 0, insertAt);
		// Byte 2 sits below insertAt, which is at least 4, so it was copied by the first arraycopy
		// and is raised on the copy; the input array is never changed.
		grown[2]++;
		grown[insertAt] = (byte) value;
		System.arraycopy(bytes, insertAt, grown, insertAt + 1, bytes.length - insertAt);
		return grown;
	}

	private void countMoveIfNewGroup() {
		if (heldGroup != lastGroupKey) {
			movesThisLevel++;
			totalMoves++;
		}
		lastGroupKey = heldGroup;
	}

	private void linkTouchingCells(int group) {
		int[] groupCells = cellIndex[group];
		int size = groupSizes[group];
		isResolving = true;
		for (int k = 0; k < size; k++) {
			int a = groupCells[k];
			Cell ca;
			if ((ca = cells[a]).offsetX == 0) {
				if (ca.offsetY == 0) {
					if (ca.pinned) {
						for (int b = 0; b < cellCount; b++) {
							Cell cb;
							if ((cb = cells[b]).offsetX == 0) {
								if (cb.offsetY == 0) {
									if (cb.pinned) {
										if (ca.group != cb.group) {
											if (ca.column == cb.column) {
												if (ca.row == cb.row + 1) {
													linkCells(b, a, 0);
												}
												if (ca.row == cb.row - 1) {
													linkCells(a, b, 0);
												}
											}
											if (ca.row == cb.row) {
												if (ca.column == cb.column + 1) {
													linkCells(b, a, 1);
												}
												if (ca.column == cb.column - 1) {
													linkCells(a, b, 1);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		isResolving = false;
	}

	private boolean canRemoveActiveGroup() {
		Cell first;
		if ((first = cells[cellIndex[activeGroup][0]]).pinned || first.locked) {
			return false;
		}
		return true;
	}

	/**
	 * Records the chosen column on the current row of actionMatrix and follows its link. Rows of
	 * kind 2 are toggles: column 2 cycles from 0 to column 1 minus 1, and a zero in column 3
	 * blocks the change. Returns true only when one of the listed rows applied a setting.
	 */
	private final boolean applyOption() {
		boolean handled = false;
		actionMatrix[menuScreen][3] = selectedItem;
		byte next = actionMatrix[menuScreen][selectedItem + 4];
		switch (actionMatrix[next][0]) {
		case 2:
			if (actionMatrix[next][3] == 0) {
				break;
			}
			if (actionMatrix[next][2] < actionMatrix[next][1] - 1) {
				actionMatrix[next][2]++;
			} else {
				actionMatrix[next][2] = 0;
			}
			// Which row controls sound depends on isPauseMenu. A toggle value of 0 means on.
			if ((next == 1 && isPauseMenu) || (next == 8 && !isPauseMenu)) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					soundEnabled = true;
					soundVolume = 100;
				} else {
					soundEnabled = false;
					soundVolume = 0;
					pauseSound();
				}
				setSoundVolume(soundVolume);
				if (soundVolume > 0) {
					if (SoundPlayer.player == null) {
						initSoundPlayer();
					}
					if (inMainMenu) {
						playRandomTrack();
					} else {
						Util.playSound(0, 2);
					}
				} else {
					pauseSound();
				}
			}
			if ((next == 9 && inMainMenu) || (next == 18 && inPauseMenu)) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					vibrationEnabled = true;
					confirmVibration();
				} else {
					vibrationEnabled = false;
				}
			}
			if (next == 33 && inMainMenu) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					musicEnabled = false;
					pauseSound();
				} else {
					musicEnabled = true;
					playRandomTrack();
				}
			}
			if (next == 32 && inMainMenu) {
				handled = true;
			}
			if (next == 37 && inMainMenu) {
				handled = true;
				touchControls = actionMatrix[next][2] == 0;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	// Keys '#', then one of '2', '7', '8', '9', then '5' in the fifth slot switch on a cheat.
	private static boolean checkCheatCode() {
		if (!cheatEntryOpen) {
			return false;
		}
		cheatState = 0;
		for (int i = 0; i < cheatKeys.length; i++) {
			switch (i) {
			case 0:
				if (cheatKeys[i] == 35) {
					cheatState = 1;
				}
				break;
			case 1:
			case 2:
			case 3:
				if (cheatState == 1) {
					switch (cheatKeys[i]) {
					case 50:
						cheatState = 10;
						break;
					case 55:
						cheatState = 11;
						break;
					case 56:
						cheatState = 12;
						break;
					case 57:
						cheatState = 13;
						break;
					default:
						cheatState = 0;
						break;
					}
				}
				break;
			case 4:
				if (cheatState >= 10) {
					if (cheatKeys[i] == 53) {
						cheatsActivated[cheatState - 10] = true;
						cheatState = 0;
						System.out.println("cheat activate");
						return true;
					}
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Marks every pinned cell 4-connected to the start with mark 1. Empty grid squares hold -1 and
	 * stop the recursion, and so do cells already marked. Recursion depth grows with the area, up
	 * to gridRows * gridCols.
	 */
	private void floodFill(int[][] grid, int col, int row) {
		if (row < 0 || col < 0 || row >= grid.length || col >= grid[row].length || grid[row][col] < 0) {
			return;
		}
		if (cells[grid[row][col]].mark == 0) {
			cells[grid[row][col]].mark = 1;
			floodFill(grid, col - 1, row);
			floodFill(grid, col, row - 1);
			floodFill(grid, col + 1, row);
			floodFill(grid, col, row + 1);
		}
	}

	// Flood-fills the pinned cells and reacts once they all form one connected area.
	private void checkAllConnected() {
		// This runs only while no row is active, that is, when heldGroup is negative.
		if (heldGroup >= 0) {
			return;
		}
		int[][] grid = new int[gridRows][gridCols];
		for (int r = 0; r < gridRows; r++) {
			for (int gridCol = 0; gridCol < gridCols; gridCol++) {
				grid[r][gridCol] = -1;
			}
		}
		int startCol = 0;
		int startRow = 0;
		for (int i = 0; i < cellCount; i++) {
			Cell cell;
			(cell = cells[i]).mark = -1;
			if (cell.pinned) {
				cell.mark = 0;
				grid[cell.row][cell.column] = i;
				startCol = cell.column;
				startRow = cell.row;
			}
		}
		floodFill(grid, startCol, startRow);
		for (int i = 0; i < cellCount; i++) {
			if (cells[i].mark == 0) {
				return;
			}
		}
		completeLevel(true);
	}

	private final void updateHighScore() {
		if (!resultWon) {
			return;
		}
		saveData((byte) 1);
		saveCallCount++;
		// The state is saved on every call, but the score total is recomputed only on every fifth
		// call.
		if (saveCallCount % 5 != 0) {
			return;
		}
		int total = sumEarnedStars();
		if (highScore < total) {
			highScore = total;
			if (isArcade) {
				persistScore();
				if (gameOver) {
					// Repeats while Records.status stays at 1.
					do {
						pauseBriefly();
					} while (Records.status == 1);
				}
			}
		}
	}

	/**
	 * Clips to the part of the rectangle that lies inside the area starting at minX, minY with
	 * size maxW by maxH. Returns false, leaving the clip untouched, when the rectangle is off
	 * screen or nothing of it is left.
	 */
	private static boolean clipToRect(Graphics graphics, int x, int y, int w, int h, int minX, int minY, int maxW,
			int maxH) {
		if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
			return false;
		}
		if (x < minX) {
			w -= minX - x;
			x = minX;
		}
		if (y < minY) {
			h -= minY - y;
			y = minY;
		}
		if (x + w > minX + maxW) {
			w = minX + maxW - x;
		}
		if (y + h > minY + maxH) {
			h = minY + maxH - y;
		}
		if (w <= 0 || h <= 0) {
			return false;
		}
		graphics.setClip(x, y, w, h);
		return true;
	}

	/**
	 * Snaps a dragged group to the nearest cell. Whole cells in the offset become grid steps, and
	 * the remainder is undone by translateGroup. With cellWidth 20 and offsetX 47, the group moves
	 * 2 columns and 7 pixels are undone. Only the first cell's offset is read, so all cells of the
	 * group must share it.
	 */
	private void settleGroup(int group) {
		if (group < 0) {
			return;
		}
		int size = groupSizes[group];
		int dx = cells[cellIndex[group][0]].offsetX;
		int dy = cells[cellIndex[group][0]].offsetY;
		int stepX = 0;
		int stepY = 0;
		int offX = 0;
		int offY = 0;
		while (Util.abs(dx) > cellWidth >> 1) {
			if (dx > 0) {
				stepX++;
				offX += cellWidth;
				dx -= cellWidth;
				continue;
			} else {
				stepX--;
				offX -= cellWidth;
				dx += cellWidth;
			}
		}
		while (Util.abs(dy) > gridCellHeight >> 1) {
			if (dy > 0) {
				stepY++;
				offY += gridCellHeight;
				dy -= gridCellHeight;
				continue;
			} else {
				stepY--;
				offY -= gridCellHeight;
				dy += gridCellHeight;
			}
		}
		// The remainder is undone before the offsets are zeroed below, so posX and posY end on the
		// grid.
		translateGroup(group, -dx, -dy);
		for (int i = size - 1; i >= 0; i--) {
			Cell cell = cells[cellIndex[group][i]];
			Cell same = cell;
			cell.column += stepX;
			same.row += stepY;
			same.x += offX;
			same.y += offY;
			same.offsetY = 0;
			same.offsetX = 0;
		}
		// Links are checked only after the cells have their final row and column.
		linkTouchingCells(group);
	}

	private static boolean charsMatch(char c1, char c2, boolean ignoreCase) {
		if (c1 == c2) {
			return true;
		}
		if (ignoreCase) {
			if (c1 >= 'A' && c1 <= 'Z' && c2 >= 'a' && c2 <= 'z' && c1 - 65 == c2 - 97) {
				return true;
			}
			if (c1 >= 'a' && c1 <= 'z' && c2 >= 'A' && c2 <= 'Z' && c1 - 97 == c2 - 65) {
				return true;
			}
			// Case folding covers ASCII letters and the basic Cyrillic range U+0410 to U+044F
			// only. Other letters, such as the Cyrillic letter Ё, match only when they are exactly
			// equal.
			if (c1 >= '\u0410' && c1 <= '\u042f' && c2 >= '\u0430' && c2 <= '\u044f' && c1 - 1040 == c2 - 1072) {
				return true;
			}
			if (c1 >= '\u0430' && c1 <= '\u044f' && c2 >= '\u0410' && c2 <= '\u042f' && c1 - 1072 == c2 - 1040) {
				return true;
			}
		}
		return false;
	}

	private static void initFonts() {
		fonts = new Font2[1];
		for (int i = 0; i < 1; i++) {
			fonts[0] = Font2.create(Integer.toString(0), Integer.toString(0));
		}
	}

	private static void setLoadingBar(int totalSteps, int x, int y, int width, int height, String text) {
		loadingStepCount = totalSteps;
		loadingStepsDone = 0;
		loadingBarFill = 0;
		messageText = text;
		loadingBarX = x;
		loadingBarY = y;
		loadingBarWidth = width;
		loadingBarHeight = height;
		spinnerFullRedraw = true;
		loadingStepsDone = 0;
		loadingPercent = 0;
	}

	public static int[] getFrameLayout(Image image, int cols, int rows) {
		if (image == null || cols < 1 || rows < 1) {
			return null;
		}
		int[] layout;
		(layout = new int[4])[0] = image.getWidth() / cols;
		layout[1] = image.getHeight() / rows;
		layout[2] = cols;
		layout[3] = rows;
		return layout;
	}

	private boolean loadLayerImage(int layerSet, int imageId) {
		if (shouldSkipLoading()) {
			return false;
		} else {
			if (layerImages == null) {
				layerImages = new Image[20];
			}
			String prefix = Util.decode(tileImagePrefixCodes);
			try {
				layerImages[imageId] = Util.loadImage(
						new StringBuffer().append(prefix).append(imageId).append(Util.decode(tileImageSuffixCodes)).toString());
				switch (imageId) {
				case 7:
				case 12:
					layerImages[imageId] = Util.adjustImage(layerImages[imageId]);
					break;
				default:
					break;
				}
				if (traceLoads) {
					System.out.println(new StringBuffer().append("spr_f_").append(imageId).toString());
				}
				if (layerImages[imageId] != null) {
					return true;
				}
				return false;
			} catch (OutOfMemoryError outOfMemory) {
				recordSmallHeap();
				return false;
			}
		}
	}

	private static void loadTileImage(int index) {
		if (layerImages == null) {
			layerImages = new Image[20];
		}
		String prefix = Util.decode(tileImagePrefixCodes);
		try {
			layerImages[index] = Util.loadImage(
					new StringBuffer().append(prefix).append(index).append(Util.decode(tileImageSuffixCodes)).toString());
			switch (index) {
			case 7:
			case 12:
				layerImages[index] = Util.adjustImage(layerImages[index]);
				break;
			default:
				break;
			}
			if (traceLoads) {
				System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
			}
			return;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each link takes the next row of animStates, so animCount must stay below the number of rows.
	 * Each cell's links array must also have room for one more entry. The score is raised only
	 * once for each linkTouchingCells pass.
	 */
	private void linkCells(int first, int second, int kind) {
		Cell a = cells[first];
		Cell b = cells[second];
		vibrateSelect = true;
		int[] link;
		(link = animStates[animCount])[0] = a.x;
		link[1] = a.y;
		link[3] = restHeight;
		link[2] = kind;
		link[4] = first;
		link[5] = second;
		link[7] = glowStartFrame;
		a.linked = true;
		b.linked = true;
		a.links[a.linkCount++] = second;
		b.links[b.linkCount++] = first;
		if (cells[first].height != restHeight) {
			setGroupHeight(cellGroups[first], restHeight);
		}
		if (cells[second].height != restHeight) {
			setGroupHeight(cellGroups[second], restHeight);
		}
		animCount++;
		if (isResolving) {
			isResolving = false;
			playSoundEffect(1);
		}
	}

	/**
	 * Marks the group removed and returns the next group, wrapping around, that is not removed. If
	 * every group has been removed, the search never ends.
	 */
	private int removeGroupAndPickNext(int group) {
		int[] groupCells = cellIndex[group];
		int size = groupSizes[group];
		particleCount = 0;
		for (int i = 0; i < size; i++) {
			Cell cell;
			(cell = cells[groupCells[i]]).removed = true;
			fillParticles(cell.x, cell.y);
		}
		hintCount--;
		startLevelIntro();
		int searching = 1;
		while (searching != 0) {
			group++;
			if (group >= colorCount) {
				group = 0;
			}
			if (!cells[cellIndex[group][0]].removed) {
				searching = 0;
			}
		}
		return group;
	}

	/**
	 * Removes the last occurrence of value at index 4 or later and lowers byte 2 by one. Returns
	 * the same array when the value is absent.
	 */
	private static byte[] removeValue(byte[] bytes, int value) {
		int found = -1;
		for (int i = 4; i < bytes.length; i++) {
			if (bytes[i] == value) {
				found = i;
			}
		}
		if (found == -1) {
			return bytes;
		} else {
			byte[] shrunk = new byte[bytes.length - 1];
			System.arraycopy(bytes, 0, shrunk, 0, found);
			shrunk[2]--;
			// The length shrunk.length - found equals the number of bytes after the removed one,
			// so the tail shifts down by exactly one slot.
			System.arraycopy(bytes, found + 1, shrunk, found, shrunk.length - found);
			return shrunk;
		}
	}

	private static void sleepRemaining(long budget, long spent) {
		if (spent < budget) {
			try {
				Thread.sleep(budget - spent);
				return;
			} catch (Exception ignored) {
			}
		}
	}

	private final void resetGameState() {
		highScore = 0;
		longestTime = 0L;
		totalPlayTime = 0L;
		bestTime = 0L;
		totalMoves = 0;
		lockedPieceTotal = 0;
		restartCount = 0;
		hintCount = 3;
		for (int i = 0; i < levelCount; i++) {
			earnedStars[i] = 0;
			finishSeconds[i] = 0;
			levelUnlocked[i] = false;
			levelCompleted[i] = false;
		}
		// The first three entries always start enabled after a reset.
		for (int i = 0; i < 3; i++) {
			levelUnlocked[i] = true;
		}
		debugView = false;
	}

	private final void clearProgress() {
		Util.deleteRecord("NLBLOCKWICK_con");
		// the current level, which that record held, goes with it
		levelIndex = 0;
		Util.deleteRecord("NLBLOCKWICK_rec");
		resetGameState();
		Records.clear();
		mainMenu[0] = removeValue(mainMenu[0], 11);
		saveData((byte) 0);
	}

	/**
	 * Links are removed from both sides. Every animation row that names the cell is dropped by
	 * shifting the later rows down, and i is decremented so that the shifted row is checked too.
	 */
	private void unlinkCell(int index) {
		Cell cell = cells[index];
		for (int i = 0; i < cell.linkCount; i++) {
			int other = cell.links[i];
			Cell otherCell = cells[other];
			for (int j = 0; j < otherCell.linkCount; j++) {
				if (otherCell.links[j] == index) {
					for (int k = j; k < otherCell.linkCount - 1; k++) {
						otherCell.links[k] = otherCell.links[k + 1];
					}
					otherCell.linkCount--;
					break;
				}
			}
		}
		cell.linkCount = 0;
		for (int i = 0; i < animCount; i++) {
			int[] link;
			if ((link = animStates[i])[4] == index || link[5] == index) {
				// Both ends are marked unlinked even if one of them still has other links.
				cells[link[4]].linked = false;
				cells[link[5]].linked = false;
				for (int j = i + 1; j < animCount; j++) {
					System.arraycopy(animStates[j], 0, animStates[j - 1], 0, linkRecordSize);
				}
				animCount--;
				i--;
			}
		}
	}

	private static void releaseResources() {
		// Font data is released only for fonts other than baseFont.
		if (titleFont != baseFont) {
			fonts[titleFont].image = null;
		}
		if (textFont != baseFont) {
			fonts[textFont].image = null;
		}
	}

	private final void releaseImages() {
		compactMenu = false;
		fixedLayout = false;
		backImage = null;
		resultStarImages = null;
		bottomStarImage = null;
		glowImages = null;
		iconImages = null;
		layerImages = null;
		cursorImages = null;
		digitStrips = null;
	}

	private static void releaseTextScreen() {
		labels = null;
		cheatsActivated = null;
	}



    private final void finishLoading() {
        messageText = null;
        loadingBarFill = 0;
        loadingStepCount = 0;
        // spinnerFullRedraw being true makes the next spinner frame redraw the full screen and the logo.
        spinnerFullRedraw = true;
        loadingImage = null;
    }

    private final void clearImages() {
        pageDotImages = null;
        scrollBodyImage = null;
        buttonImage = null;
        cellImages = null;
        digitStrips = null;
    }

    /**
     * Unlike clearImages, this keeps the button, cell and logo images.
     */
    private final void clearSpriteImages() {
        pageDotImages = null;
        digitStrips = null;
    }

    private final void drawOptionPanel(Graphics g, boolean drawPanel)
    {
        byte fontId = titleFont;
        fillPanel(g, 0, 0, screenWidth, screenHeight, 36303);
        int lineH = fonts[fontId].getHeight();
        int spacing = lineH >> 1;
        int totalH = spacing;
        for (int i = 0; i < labels.length; i++)
            totalH += lineH + spacing;
        // The block is centred vertically. The spacing at the start of totalH leaves half a line
        // of padding above the first label and after each label.
        int startY = (screenHeight >> 1) - (totalH >> 1);
        if (drawPanel) {
            drawPanel(g, 0, startY, screenWidth, totalH, 0, 192);
            int curY = startY + spacing + (lineH >> 1);
            for (int idx = 0; idx < labels.length; idx++) {
                fonts[fontId].drawString(g, labels[idx], screenWidth >> 1, curY, Graphics.HCENTER | Graphics.VCENTER);
                curY += lineH + spacing;
            }
        }
        // Any touch on the screen closes this panel by queuing action 53.
        if (isPointerOver(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            vibrateSelect = true;
        }
        drawSoftKeys(g, 0, 1);
    }

    private static void drawArrowLines(Graphics g, int dir, int cx, int cy, int arrowColor, int shadowColor, boolean bobbing, int size)
    {
        // The hint bobs by 2 pixels, switching position every 16 ticks, when (tickCount & 15) is
        // 9..15.
        if (bobbing && (tickCount & 15) > 8) {
            switch (dir) {
            case 0: // '\0'
                cy -= 2;
                break;

            case 1: // '\001'
                cy += 2;
                break;

            case 2: // '\002'
                cx -= 2;
                break;

            case 3: // '\003'
                cx += 2;
                break;
            }
        }
        int imgIdx = 0;
        // A pending arrowNudge offset is used once, and only by the arrow that points its way:
        // negative for up (dir 0), positive for down (dir 1). It then selects the second arrow
        // image and is cleared to zero.
        if (arrowNudge != 0 && ((arrowNudge < 0 && dir == 0) || (arrowNudge > 0 && dir == 1))) {
            cy += arrowNudge;
            arrowNudge = 0;
            imgIdx = 1;
        }
        // This falls back to the plain arrow image when the alternate one is not loaded.
        if (arrowImages != null && arrowImages[imgIdx] == null)
            imgIdx = 0;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (arrowImages != null)
            switch (dir) {
            case 0: // '\0'
                if (arrowImages[imgIdx] != null) {
                    drawImageSlice(g, arrowImages[imgIdx], arrowFrames, 0, cx, cy, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
                break;

            case 1: // '\001'
                if (arrowImages[imgIdx] != null) {
                    drawImageSlice(g, arrowImages[imgIdx], arrowFrames, 1, cx, cy, Graphics.TOP | Graphics.HCENTER);
                    return;
                }
                break;
            }
        int fromX = 0;
        int fromY = 0;
        int toX = 0;
        int toY = 0;
        // With no image, the arrow is built from lines that shrink by 2 pixels per step toward the
        // tip. Each step after the first also gets a shadow line one pixel shorter at each end.
        // For example, size 6 draws widths 6, 4 and 2.
        for (int w = size; w > 0; w -= 2) {
            switch (dir) {
            case 0: // '\0'
                fromX = -(w >> 1);
                toX = -fromX;
                fromY = toY = -(size - w >> 1);
                break;

            case 1: // '\001'
                fromX = -(w >> 1);
                toX = -fromX;
                fromY = toY = size - w >> 1;
                break;

            case 2: // '\002'
                fromX = toX = -(size - w >> 1);
                fromY = -(w >> 1);
                toY = -fromY;
                break;

            case 3: // '\003'
                fromX = toX = size - w >> 1;
                fromY = -(w >> 1);
                toY = -fromY;
                break;
            }
            g.setColor(arrowColor);
            g.drawLine(cx + fromX, cy + fromY, cx + toX, cy + toY);
            if (w == size)
                continue;
            switch (dir) {
            case 0: // '\0'
            case 1: // '\001'
                // The loop stops once the shadow line would shrink to a point.
                if (fromX == 0)
                    return;
                fromX++;
                toX--;
                break;

            case 2: // '\002'
            case 3: // '\003'
                if (fromY == 0)
                    return;
                fromY++;
                toY--;
                break;
            }
            g.setColor(shadowColor);
            g.drawLine(cx + fromX, cy + fromY, cx + toX, cy + toY);
        }

    }

    private int drawResultRow(Graphics g, int curX, int curY)
    {
        if (resultStarImages == null || resultStarImages[0] == null || resultStarImages[1] == null)
            return curY;
        // Starting at minus one gap means n slots of width h with gaps of h/8 give n*h +
        // (n-1)*h/8. For example, 3 slots at 16 give 52.
        int rowW = -(sliceAreaHeight >> 3);
        for (int col = 0; col < maxStars; col++)
            rowW += sliceAreaHeight + (sliceAreaHeight >> 3);

        int startX = curX - (rowW - sliceAreaHeight >> 1);
        int maxH = resultStarHeight;
        curY += maxH >> 1;
        for (int col = 0; col < maxStars; col++) {
            int drawY = curY;
            int imgIdx = col >= resultStars ? 0 : 1;
            boolean isOn = col < resultStars;
            // A slot with a positive bounce timer is skipped this frame, which makes it blink.
            if (bounceTimers[col] <= 0)
                g.drawImage(resultStarImages[imgIdx], startX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            if (bottomStarImage != null && bounceTimers[col] <= 0 && isOn) {
                // A non-positive timer, negated, steps through the mark frames until bottomStarRows is
                // reached.
                int markIdx = -bounceTimers[col];
                if (markIdx < bottomStarRows)
                    drawImageSlice(g, bottomStarImage, bottomStarFrame, markIdx, startX, drawY, Graphics.HCENTER | Graphics.VCENTER);
            }
            startX += sliceAreaHeight + (sliceAreaHeight >> 3);
        }

        curY += maxH >> 1;
        return curY;
    }

    private void drawEntityLayer(Graphics g, int layer)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        int offX = getBoardLeft();
        int offY = getBoardTop();
        // The isDrawn flags are reset before the top layer, so a pair sprite is drawn only after
        // both of its cells have been drawn in drawOrder.
        if (layer == 2) {
            for (int i = 0; i < cellCount; i++) {
                int idx = drawOrder[i];
                cells[idx].isDrawn = false;
            }

        }
        for (int i = 0; i < cellCount; i++) {
            int idx = drawOrder[i];
            Cell cell = cells[idx];
            if (cell.removed) {
                continue;
            }
            int px = offX + cell.offsetX + cell.x + (int)cell.shiftX;
            int py = offY + cell.offsetY + cell.y + (int)cell.shiftY;
            int upHeight = (int)cell.heightUp;
            int downHeight = (int)cell.heightDown;
            // Shadow offset is (up - down) + 1.5 * down. For example, up 10 and down 4 give 6 + 6
            // = 12.
            int shadowH = (upHeight - downHeight) + (downHeight + (downHeight >> 1));
            int frontFrame = 0;
            int backFrame = 0;
            if (cell.pinned) {
                frontFrame = 4;
                backFrame = cell.locked ? 2 : 0;
            } else {
                frontFrame = 5;
                backFrame = cell.locked ? 3 : 1;
            }
            switch (layer) {
            case 0: // '\0'
                drawEntityImage(g, 6, cell.spriteId, px, py + shadowH);
                break;

            case 1: // '\001'
                drawEntityImage(g, frontFrame, cell.spriteId, px, py - downHeight);
                break;

            case 2: // '\002'
                drawEntityImage(g, backFrame, cell.spriteId, px, py - upHeight - downHeight);
                // The highlight shows on the focused group only. In level 26 during exit it blinks
                // whenever bit 3 of tickCount is set.
                if (!hideCursor && activeGroup == cellGroups[idx] && (usingKeys || isExiting()) && (!inPauseMenu || menuScreen != 26 || (tickCount & 8) <= 4)) {
                    int hx = px + cell.insetLeft;
                    int hy = py + cell.insetTop - upHeight - downHeight;
                    drawPanel(g, hx, hy, cellWidth + cell.widthAdjust, gridCellHeight + cell.heightAdjust, cell.pinned ? 0xffffff : 0xffff00, 128);
                }
                cell.isDrawn = true;
                for (int ci = 0; ci < cell.linkCount; ci++) {
                    if (!cells[cell.links[ci]].isDrawn) {
                        continue;
                    }
                    int pairIdx = findPairIndex(idx, cell.links[ci]);
                    if (pairIdx >= 0) {
                        drawLinkGlow(g, pairIdx, offX, offY);
                    }
                }

                break;
            }
        }

    }

    private void drawHintBox(Graphics g)
    {
        if (!bannerVisible)
            return;
        int fontId = findLoadedFont(baseFont);
        int drawH = introHeight;
        // The two scroll offsets are added to the baseline, so together they slide the hint box
        // relative to the bottom edge.
        int itemY = screenHeight - drawH + (int)(introSlideIn + introSlideOut);
        int itemW = introBoxWidth;
        int itemX = centerX - (itemW >> 1);
        drawFrame(g, itemX, itemY, itemW, drawH);
        int hintX = itemX + (itemW >> 1);
        int hintY = itemY + (drawH >> 1);
        fonts[fontId].drawString(g, hintText, hintX, hintY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawFontText(Graphics g, int fontId, String text, int x, int y, int anchor)
    {
        if (text == null)
            return;
        int imgIdx = -1;
        // When no digit strip is loaded for this font, the text falls back to the bitmap font at
        // baseFont, not at fontId.
        if (digitStrips == null || digitStrips[fontId] == null) {
            fonts[baseFont].drawString(g, text, x, y, anchor);
            return;
        }
        int bckClipX = g.getClipX();
        int bckClipY = g.getClipY();
        int bckClipW = g.getClipWidth();
        int bckClipH = g.getClipHeight();
        int textLen = text.length();
        int totalW = measureText(text, fontId);
        int textH = digitHeights[fontId];
        // The anchor bits follow the Graphics constants: 1 is HCENTER, 8 is RIGHT, 2 is VCENTER
        // and 0x20 is BOTTOM. They are applied by hand because the glyphs are drawn one at a time
        // with TOP|LEFT.
        if ((anchor & 1) > 0)
            x -= totalW >> 1;
        if ((anchor & 8) > 0)
            x -= totalW;
        if ((anchor & 2) > 0)
            y -= textH >> 1;
        if ((anchor & 0x20) > 0)
            y -= textH;
        int offsetX = 0;
        for (int i = 0; i < textLen; i++) {
            char ch = text.charAt(i);
            if (ch == ':')
                imgIdx = 11;
            else if (ch == '%')
                imgIdx = 10;
            else if (ch == '/')
                imgIdx = 11;
            else if (ch == 'm')
                imgIdx = 10;
            else
                imgIdx = ch - 48;
            // Digits map to images by char - 48, so '0' is column 0; ':' and '/' share column 11
            // and '%' and 'm' share column 10. Any other character gives an index outside 0..11
            // and will fail on the table lookup.
            int spacing = digitSpacing[fontId][imgIdx];
            offsetX = 0;
            // The glyph strip is read left to right with every glyph digitWidths[fontId] wide, so
            // glyph n starts at n * width. For example, a width of 8 puts glyph 3 at offset 24.
            for (int j = 0; j < imgIdx; j++)
                offsetX += digitWidths[fontId];

            // Clipping to one glyph cell while drawing the whole strip shifted left by offsetX
            // shows only that glyph.
            g.setClip(x, y, digitWidths[fontId], digitHeights[fontId]);
            g.drawImage(digitStrips[fontId], x - offsetX, y, Graphics.TOP | Graphics.LEFT);
            x += digitWidths[fontId] + spacing;
        }

        // The caller's clip is put back because each glyph narrowed the clip to a single cell.
        g.setClip(bckClipX, bckClipY, bckClipW, bckClipH);
    }

    private final void pauseBriefly() {
        // The style is switched only for this one flushed frame and then put back before the
        // one-second hold.
        byte oldStyle = screenMode;
        screenMode = 11;
        // The text width is the screen width minus four font heights.
        textColumnWidth = screenWidth - (fonts[baseFont].getHeight() << 2);
        prepareText(strings[1][53], false);
        redraw();
        screenMode = oldStyle;
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) { }
    }

    private final void drawLabelBox(Graphics g, int startY)
    {
        if (labelLines == null)
            return;
        int fontId = findLoadedFont(textFont);
        int lineH = fonts[fontId].getHeight();
        int spacing = fonts[fontId].lineSpacing;
        drawFrame(g, screenWidth - labelWidth >> 1, startY, labelWidth, labelHeight);
        // Starting at -spacing leaves out the gap after the last line. For example, 3 lines of 10
        // with spacing 2 total 34.
        int totalH = -spacing;
        for (int i = 0; i < labelLines.length; i++)
            totalH += lineH + spacing;

        int blockMidY = startY + (labelHeight >> 1);
        int curY = (blockMidY - (totalH >> 1)) + (lineH >> 1);
        for (int i = 0; i < labelLines.length; i++) {
            fonts[fontId].drawString(g, labelLines[i], centerX, curY, Graphics.HCENTER | Graphics.VCENTER);
            curY += lineH + spacing;
        }

    }

    public final void drawBackground(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
    }

    private void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(439011);
        g.fillRect(x, y, w, h);
        if (backImage != null) {
            int tileW = backImage.getWidth();
            int tileH = backImage.getHeight();
            int row = 0;
            // The background image is tiled from the top-left until the screen is covered. This
            // assumes the tile has a positive width and height.
            do {
                if (row >= screenHeight)
                    break;
                int col = 0;
                do {
                    if (col >= screenWidth)
                        break;
                    g.drawImage(backImage, col, row, Graphics.TOP | Graphics.LEFT);
                    col += tileW;
                } while (true);
                row += tileH;
            } while (true);
        }
    }

    /**
     * The order matters: background first, then the shadow, front and back cell layers, then
     * effects and the HUD. Each later call paints over the ones before it.
     */
    private final void drawGameScene(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        drawBoardTiles(g);
        drawEntityLayer(g, 0);
        drawEntityLayer(g, 1);
        drawEntityLayer(g, 2);
        drawParticles(g);
        drawTimer(g);
        drawHintBox(g);
        drawResultPanel(g);
        // Overlay buttons are hidden in the pause menu, while the layout is fixed or compact, or
        // while closing.
        if (!inPauseMenu && !fixedLayout && !compactMenu && !closing) {
            if (finished)
                drawSoftKeys(g, 0, 3);
            else
                drawSoftKeys(g, 3, 2);
        }
    }

    private void drawTimer(Graphics g)
    {
        if (isExiting()) {
            return;
        } else {
            String timeText = formatTime(elapsedMillis);
            drawFontText(g, 0, timeText, centerX, topBarHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
    }

    private final void drawPauseMenu(Graphics g)
    {
        int fontId = findLoadedFont(titleFont);
        int lineH = fonts[fontId].getHeight();
        int idx = 0;
        int cols = colCount;
        int rows = infoCount;
        int colGap = cellSliceWidth >> 2;
        int rowGap = cellHeight >> 2;
        int halfW = itemWidth >> 1;
        int spacing = lineH;
        int curW = (halfW << 1) - colGap;
        for (int col = 0; col < cols; col++)
            curW += itemWidth + colGap;

        // The height is two text lines plus four paddings plus the rows. The leading -rowGap
        // removes the gap that would follow the last row.
        int curH = (lineH << 1) + (spacing << 2) - rowGap;
        for (int row = 0; row < rows; row++)
            curH += itemHeight + rowGap;

        // shrink the paddings until the panel fits the screen
        while (curH > screenHeight && spacing > 0) {
            spacing -= Math.max(1, spacing >> 2);
            rowGap -= rowGap >> 1;
            curH = (lineH << 1) + (spacing << 2) - rowGap;
            for (int row = 0; row < rows; row++)
                curH += itemHeight + rowGap;
        }

        int startX = centerX - (curW >> 1);
        int startY = centerY - (curH >> 1);
        drawFrame(g, startX, startY, curW, curH);
        int firstX = startX + (halfW + (itemWidth >> 1));
        int curY = startY + (spacing + (lineH >> 1));
        // The title shows a one-based count, so levelIndex 0 displays as 1.
        String title = strings[0][4] + " " + (levelIndex + 1);
        fonts[fontId].drawString(g, title, centerX, curY, Graphics.HCENTER | Graphics.VCENTER);
        curY += (lineH >> 1) + spacing;
        for (int row = 0; row < rows; row++) {
            int x = firstX;
            for (int col = 0; col < cols; col++) {
                // the third row holds a single item, shifted by one column
                if (row == 2) {
                    x += itemWidth + colGap;
                    if (col > 0)
                        break;
                }
                if (isPointerOver(x - (itemWidth >> 1), curY, itemWidth, itemHeight)) {
                    selectedItem = (byte)idx;
                    pendingAction = 53;
                }
                int cellH = itemHeight - cellHeight;
                int iconIdx = getItemIcon(idx);
                int iconOffY = 0;
                // The music icon (action 9) is drawn lower in exit mode when music is on.
                if (inPauseMenu && iconIdx == 9 && soundEnabled)
                    iconOffY = cellH >> 1;
                drawTileStack(g, -1, x, curY + itemHeight, cellH - iconOffY, selectedItem == idx, false);
                drawImageSlice(g, iconSheet, iconLayout, iconIdx, x, curY + (cellHeight >> 1) + iconOffY, Graphics.HCENTER | Graphics.VCENTER);
                idx++;
                x += itemWidth + colGap;
            }

            curY += itemHeight + rowGap;
        }

        curY -= rowGap;
        curY += spacing + (lineH >> 1);
        int labelIdx = getItemLabel(selectedItem);
        String labelText = menuItemLabels[labelIdx];
        fonts[fontId].drawString(g, labelText, centerX, curY, Graphics.HCENTER | Graphics.VCENTER);
    }

    private final void drawScrollList(Graphics g)
    {
        processPointer(touchX, touchY);
        byte itemCount = actionMatrix[menuScreen][2];
        int fontId = findLoadedFont(titleFont);
        int lineH = fonts[fontId].getHeight();
        int spacing = lineH >> 1;
        int titleH = 0;
        if (buttonImages != null && buttonImages[2] != null)
            titleH = buttonImages[2].getHeight();
        int curY = headerY;
        if (hasHeader) {
            drawButtonImage(g, screenWidth >> 1, curY + buttonY);
            curY += titleH + headerY;
        }
        curY += lineH >> 1;
        int labelIdx = getItemLabel(selectedItem);
        String labelText = menuItemLabels[labelIdx];
        fonts[fontId].drawString(g, labelText, centerX, curY, Graphics.HCENTER | Graphics.VCENTER);
        int listY = curY + ((lineH >> 1) + spacing + lineCount);
        int stepW = carouselSpacing;
        int listH = carouselTileHeight;
        int curStep = 0;
        boolean more = true;
        int curOffset = 0;
        if (applyScroll) {
            int dx = dragX - pressX;
            // A drag is resolved into whole steps. Each step of carouselSpacing past half a step moves
            // the selection by one and wraps at both ends. The remainder stays in carouselOffset as a
            // pixel offset.
            for (int snap = Util.abs(dx); snap > carouselSpacing >> 1; snap -= carouselSpacing) {
                selectedItem += dx > 0 ? -1 : 1;
                dx += dx > 0 ? -carouselSpacing : carouselSpacing;
                if (selectedItem < 0)
                    selectedItem = (byte)(itemCount - 1);
                if (selectedItem >= itemCount)
                    selectedItem = 0;
            }

            carouselOffset = dx;
            optionIndex = 0;
        }
        // While not frozen, a drag above the bottom margin moves the list live, without committing
        // the step.
        if (!frozen && isDragging(0, 0, screenWidth, screenHeight - bottomMargin))
            optionIndex = dragX - pressX;
        if (hasTileSheets()) {
            while (more) {
                more = false;
                for (int side = 0; side < 2; side++) {
                    int bx = centerX + (side == 0 ? curOffset : -curOffset);
                    // Frames are laid out outward from the centre on both sides until each side
                    // passes its screen edge by half a step. Step 0 is drawn only once.
                    if (side == 0 && bx < screenWidth + (stepW >> 1) || side != 0 && bx > -(stepW >> 1)) {
                        drawListColumn(g, bx, listY, curStep, side);
                        more = true;
                    }
                    if (curStep == 0)
                        break;
                }

                curOffset += stepW;
                curStep++;
            }
        }
        int startStep = 0;
        int startX = centerX + (int)carouselOffset + optionIndex;
        int colIdx = selectedItem;
        int halfStep = stepW >> 1;
        // This walks left from the selected item to the first item that is still visible, wrapping
        // the column index backward as it goes.
        while (startX > -halfStep) {
            startX -= stepW;
            if (--colIdx < 0)
                colIdx = itemCount - 1;
            startStep--;
        }
        while (startX < screenWidth + halfStep) {
            int rowYOffset = startStep == 0 && frozen ? (int)selectedItemOffsetY : 0;
            if (!frozen && isPointerOver(startX - (carouselSpacing >> 1), listY + rowYOffset - (lineCount << 1), carouselSpacing, lineCount + (lineCount << 1))) {
                pendingAction = 53;
                int direction = startStep;
                // Tapping an item away from the centre adds one carouselSpacing of scroll per step. The
                // selection then moves to it while the list slides.
                for (int steps = Util.abs(startStep); steps > 0; steps--)
                    carouselOffset += direction > 0 ? (float)carouselSpacing : -carouselSpacing;

                selectedItem = (byte)colIdx;
            }
            drawItemStack(g, startX, listY + rowYOffset, listH, startStep == 0 && frozen, false);
            // A frozen centre row with no vertical offset draws its icon half a row higher.
            if (startStep == 0 && frozen && rowYOffset == 0)
                rowYOffset -= listH >> 1;
            int iconIdx = getItemIcon(colIdx);
            drawImageSlice(g, iconSheet, iconLayout, iconIdx, startX, listY + rowYOffset - lineCount + (lineCount - carouselTileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
            if (++colIdx >= itemCount)
                colIdx = 0;
            startX += stepW;
            startStep++;
        }
        int backX = centerX;
        int backY = listY + (bottomPad + lineCount - carouselTileHeight);
        drawItemStack(g, backX, backY, listH, false, true);
        drawImageSlice(g, iconSheet, iconLayout, 8, backX, backY - lineCount + (lineCount - carouselTileHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    private void drawToggleBox(Graphics g, int frameIdx, int x, int y, boolean selected)
    {
        int imgIdx = selected ? 1 : 0;
        if (cellImages != null && cellImages[imgIdx] != null) {
            int cellH = itemHeight - cellHeight;
            drawTileStack(g, -1, x, y + itemHeight, cellH, selected, false);
        } else {
            int barW = barWidth;
            int barH = barHeight;
            g.setColor(selected ? 14721792 : 47585);
            g.fillRect(x - (barW >> 1), y, barW, barH);
            g.setColor(0xfff600);
            g.drawRect(x - (barW >> 1), y, barW - 1, barH - 1);
        }
        if (iconSheet != null && frameIdx >= 0) {
            int iy = y + (cellHeight >> 1);
            drawImageSlice(g, iconSheet, iconLayout, frameIdx, x, iy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void drawSpinner(Graphics g, int percent)
    {
        g.setColor(36303);
        boolean showLogo = hasIconImage(2);
        int logoY = screenHeight >> 2;
        int logoH = iconImageHeights[2];
        // When no logo height is given, the font height is used for the repaint area.
        if (logoH <= 0)
            logoH = fonts[baseFont].getHeight();
        // The full screen and logo are drawn only on the first frame after setLoadingBar. The logo
        // image is then released, and later frames repaint only the area below it.
        if (spinnerFullRedraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            if (showLogo)
                g.drawImage(iconImages[2], centerX, logoY, Graphics.HCENTER | Graphics.VCENTER);
            else
                fonts[baseFont].drawString(g, strings[0][6], centerX, logoY, Graphics.HCENTER | Graphics.VCENTER);
            if (iconImages != null)
                iconImages[2] = null;
            spinnerFullRedraw = false;
        } else {
            int offY = logoY + (logoH >> 1);
            drawBox(g, 0, offY, screenWidth, screenHeight - offY);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int baseY = centerY;
        int cellW = cellWidth;
        boolean moved = true;
        int xOffset = 0;
        int layer = 0;
        int seq = spinnerPhase;
        // Spinner columns spread out from the centre one cell apart until both edges are passed.
        // Each column is one frame further along spinnerOffsets, which produces a wave effect.
        while (moved) {
            moved = false;
            for (int side = 0; side < 2; side++) {
                int x = xOffset;
                if (side != 0)
                    x = -x;
                x += centerX;
                if (side == 0 && x <= screenWidth + (cellW >> 1) || side != 0 && x >= -(cellW >> 1)) {
                    int ofsY = spinnerOffsets[seq];
                    drawImageSlice(g, loadingImage, loadingFrames, 2, x, baseY + ofsY, Graphics.TOP | Graphics.HCENTER);
                    drawImageSlice(g, loadingImage, loadingFrames, 1, x, baseY, Graphics.TOP | Graphics.HCENTER);
                    drawImageSlice(g, loadingImage, loadingFrames, 0, x, baseY - ofsY, Graphics.TOP | Graphics.HCENTER);
                    moved = true;
                }
                if (layer == 0)
                    break;
            }

            xOffset += cellW;
            layer++;
            seq++;
            // Both the per-column sequence and the stored phase wrap to stay within spinnerOffsets.
            if (seq >= spinnerOffsets.length)
                seq = 0;
        }

        spinnerPhase++;
        if (spinnerPhase >= spinnerOffsets.length)
            spinnerPhase = 0;
        int pctY = screenHeight - (screenHeight >> 2);
        fonts[baseFont].drawString(g, percent + "%", centerX, pctY, Graphics.HCENTER | Graphics.VCENTER);
    }



    private void drawBoardTiles(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int cx = getBoardLeft();
        int cy = getBoardTop();
        int rowY = cy;
        for (int r = 0; r < gridRows; r++) {
            int gx = cx;
            for (int c = 0; c < gridCols; c++) {
                // A negative entry means the cell draws nothing.
                if (edgeTypes[r][c] >= 0) {
                    this.drawSprite(g, edgeTypes[r][c], gx, rowY);
                }
                gx += cellWidth;
            }
            rowY += gridCellHeight;
        }
        // Border sprites extend one cell beyond the grid on every side
        int startX = cx - cellWidth;
        int startY = cy - gridCellHeight;
        int borderRowY = startY;
        // Rows and columns run from 0 to gridRows+1 and gridCols+1. overlayCounts and cellSprites
        // must therefore be sized (gridRows+2) x (gridCols+2), while edgeTypes only needs gridRows
        // x gridCols.
        for (int r = 0; r < gridRows + 2; r++) {
            int colX = startX;
            for (int c = 0; c < gridCols + 2; c++) {
                for (int i = 0; i < overlayCounts[r][c]; i++) {
                    this.drawSprite(g, cellSprites[r][c][i], colX, borderRowY);
                }
                colX += cellWidth;
            }
            borderRowY += gridCellHeight;
        }
    }

    /**
     * Draws one frame of a sprite sheet laid out as a grid. slice holds {frame width, frame
     * height, columns, rows}. A null image, a null slice or a negative index draws nothing. The
     * caller's clip is restored on every path that draws.
     */
    public static void drawImageSlice(Graphics g, Image image, int[] slice, int index, int x, int y, int anchor) {
        if (image == null || slice == null || index < 0) {
            return;
        }
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int imgW = slice[0];
        int imgH = slice[1];
        int cols = slice[2];
        int rows = slice[3];
        // Anchor bits move the frame's top-left corner. Bit 8 is right and bit 1 is horizontal
        // centre, bit 32 is bottom and bit 2 is vertical centre. For example, with a 16-pixel-wide
        // frame, bit 1 moves x left by 8.
        if ((anchor & 8) > 0) {
            x -= imgW;
        }
        if ((anchor & 1) > 0) {
            x -= imgW >> 1;
        }
        if ((anchor & 32) > 0) {
            y -= imgH;
        }
        if ((anchor & 2) > 0) {
            y -= imgH >> 1;
        }
        // Find the offset of frame 'index' within the sheet, read row by row
        int srcX = 0;
        int srcY = 0;
        int sliceIndex = 0;
        boolean found = false;
        // Frames are counted left to right, then top to bottom. With 4 columns, index 5 stops at
        // srcX = imgW and srcY = imgH. An index past the last frame leaves srcX at 0 and srcY at
        // rows*imgH, so only the clip limits what is drawn.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (sliceIndex >= index) {
                    found = true;
                    break;
                }
                srcX += imgW;
                sliceIndex++;
            }
            if (found) {
                break;
            }
            srcX = 0;
            srcY += imgH;
        }
        // The clip is narrowed to one frame-sized window. The whole sheet is then drawn shifted by
        // the frame offset, so only the chosen frame shows through.
        if (clipToRect(g, x, y, imgW, imgH, savedClipX, savedClipY, savedClipW, savedClipH)) {
            g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Stacks three frame pieces vertically. topGap adds a half-height offset to the upper two
     * pieces, and bottomGap selects a different tile type for the top piece.
     */
    private void drawItemStack(Graphics g, int x, int y, int imgHeight, boolean liftUpper, boolean highlighted) {
        if (this.hasTileSheets()) {
            int mid = liftUpper ? (imgHeight >> 1) : 0;
            this.drawFrameCorners(g, 6, x, y + imgHeight);
            this.drawFrameCorners(g, 4, x, y - mid);
            this.drawFrameCorners(g, highlighted ? 2 : 0, x, y - imgHeight - mid);
        } else {
            this.drawTileStack(g, -1, x, y, imgHeight, highlighted, liftUpper);
        }
    }

    /**
     * Fills a 2x2 block of tiles whose bottom-right cell sits at (x, y - gridCellHeight). Tiles 7 to
     * 10 are placed top-left, top-right, bottom-left and bottom-right.
     */
    private void drawFrameCorners(Graphics g, int type, int x, int y) {
        this.drawEntityImage(g, type, 7, x - cellWidth, y - (gridCellHeight << 1));
        this.drawEntityImage(g, type, 8, x, y - (gridCellHeight << 1));
        this.drawEntityImage(g, type, 9, x - cellWidth, y - gridCellHeight);
        this.drawEntityImage(g, type, 10, x, y - gridCellHeight);
    }

    /**
     * The body shape depends on level. Level 0 draws a 4-row column, or 3 rows when bannerVisible
     * is set, with side tiles and a closing cap row. Level 1 picks a mirrored cap from stars, and
     * any other level draws a plain cap.
     */
    private void drawListColumn(Graphics g, int cx, int startY, int stepFromCentre, int sideIndex) {
        int y = startY - (this.lineCount - this.carouselTileHeight);
        y -= gridCellHeight;
        this.drawSprite(g, 19, cx - cellWidth, y);
        this.drawSprite(g, 19, cx, y);
        y += gridCellHeight;
        this.drawSprite(g, 1, cx - cellWidth, y);
        this.drawSprite(g, 1, cx, y);
        y += gridCellHeight;
        this.drawSprite(g, 8, cx - cellWidth, y);
        this.drawSprite(g, 8, cx, y);
        y += gridCellHeight;
        // y has already advanced three rows here, so the level-specific part starts below the
        // fixed head.
        if (stepFromCentre == 0) {
            int rows = 4;
            if (this.bannerVisible) {
                rows = 3;
            }
            for (int r = 0; r < rows; r++) {
                if (r == 0) {
                    this.drawSprite(g, 8, cx - cellWidth, y);
                    this.drawSprite(g, 8, cx, y);
                    this.drawSprite(g, 14, cx - (cellWidth << 1), y);
                    this.drawSprite(g, 37, cx - (cellWidth << 1), y);
                    this.drawSprite(g, 13, cx + cellWidth, y);
                    this.drawSprite(g, 35, cx + cellWidth, y);
                } else if (r == rows - 1) {
                    this.drawSprite(g, 3, cx - cellWidth, y);
                    this.drawSprite(g, 4, cx, y);
                    this.drawSprite(g, 36, cx - (cellWidth << 1), y);
                    this.drawSprite(g, 22, cx - (cellWidth << 1), y);
                    this.drawSprite(g, 34, cx + cellWidth, y);
                    this.drawSprite(g, 23, cx + cellWidth, y);
                    this.drawSprite(g, 26, cx - cellWidth, y + gridCellHeight);
                    this.drawSprite(g, 31, cx - cellWidth, y + gridCellHeight);
                    this.drawSprite(g, 27, cx, y + gridCellHeight);
                    this.drawSprite(g, 30, cx, y + gridCellHeight);
                } else {
                    this.drawSprite(g, 8, cx - cellWidth, y);
                    this.drawSprite(g, 8, cx, y);
                    this.drawSprite(g, 21, cx - (cellWidth << 1), y);
                    this.drawSprite(g, 20, cx + cellWidth, y);
                }
                y += gridCellHeight;
            }
        } else if (stepFromCentre == 1) {
            if (sideIndex != 0) {
                this.drawSprite(g, 18, cx - cellWidth, y);
                this.drawSprite(g, 30, cx, y);
            } else {
                this.drawSprite(g, 31, cx - cellWidth, y);
                this.drawSprite(g, 18, cx, y);
            }
        } else {
            this.drawSprite(g, 18, cx - cellWidth, y);
            this.drawSprite(g, 18, cx, y);
        }
    }

    /**
     * Sets the clip to the panel rectangle and leaves it set. The background and button images
     * that follow are cut to this rectangle.
     */
    private final void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        if (panelBackground != null) {
            g.drawImage(panelBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.drawButtonImage(g, centerX, buttonY);
    }

    private final void drawButtonImage(Graphics g, int x, int y) {
        if (buttonImages == null) {
            return;
        }
        // Styles 3, 4 and 8 draw a two-piece button: the second piece is bottom-anchored one slice
        // height lower, and each piece is offset sideways by its own splashSlideOffsets entry. Every other
        // style draws the single image 2, shifted up by splashSlideOffsets[2]. splashSlideOffsets must have at
        // least three entries.
        switch (screenMode) {
            case 3:
            case 4:
            case 8:
                if (buttonImages[0] == null || buttonImages[1] == null) {
                    break;
                }
                g.drawImage(buttonImages[0], x - (int) splashSlideOffsets[0], y, Graphics.TOP | Graphics.HCENTER);
                int sliceH = buttonImages[0].getHeight();
                g.drawImage(buttonImages[1], x + (int) splashSlideOffsets[1], y + sliceH, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            default:
                if (buttonImages[2] != null) {
                    g.drawImage(buttonImages[2], x, y - (int) splashSlideOffsets[2], Graphics.TOP | Graphics.HCENTER);
                }
                break;
        }
    }

    private void drawParticles(Graphics g) {
        if (particleCount == 0) {
            return;
        }
        for (int i = 0; i < particleCount; i++) {
            // Each particle is {x, y, frame index}. The float values are truncated to ints when
            // drawn.
            float[] p = particles[i];
            int px = (int) p[0];
            int py = (int) p[1];
            drawImageSlice(g, glowImages[2], glowData[2], (int) p[2], px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds a nine-slice frame from backdropImage frames 0 to 7: corners 0, 2, 3 and 5; top and
     * bottom edges 1 and 4; left and right edges 6 and 7. The top and bottom halves are clipped
     * separately so that corner tiles taller than half the height do not overlap. The clip ends
     * reset to the full screen, not restored.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        if (backdropImage != null) {
            int sliceW = frameSliceWidth;
            int sliceH = frameSliceHeight;
            // Top corners
            g.setClip(x, y, width, height >> 1);
            drawImageSlice(g, backdropImage, backdropFrame, 0, x, y, Graphics.TOP | Graphics.LEFT);
            drawImageSlice(g, backdropImage, backdropFrame, 2, x + width - sliceW, y, Graphics.TOP | Graphics.LEFT);
            // Bottom corners
            g.setClip(x, y + (height >> 1), width, height - (height >> 1));
            drawImageSlice(g, backdropImage, backdropFrame, 3, x, y + height - sliceH, Graphics.TOP | Graphics.LEFT);
            drawImageSlice(g, backdropImage, backdropFrame, 5, x + width - sliceW, y + height - sliceH, Graphics.TOP | Graphics.LEFT);
            // Top-middle
            g.setClip(x + sliceW, y, width - (sliceW << 1), height >> 1);
            // Edge tiles repeat every sliceW pixels. The clip trims the last tile where the span
            // is not a whole number of tiles.
            for (int i = x + sliceW; i < x + width - sliceW; i += sliceW) {
                drawImageSlice(g, backdropImage, backdropFrame, 1, i, y, Graphics.TOP | Graphics.LEFT);
            }
            // Bottom-middle
            g.setClip(x + sliceW, y + (height >> 1), width - (sliceW << 1), height - (height >> 1));
            for (int i = x + sliceW; i < x + width - sliceW; i += sliceW) {
                drawImageSlice(g, backdropImage, backdropFrame, 4, i, y + height - sliceH, Graphics.TOP | Graphics.LEFT);
            }
            // Vertical edges
            g.setClip(x, y + sliceH, width, height - (sliceH << 1));
            for (int i = y + sliceH; i < y + height - sliceH; i += sliceH) {
                drawImageSlice(g, backdropImage, backdropFrame, 6, x, i, Graphics.TOP | Graphics.LEFT);
                drawImageSlice(g, backdropImage, backdropFrame, 7, x + width - sliceW, i, Graphics.TOP | Graphics.LEFT);
            }
            // Center area
            g.setClip(x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1));
            // Difficulty 2 fills the centre with a solid colour. Every other level uses the
            // translucent panel with the same colour.
            if (layoutSizeClass == 2) {
                g.setColor(47871);
                g.fillRect(x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1));
            } else {
                drawPanel(g, x + sliceW, y + sliceH, width - (sliceW << 1), height - (sliceH << 1), 47871, 178);
            }
        } else {
            drawPanel(g, x, y, width, height, 47871, 178);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Does nothing while revealCounter is negative. The backing panel is drawn at once, but text
     * appears only after the counter passes 5. Past 20 the counter wraps to 0, so the text blinks
     * for as long as the counter is advanced elsewhere.
     */
    private static void drawBlinkingMessage(Graphics g) {
        if (revealCounter < 0) {
            return;
        }
        byte font = titleFont;
        int lineH = fonts[font].getHeight();
        int gap = lineH >> 1;
        // The height is half a line of padding plus one line and a half-line gap per label. For
        // example, 3 labels at lineH 10 give 5 + 3*15 = 50.
        int totalH = gap;
        int numLines = labels.length;
        for (int i = 0; i < numLines; i++) {
            totalH += lineH + gap;
        }
        int y = (screenHeight >> 1) - (totalH >> 1);
        drawPanel(g, 0, y, screenWidth, totalH, 0, 192);
        if (revealCounter > 5) {
            int textY = y + (gap + (lineH >> 1));
            for (int i = 0; i < numLines; i++) {
                fonts[font].drawString(g, labels[i], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.VCENTER);
                textY += lineH + gap;
            }
        }
        if (revealCounter > 20) {
            revealCounter = 0;
        }
    }

    public final boolean drawSwitch(Graphics g, int x, int y, int width, int height, boolean selected) {
        int fallbackColor = selected ? 14726144 : 47585;
        int tileIndex = selected ? 0 : 1;
        Image image = (overlayImages != null) ? overlayImages[tileIndex] : null;
        return drawRepeatedImage(g, image, fallbackColor, x, y, width, height, switchTileWidth, minItemHeight);
    }

    /**
     * x and y give the centre of the box. With an image, a left cap, a right cap and a repeated
     * middle are drawn, each by clipping one tileW-wide window and offsetting the strip so a
     * different part of it shows. Without an image, a filled box with a white outline is drawn.
     * The method always returns true.
     */
    public static boolean drawRepeatedImage(Graphics g, Image image, int fallbackColor, int x, int y, int width, int height, int tileW, int tileH) {
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        int left = x - (width >> 1);
        int right = x + (width >> 1);
        int top = y - (height >> 1);
        int bottom = y + (height >> 1);
        if (image != null) {
            if (clipToRect(g, left, top, tileW, tileH, savedClipX, savedClipY, savedClipW, savedClipH)) {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            }
            int innerLeft = left + tileW;
            int innerRight = right - tileW;
            if (clipToRect(g, innerRight, top, tileW, tileH, savedClipX, savedClipY, savedClipW, savedClipH)) {
                g.drawImage(image, innerRight - (tileW << 1), top, Graphics.TOP | Graphics.LEFT);
            }
            for (int cx = innerLeft; cx < innerRight; cx += tileW) {
                // The last middle window is narrowed to the space left, so it never draws into the
                // right cap.
                if (clipToRect(g, cx, top, (innerRight - cx < tileW) ? (innerRight - cx) : tileW, tileH,
                        savedClipX, savedClipY, savedClipW, savedClipH)) {
                    g.drawImage(image, cx - tileW, top, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setColor(fallbackColor);
            g.fillRect(left, top, right - left, bottom - top);
            g.setColor(16777215);
            g.drawRect(left, top, (right - left) - 1, (bottom - top) - 1);
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        return true;
    }

    private final void drawResultPanel(Graphics g) {
        // Drawn only once the round has finished and while the screen is not closing.
        if (!finished || closing) {
            return;
        }
        int fontIdx = findLoadedFont((int) textFont);
        int panelX = boxX;
        int top = boxY + (resultPortraitHeight >> 1);
        int panelH = boxHeight - (resultPortraitHeight >> 1);
        int frameX = panelX + offsetX;
        int frameY = top + offsetY;
        g.setClip(0, 0, screenWidth, screenHeight);
        if (hasBackground) {
            drawPanel(g, 0, 0, screenWidth, screenHeight, 0, 128);
        }
        int bonusTop = 0;
        int bonusHeight = resultLineHeight + (boxPadding << 1);
        // With a bonus, the panel is split into a main frame and a bonus strip. The strip's height
        // is one line plus padding on both sides.
        if (showBonus) {
            drawFrame(g, frameX, frameY, boxWidth, panelH - bonusHeight);
            bonusTop = frameY + panelH - bonusHeight;
            drawFrame(g, frameX, bonusTop, boxWidth, bonusHeight);
        } else {
            drawFrame(g, frameX, frameY, boxWidth, panelH);
        }
        int textX = frameX + (boxWidth >> 1);
        // The portrait or win/lose title appears only after resultTicks reaches portraitDelay. It
        // falls back to text when no icon image exists for resultPortraitIndex.
        if (resultTicks >= portraitDelay) {
            if (hasIconImage(resultPortraitIndex)) {
                g.drawImage(this.iconImages[resultPortraitIndex], textX, frameY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                fonts[fontIdx].drawString(g, strings[3][resultWon ? 0 : 1], textX, frameY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        int textY = drawResultRow(g, textX, frameY + ((resultPortraitHeight >> 1) + lineGap)) + (lineGap + (resultLineHeight >> 1));
        fonts[fontIdx].drawString(g, resultSummaryText, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
        drawMenuItems(g, textX, textY + ((resultLineHeight >> 1) + lineGap), lineGap);
        if (showBonus) {
            int bonusY = bonusTop + (bonusHeight >> 1);
            String bonusText = new StringBuffer().append("+").append(hintCount).append(" ").append(strings[7][0]).toString();
            fonts[fontIdx].drawString(g, bonusText, textX, bonusY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Without the main image, the options are drawn as a vertical list of switches. Otherwise they
     * form a centred horizontal row. A tap inside an option's padded hit box selects it and queues
     * action 21. The label of the selected state is drawn below the row.
     */
    private final void drawMenuItems(Graphics g, int x, int y, int hitPadding) {
        byte fontId = baseFont;
        int lineH = fonts[fontId].getHeight();
        int gap = itemWidth >> 2;
        int totalWidth = -gap;
        int count = this.itemCount;
        int targetState = 0;
        if (!this.hasIconSheet()) {
            int baseY = y + lineGap;
            int baseX = x;
            for (int i = 0; i < count; i++) {
                int state = getResultButtonId(i);
                this.drawSwitch(g, baseX, baseY, buttonRowWidth, resultLineHeight, i == optionIndex);
                fonts[fontId].drawString(g, strings[6][state], baseX, baseY, Graphics.HCENTER | Graphics.VCENTER);
                baseY += resultLineHeight + lineGap;
            }
            return;
        }
        // Total width is count*itemWidth plus (count-1) gaps. For example, 3 items of 40 with gap
        // 10 give 140.
        for (int i = count - 1; i >= 0; i--) {
            totalWidth += itemWidth + gap;
        }
        int screenX = x;
        int cursorX = x - ((totalWidth - itemWidth) >> 1);
        for (int i = 0; i < count; i++) {
            int state = getResultButtonId(i);
            if (i == optionIndex) {
                targetState = state;
            }
            int hitX = cursorX - ((itemWidth + gap) >> 1);
            int hitY = y - (itemHeight >> 1) - hitPadding;
            int hitW = itemWidth + gap;
            int hitH = itemHeight + (hitPadding << 1);
            if (isTapped(hitX, hitY, hitW, hitH)) {
                optionIndex = i;
                pendingAction = 21;
                vibrateSelect = true;
            }
            this.drawToggleBox(g, state, cursorX, y, i == optionIndex);
            cursorX += itemWidth + gap;
        }
        int labelY = y + (itemHeight + lineGap + (lineH >> 1));
        fonts[fontId].drawString(g, strings[6][targetState], screenX, labelY, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Dragging scrolls pages horizontally. A drag is ignored while an animated page change is
     * still running, or when it points past the first or last page.
     */
    private final void drawScrollingBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int scrollX = 0;
        if (isDragging(0, blockTop, screenWidth, levelBoardHeight)) {
            if (this.scrollRemaining <= 0) {
                scrollX = pressX - touchX;
            }
            if (scrollX > 0 && currentPage >= pageTotal - 1) {
                scrollX = 0;
            }
            if (scrollX < 0 && currentPage <= 0) {
                scrollX = 0;
            }
        }
        // A drag longer than a quarter page switches to the neighbouring page
        if (Util.abs(scrollX) > scrollStep >> 2) {
            this.scrollRemaining = scrollStep - Util.abs(scrollX);
            if (scrollX > 0) {
                this.fallbackCell = -1;
                ++currentPage;
            } else {
                this.fallbackCell = 1;
                --currentPage;
            }
            scrollX = 0;
            pressTracked = false;
        }
        int deadZone = screenWidth >> 5;
        int rawScroll;
        int slideDir;
        // Drags within screenWidth/32 count as no drag, so the pending animation values are used
        // instead.
        if (scrollX <= deadZone && scrollX >= -deadZone) {
            rawScroll = this.scrollRemaining;
            slideDir = this.fallbackCell;
        } else {
            rawScroll = Util.abs(scrollX);
            slideDir = scrollX > 0 ? 1 : -1;
        }
        if (rawScroll > 0) {
            if (slideDir > 0) {
                drawLevelPage(g, currentPage, -rawScroll);
                drawLevelPage(g, currentPage + 1, -rawScroll + scrollStep);
            } else {
                drawLevelPage(g, currentPage, rawScroll);
                drawLevelPage(g, currentPage - 1, rawScroll - scrollStep);
            }
        } else {
            drawLevelPage(g, currentPage, 0);
        }
    }

    /**
     * The first level number on a page is row * levelsPerPage. Positions come from columnXs and
     * columnYs of currentPage, not row, so both pages in a transition share one layout. Taps are
     * accepted only when shiftX is 0, that is, when the page is at rest.
     */
    private final void drawLevelPage(Graphics g, int pageIndex, int shiftX) {
        int numCells = columnXs[pageIndex].length;
        int level = 0;
        for (int i = 0; i < pageIndex; i++) {
            level += levelsPerPage;
        }
        // Stops early on the last page once level reaches levelCount.
        for (int i = 0; i < numCells && level < levelCount; level++, i++) {
            int boxX = columnXs[currentPage][i];
            int boxY = columnYs[currentPage][i] + blockTop;
            boxX += shiftX;
            // A level counts as locked unless allLevelsUnlocked is set or its levelUnlocked entry is true.
            boolean locked = !allLevelsUnlocked && !levelUnlocked[level];
            boolean isSelected = i == pageLine;
            int imageIndex;
            if (locked) {
                imageIndex = isSelected ? 3 : 2;
            } else {
                imageIndex = isSelected ? 1 : 0;
            }
            int textH = lineHeight(0);
            int labelSize = textH + counterFallbackWidth;
            int gap = this.cellHeight - labelSize - (innerPadding << 1);
            // innerGap is about 5/16 of the free vertical space. For example, a gap of 32 gives 8
            // + 2 = 10.
            int innerGap = (gap >> 2) + (gap >> 4);
            int cellY = boxY + ((boardCellHeight >> 1) - this.cellHeight);
            int stackHeight = this.cellHeight;
            if (cellImages != null && cellImages[imageIndex] != null) {
                if (locked) {
                    g.drawImage(cellImages[imageIndex], boxX, cellY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    stackHeight = imageIndex == 1 ? this.cellHeight >> 2 : this.cellHeight >> 3;
                    this.drawTileStack(g, imageIndex, boxX, cellY + this.cellHeight, stackHeight, isSelected, false);
                    cellY -= stackHeight;
                }
            } else {
                this.drawSwitch(g, boxX, cellY, iconClipX, boardCellHeight, imageIndex == 1);
            }
            int labelY = cellY + innerGap + innerPadding + (textH >> 1);
            if (locked) {
                labelY = cellY + (stackHeight >> 1);
            }
            this.drawFontText(g, 0, new StringBuffer().append(level + 1).append("").toString(), boxX, labelY, Graphics.HCENTER | Graphics.VCENTER);
            if (shiftX == 0 && isTapped(boxX - ((iconClipX + gapX) >> 1), cellY, iconClipX + gapX, this.cellHeight + stackHeight)) {
                pendingAction = 53;
                vibrateSelect = true;
                pageLine = i;
            }
            int starY = cellY + (this.cellHeight - innerGap - innerPadding);
            starY -= counterFallbackWidth >> 1;
            if (!locked) {
                int stars = getStarRating(level);
                this.drawStars(g, boxX, starY, stars, cellSliceWidth);
            }
        }
    }

    /**
     * A negative imageIndex picks image 1 or 0 based on useTabTiles. Slices 2, 1 and 0 are stacked
     * bottom to top around y, and showTabFrame lifts the upper two by half a tile.
     */
    public final void drawTileStack(Graphics g, int imageIndex, int x, int y, int tileHeight, boolean highlighted, boolean liftUpper) {
        int gap = liftUpper ? tileHeight >> 1 : 0;
        if (imageIndex < 0) {
            imageIndex = highlighted ? 1 : 0;
        }
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 2, x, y + tileHeight, Graphics.BOTTOM | Graphics.HCENTER);
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 1, x, y - gap, Graphics.BOTTOM | Graphics.HCENTER);
        drawImageSlice(g, cellImages[imageIndex], imageSlices, 0, x, y - tileHeight - gap, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Draws one page indicator per item in a centred row. The selected one uses the second image
     * and a taller spread between its pieces. Nothing is drawn unless both images are loaded.
     */
    private void drawPageDots(Graphics g, int selectedIndex, int count) {
        if (!showFooter) {
            return;
        }
        if (pageDotImages == null || pageDotImages[0] == null || pageDotImages[1] == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = blockBottom + boardGap;
        int gap = footerHeight >> 2;
        int totalWidth = -gap;
        for (int i = count - 1; i >= 0; i--) {
            totalWidth += footerHeight + gap;
        }
        int x = centerX - ((totalWidth - footerHeight) >> 1);
        for (int i = 0; i < count; i++) {
            int state = i == selectedIndex ? 1 : 0;
            int h = i == selectedIndex ? listSelectedHeight >> 1 : listSelectedHeight >> 2;
            drawImageSlice(g, pageDotImages[state], dotFrame, 2, x, y + h, Graphics.BOTTOM | Graphics.HCENTER);
            drawImageSlice(g, pageDotImages[state], dotFrame, 1, x, y, Graphics.BOTTOM | Graphics.HCENTER);
            drawImageSlice(g, pageDotImages[state], dotFrame, 0, x, y - h, Graphics.BOTTOM | Graphics.HCENTER);
            x += footerHeight + gap;
        }
    }
























    private final void drawHeader(Graphics g){
        int x = centerX - (headerWidth >> 1);
        int y = contentTop;

        drawFrame(g, x, y, headerWidth, headerHeight);
        x += titleSpacing;

        int cy = y + (headerHeight >> 1); 

        // Hides the title for part of each flash cycle: while buttonColumns is positive, values whose
        // bits 8 and below give (buttonColumns & 8) == 8 skip drawing, so e.g. values 8..15 hide it
        // and 0..7 show.
        if (buttonColumns > 0 && (buttonColumns  & 8) > 4 )
            return;

        if (buttonImage == null){
            if (scrollBodyImage != null)    {
                g.drawImage(scrollBodyImage, x, cy, Graphics.LEFT | Graphics.VCENTER);
                x += listSelectedHeight;
            }
        } else {
            x += (starChoiceWidth >> 1);
            drawImageSlice(g, buttonImage,  starChoiceData, cursorFrame, x, cy, Graphics.HCENTER | Graphics.VCENTER);
            x += (starChoiceWidth >> 1);
        }

        // The frame or logo draw may leave a narrowed clip; the label needs the full screen clip
        // back.
        g.setClip(0,0, screenWidth, screenHeight);
        drawFontText(g, 0, titleText , x + titlePad, cy, Graphics.VCENTER | Graphics.LEFT);
       
    }

    private final void drawStars(Graphics g, int cx, int y, int filled, int areaWidth){
        int dx = 0;

        for(int n = 3 - 1; n >= 0; n--)
            dx += starWidth;

        // Splits the width left after three stars and the padding on both sides into four gaps.
        // Example: areaWidth 200, starWidth 40, innerPadding 10 gives (200 - 120 - 20) >> 2 = 15.
        int gap = ((areaWidth - dx - (innerPadding << 1) ) >> 2);
        // Starting at -gap makes the span below cover three stars and only the two gaps between
        // them: 3 * 40 + 2 * 15 = 150 in the example.
        dx = -gap;


        for(int n = 3 - 1; n >= 0; n--)
            dx += starWidth + gap;

        

        // Positions are star centres, so half a star is added back after centring the whole span
        // on cx.
        int x = cx - (dx >> 1) + (starWidth >> 1);
        int cy = y;

        if (starImage != null)    {
            int n;
            for(n = 0; n < 3; n++){
                // Frame 0 is a filled star and frame 1 an empty one; filled is clamped by the
                // loop, so values above 3 fill all three.
                int type  = (n < filled) ? 0 : 1;

                drawImageSlice(g, starImage, starFrame, type, x, cy, Graphics.HCENTER | Graphics.VCENTER);
                x += starWidth + gap;

            }
        }
    }


    private final void drawPageTitle(Graphics g){
        if ( ! showTitle)
            return; 

         int fontIndex   = findLoadedFont((int)textFont);
        int x = centerX;
        // shakeStrength is truncated toward zero, so fractional shakes below 1 do not move the
        // title.
        int y = pageTitleHeight + (footerHeight >> 1) - (int)shakeStrength;

        if (hasIconImage(5))  {
            g.drawImage(iconImages[5], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            fonts[fontIndex].drawString(g, strings[13][0], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintPageScreen(Graphics g){
        g.setClip(0,0, screenWidth, screenHeight);
        g.setColor(36303);
        g.fillRect(0,0, screenWidth, screenHeight);
        drawBackground(g);

        drawPageTitle(g);
        drawScrollingBoard(g);

        drawPageDots(g, currentPage, pageTotal);

        drawHeader(g);

        drawSoftKeys(g, 0, 3);
    }


    public final void drawSoftKeys(Graphics g, int left, int right){
        if ( memoryLow)
            return;

        // The caller's clip is saved here and restored at the end, because every branch below
        // narrows it.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // Both slide values ease toward zero by 2 each frame, so the soft keys slide in over
        // successive paints.
        softKeySlideY = stepToward(softKeySlideY, 2, 0);
        softKeySlideX = stepToward(softKeySlideX, 2, 0);
        g.setClip(0, 0, screenWidth, screenHeight);

        int y = screenHeight - bottomMargin - softKeyInset;
        // In style 2 the keys move to the top of the screen unless play is finished or the soft
        // key overlay is showing.
        if  (screenMode == 2 && ! finished && ! SoftKeyHandler.isVisible())
            y = 0;

        int faceIndex = left;
        int pressOffset;
        if (faceIndex >= 0){
            // A pressed key is pushed down by an eighth of its height as press feedback.
            pressOffset = (keyPressTime(0) > 0) ? (bottomMargin >> 3) : 0;

            if (softImages != null &&  softImages[0] != null)    {    
                int faceOffset = 0;
                
                // softImages[0] is a strip of button faces softWidth wide; faceOffset is the offset of
                // face faceIndex, and the clip below shows only that face.
                for(int n = 0; n < faceIndex; n++)
                    faceOffset += softWidth;

                int dx = softKeyInset - toIntFromFixed(softKeySlideX);
                int dy = y + toIntFromFixed(softKeySlideY) + pressOffset;
                g.setClip( dx, dy, softWidth, bottomMargin);
                g.drawImage( softImages[0], dx - faceOffset, dy, Graphics.TOP | Graphics.LEFT);

            } else {

                // Without images the label text comes from strings[14] indexed by the key number,
                // or from strings[0] in style 3.
                String string  = screenMode == 3 ? strings[0][2] :   strings[14][ faceIndex]; 
                int w = fonts[baseFont].stringWidth(string) + 10;
                int h = fonts[baseFont].getHeight() + 10;

                int dx = softKeyInset - toIntFromFixed(softKeySlideX);
                int dy = y + toIntFromFixed(softKeySlideY) + pressOffset;

                g.setColor(47871);
                g.fillRect( dx, dy, w, h);

                g.setColor(0);
                g.drawRect(dx, dy, w - 1, h - 1);

                fonts[baseFont].drawString(g, string, dx + (w >> 1), dy + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            // The tap area is twice the key size and starts one key height above it, so taps near
            // the corner still count.
            if (isTapped(0, y - bottomMargin, softWidth << 1, bottomMargin << 1)) {
                pendingAction = 21;
                vibrateSelect = true;
                clearPointerFlags();
            }
        }

        faceIndex = right;
        if (faceIndex >= 0){
           pressOffset = (keyPressTime(1) > 0) ? (bottomMargin >> 3) : 0;

            if (softImages != null &&  softImages[0] != null)    {    
                int faceOffset = 0;
                
                for(int n = 0; n < faceIndex; n++)
                    faceOffset += softWidth;

                // The right key mirrors the left one: it slides in from the right, so the slide
                // offset is added instead of subtracted.
                int dx = screenWidth - softWidth - softKeyInset + toIntFromFixed(softKeySlideX);
                int dy = y + toIntFromFixed(softKeySlideY) + pressOffset;
                g.setClip( dx, dy, softWidth, bottomMargin);
                g.drawImage( softImages[0], dx - faceOffset, dy, Graphics.TOP | Graphics.LEFT);

            } else {

                String string  = screenMode == 3 ? strings[0][3] :   strings[14][faceIndex]; 
                int w = fonts[baseFont].stringWidth(string) + 10;
                int h = fonts[baseFont].getHeight() + 10;

                int dx = screenWidth - w - softKeyInset + toIntFromFixed(softKeySlideX);
                int dy = y + toIntFromFixed(softKeySlideY) + pressOffset;

                g.setColor(47871);
                g.fillRect( dx, dy, w, h);

                g.setColor(0);
                g.drawRect(dx, dy, w - 1, h - 1);

                fonts[baseFont].drawString(g, string, dx + (w >> 1), dy + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            }

            if (isTapped(screenWidth - (softWidth << 1), y - bottomMargin, softWidth << 1, bottomMargin << 1)) {
                pendingAction = 22;
                vibrateSelect = true;
                clearPointerFlags();
            }
        }


        // Restores the clip saved on entry so callers keep drawing in their own region.
        g.setClip(cx, cy, cw, ch);
    }


    private void drawSprite(Graphics g, int i, int x, int y){
        drawSpriteFrom(g, spriteSheet[i], i, x, y);
    }


    private void drawSpriteFrom(Graphics g, int slice,  int i, int x, int y){
        // A negative value in spriteSheet marks an entry with nothing to draw.
        if (spriteSheet[i] < 0)
            return; 

        Image img = layerImages[slice];
        if (img == null)
            return;

        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int dx = x + spriteOffsetX[i];
        int dy = y + spriteOffsetY[i];
        int dw = spriteWidths[i];
        int dh = spriteHeights[i];
        int clx = dx; 
        int cly = dy;

        // Entries wholly off screen are skipped before any clip work.
        if ( ((clx  >=  screenWidth)  ||
              (cly  >= screenHeight)  ||
              (clx  + dw < 0 )         ||
              (cly  + dh < 0 )) )

            return;


        // Intersects the entry rectangle with the current clip; trimming the left and top edges
        // also shrinks the width and height so the right and bottom edges stay put.
        if (clx < cx)   { dw = dw - (cx - clx); clx = cx; }
        if (cly < cy)   { dh = dh - (cy - cly); cly = cy; }

        if ( (clx + dw) > (cx + cw))
            dw = cx + cw - clx;

        if ( (cly + dh) > (cy + ch))
            dh = cy + ch - cly;


        if ((dw > 0) && (dh > 0))
        {
            g.setClip(clx, cly, dw, dh);
            // The image is a sheet; spriteSrcX and spriteSrcY give the entry's origin inside it,
            // and the clip limits drawing to that cell.
            g.drawImage(layerImages[slice], dx - spriteSrcX[i], dy - spriteSrcY[i], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(cx, cy, cw, ch);
    }


    private final void drawScrollPages(Graphics g){
        int slideDistance, dir, offs;
        g.setClip(0,0, screenWidth, screenHeight);

        offs = 0;

        if (isDragging(0, scoreBoardY, screenWidth, scoreBoardHeight)) {
            // While statScrollRemaining is still counting down from the last page change, dragging adds no
            // offset, so one swipe cannot skip several pages.
            offs = (statScrollRemaining > 0) ? 0 : pressX - touchX;
            // Dragging past the first or last page is ignored.
            if (offs > 0)    if (statisticsPage >= (colCount - 1)) offs = 0;
            if (offs < 0)    if (statisticsPage <= 0 )             offs = 0;
        }

        // A drag beyond a quarter page changes the page. The leftover distance becomes statScrollRemaining,
        // so the slide finishes from where the finger left it.
        if (Util.abs(offs) > scrollStep >> 2) {
            statScrollRemaining = scrollStep - Util.abs(offs);
            if (offs > 0) { fallbackCell = -1; statisticsPage++; }
                     else { fallbackCell = 1;  statisticsPage--; }
            offs = 0;
            pressTracked = false;
        }

        // Drags of up to 1/32 of the screen width are treated as jitter, and the pending slide
        // animation is shown instead.
        if ((offs > (screenWidth >> 5)) || (offs < -(screenWidth >> 5))) { 
             slideDistance = Util.abs(offs);
            dir = (offs > 0) ? 1 : -1;
        } else {
             slideDistance = statScrollRemaining; 
            dir = fallbackCell;
        }

        // While sliding, the current page and its neighbour on the side of travel are drawn, one
        // full scrollStep apart.
        if (slideDistance > 0) {
            if (dir <= 0) {
                drawStatsPage(g, statisticsPage, slideDistance);
                drawStatsPage(g, statisticsPage - 1, -scrollStep + slideDistance);
            } else {
                drawStatsPage(g, statisticsPage, -slideDistance);
                drawStatsPage(g, statisticsPage + 1, scrollStep - slideDistance);
            }
        } else {
            drawStatsPage(g, statisticsPage, 0);
        }
    }


    private final void drawStatsPage(Graphics g, int pageIndex, int offs) {
        int i,iconSlotWidth, x, y;

        int statsFont   = findLoadedFont((int)baseFont);
        int fh = fonts[statsFont].getHeight();

        int n = frameX[pageIndex].length;
 
        int entryIndex = 0;

        // entryIndex becomes the index of the first entry on this page; it assumes every earlier page holds
        // visibleRows entries.
        for (i = 0;  i < pageIndex; i++)
            entryIndex += visibleRows;

        // Stops at the row's cell count or at infoCount, whichever comes first, so a short last
        // page draws fewer cells.
        for (i = 0;  ((i < n) && (entryIndex < infoCount)); i++, entryIndex++){

            x =  frameX[statisticsPage][i] + offs - (frameLength >> 1);
            y =  frameY[statisticsPage][i] + scoreBoardY;

            drawFrame(g, x, y  - (frameHeight >> 1),  frameLength, frameHeight); 

            x  += frameOffsetX;
          
            if (statisticIconImage != null){
                // The icon slot is as wide as the frame image's height, or iconWidth when there is
                // no frame image.
                iconSlotWidth = (frameImage != null) ? frameImage.getHeight() : iconWidth;

                x += (iconSlotWidth  >> 1);
                if (frameImage != null) 
                     g.drawImage(frameImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

                drawImageSlice(g, statisticIconImage, statisticIconFrame,  entryIndex, x, y, Graphics.HCENTER | Graphics.VCENTER);

                x +=  (iconSlotWidth  >> 1);
            }

            x += frameOffsetX;
            // The title line sits half a font height above the centre, and the label below it sits
            // one font height lower.
            y -= (fh >> 1);

            fonts[statsFont].drawString(g, strings[10][entryIndex],  x, y,             Graphics.LEFT | Graphics.VCENTER);
            drawFontText(       g, 0,                 statisticValues[entryIndex],  x, y + fh, Graphics.LEFT | Graphics.VCENTER);
        }
    }


    private final void drawStatisticsTitle(Graphics g){
        if ( ! selectionCancelled)
            return; 

        int titleFontId   = findLoadedFont((int)textFont);
        int cx = centerX;
        int cy = foundCell + (statisticsTitleHeight >> 1);

        if (hasIconImage(7))  {
            g.drawImage(iconImages[7], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        } else  {
            fonts[titleFontId].drawString(g, strings[13][1], cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private final void paintStatisticsScreen(Graphics g){
        g.setClip(0,0, screenWidth, screenHeight);
        g.setColor(36303);
        g.fillRect(0,0, screenWidth, screenHeight);
        drawBackground(g);
        drawStatisticsTitle(g);
        drawScrollPages(g);
        drawPageDots(g, statisticsPage, colCount);
        drawSoftKeys(g, 0, 3);
    }

    private final void drawList(Graphics g, byte[] menuRow){
        int rowPitch, listItemY, limit;

        // rowPitch is the row pitch: item height plus gap.
        rowPitch = menuItemHeight + menuItemGap;
        listItemY = menuY;

        if (isDialogScreen() ){
            int y = (screenHeight - bottomMargin - labelHeight ) >> 1; 
           
            if (isExiting() )
                y = 0;

            drawLabelBox(g, y);
            return;
        }

        if ( compactMenu) {

          if (isPointerOver(0, 0, screenWidth, listItemY))
            pendingAction = 50;
        
            if (isDragging(0, listItemY, screenWidth, listHeight)) {
                if (listDragY == 0)
                    selectedItem = (byte)( (menuScroll) + (pressY - listItemY) / rowPitch);

                listDragY = touchY - pressY;

                        // Clamps the drag so the list cannot be pulled past its first item
                        // downward or past its last item upward.
                        limit = menuScroll * rowPitch + (rowPitch - menuItemGap);
                if (listDragY >  limit)
                    listDragY = limit;

                        limit = (menuRow[2] - menuScroll) * rowPitch + (rowPitch - menuItemGap) - menuItemGap;
                if (listDragY < -limit + listHeight)
                    listDragY = -limit + listHeight;

            } else {

                if (listDragY != 0) {
                    // When the finger is released the pixel drag is turned into whole rows and
                    // clamped to 0..(count - visibleCount).
                    menuScroll -= listDragY / rowPitch;

                    if ( menuScroll < 0)
                         menuScroll = 0;

                    if ( menuScroll > (menuRow[2] - visibleCount))
                         menuScroll = (byte)(menuRow[2] - visibleCount);
                }

                listDragY = 0;
            }

        } else {
            listDragY = 0;
        }

        int l = visibleCount;
        byte row = menuScroll;

        if ( compactMenu)
            drawArrowLines(g, 0, menuLeftX + menuCenterOffset, listItemY - 2, arrowFillColor, arrowShadowColor, true, arrowFrameWidth);

        // The clip is two pixels larger than the list so that item borders on the edges stay
        // visible.
        g.setClip(0, listItemY - 1, screenWidth, listHeight + 2);

        if (listDragY == 0)   {

            for(rowPitch = 0; rowPitch < l; rowPitch++) {
                 drawListItem(g, menuLeftX, listItemY, maxItemWidth, row, (row == selectedItem));
                listItemY += (menuItemHeight + menuItemGap);
                row++;
            }
        } else {

            // While dragging, every item from row 0 is drawn, offset by the drag, until the
            // visible area ends. The clip hides the rest.
            for(rowPitch = listItemY + listDragY - menuScroll * (menuItemHeight + menuItemGap), row = 0;
                (rowPitch < (menuY + listHeight)) && (row < menuRow[2]);
                 rowPitch += (menuItemHeight + menuItemGap), row++)
                    drawListItem(g, menuLeftX, rowPitch, maxItemWidth, row, (row == selectedItem));

            listItemY += listHeight + menuItemGap;
        }

        g.setClip(0,0, screenWidth, screenHeight);

        listItemY -= menuItemGap;

        if ( compactMenu) {
            drawArrowLines(g, 1, menuLeftX + menuCenterOffset, listItemY + 2, arrowFillColor, arrowShadowColor, true, arrowFrameWidth);
            if (isPointerOver(0, listItemY, screenWidth, screenHeight - listItemY ))
              pendingAction = 56;

        }
    }


    private void drawEntityImage(Graphics g, int sheetIndex, int rectIndex, int x, int y){
        if (cursorImages[sheetIndex] == null)
            return; 

        int l = g.getClipX();
        int t = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int dx = x + frameRects[rectIndex][4];
        int dy = y + frameRects[rectIndex][5];
        int dw = frameRects[rectIndex][2];
        int dh = frameRects[rectIndex][3];
        int clx = dx; 
        int cly = dy;

        if ( ((clx  >=  screenWidth)  ||
              (cly  >= screenHeight)  ||
              (clx  + dw < 0 )         ||
              (cly  + dh < 0 )) )

            return;


        if (clx < l)   { dw = dw - (l - clx); clx = l; }
        if (cly < t)   { dh = dh - (t - cly); cly = t; }

        if ( (clx + dw) > (l + clipW))
            dw = l + clipW - clx;

        if ( (cly + dh) > (t + clipH))
            dh = t + clipH - cly;


        if ((dw > 0) && (dh > 0))
        {
            g.setClip(clx, cly, dw, dh); 
            g.drawImage(cursorImages[sheetIndex], dx - frameRects[rectIndex][0], dy - frameRects[rectIndex][1], Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(l, t, clipW, clipH);
    }


    private final void repaintNow(){
         // The current style is saved and put back after one frame is flushed with style 12.
         byte ts = screenMode;
         screenMode = 12;
         redraw();
         screenMode = ts;
    }

    private static void drawBanner(Graphics g, String string){
        int h = fonts[baseFont].getHeight();
        int ly = h >> 1;
        // The banner is one font height tall plus half a font height of padding above and below.
        h += (ly << 1);
        int y = (screenHeight >> 2) - (h >> 1);

        drawPanel(g, 0, y, screenWidth, h,  47871, 192);
        fonts[baseFont].drawString(g, string, centerX,  y + fonts[baseFont].getHeight() + ly,  Graphics.BOTTOM | Graphics.HCENTER);
    }


    private final void drawMessageBox(Graphics g){
        drawBackground(g);

        int maxWidth   = messageWidth;
        int gap    = fonts[baseFont].lineSpacing;
        int lineHeight = fonts[baseFont].getHeight();
        int step = lineHeight + gap;
        // The padding is a quarter of the side margin around the text block.
        int pad = ((screenWidth - maxWidth) >> 2);

        int textBlockHeight = 0;
        int i = 0;
        int ls = labels.length;
        for(i = 0; i < ls; i++)
            textBlockHeight += step;

        // textBlockHeight holds the total height of all lines, with no gap after the last line.
        textBlockHeight -= gap;

        int x = (screenWidth - maxWidth) >> 1;
        int y = (screenHeight - bottomMargin - textBlockHeight) >> 1;

        drawFrame(g, x - pad, y - pad, maxWidth + (pad << 1), textBlockHeight + (pad << 1));

        int ty = y + (lineHeight >> 1);

        for(i = 0; i < ls; i++) {
            fonts[baseFont].drawString(g, labels[i], x, ty, Graphics.LEFT | Graphics.VCENTER);
            ty += step;
        }

        // Any tap on the screen closes the message.
        if (isTapped(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            vibrateSelect = true;
        }
        drawSoftKeys(g, 0, 1);
    }


    private void drawLinkGlow(final Graphics g, final int linkIdx, int x, int y){
        g.setColor(0xff0000);
        final int[] anim = animStates[linkIdx];
        x += anim[0];
        y += anim[1];
        y -= anim[3];
        // While anim[7] counts down, the glow plays frames from glowStartFrame - anim[7] upward.
        if(anim[7] > 0) 
            drawImageSlice(g, glowImages[anim[2]], glowData[anim[2]], glowStartFrame - anim[7], x, y, Graphics.TOP | Graphics.LEFT);


        // Type 0 lays its three glow pieces out horizontally and other types lay them out
        // vertically, spaced one third of a cell apart.
        if(anim[2] == 0) {
            x += thirdCellWidth >> 1;
            y += gridCellHeight;
        } else {
            x += cellWidth;
            y += thirdCellHeight >> 1;
        }


        int glowX = frameCounts[2] >> 1;
        int glowY = glowHeight[2] >> 1;
        glowX = x - glowX;
        glowY = y - glowY;
        for(int i = 0; i < 3; i++) {

            drawImageSlice(g, glowImages[2], glowData[2], anim[6], glowX, glowY, Graphics.TOP | Graphics.LEFT);
            if(anim[2] == 0) {
                glowX += thirdCellWidth;
                continue;
            }
            glowY += thirdCellHeight;
        }
    }

    private static void drawPanel(final Graphics g, final int x, final int y, final int width, final int height, final int color, final int alpha) {
        // The alpha blend is used only when there is a background; otherwise the panel is filled
        // with a solid colour.
        if (hasBackground) {
            BaseCanvas.fillAlpha(g, x, y, width, height, color, alpha);     
            return;
        }

        final int cX = g.getClipX();
        final int cY = g.getClipY();
        final int cW = g.getClipWidth();
        final int cH = g.getClipHeight();
        g.setColor(color);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setClip(cX, cY, cW, cH);
    }

    private static void addSpin(final int  value, int limit) {                        
            spinAngle += value;
            // Keeps spinAngle in 0..359 for any value, e.g. 350 + 30 gives 20 and -10 gives 350.
            // limit is not used.
            while (spinAngle >= 360)
            spinAngle -= 360;

            while (spinAngle < 0)
                spinAngle = spinAngle + 360;
    }


    private static void resetInput() {
       inMainMenu = false;
       playing = true;
       InputHandler.reset();
    }

    private static void resetSoftKeys() {
        SoftKeyHandler.setPosition(0, screenHeight);
        SoftKeyHandler.setText(null);
        clearPointerFlags();
        pendingAction   = 0;    
    }

    private static void openSite()    {
        try     {
            NET_Lizard.instance.platformRequest(siteUrl);
        } catch (Exception e1)      {

            try {
                SoftKeyHandler.showMessage(null, strings[9][0] + siteUrl);
            } catch (Exception e2)        {
            }
        }
    }

    private final void returnToMenu()    {
        loadLayerTiles(6, false);
        loadEffects(-1, 1);
        loadScrollBody();
        SoftKeyHandler.clear();
        SoftKeyHandler.setPosition(0, screenHeight);
        SoftKeyHandler.setImage((Image)null);

        if (iconImages != null)
            iconImages[6] = null;

        clearPointerFlags();
        pendingAction   = 0;    
    }



    private final void completeLevel( boolean won){
        // hideCursor stays set after the first call, so the update runs only once.
        if ( hideCursor) 
             return; 

         hideCursor = true;
         resultWon = won;
         showBonus = false;

        if ( resultWon )    {
            lockedPieceTotal += countLockedPieces();
            // Each levelIndex is counted once. A sound and an indent change follow whenever the
            // completed count is a multiple of hintIndex; the first multiple uses level 2 and later
            // ones use level 3.
            if ( ! levelCompleted[levelIndex])     {
                levelCompleted[levelIndex] = true;

                int completedCount = countCompletedLevels();
                if ((completedCount % hintIndex) == 0) {
                    addHint();
                    int st = completedCount == hintIndex ? 2 : 3;
                    setBonusMessageKind(st); 
                }
            }
            saveProgress();
        }
    }  

    public final void showAndStart(){
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // A Thread can be started only once; a second call throws IllegalThreadStateException.
        gameThread.start();
    }  

    // Groups that are active, removed or hold a blocked cell keep -1.
    private int[] computeFreeSlots(){
        // Each free group gets a random value from freeSlotMin to restHeight. The group's first cell
        // decides whether it is removed.
        int[] freeSlots = new int[colorCount];

        for (int i = 0; i < colorCount; i++) {
            freeSlots[i] = -1;

            if ( (heldGroup != i)  &&
                 (! cells[ cellIndex[i][0] ].removed)) {

                    boolean locked = false;
                    for (int j = 0; j < groupSizes[i]; j++)         {
                        Cell flg = cells[cellIndex[i][j]];
                        if (flg.locked) {
                            locked = true;
                            break;
                        }
                    }
                if ( ! locked) 
                    freeSlots[i] = Util.random(freeSlotMin, restHeight);
            }
        }
        return freeSlots;
    }
 



  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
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
   * sprite ids taken from the filled neighbours. overlayCounts holds how many leading entries of each
   * sprite list are valid. Both arrays are two larger than the grid in each dimension to hold the
   * ring.
   */
  private void computeCellSprites(int[][] grid) {
    if (grid == null)
      return; 
    this.cellSprites = new int[grid.length + 2][(grid[0]).length + 2][10];
    this.overlayCounts = new int[grid.length + 2][(grid[0]).length + 2];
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
          this.overlayCounts[row][col] = count;
        } 
        col++;
      } 
      row++;
    } 
  }
  
  /**
   * Each rating is 0 to 3, so the total is at most 3 * levelCount.
   */
  private final int countStars() {
    int total = 0;
    for (int index = 0; index < levelCount; index++)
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
      if (Util.texts.resourceSize(String.valueOf(prefix) + index + ".mid") <= 0 && Util.texts.resourceSize(String.valueOf(prefix) + index + ".amr") <= 0 && Util.texts.resourceSize(String.valueOf(prefix) + index + ".mp3") <= 0 && Util.texts.resourceSize(String.valueOf(prefix) + index + ".wav") <= 0)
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
    int boardX = getBoardLeft();
    int boardY = getBoardTop();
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
    return (this.digitStrips != null && this.digitStrips[style] != null) ? this.digitHeights[style] : fonts[baseFont].getHeight();
  }
  
  private final int measureText(String text, int style) {
    if (text == null)
      return 0; 
    int length;
    if ((length = text.length()) <= 0)
      return 0; 
    // Bitmap text: each glyph adds the fixed digit width, and every glyph after the first also
    // adds the spacing entry from digitSpacing. ':', '%' and 'm' share glyph 10 and '/' uses 11. Any
    // other character is treated as a digit. If a glyph falls outside the table, the previous
    // spacing is kept. For example, "12" measures 2 * width + table[2].
    if (this.digitStrips != null && this.digitStrips[style] != null) {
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
        if (glyph < (this.digitSpacing[style]).length)
          spacing = this.digitSpacing[style][glyph]; 
        width += this.digitWidths[style];
        if (index > 0)
          width += spacing; 
      } 
      return width;
    } 
    return fonts[baseFont].stringWidth(text);
  }
  
  private final int countCompletedLevels() {
    int total = 0;
    for (int i = levelCount - 1; i >= 0; i--) {
      if (this.levelCompleted[i])
        total++; 
    } 
    return total;
  }
  
  // converts to 8-bit fixed point, shifting the magnitude so the sign is kept
  public static int toFixed(int value) {
    // Example: -3 becomes -768, the same magnitude as 3 becoming 768.
    return (value >= 0) ? (value << 8) : -(-value << 8);
  }
  
  private final int sumEarnedStars() {
    int total = 0;
    for (int index = 0; index < levelCount; index++)
      total += this.earnedStars[index]; 
    return total;
  }
  
  private int getResultButtonId(int buttonSlot) {
    int tile = 0;
    switch (buttonSlot) {
      case 0:
        tile = 13;
        break;
      case 1:
        tile = 14;
        break;
      case 2:
        if (resultWon) {
          // Tile 0 appears only when a next entry exists and is unlocked, or allLevelsUnlocked is
          // on. The bound check keeps levelIndex + 1 inside levelUnlocked.
          if (levelIndex + 1 < levelCount && (this.levelUnlocked[levelIndex + 1] || allLevelsUnlocked)) {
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
  
  private final int getItemIcon(int itemSlot) {
    // Action codes sit in the current level's row, starting at column 4. Any code not mapped below
    // returns -1.
    byte code = this.actionMatrix[this.menuScreen][4 + itemSlot];
    if (this.isPauseMenu) {
      switch (this.menuScreen) {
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
      switch (this.menuScreen) {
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
  private static String effectImageName(int screen) {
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
    if (this.finishSeconds[index] == 0)
      return 0; 
    if (this.finishSeconds[index] < 60)
      return 3; 
    if (this.finishSeconds[index] < 90)
      return 2; 
    if (this.finishSeconds[index] < 150)
      return 1; 
    return 0;
  }
  
  private static int getBoardLeft() {
    // Subtraction binds tighter than the shift, so this centres the board horizontally. A 240-wide
    // screen with a 200-wide board gives 20.
    return screenWidth - boardWidth >> 1;
  }
  
  private int getBoardTop() {
    // Centres the board in the space below topBarHeight. topBarHeight 40, height 320 and board height
    // 200 give 40 + 40 = 80.
    return this.topBarHeight + (screenHeight - this.topBarHeight - boardHeight >> 1);
  }
  
  public static int findLoadedFont(int index) {
    // Walks down to the nearest font whose image is loaded. Index 0 is returned even if its image
    // is missing.
    for (; index > 0 && (fonts[index]).image == null; index--);
    return index;
  }
  
  private final int countUnlockedLevels() {
    int total = 0;
    for (int i = levelCount - 1; i >= 0; i--) {
      if (this.levelUnlocked[i])
        total++; 
    } 
    return total;
  }
  
  private static int shiftTowardZero(int value, int shift) {
    // Shifts the magnitude so negative values round toward zero. Here -300 >> 8 gives -1, where a
    // plain arithmetic shift would give -2.
    return (value >= 0) ? (value >> shift) : -(-value >> shift);
  }
  
  public static int toIntFromFixed(int value) {
    // Inverse of toFixed, rounding toward zero. 768 gives 3 and -770 gives -3.
    return (value >= 0) ? (value >> 8) : -(-value >> 8);
  }
  
  private static int getSelectedLevel() {
    int total = 0;
    // Equivalent to currentPage * levelsPerPage + pageLine. It is 0 plus pageLine when
    // currentPage is 0 or negative.
    for (int page = 0; page < currentPage; page++)
      total += levelsPerPage; 
    return total + pageLine;
  }
  
  private static int computeStepCount(int index) {
    int step = 1;
    int position = 0;
    int remaining = softKeyPressTimes[index];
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
   * minuteDigits and secondDigits, which need at least two slots each.
   */
  private static String formatTime(long millis) {
    int totalSeconds = (int)(millis / 1000L);
    int seconds = totalSeconds % 60;
    int wholeMinutes = totalSeconds - seconds;
    int withinHour = wholeMinutes % 3600;
    int minutes = withinHour / 60;
    minuteDigits[1] = minutes % 10;
    minuteDigits[0] = minutes / 10;
    secondDigits[1] = seconds % 10;
    secondDigits[0] = seconds / 10;
    StringBuffer stringBuffer;
    (stringBuffer = new StringBuffer()).append(minuteDigits[0]);
    stringBuffer.append(minuteDigits[1]);
    stringBuffer.append(":");
    stringBuffer.append(secondDigits[0]);
    stringBuffer.append(secondDigits[1]);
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
    // Play state is reset before the inMainMenu flag is set and the state is saved, so the save reflects
    // the cleared play.
    resetCounters();
    inMainMenu = true;
    playing = false;
    saveData((byte)3);
    releaseImages();
  }
  
  public final void hideNotify() {
    hidden = true;
    resumeState = 1;
    pauseSound();
    // Only acts while a draw is pending and play has neither finished nor ended. An exit is
    // requested only when input is not suspended.
    if (playing && !finished && !gameOver) {
      idleSince = 0L;
      if (!InputHandler.isSuspended()) {
        inPauseMenu = true;
        playing = false;
      } 
    } 
  }
  
  public static final String getExtraInfo() {
    return "";
  }
  
  public static final int getHighScore() {
    return highScore;
  }
  
  private void buildSpinnerWave() {
    loadLoadImage();
    int height = this.loadingFrameHeight;
    this.loadingImage = null;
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
    this.spinnerOffsets = new int[count];
    int index;
    for (index = 0; index <= half; index++)
      this.spinnerOffsets[index] = base + index * (step / half); 
    // the second half mirrors the first
    int mirror = half - 1;
    while (index < count) {
      this.spinnerOffsets[index] = this.spinnerOffsets[mirror];
      index++;
      mirror--;
    } 
  }
  
  private void resetTimer() {
    this.accumulatedTime = 0L;
    // The first spawn comes after a random delay between 10000 and 15000 time units.
    this.nextSpawnTime = Util.random(10000, 15000);
  }
  
  private void startLevelIntro() {
    this.bannerVisible = true;
    this.introDelay = this.introDuration;
    this.hintText = String.valueOf(strings[4][0]) + " " + Integer.toString(this.hintCount);
    int i = findLoadedFont(baseFont);
    int introLineHeight = fonts[i].getHeight();
    // The intro width is the smaller screen side minus two line heights, and its height is three
    // line heights.
    this.introBoxWidth = (screenWidth < screenHeight ? screenWidth : screenHeight) - (introLineHeight << 1);
    this.introHeight = introLineHeight + (introLineHeight << 1);
    this.introSlideIn = this.introHeight;
    this.introSlideOut = 0.0F;
  }
  
  private void initScreen() {
    screenWidth = getWidth();
    screenHeight = getHeight();
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
    keypadCellWidth = screenWidth / 3;
    // The static centre and size values feed all later layout, so they must be set before
    // initFonts runs.
    Util.setScreenSize(this, screenWidth, screenHeight);
    initFonts();
    // Vibration is offered only on a phone that has it: vibrate(0) switches it off and says whether it can.
    canVibrate = SoundPlayer.vibrate(0);
  }
  
  private final void prepareDialogText() {
    if (!isDialogScreen())
      return; 
    int textIndex = 0;
    if (this.isPauseMenu) {
      switch (this.menuScreen) {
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
      switch (this.menuScreen) {
        case 3:
          textIndex = 2;
          break;
        case 23:
          textIndex = 4;
          break;
      } 
    } 
    int font = findLoadedFont(textFont);
    int minSide;
    // Wrap width is the smaller side minus one eighth. A 240-pixel side gives 210.
    int maxWidth = (minSide = screenWidth < screenHeight ? screenWidth : screenHeight) - (minSide >> 3);
    String str = strings[5][textIndex];
    this.labelLines = Util.texts.wrap(str, fonts[font], maxWidth, true);
    int height = fonts[font].getHeight();
    int spacing = fonts[font].lineSpacing;
    // n lines with spacing only between them: n * (height + spacing) - spacing.
    int textHeight = this.labelLines.length * (height + spacing) - spacing;
    this.labelWidth = maxWidth;
    this.labelPad = fonts[font].stringWidth("00");
    // The label box is padded above and below by the width of "00".
    this.labelHeight = textHeight + (this.labelPad << 1);
  }
  
  /**
   * Collects the cells of a group whose neighbour one step in direction (dx, dy) is not part of
   * the same group. These are the group's leading edge for that direction. freeEdges has a fixed
   * capacity of 80, so a group must not exceed that size. edgeCellCount holds the number collected.
   */
  private void beginSearch(int group, int dx, int dy) {
    if (this.freeEdges == null)
      this.freeEdges = new int[80]; 
    this.edgeCellCount = 0;
    for (int i = 0; i < this.groupSizes[group]; i++) {
      Cell cell = this.cells[this.cellIndex[group][i]];
      int covered = 0;
      for (int k = 0; k < this.groupSizes[group]; k++) {
        if (i != k) {
          Cell other = this.cells[this.cellIndex[group][k]];
          if (cell.column + dx == other.column && cell.row + dy == other.row) {
            covered = 1;
            break;
          } 
        } 
      } 
      if (covered == 0)
        this.freeEdges[this.edgeCellCount++] = this.cellIndex[group][i]; 
    } 
  }
  
  private static void updateMetrics() {
    if (fonts == null)
      return; 
    int index = 0;
    while (index < 1) {
      // Character spacing is tightened by layoutSizeClass. Line spacing is always 3.
      if (fonts[index] != null)
        switch (layoutSizeClass) {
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



    /**
     * Turns a grid of packed block values into the cells array. Reuses the first cellCount entries
     * of cells, so the grid may hold at most as many non-empty squares as cells has entries, and
     * every entry up to 80 is reset first.
     */
    private void buildCells(int[][] blocks) {
        cellCount = 0;
        for (int i = 0; i < 80; ++i) {
            cells[i].reset();
        }
        hasLockedPinned = false;
        hasPinned = false;
        hasFree = false;
        // x and y advance by one cell pitch per column and row. With cellWidth 20, column 3 starts
        // at x 60.
        for (int j = 0, y = 0; j < gridRows; ++j, y += gridCellHeight) {
            for (int i = 0, x = 0; i < gridCols; ++i, x += cellWidth) {
                int blockKind;
                // The high nibble of a block value is the kind and the low nibble the colour
                // index, so 0x35 is kind 3 with colour 5. Kind 0 means an empty square, which
                // takes no cell.
                if ((blockKind = blocks[j][i] >> 4) == 0) {
                    continue;
                }
                int index = blocks[j][i] & 0x0F;
                final Cell boardCell = cells[cellCount];
                boardCell.kind = blockKind;
                boardCell.colorIndex = index;
                boardCell.column = i;
                boardCell.row = j;
                boardCell.x = x;
                boardCell.y = y;
                boardCell.width = restHeight;
                boardCell.height = restHeight;
                // Kinds 1 and 3 are locked and kinds 3 and 7 are pinned, so kind 3 is both.
                boardCell.locked = blockKind == 1 || blockKind == 3;
                boardCell.pinned = blockKind == 3 || blockKind == 7;
                // Only locked cells that are not pinned start in state 4.
                if (boardCell.locked && !boardCell.pinned) {
                    boardCell.state = 4;
                }
                // Each flag is latched once any cell matches it and is never cleared inside the
                // loop.
                if(hasFree == false) {
                    hasFree = (!boardCell.locked) && (!boardCell.pinned);
                }
                if(hasPinned == false) {
                    hasPinned = (!boardCell.locked) && boardCell.pinned;
                }
                if(hasLockedPinned == false) {
                    hasLockedPinned = (boardCell.locked) && boardCell.pinned;
                }
                // All four adjustments must start at zero because a reused cell may still hold
                // values from an earlier board.
                boardCell.heightAdjust = boardCell.widthAdjust = boardCell.insetTop = boardCell.insetLeft = 0;
                // shrink the cell on every side where the neighbour belongs to another block
                if (i == 0 || blocks[j][i - 1] != blocks[j][i]) {
                    boardCell.insetLeft = borderSize;
                    boardCell.widthAdjust -= borderSize;
                }
                if (j == 0 || blocks[j - 1][i] != blocks[j][i]) {
                    boardCell.insetTop = borderSize;
                    boardCell.heightAdjust -= borderSize;
                }
                // The right and bottom edges only shrink the size and leave the inset alone. A
                // cell bordered on all four sides with borderSize 2 is inset by 2 and 2 and loses
                // 4 in width and 4 in height.
                if (i == gridCols - 1 || blocks[j][i + 1] != blocks[j][i]) {
                    boardCell.widthAdjust -= borderSize;
                }
                if (j == gridRows - 1 || blocks[j + 1][i] != blocks[j][i]) {
                    boardCell.heightAdjust -= borderSize;
                }
                ++cellCount;
            }
        }
        // Shapes, colour groups and draw order all depend on cellCount and the cell fields set
        // above, so these calls must come after the loop.
        assignCellShapes(blocks);
        indexColors();
        resetDrawOrder();
    }

    /**
     * Groups cells by their kind and colour pair, in order of first appearance. cellIndex[g]
     * lists the cell indexes of group g, and cellGroups maps a cell back to its group.
     */
    private void indexColors() {
        colorCount = 0;
        // The tables are sized by maxColorGroups and maxGroupSize, so a board with more distinct
        // pairs, or more cells in one pair, than those limits overflows them.
        cellIndex = new int[maxColorGroups][maxGroupSize];
        groupSizes = new int[maxColorGroups];
        final int[] groupKeys = new int[maxColorGroups];
        int cur = 0;

        for (int n = 0; n < cellCount; ++n) {
            Cell boardCell = cells[n];
            // This rebuilds the same key as the packed block value, for example kind 7 with colour
            // 2 gives 0x72.
            int groupKey = (boardCell.kind << 4) + boardCell.colorIndex;
            boolean isNewKey = true;
            // A linear scan is enough because there are only a few groups. A duplicate key is
            // recorded only once.
            for (int m = cur - 1; m >= 0; --m) {
                if (groupKeys[m] == groupKey) {
                    isNewKey = false;
                    break;
                }
            }
            if (isNewKey) {
                groupKeys[cur++] = groupKey;
            }
        }

        colorCount = cur;
        cellGroups = new int[cellCount];

        // The second pass keeps cells within each group in ascending index order.
        for (int n = 0; n < cur; ++n) {
            for (int i = 0; i < cellCount; ++i) {
                Cell boardCell = cells[i];
                int groupKey = (boardCell.kind << 4) + boardCell.colorIndex;

                if (groupKeys[n] == groupKey) {
                    cellIndex[n][groupSizes[n]] = i;
                    cellGroups[i] = n;
                    boardCell.group = n;
                    ++groupSizes[n];
                }
            }
        }
    }

    // picks each cell's shape from which of its four neighbours belong to the same block
    private void assignCellShapes(int[][] blocks) {
        for (int n = 0; n < cellCount; ++n) {
            Cell boardCell = cells[n];
            int i = boardCell.column;
            int j = boardCell.row;
            if (isSameBlock(boardCell, i - 1, j, blocks)) {
                if (isSameBlock(boardCell, i, j - 1, blocks)) {
                    if (isSameBlock(boardCell, i + 1, j, blocks)) {
                        if (isSameBlock(boardCell, i, j + 1, blocks)) {
                            boardCell.spriteId = 11;
                        } else {
                            boardCell.spriteId = 13;
                        }
                    } else {
                        if (isSameBlock(boardCell, i, j + 1, blocks)) {
                            boardCell.spriteId = 15;
                        } else {
                            boardCell.spriteId = 10;
                        }
                    }
                } else {
                    if (isSameBlock(boardCell, i + 1, j, blocks)) {
                        if (isSameBlock(boardCell, i, j + 1, blocks)) {
                            boardCell.spriteId = 12;
                        } else {
                            boardCell.spriteId = 5;
                        }
                    } else {
                        if (isSameBlock(boardCell, i, j + 1, blocks)) {
                            boardCell.spriteId = 8;
                        } else {
                            boardCell.spriteId = 6;
                        }
                    }
                }
            } else if (isSameBlock(boardCell, i, j - 1, blocks)) {
                if (isSameBlock(boardCell, i + 1, j, blocks)) {
                    if (isSameBlock(boardCell, i, j + 1, blocks)) {
                        boardCell.spriteId = 14;
                    } else {
                        boardCell.spriteId = 9;
                    }
                } else {
                    if (isSameBlock(boardCell, i, j + 1, blocks)) {
                        boardCell.spriteId = 2;
                    } else {
                        boardCell.spriteId = 3;
                    }
                }
            } else {
                if (isSameBlock(boardCell, i + 1, j, blocks)) {
                    if (isSameBlock(boardCell, i, j + 1, blocks)) {
                        boardCell.spriteId = 7;
                    } else {
                        boardCell.spriteId = 4;
                    }
                } else {
                    if (isSameBlock(boardCell, i, j + 1, blocks)) {
                        boardCell.spriteId = 1;
                    } else {
                        boardCell.spriteId = 0;
                    }
                }
            }
        }
    }

    private void syncHeaderHeight() {
        topBarHeight = bottomMargin;
    }

    /**
     * Sizes the main menu items and the vertical gap from the title font height, the cell metrics
     * and the optional button image height.
     */
    private void layoutMainMenu() {
        if (hasTileSheets()) {
            bottomPad = gridCellHeight >> 2;
            lineCount = cellWidth << 1;
            indentLevel = (gridCellHeight << 1) + bottomPad;
        } else {
            bottomPad = cellHeight >> 2;
            lineCount = cellSliceWidth;
            indentLevel = cellHeight + bottomPad;
        }
        itemCount = indentLevel - bottomPad;

        // findLoadedFont is used so the height comes from a font that is actually available.
        final int fontI = findLoadedFont(titleFont);
        int fontH = fonts[fontI].getHeight();
        int halfFontH = fontH >> 1;
        int contentH = (indentLevel << 1) + itemCount + halfFontH + fontH;
        int buttonImgH = 0;
        if ((buttonImages != null) && (buttonImages[2] != null)) {
            buttonImgH = buttonImages[2].getHeight();
        }
        // If the two items, the title rows and the bottom bar don't fit, or the screen is
        // landscape, the menu switches to compact mode, which halves the gap between items.
        int extra = screenHeight - contentH - bottomMargin - buttonImgH;
        menuCentered = true;
        if (extra < 0) {
            compactMenu = true;
        }
        if (screenWidth >= screenHeight) {
            compactMenu = true;
        }
        if (compactMenu) {
            itemCount >>= 1;
        }
        contentH = (indentLevel << 1) + itemCount + halfFontH + fontH;
        // When even the compact layout overflows, labelPad becomes half the (negative) shortfall
        // and the bottom image is ignored. Otherwise the leftover space is split into three equal
        // gaps.
        if ((extra = screenHeight - contentH - bottomMargin - buttonImgH) < 0) {
            labelPad = (screenHeight - contentH - bottomMargin - 0) >> 1;
            menuCentered = false;
            return;
        }
        labelPad = extra / 3;
        menuCentered = true;
    }

    private final void setLoadingSteps(int stepCount) {
        loadBackground();
        loadLoadImage();
        loadEffects(5, 0);
        loadFonts(false, true);
        loadDigitFonts();
        loadLayerTiles(5, false);
        screenMode = 5;
        int h = fonts[baseFont].getHeight();
        int w = (screenWidth >> 1);
        setLoadingBar(stepCount, (screenWidth - w) >> 1, centerY, w, h, strings[0][6]);
    }

    /**
     * hasSound stays true when any music resource exists: the /mm.mid file, or a non-zero count
     * from either sound-file prefix. hasMusicFiles records only whether the /mm files were found.
     */
    private static void initSound() {
        musicFileCount = countSoundFiles("/mm");
        soundFileCount = countSoundFiles("/");
        hasMusicFiles = musicFileCount != 0;
        if (Util.texts.resourceSize("/mm.mid") > 0 || soundFileCount != 0 || musicFileCount != 0) {
            hasSound = true;
        } else {
            hasSound = false;
        }
    }

    /**
     * Adds a random number of particles, between particleMin and barHeight, around grid point
     * (nx, ny), scattered by up to half a cell in each direction.
     */
    private void fillParticles(int nx, int ny) {
        int hw = cellWidth >> 1;
        int hh = gridCellHeight >> 1;
        int n = Util.random(particleMin, barHeight);
        int cx = getBoardLeft();
        int cy = getBoardTop();
        for (int i = 0; i < n; ++i) {
            // New particles are appended after the existing particleCount, so the particles array
            // must have room for barHeight more entries.
            float[] p = particles[i + particleCount];
            p[0] = cx + Util.random(nx - hw, nx + hw);
            p[1] = cy + Util.random(ny - hh, ny + hh);
            p[2] = Util.random(0, frameCounts[2] - 1);
            // The speed is taken in hundredths of a cell height: with gridCellHeight 40, it lies
            // between 0.40 and 0.80.
            p[3] = Util.random(gridCellHeight, (gridCellHeight << 1)) / 100f;
        }
        particleCount += n;
    }

    /**
     * Chooses one of four entry directions. Kinds 0 and 1 travel the screen height, and kinds 2
     * and 3 travel the screen width, with angle 270 or 90 giving the side.
     */
    private static void resetTransition(int limit) {
        transitionKind = Util.random(0, 3);
        switch (transitionKind) {
            case 0:
                angle = 270;
                shakeAmount = screenHeight;
                break;
            case 1:
                angle = 90;
                shakeAmount = screenHeight;
                break;
            case 2:
                angle = 90;
                shakeAmount = screenWidth;
                break;
            case 3:
                angle = 270;
                shakeAmount = screenWidth;
                break;
            default:
                break;
        }
        resetBounce();
        angleStep = 500;
        bounceCount = 0;
        bounceLimit = limit;
    }

    /**
     * Records the finished level's time and stars, saves, then lays out the result box. The box
     * size depends on the text widths, the star row and the number of buttons.
     */
    private final void prepareScores() {
        // A bestTime of zero means no time has been recorded yet, so the first finish always
        // sets it.
        if ((bestTime == 0L) || (bestTime > elapsedMillis)) {
            bestTime = elapsedMillis;
        }

        if (longestTime < elapsedMillis) {
            longestTime = elapsedMillis;
        }
        // Stored in whole seconds, so 61500 ms is recorded as 61.
        finishSeconds[levelIndex] = (int) (elapsedMillis / 1000L);

        resultStars = getStarRating(levelIndex);

        earnedStars[levelIndex] = resultStars;
        saveData((byte) 0);
        updateHighScore();
        resultWon = true;

        headerImageIndex = 2;
        resetTransition(3);
        final byte fontI = baseFont;
        final int h = fonts[fontI].getHeight();
        resultPortraitIndex = resultWon ? 0 : 1;

        if (hasIconImage(resultPortraitIndex)) {
            resultPortraitHeight = iconImageHeights[resultPortraitIndex];
        } else {
            resultPortraitHeight = h;
        }
        resultSummaryText = resultWon ? strings[3][2] + " " + movesThisLevel : strings[3][3];

        lineGap = h >> 1;
        resultLineHeight = h;
        boxPadding = h;
        boxInset = boxPadding - (boxPadding / 3);
        boxWidth = 0;
        bounceTimers = new int[maxStars];
        // The star row is maxStars images with a gap of one eighth of an image between them. With
        // 3 stars 32 wide, the gap starGap is 4 and the row is 3*36-4 = 104.
        final int starGap = sliceAreaHeight >> 3;
        int starRowWidth = -starGap;
        int starDelay = 4;
        for (int i = 0; i < maxStars; ++i) {
            bounceTimers[i] = starDelay;
            starDelay += 4;
            starRowWidth += sliceAreaHeight + starGap;
        }

        if (boxWidth < starRowWidth) {
            boxWidth = starRowWidth;
        }
        for (int i = 0; i < strings[3].length; ++i) {
            int w = fonts[fontI].stringWidth(strings[3][i]);
            if (boxWidth < w) {
                boxWidth = w;
            }
        }

        itemCount = resultWon ? 4 : 3;
        // The "next level" button is dropped when the next level does not exist or is still
        // locked, unless everything is unlocked.
        if ((resultWon) && ((levelIndex + 1 >= levelCount) || ((!levelUnlocked[levelIndex + 1]) && (!allLevelsUnlocked)))) {
            itemCount = 3;
        }

        final int listH = itemCount;
        final int buttonGap = itemWidth >> 2;
        int rowWidth = 0;

        // With button images the row width adds up every button plus a quarter-width gap. Without
        // them it is the widest button label.
        for (int j = listH - 1; j >= 0; --j) {
            if (hasIconSheet()) {
                rowWidth += itemWidth + buttonGap;
            } else {
                int idx = getResultButtonId(j);
                int w = fonts[baseFont].stringWidth(strings[6][idx]);
                if (rowWidth < w) {
                    rowWidth = w;
                }
            }
        }
        int maxLen = hasIconSheet() ? rowWidth - buttonGap : rowWidth + (boxInset << 1);
        buttonRowWidth = maxLen;
        if (boxWidth < maxLen) {
            boxWidth = maxLen;
        }
        boxWidth += (boxInset << 1);

        boolean fitsAboveBar = true;
        computeHeight();

        // shrink spacing and padding step by step until the box fits the screen
        if (boxHeight > screenHeight - bottomMargin) {
            lineGap >>= 1;
            computeHeight();
            if (boxHeight > screenHeight - bottomMargin) {
                boxPadding -= (boxPadding >> 2);
                final int n = computeHeight();
                if (boxHeight > screenHeight - bottomMargin) {
                    fitsAboveBar = false;
                    if (boxHeight > screenHeight) {
                        final int gaplessHeight = boxHeight - (n * lineGap);
                        if (screenHeight - gaplessHeight > 0) {
                            lineGap = (screenHeight - gaplessHeight) / n;
                        } else {
                            lineGap = 0;
                        }
                        computeHeight();
                    }
                }
            }
        }

        boxX = ((screenWidth - boxWidth) >> 1);
        // The bottom margin is kept out of the centring only while the box still fits above it.
        boxY = ((screenHeight - boxHeight - (fitsAboveBar ? bottomMargin : 0)) >> 1);

        if (boxY < 0) {
            boxY = 0;
        }
    }

    /**
     * Recomputes boxHeight from the current spacing and padding and returns the number of rows
     * that share lineGap. The fitting loop divides the spare height by that count.
     */
    private int computeHeight() {
        int elements = 1;
        boxHeight = resultLineHeight * 1 + boxPadding + resultPortraitHeight;

        if (resultStarImages != null) {
            boxHeight += resultStarHeight;
            ++elements;
        }

        if (showBonus) {
            boxHeight += resultLineHeight + (boxPadding << 1);
        }

        if (hasIconSheet()) {
            boxHeight += buttonImageHeight;
            ++elements;
            boxHeight += resultLineHeight;
            ++elements;
        } else {
            boxHeight += resultLineHeight * itemCount;
            elements += itemCount;
        }

        boxHeight += elements * lineGap;

        return elements;
    }

    /**
     * Sets the tile gaps to a quarter of a tile, then tightens them so that the level board fits
     * the screen width and the height left above the bottom bar and one text line.
     */
    private void layoutGrid() {
        final int h = fonts[baseFont].getHeight();
        gapX = iconClipX >> 2;
        currentPage = boardCellHeight >> 2;

        switch (layoutSizeClass) {
            case 1:
            case 2:
                currentPage = 0;
                break;
            default:
                break;
        }

        if (debugMode) {
            currentPage = 0;
        }

        computeLevelBoardWidth();

        // One more column is added when a whole tile plus gap still fits beside the board.
        if (levelBoardWidth < screenWidth - (iconClipX + gapX)) {
            ++gridColumns;
            computeLevelBoardWidth();
        }

        computeLevelBoardHeight();

        if (levelBoardWidth > screenWidth) {
            // The gap is spread evenly between the columns. This needs at least two columns, and
            // gridColumns starts at 3 or 5.
            gapX = (screenWidth - (iconClipX * gridColumns)) / (gridColumns - 1);
            computeLevelBoardWidth();
        }

        if (levelBoardHeight > screenHeight - bottomMargin - h) {
            currentPage = (screenHeight - bottomMargin - h - (boardCellHeight * levelRows)) / (levelRows - 1);
            computeLevelBoardHeight();
        }
    }

    /**
     * Precomputes the centre of every tile on every page. The page count rounds up, so 14 tiles at
     * 6 per page make 3 pages, and the last page still gets a full set of positions.
     */
    private static void buildTileGrid(final int columns, final int rows) {
        levelsPerPage = columns * rows;
        pageTotal = levelCount / levelsPerPage;
        if (levelCount % levelsPerPage != 0) {
            ++pageTotal;
        }

        columnXs = new int[pageTotal][];
        columnYs = new int[pageTotal][];

        levelBoardX = (screenWidth - levelBoardWidth) >> 1;
        final int startX = levelBoardX + (iconClipX >> 1);
        final int startY = boardCellHeight >> 1;

        for (int k = 0; k < pageTotal; ++k) {
            columnXs[k] = new int[levelsPerPage];
            columnYs[k] = new int[levelsPerPage];
            int y = startY;

            int idx = 0;
            for (int j = 0; j < rows; ++j) {
                int x = startX;
                for (int i = 0; i < columns; ++i) {

                    columnXs[k][idx] = x;
                    columnYs[k][idx] = y;

                    ++idx;
                    x += iconClipX + gapX;
                }
                y += boardCellHeight + currentPage;
            }
        }
    }

    private void layoutCounter() {
        // Sizes the counter box: the icon, or a fallback size when the icon is missing, followed
        // by the counter text. Padding is based on half the width of a "0".
        counterText = "" + counterValue;
        int iconWidth = counterIcon != null ? counterIconWidth : counterFallbackWidth;
        int iconHeight = counterIcon != null ? counterIconHeight : counterFallbackHeight;
        int labelHeight;
        if ((labelHeight = lineHeight(0)) < iconHeight) {
            labelHeight = iconHeight;
        }
        counterHeight = iconHeight > labelHeight ? iconHeight : labelHeight;
        int textWidth = measureText(counterText, 0);
        counterPadding = fonts[baseFont].stringWidth("0") >> 1;
        counterPadX = counterPadding << 2;
        counterPadY = counterPadding << 1;
        counterWidth = iconWidth + counterPadding + textWidth;
        counterWidth += counterPadX << 1;
        counterHeight += counterPadY << 1;
    }

    /**
     * Restores the identity draw order, so that drawOrder[i] is i for every live cell.
     */
    private void resetDrawOrder() {
        for (int i = 0; i < cellCount; ++i) {
            drawOrder[i] = i;
        }
    }

    /**
     * Lays out the level select page from top to bottom: title, tile board, footer and counter. It
     * starts with 2 rows and 3 columns in portrait or 5 in landscape.
     */
    private final void layoutBoard() {
        showFooter = true;
        showTitle = true;

        gridColumns = screenWidth > screenHeight ? 5 : 3;
        levelRows = 2;

        layoutGrid();
        layoutCounter();

        pageTitleHeight = fonts[titleFont].getHeight() + 4;
        if (pageTitleHeight < minItemHeight) {
            pageTitleHeight = minItemHeight;
        }
        if (hasIconImage(5)) {
            pageTitleHeight = iconImageHeights[5];
        }
        measureFooter();

        // add rows while the free space still holds two more of them
        int space;
        // A row is added only when the spare height exceeds two rows' worth, so that some gap
        // remains. At most two rows are added.
        if ((space = screenHeight - counterHeight - pageTitleHeight - levelBoardHeight - footerHeight) > (boardCellHeight + currentPage) << 1) {
            ++levelRows;
            computeLevelBoardHeight();
            space = screenHeight - counterHeight - pageTitleHeight - levelBoardHeight - footerHeight;
        }
        if (space > (boardCellHeight + currentPage) << 1) {
            ++levelRows;
            computeLevelBoardHeight();
            space = screenHeight - counterHeight - pageTitleHeight - levelBoardHeight - footerHeight;
        }

        // The spare height is split into equal gaps. Dropping the title, and then the footer, each
        // removes one gap.
        int parts = 5;
        if (space < 0) {
            space = screenHeight - counterHeight - levelBoardHeight - footerHeight;
            showTitle = false;
            --parts;
        }
        if (space < 0) {
            space = screenHeight - counterHeight - levelBoardHeight;
            showFooter = false;
            --parts;
        }

        boardGap = space / parts;
        titleY = boardGap;

        if (!showTitle) {
            pageTitleHeight = 0;
        }
        blockTop = titleY + (pageTitleHeight == 0 ? 0 : pageTitleHeight + boardGap);
        blockBottom = blockTop + levelBoardHeight + boardGap;

        // The footer is also hidden when it would reach the bottom bar.
        if (blockBottom + footerHeight >= screenHeight - bottomMargin) {
            showFooter = false;
        }
        if (!showFooter) {
            footerHeight = 0;
        }
        counterY = blockBottom + (footerHeight == 0 ? 0 : footerHeight + boardGap);
        titleBottom = titleY + pageTitleHeight;
        buildTileGrid(gridColumns, levelRows);
    }

    /**
     * Lays out the statistics frames in a single column of visibleRows frames. The frame width is
     * the shorter screen side, capped to leave a quarter-font margin on each side.
     */
    private final void layoutFrames() {
        int fh = fonts[baseFont].getHeight();
        final int titleH = statisticsTitleHeight;
        int length = screenWidth < screenHeight ? screenWidth : screenHeight;
        int d = fh >> 2;
        if (length > screenWidth - (d << 1)) {
            length = screenWidth - (d << 1);
        }
        frameLength = length;

        int inner;
        if ((inner = fh << 1) < footerRowHeight) {
            inner = footerRowHeight;
        }

        if (frameImage != null) {
            int h = frameImage.getHeight();
            if (inner < h) {
                inner = h;
            }
        }
        framePadding = fh >> 1;
        frameOffsetX = framePadding - textInset;
        frameHeight = inner + (framePadding << 1);
        frameGapX = frameLength >> 2;
        // A negative rowGap makes neighbouring frames overlap by one sixteenth of a frame height.
        rowGap = -(frameHeight >> 4);

        int rows = visibleRows;
        scoreBoardWidth = (frameLength + frameGapX) * 1 - frameGapX;
        scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;

        if (scoreBoardWidth > screenWidth) {
            // a single column, so the divisor (columns - 1) is zero
            frameGapX = (screenWidth - frameLength * 1) / 0;
            scoreBoardWidth = (frameLength + frameGapX) * 1 - frameGapX;
        }
        if (scoreBoardHeight > screenHeight - bottomMargin - titleH) {
            rowGap = (screenHeight - bottomMargin - titleH - (frameHeight * rows)) / (rows - 1);
            if (rowGap < 0) {
                rowGap = 0;
            }
            scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;
        }

        // Rows are removed until the board fits. setVisibleRows then recomputes how many columns
        // of pages are needed to show all infoCount entries.
        while (scoreBoardHeight > screenHeight - bottomMargin - titleH) {
            --visibleRows;
            rows = visibleRows;
            setVisibleRows(visibleRows);
            scoreBoardHeight = (frameHeight + rowGap) * rows - rowGap;
        }

        scoreBoardX = (screenWidth - scoreBoardWidth) >> 1;
        final int startX = scoreBoardX + (frameLength >> 1);
        final int startY = frameHeight >> 1;

        frameX = new int[colCount][];
        frameY = new int[colCount][];

        for (int l = 0; l < colCount; ++l) {
            frameX[l] = new int[visibleRows];
            frameY[l] = new int[visibleRows];
            int y = startY;

            int idx = 0;
            for (int j = 0; j < rows; ++j) {
                int x = startX;

                for (int i = 0; i < 1; ++i) {

                    frameX[l][idx] = x;
                    frameY[l][idx] = y;

                    ++idx;
                    x += frameLength + frameGapX;
                }
                y += frameHeight + rowGap;
            }
        }
    }

    /**
     * colCount rounds up, so 8 entries at 3 rows give 3 columns. rows must not be zero.
     */
    private void setVisibleRows(int rows) {
        visibleRows = rows;
        colCount = infoCount / visibleRows;
        if (infoCount % visibleRows != 0) {
            ++colCount;
        }
    }

    /**
     * The slot order is fixed: total time, flagged count, longest, shortest, changes, moves, time
     * left, stars. Any further slot shows "0".
     */
    private void buildInfoLabels() {
        statisticValues = new String[infoCount];
        for (int i = 0; i < infoCount; ++i) {
            switch (i) {
                case 0:
                    statisticValues[i] = formatTime(totalPlayTime);
                    break;

                case 1:
                    statisticValues[i] = countCompletedLevels() + "";
                    break;

                case 2:
                    statisticValues[i] = formatTime(longestTime);
                    break;

                case 3:
                    statisticValues[i] = formatTime(bestTime);
                    break;

                case 4:
                    statisticValues[i] = totalMoves + "";
                    break;

                case 5:
                    statisticValues[i] = lockedPieceTotal + "";
                    break;

                case 6:
                    statisticValues[i] = restartCount + "";
                    break;

                case 7:
                    statisticValues[i] = countStars() + "";
                    break;

                default:
                    statisticValues[i] = "0";

                    break;
            }
        }
    }

    /**
     * Same title, board and footer placement as layoutBoard, but with four gaps for the statistics
     * page.
     */
    private final void layoutStatistics() {
        showFooter = true;
        selectionCancelled = true;

        statisticsTitleHeight = fonts[titleFont].getHeight() + 4;
        if (statisticsTitleHeight < minItemHeight) {
            statisticsTitleHeight = minItemHeight;
        }
        if (hasIconImage(5)) {
            statisticsTitleHeight = iconImageHeights[5];
        }

        layoutFrames();

        int extra = screenHeight - statisticsTitleHeight - scoreBoardHeight - footerHeight;

        int gapCount = 4;

        if (extra < 0) {
            extra = screenHeight - scoreBoardHeight - footerHeight;
            selectionCancelled = false;
            --gapCount;
        }
        if (extra < 0) {
            extra = screenHeight - scoreBoardHeight;
            showFooter = false;
            --gapCount;
        }

        statisticsGap = extra / gapCount;
        foundCell = statisticsGap;

        if (!selectionCancelled) {
            statisticsTitleHeight = 0;
        }
        scoreBoardY = foundCell + (statisticsTitleHeight == 0 ? 0 : statisticsTitleHeight + statisticsGap);
        blockBottom = scoreBoardY + scoreBoardHeight + statisticsGap;

        if (!showFooter) {
            footerHeight = 0;
        }
    }

    // checks one photo per call and records the indexes of those that load
    private void probePhoto(final int probeStep) {
        if (photosReady == false) {
            return;
        }

        if (probeStep < 10) {
            return;
        }

        if (probeStep == 10) {
            cursorRow = 0;
            backgroundIndex = 0;
            arrowFrames = new int[10];
        }
        int probesLeft = 1;

        for (int i = (probeStep - 10) * 1; i < 10; ++i) {
            if (probesLeft == 0) {
                return;
            }

            try {
                // Load failures and running out of memory are both treated as a missing photo. The
                // image is dropped right away because only its existence is recorded.
                backImage = Util.loadImage(Util.decode(photoPrefixCodes) + i + ".jpg");
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }

            final boolean hasImg = backImage != null;
            backImage = null;
            if (hasImg) {
                arrowFrames[cursorRow] = i;
                ++cursorRow;
            }
            --probesLeft;
        }
    }

    /**
     * True only for an in-bounds, non-empty square whose kind and colour both match the cell. Rows
     * may differ in length because each row's own length is checked.
     */
    private static boolean isSameBlock(final Cell boardCell, int i, int j, int[][] blocks) {
        if ((j < 0) || (i < 0) || (j >= blocks.length) || (i >= blocks[j].length)) {
            return false;
        }
        int blockKind = blocks[j][i] >> 4;
        if (blockKind == 0) {
            return false;
        }
        int index = blocks[j][i] & 0x0F;
        if ((boardCell.kind == blockKind) && (boardCell.colorIndex == index)) {
            return true;
        }
        return false;
    }




    private boolean isCursorMoved() {
        if (activeSpriteIndex < 0) {
            return false;
        } else {
            Cell c = cells[activeSpriteIndex];
            int centerX = getBoardLeft();
            int centerY = getBoardTop();
            int spriteX = centerX + c.x + c.offsetX;
            int spriteY = centerY + c.y + c.offsetY;
            // The cursor counts as moved whenever the sprite's current offset position differs
            // from the stored target.
            if (spriteX + cursorDx == cursorTargetX && spriteY + cursorDy == barWidth) {
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean hasTileSheets() {
        // Only slots 0 and 4 are required. Other cursor images may be null.
        if (cursorImages == null || cursorImages[4] == null || cursorImages[0] == null) {
            return false;
        } else {
            return true;
        }
    }

    private final boolean shouldSkipLoading() {
        // Each loading screen needs its own heap flag and a step within 0 to loadingStepsDone, inclusive.
        if (lowHeapScreen == 2 && gameHeapLow && gameHeapLowStep >= 0 && gameHeapLowStep <= loadingStepsDone) {
            return true;
        } else if (lowHeapScreen == 1 && menuHeapLow && spinnerPhase >= 0 && spinnerPhase <= loadingStepsDone) {
            return true;
        } else if (lowHeapScreen == 6 && levelsHeapLow && lineCount >= 0 && lineCount <= loadingStepsDone) {
            return true;
        } else {
            return false;
        }
    }

    private final boolean isDialogScreen() {
        if (isPauseMenu) {
            switch (menuScreen) {
                case 6:
                    return true;
                case 8:
                    return true;
                case 21:
                    return true;
                case 24:
                    return true;
                case 26:
                    return true;
                default:
                    break;
            }
        } else {
            switch (menuScreen) {
                case 3:
                    return true;
                case 23:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    private final boolean isGridLayout() {
        if (!hasIconSheet()) {
            return false;
        } else if (cellImages == null || cellImages[0] == null || cellImages[1] == null) {
            return false;
        } else if (isPauseMenu) {
            if (menuScreen == 0) {
                return true;
            } else {
                return false;
            }
        } else if (menuScreen != 0 && menuScreen != 1) {
            return false;
        } else {
            return true;
        }
    }

    private boolean hasIconSheet() {
        if (iconSheet == null) {
            return false;
        }
        return true;
    }

    public final boolean hasIconImage(int index) {
        if (iconImages != null && iconImages[index] != null) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isCellPositive(int column, int row, int[][] grid) {
        // Out-of-range coordinates count as not positive instead of throwing. Rows may have
        // different lengths.
        if (row >= 0 && column >= 0 && row < grid.length && column < grid[row].length) {
            if (grid[row][column] > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isExiting() {
        if (inPauseMenu && (menuScreen == 24 || menuScreen == 26)) {
            return true;
        } else {
            return false;
        }
    }

    private final boolean isToggleItem(int option) {
        // Columns from 4 onward hold the menu-item id for each option. Column 0 of the target
        // row marks a toggle item with kind 2.
        byte target = actionMatrix[menuScreen][option + 4];
        if (actionMatrix[target][0] == 2) {
            return true;
        } else {
            return false;
        }
    }

    private final void handlePendingAction() {
        pendingKeyHandled = true;
        switch (pendingAction) {
            case 1:
            case 50:
                if (finished) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(0, -1);
                pendingAction = 0;
                return;
            case 2:
            case 52:
                if (finished) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(-1, 0);
                pendingAction = 0;
                return;
            case 5:
            case 54:
                if (finished) {
                    if (optionIndex < itemCount - 1) {
                        optionIndex++;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(1, 0);
                pendingAction = 0;
                return;
            case 6:
            case 56:
                if (finished) {
                    if (optionIndex < itemCount - 1) {
                        optionIndex++;
                    }
                    pendingAction = 0;
                    return;
                }
                moveSelection(0, 1);
                pendingAction = 0;
                return;
            case 21:
            case 42:
                if (!finished) {
                    animateKeyPress(pendingAction);
                    requestPauseDialog();
                    pendingAction = 0;
                    return;
                }
                // falls through to the confirm handling when the menu is open
            case 20:
            case 53:
                if (finished) {
                    boolean leaveMenu = false;
                    // With no levels the confirm is swallowed and the menu stays open.
                    if (levelCount == 0) {
                        pendingAction = 0;
                        return;
                    }
                    animateKeyPress(pendingAction);
                    finished = false;
                    switch (optionIndex) {
                        case 0:
                            resetGame();
                            break;
                        case 1:
                            restartLevel();
                            break;
                        case 2:
                            if (resultWon) {
                                // The next level is allowed only when it is in range and unlocked,
                                // or when allLevelsUnlocked is set. Otherwise the menu is left.
                                if (levelIndex + 1 < levelCount && (levelUnlocked[levelIndex + 1] || allLevelsUnlocked)) {
                                    levelIndex++;
                                    startLevel();
                                    break;
                                }
                                leaveMenu = true;
                            } else {
                                leaveMenu = true;
                            }
                            break;
                        case 3:
                            // Option 3 leaves the menu. It only falls into the empty default.
                            leaveMenu = true;
                        default:
                            break;
                    }
                    if (leaveMenu) {
                        // level select as from the menus; a cancel reloads the board for the panel
                        loadLevelSelect();
                        runLevelSelect();
                        if (levelSelectCancelled) {
                            finished = true;
                            reloadGameImages();
                            screenMode = 2;
                        } else {
                            isLevelDone = false;
                            playing = true;
                            levelIndex = getSelectedLevel();
                            startLevel();
                        }
                    }
                    pendingAction = 0;
                    return;
                } else {
                    toggleSelection();
                    pendingAction = 0;
                    return;
                }
            case 22:
            case 35:
                animateKeyPress(pendingAction);
                if (finished) {
                    loadLevelSelect();
                    runLevelSelect();
                    if (levelSelectCancelled) {
                        reloadGameImages();
                        screenMode = 2;
                    } else {
                        finished = false;
                        isLevelDone = false;
                        playing = true;
                        levelIndex = getSelectedLevel();
                        startLevel();
                    }
                    pendingAction = 0;
                    return;
                } else {
                    // Back outside the menu resets the idle timestamp and asks to exit without
                    // redrawing.
                    idleSince = 0L;
                    inPauseMenu = true;
                    playing = false;
                    pendingAction = 0;
                    return;
                }
            case 48:
                pendingAction = 0;
                return;
            case 49:
                pendingAction = 0;
                return;
            case 51:
                if (debugKeysOn) {
                    hideCursor = true;
                }
                pendingAction = 0;
                return;
            case 55:
                if (debugKeysOn && levelIndex > 0) {
                    levelIndex--;
                    startLevel();
                }
                pendingAction = 0;
                return;
            case 57:
                // Combo stepping is clamped to 0 through levelCount - 1 and only works while
                // active.
                if (debugKeysOn && levelIndex < levelCount - 1) {
                    levelIndex++;
                    startLevel();
                }
                pendingAction = 0;
                return;
            default:
                break;
        }
    }

    private boolean isKeyRepeatDue() {
        boolean repeatDue;
        decide:
        {
            // Every call counts a tick. It returns true when a key arrived since the last call,
            // which consumes that flag, or once more than 6 ticks have passed since the last key
            // press.
            idleTicks++;
            if (isResolving) {
                isResolving = false;
            } else {
                if (idleTicks <= 6) {
                    repeatDue = false;
                    break decide;
                }
            }
            repeatDue = true;
        }
        return repeatDue;
    }

    public final void keyPressed(int keyCode) {
        scrollByKey(keyCode);
        idleTicks = 0;
        isResolving = true;
        usingKeys = true;
        try {
            keyCode = BaseCanvas.translateKey(keyCode);
        } catch (Exception keyError) {
        }
        finishResume();
        if (InputHandler.handlePress(keyCode)) {
            return;
        }
        if (SoftKeyHandler.handlePress(keyCode)) {
            return;
        }

        switch (screenMode) {
            case 10:
                if (cheatEntryOpen) {
                    // shift the key history and append the new key
                    if (System.currentTimeMillis() - GameScreen.lastCheatKeyTime > 1000L) {
                        int i = 0;
                        while (i < cheatKeys.length - 1) {
                            cheatKeys[i] = cheatKeys[i + 1];
                            i++;
                        }
                        cheatKeys[cheatKeys.length - 1] = keyCode;
                    }
                    checkCheatCode();
                }
                break;

            default:
                break;
        }

        pendingAction = keyCode;
        pendingKeyHandled = false;
    }

    public final void keyReleased(int keyCode) {
        panKeyHeld = false;
        try {
            BaseCanvas.translateKey(keyCode);
        } catch (Exception keyError) {
        }
        if (InputHandler.handleRelease()) {
            return;
        }
        if (SoftKeyHandler.handleRelease()) {
            return;
        } else if (pendingKeyHandled) {
            pendingAction = 0;
            return;
        } else {
            keyReleasePending = true;
            return;
        }
    }

    public static final int getDefaultLevel() {
        return 1;
    }

    /**
     * Sets up the dialog box geometry and text layout, then the scroll range. The order matters:
     * computeLineSlots needs the labels from prepareText, and setScrollBounds needs totalTextHeight and
     * bonusScore.
     */
    private final void openTextScreen(String text, int x, int y, int width, int height, boolean withScrollbar, boolean showFirstLine, boolean autoScroll, int speed, boolean localized) {
        clearPointerFlags();
        pendingAction = 0;
        dialogDropY = 0.0F;
        scrollVelocity = 0;
        textBoxFont = textFont;
        loadScrollBody();
        int barWidth = 4;
        if (scrollThumbImage != null) {
            barWidth = scrollThumbImage.getWidth();
        }
        textSidePad = cellWidthCfg + cellHeightCfg;
        rightPad = withScrollbar ? textSidePad + barWidth : textSidePad;
        // textBottomPad and textTopPad both take the current font height. bonusScore, the visible text
        // height, is the box height minus both.
        textBottomPad = textTopPad = fonts[baseFont].getHeight();
        textBoxX = x;
        textBoxY = y;
        textBoxWidth = width;
        textBoxHeight = height;
        textX = x + textSidePad;
        textY = textBoxY + textTopPad;
        // textColumnWidth is the text column width in pixels, not a row count. It is passed to wrap as
        // the line width.
        textColumnWidth = width - textSidePad - rightPad;
        bonusScore = textBoxHeight - textTopPad - textBottomPad;
        firstLineShown = showFirstLine;
        isTextLocalized = localized;
        prepareText(text, isTextLocalized);
        computeLineSlots();
        titleSlideOffset = toFixed(fonts[textBoxFont].getHeight() + (fonts[textBoxFont].getHeight() >> 1));
        // In fixed or compact layouts, text shorter than the visible area never scrolls and gets no
        // scrollbar.
        if ((fixedLayout || compactMenu) && totalTextHeight < bonusScore) {
            autoScroll = false;
            withScrollbar = false;
        }

        // text fits: shrink the box around it and center it vertically
        if (!autoScroll) {
            resetTransition(3);
            bonusScore = totalTextHeight;
            // Centers the text block on screen and rebuilds the box around it with one textTopPad
            // above and textBottomPad below.
            textY = (screenHeight - bonusScore) >> 1;
            textBoxY = textY - textTopPad;
            textBoxHeight = bonusScore + textTopPad + textBottomPad;
        }

        isAutoScroll = autoScroll;
        scrollSpeed = speed;
        setScrollBounds(isAutoScroll);
        hideCursor = withScrollbar;
        if (hideCursor) {
            // The default thumb height is one eighth of the visible text height. An icon image's
            // own height replaces it.
            scrollThumbHeight = bonusScore >> 3;
            if (scrollThumbImage != null) {
                scrollThumbHeight = scrollThumbImage.getHeight();
            }
            scrollBarWidth = barWidth;
            // The scrollbar sits centered in the right padding, to the right of the text column.
            iconClipX = textX + textColumnWidth + ((rightPad - barWidth) >> 1);
            scrollBarY = textY;
            boardCellHeight = bonusScore;
            revealCounter = 0;
        }

        cheatsActivated = new boolean[]{false, false, false, false};
    }

    /**
     * Builds per-line heights and their sum, totalTextHeight, which drives the scroll range and the fit
     * test. If labels is null it returns early and keeps the previous tables.
     */
    private void computeLineSlots() {
        if (labels == null) {
            return;
        }
        lineHeights = new int[labels.length];
        // levelSizes is refilled with -1 for every level each time a dialog opens.
        levelSizes = new int[photoCount];
        for (int i = photoCount - 1; i >= 0; i--) {
            levelSizes[i] = -1;
        }
        for (int line = 0; line < labels.length; line++) {
            // In compact mode with an indent, line 0 is the "\r\n" added by prepareText. It holds the
            // icon, so it takes cellHeight.
            if (line == 0 && compactMenu && indentLevel >= 1) {
                lineHeights[line] = cellHeight;
            } else if (labels[line].endsWith("00000")) {
                lineHeights[line] = fonts[titleFont].getHeight();
            } else {
                lineHeights[line] = fonts[textBoxFont].getHeight();
            }
        }
        totalTextHeight = 0;
        int first = 0;
        // When the first line is hidden, its height is left out of totalTextHeight, matching paintText,
        // which starts drawing at line 1.
        if (firstLineShown) {
            first = 0;
        } else {
            first = 1;
        }
        for (int line = first; line < lineHeights.length; line++) {
            totalTextHeight += lineHeights[line];
        }
    }

    private void prepareText(String source, boolean localized) {
        labels = null;
        String text;
        if (localized) {
            text = Util.texts.get(source);
        } else {
            text = source;
        }
        // On the closing screen the first placeholderMark is replaced with highScore. The text
        // must contain the token, or indexOf gives -1 and substring throws.
        if (closing) {
            int start = text.indexOf(placeholderMark);
            int length = placeholderMark.length();
            text = new StringBuffer().append(text.substring(0, start)).append(highScore).append(text.substring(start + length, text.length())).toString();
        }
        // In compact mode a blank first line is added to make room for the icon row. At indent 2 the
        // token is replaced with hintIndex and must also be present.
        if (compactMenu && indentLevel >= 1) {
            text = new StringBuffer().append("\r\n").append(text).toString();
            if (indentLevel == 2) {
                int start = text.indexOf(placeholderMark);
                int length = placeholderMark.length();
                text = new StringBuffer().append(text.substring(0, start)).append(hintIndex).append(text.substring(start + length, text.length())).toString();
            }
        }
        labels = Util.texts.wrap(text, fonts[textBoxFont], textColumnWidth, true);
        // textLineCount holds the wrapped line count that paintText loops over.
        textLineCount = labels.length;
    }

    private final void paintText(Graphics g) {
        int dx = offsetX;
        int dy = offsetY - (int) dialogDropY;
        paintBackground(g, dx, dy);
        paintScrollBar(g, dx, dy);
        int x = textX + dx;
        // Lines start at the bottom of the visible area and move up as scrollPos grows. Min scroll
        // equal to bonusScore puts the first line at textY.
        int lineY = textY + dy + bonusScore - ((scrollPos + scrollDelta) >> 8);
        int first = firstLineShown ? 0 : 1;
        int lineCount = textLineCount;
        int bottom = textY + dy + bonusScore;
        if (isAutoScroll) {
            g.setClip(textX + dx, textY + dy, textColumnWidth, bonusScore);
        }
        int anchor = Graphics.LEFT | Graphics.VCENTER;
        if (compactMenu) {
            anchor = Graphics.HCENTER | Graphics.VCENTER;
            x += textColumnWidth >> 1;
        }
        for (int line = first; line < lineCount; line++) {
            // Only lines overlapping the visible band from textY to bottom are drawn. lineY still
            // advances for skipped lines, so later lines keep their place.
            if (lineHeights != null && line < lineHeights.length && labels != null && line < labels.length && lineY >= textY + dy - lineHeights[line] && lineY <= bottom && labels[line] != null) {
                String label = labels[line];
                int lineX = x;
                if (line == 0 && compactMenu && indentLevel >= 1) {
                    drawTileStack(g, -1, lineX, lineY + (lineHeights[line] >> 1) + (cellHeight >> 1), 0, false, false);
                    drawImageSlice(g, iconSheet, iconLayout, 11, lineX, lineY + (lineHeights[line] >> 1), Graphics.HCENTER | Graphics.VCENTER);
                } else if (label.endsWith("00000")) {
                    // the marker suffix is replaced by the score value
                    String prefix = label.substring(0, label.length() - 5);
                    fonts[textBoxFont].drawString(g, prefix, lineX, lineY + (lineHeights[line] >> 1), Graphics.LEFT | Graphics.VCENTER);
                    int valueX = lineX + fonts[textBoxFont].stringWidth(prefix);
                    fonts[textBoxFont].drawString(g, new StringBuffer().append(highScore).append("").toString(), valueX, lineY + (lineHeights[line] >> 1), Graphics.LEFT | Graphics.VCENTER);
                } else {
                    fonts[textBoxFont].drawString(g, label, lineX, lineY + (lineHeights[line] >> 1), anchor);
                }
            }
            lineY += lineHeights[line];
        }
    }

    private final int runTextScreen() {
        int lastKey = 0;
        long frameTime = 33L;
        int running = 1;
        pendingAction = 0;
        redraw();
        long lastTime = System.currentTimeMillis();
        while (running != 0) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            tickCount++;
            handleCheatKeypad();
            processPointer(touchX, touchY);
            advanceSlideIn((int) elapsed);
            titleSlideOffset = stepToward(titleSlideOffset, 2, 0);
            scrollThumbY = scrollBarY;
            // The thumb position maps the scroll pixel range onto the track height minus the
            // thumb. For example, min 0, max 200, pos 100, track 80, thumb 16 gives scrollThumbY = clipY
            // + 32. The guard avoids dividing by zero when min equals max.
            if (maxScroll - minScroll != 0) {
                scrollThumbY += ((scrollPos >> 8) - minScroll) * (boardCellHeight - scrollThumbHeight) / (maxScroll - minScroll);
            }
            Util.tick();
            lastKey = pendingAction;
            boolean holdScroll = false;
            switch (pendingAction) {
                case 1:
                case 50:
                    // Up and down set arrowNudge to -2 or +2 even without a scrollbar. Velocity
                    // only changes when the scrollbar is shown.
                    arrowNudge = -2;
                    if (hideCursor) {
                        scrollVelocity -= 256;
                        // Upward speed is capped at 1280 plus scrollSpeed (5 px/frame beyond the
                        // auto-scroll), which offsets the constant downward auto-scroll step.
                        // Downward speed is capped at plain 1280.
                        if (scrollVelocity < -1280 - scrollSpeed) {
                            scrollVelocity = -1280 - scrollSpeed;
                        }
                    }
                    break;
                case 2:
                case 52:
                    // Left and right freeze the automatic step for this frame only; key velocity
                    // still applies.
                    holdScroll = true;
                    break;
                case 5:
                case 54:
                    holdScroll = true;
                    break;
                case 6:
                case 56:
                    arrowNudge = 2;
                    if (hideCursor) {
                        scrollVelocity += 256;
                        if (scrollVelocity > 1280) {
                            scrollVelocity = 1280;
                        }
                    }
                    break;
                // With the cheat enabled, key 35 neither ends the loop nor clears pendingAction.
                // Otherwise it falls into the confirm keys below.
                case 35:
                    if (cheatEntryOpen) {
                        break;
                    }
                case 20:
                case 21:
                case 22:
                case 42:
                case 53:
                    animateKeyPress(pendingAction);
                    if (!cheatEntryOpen || pendingAction != 35) {
                        if (closing) {
                            // On the closing screen, gameOver records how the dialog was left:
                            // keys 22 and 35 clear it, every other confirm key sets it.
                            if (pendingAction != 22 && pendingAction != 35) {
                                gameOver = true;
                            } else {
                                gameOver = false;
                            }
                        }
                        pendingAction = 0;
                        running = 0;
                    }
                    break;
                default:
                    break;
            }

            int upper = maxScroll;
            int lower = minScroll;
            int step;
            int overflowTarget;
            int underflowTarget;
            // auto-scrolling text wraps around, otherwise the position is clamped
            if (isAutoScroll) {
                step = scrollSpeed;
                overflowTarget = 0;
                underflowTarget = 0;
            } else {
                step = 0;
                overflowTarget = upper;
                underflowTarget = lower;
            }
            if (holdScroll) {
                step = 0;
            }

            // Scroll positions are 8.8 fixed point: scrollPos >> 8 is the pixel offset and 256 is
            // one pixel per frame. Auto-scroll speed and key velocity add together here, so a held
            // key speeds up or slows the crawl.
            scrollPos += step + scrollVelocity;
            // Out of range above maxScroll, auto-scrolling text restarts at 0 while static text
            // pins to maxScroll; the two checks run in order, so a range with upper below lower
            // ends on the lower target.
            if (scrollPos >> 8 > upper) {
                scrollPos = overflowTarget << 8;
            }
            if (scrollPos >> 8 < lower) {
                scrollPos = underflowTarget << 8;
            }
            // Key velocity decays by 128 per frame toward zero. Every step is a multiple of 128,
            // so it lands exactly on 0 and never oscillates around it.
            if (scrollVelocity != 0) {
                if (scrollVelocity < 0) {
                    scrollVelocity += 128;
                } else {
                    scrollVelocity -= 128;
                }
            }

            pendingKeyHandled = true;
            // A key released before this frame handled it is cleared only now. A quick tap still
            // gets exactly one frame of action.
            if (keyReleasePending) {
                pendingAction = 0;
                keyReleasePending = false;
            }
            redraw();
            Util.sleepFrame(frameTime);
        }
        // After the loop ends, the dialog slides down by screenHeight/80 pixels per millisecond of
        // frame time until dialogDropY reaches dropDistance. This only runs while dialogDropping is set.
        float dropStep = GameScreen.screenHeight / 80.0F;
        while (dialogDropping) {
            dialogDropY += dropStep * (float) frameTime;
            if (dialogDropY >= dropDistance) {
                dialogDropping = false;
            }
            redraw();
            Util.sleepFrame(frameTime);
        }
        // This returns the key that was pending on the last frame, not pendingAction, which the
        // confirm branch has already cleared.
        return lastKey;
    }

    public static void paintScrollBar(Graphics g, int dx, int dy) {
        if (!hideCursor) {
            return;
        }
        boolean revealed = true;
        if (revealCounter < boardCellHeight) {
            revealed = false;
            revealCounter += boardCellHeight >> 4;
            if (revealCounter > boardCellHeight) {
                revealCounter = boardCellHeight;
            }
        }
        int visible = revealCounter < boardCellHeight ? revealCounter : boardCellHeight;
        if (isLevelDone) {
            visible = boardCellHeight;
            revealed = true;
        }
        // The clip grows from the middle outward. Each frame reveals a sixteenth of the track
        // until full, and isLevelDone shows it at once. The thumb is drawn only when fully
        // revealed.
        int margin = boardCellHeight - visible >> 1;
        int x = iconClipX + dx;
        int clipY = scrollBarY + dy;
        int thumbY = scrollThumbY + dy;
        g.setClip(x, clipY + margin, scrollBarWidth, visible);
        if (revealed) {
            if (scrollThumbImage != null) {
                g.drawImage(scrollThumbImage, x + (scrollBarWidth >> 1), thumbY, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            // With no icon image, the thumb is a 4-pixel-wide bar with rounded ends: the outer
            // columns are one pixel shorter at each end.
            g.setColor(6516174);
            g.fillRect(x, thumbY + 1, 1, scrollThumbHeight - 2);
            g.fillRect(x + 1, thumbY, 1, scrollThumbHeight);
            g.fillRect(x + 2, thumbY, 1, scrollThumbHeight);
            g.fillRect(x + 3, thumbY + 1, 1, scrollThumbHeight - 2);
        }
    }

    /**
     * Auto-scroll runs from 0 to the visible height plus text height, so text crawls fully in and
     * out. Static text runs from bonusScore until the last line, one base-font height from the
     * end, is at the top. The position always starts at the minimum.
     */
    private static void setScrollBounds(boolean autoScrolling) {
        if (autoScrolling) {
            minScroll = 0;
            maxScroll = bonusScore + totalTextHeight;
        } else {
            minScroll = bonusScore;
            maxScroll = bonusScore + totalTextHeight - fonts[textBoxFont].getHeight();
        }
        scrollPos = minScroll << 8;
    }

    private final void paintBackground(Graphics g, int dx, int dy) {
        if (fixedLayout || compactMenu || closing) {
            drawGameScene(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            drawFrame(g, textBoxX + dx, textBoxY + dy, textBoxWidth, textBoxHeight);
            if (closing) {
                drawSoftKeys(g, 0, 1);
            } else {
                drawSoftKeys(g, 0, -1);
            }
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(14861418);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawBackground(g);
            int titleFont = findLoadedFont((int) baseFont);
            int centerX = screenWidth >> 1;
            int titleHeight = fonts[titleFont].getHeight() + (fonts[titleFont].getHeight() >> 1);
            int titleY = titleHeight >> 1;
            drawFrame(g, textBoxX, textBoxY, textBoxWidth, textBoxHeight);
            if (headerImageIndex >= 0 && hasIconImage(headerImageIndex)) {
                int portraitHeight = iconImages[headerImageIndex].getHeight();
                int portraitY = portraitHeight >> 1;
                g.drawImage(iconImages[headerImageIndex], centerX, portraitY - toIntFromFixed(titleSlideOffset), Graphics.HCENTER | Graphics.VCENTER);
            } else {
                fonts[titleFont].drawString(g, labels[0], centerX, titleY - toIntFromFixed(titleSlideOffset), Graphics.HCENTER | Graphics.VCENTER);
            }
            drawSoftKeys(g, -1, 3);
        }
        // Tapping the box acts like key 22, and dragging sets the delta in 8.8 units. It is only
        // applied while applyScroll is set.
        if (isTapped(textBoxX, textBoxY, textBoxWidth, textBoxHeight)) {
            pendingAction = 22;
        }
        if (hideCursor) {
            if (isDragging(textBoxX, textBoxY, textBoxWidth, textBoxHeight)) {
                // Subtraction binds tighter than shift, so this is (pressY - touchY) *
                // 256.
                scrollDelta = pressY - touchY << 8;
            }
            if (applyScroll) {
                scrollPos += scrollDelta;
                scrollDelta = 0;
            }
        }
    }

    private static void loadArrowImages() {
        arrowImages = new Image[2];
        String prefix = "arr";
        int index = 0;

        // Exactly two attempts run, indices 0 and 1, whether or not they load. A failed load
        // leaves a null slot. The frame layout comes from the first image that loads.
        for (int loaded = 0; loaded < 2; index++) {
            String name = prefix;
            int number = index;
            try {
                try {
                    arrowImages[index] = Util.loadImage(new StringBuffer().append(name).append(number + 1).toString());
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            // arrowFrames is set only once, so a later reload keeps the first layout.
            if (arrowImages[index] != null && arrowFrames == null) {
                arrowFrames = getFrameLayout(arrowImages[index], arrowColumns, cursorRow);
                arrowFrameWidth = arrowFrames[1];
            }
            loaded++;
        }
    }

    private void loadLoadImage() {
        try {
            try {
                loadingImage = Util.loadImage("load_1");
            } catch (Exception ignored) {
            }
        } catch (OutOfMemoryError error) {
            recordSmallHeap();
        }
        if (loadingImage != null && loadingFrames == null) {
            loadingFrames = getFrameLayout(loadingImage, loadingColumns, loadingRows);
            loadingFrameHeight = loadingFrames[1];
        }
    }

    private void loadStarImages() {
        if (shouldSkipLoading()) {
            return;
        }
        String prefix = "/star";
        resultStarImages = new Image[2];

        for (int i = 0; i < 2; i++) {
            try {
                resultStarImages[i] = Util.loadImage(new StringBuffer().append(prefix).append(i).toString());
            } catch (OutOfMemoryError error) {
                recordSmallHeap();
                // This is always true inside the loop, so any out-of-memory error drops the whole
                // background array.
                if (i < 2) {
                    resultStarImages = null;
                    return;
                }
            }

            if (resultStarImages[i] != null) {
                // sliceAreaHeight keeps the widest and resultStarHeight the tallest of the loaded
                // images.
                if (sliceAreaHeight < resultStarImages[i].getWidth()) {
                    sliceAreaHeight = resultStarImages[i].getWidth();
                }

                if (resultStarHeight < resultStarImages[i].getHeight()) {
                    resultStarHeight = resultStarImages[i].getHeight();
                }
            }
        }
    }

    private boolean loadBlockImages(boolean useDefault) {
        cursorImages = new Image[7];
        // The frame suffix comes from the default block or the current theme's layout entry 1.
        cursorFrame = (useDefault ? blockDefault : layouts[layoutIndex])[1];
        boolean allLoaded = true;

        for (int i = 0; i < 7; i++) {
            String name = "u";
            boolean themed = i == 0 || i == 2 || i == 4;
            switch (i) {
                case 0:
                case 1:
                    name = new StringBuffer().append(name).append("1").toString();
                    break;
                case 2:
                case 3:
                    name = new StringBuffer().append(name).append("2").toString();
                    break;
                case 4:
                case 5:
                    name = new StringBuffer().append(name).append("3").toString();
                    break;
                case 6:
                    name = new StringBuffer().append(name).append("4").toString();
                default:
                    break;
            }
            int suffix;
            // Themed images 0, 2 and 4 get "_frame" only when the frame is positive. Unthemed
            // images 1, 3 and 5 always get "_0". Image 6 is plain "u4". For example, frame 2 gives
            // u1_2, u1_0, u2_2, u2_0, u3_2, u3_0, u4.
            if (i != 6 && ((suffix = themed ? cursorFrame : 0) > 0 || !themed)) {
                name = new StringBuffer().append(name).append("_").append(suffix).toString();
            }

            try {
                try {
                    cursorImages[i] = Util.loadImage(name);
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError ignored) {
            }
            if (cursorImages[i] == null) {
                allLoaded = false;
            }
        }
        // Returns false if any of the seven images is missing. The slots that did load are kept.
        return allLoaded;
    }




  /**
   * The digit strip holds digitCount glyphs side by side, so the glyph width is the image width
   * divided by digitCount. The first font file has no numeric suffix, and later fonts are numbered
   * from 2.
   */
  private final void loadDigitFonts() {
    if (shouldSkipLoading()) {
      return;
    }
    digitStrips = new Image[digitFontCount];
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
          digitStrips[font] = Util.loadImage("cifri" + suffix);
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
        digitStrips[font] = null;
      }
      if (digitStrips[font] != null) {
        digitWidths[font] = digitStrips[font].getWidth() / digitCount;
        digitHeights[font] = digitStrips[font].getHeight();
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
   * back into the range 0 to photoCount - 1.
   */
  private void loadBackground() {
    if (shouldSkipLoading()) {
      return;
    }
    if (photoCount == 0) {
      return;
    }
    int previous = backgroundIndex;
    backgroundIndex = Util.random(0, photoCount - 1);
    // avoid showing the same background twice in a row
    if (photoCount > 1 && backgroundIndex == previous) {
      backgroundIndex++;
    }
    if (backgroundIndex >= photoCount) {
      backgroundIndex = photoCount - 1;
    }
    String name = Util.decode(photoPrefixCodes) + backgroundIndex + ".jpg";
    try {
      backImage = Util.loadPhoto(name);
      backImage = copyImage(backImage);
    } catch (Exception e) {
      return;
    } catch (OutOfMemoryError e) {
      recordSmallHeap();
    }
  }

  /**
   * Fonts equal to the default font index are not loaded here.
   */
  private void loadFonts(boolean loadTitle, boolean loadText) {
    if (shouldSkipLoading()) {
      return;
    }
    if (loadTitle && titleFont != baseFont) {
      try {
        fonts[titleFont].image = Util.loadImage("fnt" + titleFont);
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
      }
    }
    if (loadText && textFont != baseFont) {
      try {
        fonts[textFont].image = Util.loadImage("fnt" + textFont);
        return;
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
        return;
      }
    }
  }

  /**
   * A level index past the last level is clamped back to the last level, and the ending is shown
   * instead of loading.
   */
  private final void startLevel() {
    if (levelIndex >= levelCount) {
      levelIndex = levelCount - 1;
      showEnding();
      return;
    }
    // In limited mode, each distinct level entered is counted once. When the count passes
    // visitLimit, the limit screen is shown and the level is not loaded.
    if (limitedMode) {
      if (visitedCount <= visitLimit) {
        int isNew = 1;
        for (int i = 0; i < visitedCount; i++) {
          if (visitedLevels[i] == levelIndex) {
            isNew = 0;
            break;
          }
        }
        if (isNew != 0) {
          if (visitedCount < visitedLevels.length) {
            visitedLevels[visitedCount] = levelIndex;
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
    saveData((byte) 0);
    pickRandomLayout();
    clearImages();
    layerImages = null;
    splashImages = null;
    softImages = null;
    iconSheet = null;
    backImage = null;
    popupImages = null;
    collectGarbage();
    setLoadingSteps(10);
    loadingState = 2;
    for (int i = 0; i < 1; i++) {
      advanceLoading(1);
    }
    collectGarbage();
    resetTimer();
    // The level map must load before the other assets, because it sets gridCols and gridRows and
    // allocates animStates.
    loadLevelMap();
    resetCounters();
    advanceLoading(1);
    loadBlockImages(false);
    advanceLoading(1);
    loadFirstLayer(false);
    advanceLoading(1);
    loadHighlights();
    advanceLoading(1);
    loadSoftKeys();
    syncHeaderHeight();
    advanceLoading(1);
    loadMenuButtons();
    advanceLoading(1);
    loadButtons(false);
    advanceLoading(1);
    loadEffects(2, 0);
    advanceLoading(1);
    loadDigitFonts();
    advanceLoading(1);
    sortDrawOrder();
    loadStarImages();
    loadStarBurst();
    // Play only starts running if the game is not suspended at the end of loading.
    animationsOff = !animationsEnabled;
    advanceLoading(1);
    resetCamera();
    resetBonuses();
    Util.random(0, 2);
    screenMode = 2;
    loadingState = -1;
    long now = System.currentTimeMillis();
    // The first frame is scheduled 100 ms after now.
    sleepRemaining(now + 100L, now);
  }

  /**
   * Effect slots are indexed by effect id (0 to 7) and persist across calls. Each kind loads only
   * its own ids, and variant matters only for kinds that aren't listed.
   */
  private void loadEffects(int kind, int variant) {
    if (iconImages == null) {
      iconImages = new Image[8];
      iconImageWidths = new int[8];
      iconImageHeights = new int[8];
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
          iconImages[id] = Util.loadImage(name);
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
      }
      if (iconImages[id] != null) {
        iconImageWidths[id] = iconImages[id].getWidth();
        iconImageHeights[id] = iconImages[id].getHeight();
      }
    }
  }

  /**
   * Each level is stored as 80 bytes, one per cell of an 8 x 10 map, so level n starts at byte n *
   * 80. For example, level 3 starts at offset 240. The cell values are Java bytes, so they are
   * signed and range from -128 to 127.
   */
  private final void loadLevelMap() {
    byte[] data = Util.texts.readBytes(Util.decode(levelMapFileCodes), -1);
    int offset = 0;
    gridCols = 8;
    gridRows = 10;
    for (int i = 0; i < levelIndex; i++) {
      offset += 80;
    }
    int[][] map = new int[gridRows][gridCols];
    for (int row = 0; row < gridRows; row++) {
      for (int col = 0; col < gridCols; col++) {
        map[row][col] = data[offset++];
      }
    }
    // on a landscape screen the map is transposed
    if (screenWidth > screenHeight) {
      int[][] transposed = new int[gridCols][gridRows];
      for (int row = 0; row < gridCols; row++) {
        for (int col = 0; col < gridRows; col++) {
          transposed[row][col] = map[col][row];
        }
      }
      map = transposed;
      int columns = gridCols;
      gridCols = gridRows;
      gridRows = columns;
    }
    // The pixel size of the map follows from the tile size set by applyScreenClass. With the
    // default 20-pixel tiles in portrait, this is 8 * 20 = 160 wide and 10 * 20 = 200 high.
    boardWidth = gridCols * cellWidth;
    boardHeight = gridRows * gridCellHeight;
    computeEdgeTypes(map);
    buildCells(map);
    computeCellSprites(map);
    // There is one animStates entry per map cell, each linkRecordSize ints long. The entries are
    // allocated fresh for every level.
    animStates = new int[gridCols * gridRows][linkRecordSize];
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
      // The backdrop is a strip of 9 frames in one row. frameSliceThird is one third of the frame
      // height.
      backdropFrame = getFrameLayout(backdropImage, 9, 1);
      frameSliceWidth = backdropFrame[0];
      frameSliceHeight = backdropFrame[1];
      frameSliceThird = frameSliceHeight / 3;
    }
  }

  /**
   * Only the first tile id of the chosen layer set is loaded, and it goes into slot 0.
   */
  private void loadFirstLayer(boolean useDefaultLayout) {
    if (layerImages == null) {
      layerImages = new Image[20];
    }
    String prefix = Util.decode(tileImagePrefixCodes);
    int[] layer = useDefaultLayout ? blockDefault : layouts[layoutIndex];
    int first = layer[0];
    try {
      layerImages[0] = Util.loadImage(prefix + first + Util.decode(tileImageSuffixCodes));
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
        iconSheet = Util.loadImage(name);
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      recordSmallHeap();
      iconSheet = null;
    }
    if (iconSheet != null && iconLayout == null) {
      iconLayout = getFrameLayout(iconSheet, menuButtonColumns, menuButtonRows);
      barWidth = iconLayout[0];
      barHeight = iconLayout[1];
    }
  }

  private final void loadPanel() {
    if (shouldSkipLoading()) {
      return;
    }
    if (panelImage == null) {
      try {
        panelImage = Util.loadImage(Util.decode(panelImageCodes));
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
      }
    }
    if (panelImage != null) {
      // The panel offset depends on bottomMargin, so the soft keys must be loaded first for this
      // to use their size.
      idleTicks = toFixed(bottomMargin);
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
    splashSlideOffsets = new float[3];
    int start = lastOnly ? 2 : 0;
    int count = lastOnly ? 1 : 2;
    for (int i = start; i < start + count; i++) {
      try {
        splashImages[i] = Util.loadImage(Util.decode(splashPrefixCodes) + (i + 1));
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
        splashImages = null;
      }
      if (splashImages != null && splashImages[i] != null) {
        if (i == 2) {
          splashSlideOffsets[i] = centerY;
        } else {
          splashSlideOffsets[i] = screenWidth;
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
          recordSmallHeap();
        }
      }
    }
  }

  /**
   * Only the scale of record 1 picks the screen class, so the size table must hold at least two
   * records. The fonts must already be loaded, because bounceLimit is measured with the default
   * font. Any scale not listed below falls back to class 0.
   */
  private final void applyScreenClass() {
    if (spriteWidths[1] == 12) {
      screenClass = 2;
    } else if (spriteWidths[1] == 16) {
      screenClass = 1;
    } else if (spriteWidths[1] == 36) {
      screenClass = 3;
    } else if (spriteWidths[1] == 48) {
      screenClass = 4;
    } else if (spriteWidths[1] == 72) {
      screenClass = 5;
    } else {
      screenClass = 0;
    }
    switch (screenClass) {
      case 1:
        iconSize = 20;
        gridCellHeight = 21;
        cellWidth = 21;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 2;
        contentBottom = 1;
        borderSize = 1;
        collidedCellId = 3;
        colCount = 6;
        break;
      case 2:
        iconSize = 14;
        gridCellHeight = 16;
        cellWidth = 16;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 1;
        contentBottom = 0;
        borderSize = 1;
        collidedCellId = 2;
        colCount = 5;
        break;
      case 3:
        iconSize = 45;
        gridCellHeight = 45;
        cellWidth = 45;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 5;
        contentBottom = 2;
        borderSize = 3;
        collidedCellId = 4;
        colCount = 9;
        break;
      case 4:
        iconSize = 55;
        gridCellHeight = 59;
        cellWidth = 59;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 6;
        contentBottom = 3;
        borderSize = 4;
        collidedCellId = 4;
        colCount = 9;
        break;
      case 5:
        iconSize = 70;
        gridCellHeight = 96;
        cellWidth = 96;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 6;
        contentBottom = 4;
        borderSize = 6;
        collidedCellId = 5;
        colCount = 10;
        break;
      default:
        iconSize = 32;
        gridCellHeight = 20;
        cellWidth = 20;
        bounceLimit = fonts[baseFont].stringWidth("0");
        angle = 3;
        contentBottom = 2;
        borderSize = 2;
        collidedCellId = 3;
        colCount = 8;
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
        recordSmallHeap();
      }
      // If either popup image is missing, the whole popup set is dropped. Image 1 is a strip of 3
      // frames.
      if (popupImages[i] == null) {
        popupImages = null;
        return;
      }
      switch (i) {
        case 1:
          bufferMode = popupImages[i].getWidth() / 3;
          popupHeight = popupImages[i].getHeight();
          break;
        default:
          break;
      }
    }
  }

  private static void loadScrollBody() {
    if (scrollBodyImage != null) {
      return;
    }
    try {
      scrollBodyImage = Util.loadImage("scroll_body");
      return;
    } catch (OutOfMemoryError e) {
      return;
    }
  }

  private final void loadButtons(boolean all) {
    int fontHeight = fonts[baseFont].getHeight();
    // The default row size is three font heights, for example 3 * 12 = 36. It is set before the
    // skip check, so rows have a size even when no button images are loaded.
    iconClipX = (fontHeight << 1) + fontHeight;
    boardCellHeight = iconClipX;
    if (shouldSkipLoading()) {
      return;
    }
    cellImages = new Image[4];
    int count = all ? 4 : 2;
    for (int i = 0; i < count; i++) {
      try {
        try {
          cellImages[i] = Util.loadImage("knp_l" + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
      }
      // Only the second button image defines the frame size. The other images are assumed to share
      // its layout.
      if (cellImages[i] != null && i == 1) {
        imageSlices = getFrameLayout(cellImages[i], buttonColumns, buttonRows);
        cellSliceWidth = imageSlices[0];
        cellHeight = imageSlices[1];
        iconClipX = cellSliceWidth;
        // The row height adds one eighth and the menu item height adds one quarter. For example, a
        // 40-pixel button gives rows of 45 and menu items of 50.
        boardCellHeight = cellHeight + (cellHeight >> 3);
        menuItemWidth = cellSliceWidth;
        itemWidth = cellHeight + (cellHeight >> 2);
      }
    }
  }

  private void loadPageDotImages() {
    if (shouldSkipLoading()) {
      return;
    }
    String prefix = "prokrutka_";
    pageDotImages = new Image[2];
    for (int i = 0; i < 2; i++) {
      try {
        try {
          pageDotImages[i] = Util.loadImage(prefix + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
        recordSmallHeap();
      }
      if (pageDotImages[i] != null && dotFrame == null) {
        dotFrame = getFrameLayout(pageDotImages[i], scrollRemaining, scrollRows);
        scrollWidth = dotFrame[0];
        sliceAreaHeight = dotFrame[1];
      }
    }
    // The step is the frame height plus one quarter, for example 16 + 4 = 20. If no scroll image
    // loaded, sliceAreaHeight is still 0 and so is the step.
    dotStep = sliceAreaHeight + (sliceAreaHeight >> 2);
  }

  private void loadLevelStarImage() {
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
      recordSmallHeap();
    }
    if (starImage != null) {
      starFrame = getFrameLayout(starImage, starColumns, starRows);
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
      recordSmallHeap();
    }
    if (bottomStarImage != null && bottomStarFrame == null) {
      bottomStarFrame = getFrameLayout(bottomStarImage, bottomStarColumns, bottomStarRows);
      bottomStarWidth = bottomStarFrame[0];
      bottomStarHeight = bottomStarFrame[1];
    }
  }

  private final void loadSoftKeys() {
    if (shouldSkipLoading()) {
      return;
    }
    if (softImages == null) {
      softImages = new Image[2];
    }
    String name = "soft-knp";
    // The names tried are "soft-knp" and "soft-knp1". Each image is a strip of 5 keys. The last
    // image that loads sets the key size.
    for (int i = 0; i < 2; i++) {
      if (i > 0) {
        name = name + i;
      }
      if (softImages[i] == null) {
        try {
          try {
            softImages[i] = Util.loadImage(name);
          } catch (Exception e) {
          }
        } catch (OutOfMemoryError e) {
          recordSmallHeap();
          return;
        }
        if (softImages[i] != null) {
          softWidth = softImages[i].getWidth() / 5;
          bottomMargin = softImages[i].getHeight();
        }
      }
    }
  }

  private final void loadOverlay(boolean withSplash) {
    if (overlayImage == null) {
      try {
        try {
          overlayImage = Util.loadPlainImage(Util.decode(overlayImageCodes));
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
    byte[] data = Util.texts.readBytes(Util.decode(ENCODED_SIZE_TABLE_FILE), -1);
    int count = data.length / 14;
    spriteSrcX = new int[count];
    spriteSrcY = new int[count];
    spriteWidths = new int[count];
    spriteHeights = new int[count];
    spriteOffsetX = new int[count];
    spriteOffsetY = new int[count];
    spriteSheet = new int[count];
    for (int i = 0; i < count; i++) {
      // Each value is read high byte first, and the 0xff mask stops the sign from extending. For
      // example, bytes 0x01 0x40 give 320.
      spriteSrcX[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteSrcY[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteWidths[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteHeights[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteOffsetX[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteOffsetY[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
      spriteSheet[i] = ((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff);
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
      recordSmallHeap();
    }
    if (starBurstImage != null && starBurstFrame == null) {
      starBurstFrame = getFrameLayout(starBurstImage, starBurstColumns, starBurstRows);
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
        frameImage = Util.loadImage("knp_statistic");
      } catch (Exception e) {
      }
    } catch (OutOfMemoryError e) {
      recordSmallHeap();
    }
    if (statisticIconImage != null && statisticIconFrame == null) {
      statisticIconFrame = getFrameLayout(statisticIconImage, statisticIconColumns, statisticIconRows);
      iconWidth = statisticIconFrame[0];
      statisticIconHeight = statisticIconFrame[1];
    }
  }

  private static void loadTexts() {
    strings = Util.texts.readTable(Util.decode(ENCODED_TEXT_FILE));
    // A missing text table ends the application and sets a flag.
    if (strings == null) {
      NET_Lizard.quit();
      textLoadFailed = true;
      return;
    }
    // measures the widest string of rows 1 and 2; only row 1's width is kept
    int row = 1;
    while (row <= 2) {
      int maxWidth = 0;
      String[] line = strings[row];
      int i = 0;
      while (true) {
        if (i >= line.length) {
          switch (row) {
            case 1:
              buttonRowWidth = maxWidth;
              break;
            default:
              break;
          }
          row++;
          break;
        }
        int width = fonts[baseFont].stringWidth(line[i]);
        if (width > maxWidth) {
          maxWidth = width;
        }
        i++;
      }
    }
  }

  private void loadHighlights() {
    glowImages = new Image[highlightCount];
    glowData = new int[highlightCount][];
    frameCounts = new int[highlightCount];
    glowHeight = new int[highlightCount];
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
          glowImages[i] = Util.loadImage("zasvetka" + (i + 1));
        } catch (Exception e) {
        }
      } catch (OutOfMemoryError e) {
      }
      if (glowImages[i] != null && glowData[i] == null) {
        glowData[i] = getFrameLayout(glowImages[i], highlightColumns[i], highlightRows[i]);
        frameCounts[i] = glowData[i][0];
        glowHeight[i] = glowData[i][1];
      }
    }
  }



    /**
     * Runs the menu loop until an entry ends it; returns that entry's id, or -1 on back.
     */
    private final byte runMenu() {
        long lastTime = System.currentTimeMillis();
        while (true) {
            Util.tick();
            long now;
            // Elapsed time is measured between loop passes, so the 43 ms delay at the end plus the
            // work in between sets the tick size seen by the effect and timer updates.
            long elapsed = (now = System.currentTimeMillis()) - lastTime;
            lastTime = now;
            tickCount++;
            updateMenuFade(elapsed);
            updateCarousel(elapsed);
            vibrateFeedback();
            processPointer(touchX, touchY);
            // In grid layouts the select-forward codes 6 and 56 are rewritten to 53, so that key
            // acts as confirm rather than as a move when no exit is pending.
            if (isGridLayout() && !inPauseMenu && (pendingAction == 6 || pendingAction == 56)) {
                pendingAction = 53;
            }
            // Screen 24 with an exit pending has a board-like selection, so the touched row is
            // looked up on every pass before the key is handled.
            if (inPauseMenu && menuScreen == 24) {
                focusTouchedPiece(true);
            }
            // The nested labels route each key code: breaking to moveBack runs the backward-move
            // code, breaking to moveForward runs the forward-move code, and breaking to handled
            // skips both.
            handled: {
                moveBack: {
                    moveForward: {
                        menuSwitch: switch (pendingAction) {
                            case 1:
                            case 50:
                                break moveBack;
                            case 2:
                            case 52:
                                // In the special state only screen 24 with an exit pending reacts,
                                // moving the selection one column left; every other screen ignores
                                // the key.
                                if (isDialogScreen()) {
                                    if (inPauseMenu && menuScreen == 24) {
                                        moveSelection(-1, 0);
                                        pendingAction = 0;
                                    }
                                    break handled;
                                }
                                // Outside grid layouts an option entry may consume left or right
                                // itself; only when applyOption returns false does the key fall
                                // through to the backward move.
                                if (!isGridLayout() && applyOption()) {
                                    pendingAction = 0;
                                    break handled;
                                }
                                break moveBack;
                            case 5:
                            case 54:
                                if (isDialogScreen()) {
                                    if (inPauseMenu && menuScreen == 24) {
                                        moveSelection(1, 0);
                                        pendingAction = 0;
                                    }
                                    break handled;
                                }
                                if (!isGridLayout() && applyOption()) {
                                    pendingAction = 0;
                                    break handled;
                                }
                                break moveForward;
                            case 6:
                            case 56:
                                break moveForward;
                            case 20:
                            case 21:
                            case 42:
                            case 53:
                                {
                                    // Codes 20, 21, 42 and 53 are confirm keys; the pending action
                                    // is cleared first so the same confirm is not handled again on
                                    // the next pass.
                                    animateKeyPress(pendingAction);
                                    pendingAction = 0;
                                    if (isDialogScreen()) {
                                        selectedItem = 0;
                                    }
                                    // On screen 24 a confirm that cannot remove the active group
                                    // plays sound 0 and sets heldGroup to -1
                                    // instead of opening an entry.
                                    if (inPauseMenu && menuScreen == 24 && !canRemoveActiveGroup()) {
                                        playSoundEffect(0);
                                        heldGroup = -1;
                                        pendingAction = 0;
                                        break handled;
                                    }
                                    // Column 3 of each matrix row stores the last selected index,
                                    // so returning to this screen restores the cursor position.
                                    actionMatrix[menuScreen][3] = selectedItem;
                                    byte entry;
                                    // Entry ids at or past the matrix length are not submenus, so
                                    // they leave the loop and are returned to the caller as the
                                    // chosen id.
                                    if ((entry = actionMatrix[menuScreen][selectedItem + 4]) >= actionMatrix.length) {
                                        return entry;
                                    }
                                    // Column 0 of an entry row holds its kind: 1 ends the loop
                                    // when column 2 is non-zero, 2 toggles an option when column 3
                                    // is non-zero, and 3 opens the submenu whose index is in
                                    // column 2.
                                    switch (actionMatrix[entry][0]) {
                                        case 1:
                                            if (actionMatrix[entry][2] != 0) {
                                                return entry;
                                            }
                                            break;
                                        case 2:
                                            {
                                                if (actionMatrix[entry][3] == 0) {
                                                    break;
                                                }
                                                applyOption();
                                                break;
                                            }
                                        case 3:
                                            if (actionMatrix[entry][3] == 0) {
                                                break;
                                            }
                                            // Leaving a submenu resets its stored cursor, but
                                            // screen 0 keeps its own so the root menu reopens on
                                            // the same item.
                                            if (menuScreen > 0) {
                                                actionMatrix[menuScreen][3] = 0;
                                            }
                                            menuScreen = actionMatrix[entry][2];
                                            // A target submenu with no positive stored index
                                            // starts at item 0; otherwise the saved index is
                                            // restored.
                                            if (menuScreen != 0 && actionMatrix[menuScreen][3] <= 0) {
                                                actionMatrix[menuScreen][3] = 0;
                                                selectedItem = 0;
                                                break menuSwitch;
                                            }
                                            selectedItem = actionMatrix[menuScreen][3];
                                            break menuSwitch;
                                        default:
                                            break;
                                    }
                                    break handled;
                                }
                            case 22:
                            case 35:
                                animateKeyPress(pendingAction);
                                pendingAction = 0;
                                // Back with isPauseMenu set: the listed screens return -1 only once
                                // the board is cleared, otherwise they fall back to screen 0;
                                // screen 26 goes back to screen 24, and any other screen ends the
                                // loop with -1.
                                if (isPauseMenu) {
                                    switch (menuScreen) {
                                        case 6:
                                        case 8:
                                        case 13:
                                        case 21:
                                        case 24:
                                            if (isCleared) {
                                                return -1;
                                            }
                                            menuScreen = 0;
                                            break;
                                        case 26:
                                            heldGroup = -1;
                                            menuScreen = 24;
                                            break;
                                        default:
                                            return -1;
                                    }
                                } else {
                                    // Without isPauseMenu, back steps up a fixed parent chain: 0 goes
                                    // to 3, the listed screens go to 0, 23 goes to 1, and the rest
                                    // stay put.
                                    switch (menuScreen) {
                                        case 0:
                                            menuScreen = 3;
                                            break;
                                        case 1:
                                        case 3:
                                        case 17:
                                        case 19:
                                        case 30:
                                            menuScreen = 0;
                                            break;
                                        case 23:
                                            menuScreen = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // After a screen change the cursor is reloaded from the new
                                // screen's stored index in column 3.
                                selectedItem = actionMatrix[menuScreen][3];
                                break;
                            default:
                                break handled;
                        }
                        // Only a screen switch reaches here; the menu contents and layout are
                        // rebuilt before the frame is drawn.
                        prepareDialogText();
                        updateMenuLayout();
                        break handled;
                    }
                    if (isDialogScreen()) {
                        if (inPauseMenu && menuScreen == 24) {
                            moveSelection(0, 1);
                            pendingAction = 0;
                        }
                        break handled;
                    }
                    if (isGridLayout()) {
                        if (pendingAction != 6 && pendingAction != 56) {
                            if (inPauseMenu) {
                                // A seven-item grid has no regular column structure, so its moves
                                // go through stepSpecialLayout instead of modulo arithmetic.
                                if (buttonY == 7) {
                                    stepSpecialLayout(5);
                                } else {
                                    selectedItem++;
                                    // Right wraps within the current row. For example, with
                                    // colCount 3 and selectedItem 2, the step gives 3, which is
                                    // divisible by 3, so it goes back to 0.
                                    if (selectedItem % colCount == 0) {
                                        selectedItem -= colCount;
                                    }
                                }
                            } else {
                                selectedItem++;
                                // Without a pending exit, the grid acts as a carousel: the index
                                // wraps over the item count in column 2 and the scroll position
                                // moves by one step.
                                if (selectedItem >= actionMatrix[menuScreen][2]) {
                                    selectedItem = 0;
                                }
                                carouselOffset += (float) carouselStep;
                            }
                        } else if (inPauseMenu) {
                            if (buttonY == 7) {
                                stepSpecialLayout(6);
                            } else {
                                // Down moves one whole row and wraps over buttonY. For example,
                                // with colCount 3 and buttonY 9, item 7 goes to 10, which wraps
                                // to 1.
                                selectedItem += colCount;
                                if (selectedItem >= buttonY) {
                                    selectedItem -= buttonY;
                                }
                            }
                        }
                        pendingAction = 0;
                        break handled;
                    }
                    if (!isKeyRepeatDue()) {
                        break handled;
                    }
                    arrowNudge = 2;
                    selectedItem++;
                    // Past the last item the list wraps to the top and the visible window restarts
                    // there; the grid check keeps the cursor on the last item instead.
                    if (selectedItem >= actionMatrix[menuScreen][2]) {
                        if (isGridLayout()) {
                            selectedItem--;
                            break handled;
                        }
                        selectedItem -= actionMatrix[menuScreen][2];
                        menuScroll = selectedItem;
                        break handled;
                    }
                    // When the cursor passes the bottom of the visible window, the window scrolls
                    // by one line so the cursor stays shown.
                    if (selectedItem - menuScroll >= visibleCount) {
                        menuScroll++;
                    }
                    break handled;
                }
                if (isDialogScreen()) {
                    if (inPauseMenu && menuScreen == 24) {
                        moveSelection(0, -1);
                        pendingAction = 0;
                    }
                } else if (isGridLayout()) {
                    if (pendingAction != 1 && pendingAction != 50) {
                        if (inPauseMenu) {
                            if (buttonY == 7) {
                                stepSpecialLayout(2);
                            } else {
                                selectedItem--;
                                // Left wraps within the row: leaving the first column adds
                                // colCount. For example, with colCount 3, item 3 becomes 2,
                                // (2+1)%3 is 0, so it goes to 5.
                                if ((selectedItem + 1) % colCount == 0) {
                                    selectedItem += colCount;
                                }
                            }
                        } else {
                            selectedItem--;
                            if (selectedItem < 0) {
                                selectedItem = (byte) (actionMatrix[menuScreen][2] - 1);
                            }
                            carouselOffset -= (float) carouselStep;
                        }
                    } else if (inPauseMenu) {
                        if (buttonY == 7) {
                            stepSpecialLayout(1);
                        } else {
                            // Up moves one row and wraps by buttonY, mirroring the down move.
                            selectedItem -= colCount;
                            if (selectedItem < 0) {
                                selectedItem += buttonY;
                            }
                        }
                    }
                    pendingAction = 0;
                } else if (isKeyRepeatDue()) {
                    arrowNudge = -2;
                    selectedItem--;
                    if (selectedItem < 0) {
                        selectedItem += actionMatrix[menuScreen][2];
                        // Wrapping from the top to the last item puts that item at the bottom of
                        // the window, clamped at 0 when the list is shorter than the window.
                        menuScroll = (byte) (selectedItem - visibleCount + 1);
                        if (menuScroll < 0) {
                            menuScroll = 0;
                        }
                    } else if (selectedItem < menuScroll) {
                        menuScroll--;
                    }
                }
            }
            pendingKeyHandled = true;
            // keyReleasePending and keyBlocked drop whatever key is still pending, so it is not acted on
            // after the frame.
            if (keyReleasePending) {
                pendingAction = 0;
                keyReleasePending = false;
            }
            if (keyBlocked) {
                pendingAction = 0;
            }
            redraw();
            // The fixed 43 ms delay caps the loop at about 23 passes per second.
            Util.sleepFrame(43L);
        }
    }

    private void setupMainMenu() {
        // Old image arrays are released before releaseResources so their memory can be reclaimed before
        // new graphics load.
        iconSheet = null;
        cellImages = null;
        softImages = null;
        releaseResources();
        finishLoading();
        showProgressBar = true;
        // screenMode 5 selects the loading screen in paintScene; showProgressBar makes it draw the
        // progress bar instead of the spinner.
        loadingState = 1;
        screenMode = 5;
        // The bar is 2 pixels high and spans the full width along the bottom edge of the screen.
        setLoadingBar(9, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
        advanceLoading(1);
        loadGraphics();
        advanceLoading(1);
        // When all default block images load, buildFrameRects builds the frame table
        // (frameRects) from them. Later, toLevelIndex turns bottomMargin into pageLine.
        if (loadBlockImages(true)) {
            buildFrameRects(false);
        }
        advanceLoading(1);
        loadFonts(true, true);
        advanceLoading(1);
        loadTexts();
        pageLine = toLevelIndex(bottomMargin);
        loadFirstLayer(true);
        loadBackdrop();
        advanceLoading(1);
        loadButtons(true);
        advanceLoading(1);
        loadBackground();
        advanceLoading(1);
        loadEffects(1, 0);
        advanceLoading(1);
        playRandomTrack();
        advanceLoading(1);
        // Switching to style 1 hands drawing over to the menu once every resource step has
        // finished.
        screenMode = 1;
        loadingState = -1;
        finishLoading();
        showProgressBar = false;
    }

    /**
     * With no group held this moves the cursor; while a group is held it becomes a one-cell sprite
     * offset in the step's direction.
     */
    private void moveSelection(int columnStep, int rowStep) {
        if (heldGroup < 0) {
            moveCursor(columnStep, rowStep);
            return;
        }
        dragOffsetX = columnStep * cellWidth;
        dragOffsetY = rowStep * gridCellHeight;
        moveHeldGroup(heldGroup);
    }

    /**
     * Moves the selection inside the seven-cell layout in the given direction.
     */
    private void stepSpecialLayout(int direction) {
        // Directions 1, 2, 5 and 6 are up, left, right and down, as sent by runMenu. Item 6
        // stands apart from the regular cells and has special jump rules.
        switch (direction) {
            case 1:
                switch (selectedItem) {
                    case 0:
                    case 2:
                        selectedItem += colCount;
                        return;
                    case 1:
                        selectedItem = 6;
                        return;
                    case 6:
                        // Up from item 6 goes to the cell at 6 - (colCount - 1).
                        selectedItem -= colCount - 1;
                        return;
                    default:
                        selectedItem -= colCount;
                        return;
                }
            case 2:
                switch (selectedItem) {
                    case 0:
                    case 3:
                        selectedItem += colCount - 1;
                        return;
                    case 6:
                        return;
                    default:
                        selectedItem--;
                        return;
                }
            case 5:
                switch (selectedItem) {
                    case 2:
                    case 5:
                        selectedItem -= colCount - 1;
                        return;
                    case 6:
                        return;
                    default:
                        selectedItem++;
                        return;
                }
            case 6:
                switch (selectedItem) {
                    case 3:
                    case 5:
                        selectedItem = 6;
                        return;
                    case 4:
                        selectedItem += colCount - 1;
                        return;
                    case 6:
                        selectedItem = 1;
                        return;
                    default:
                        selectedItem += colCount;
                        return;
                }
            default:
                break;
        }
    }

    private void translateGroup(int group, int shiftX, int shiftY) {
        // cellIndex[group] lists the cell indices of the group; only the first groupSizes[group]
        // entries are used.
        for (int index = groupSizes[group] - 1; index >= 0; index--) {
            Cell cell = cells[cellIndex[group][index]];
            cell.shiftX += (float) shiftX;
            cell.shiftY += (float) shiftY;
        }
    }

    private void placeGroup(int group, int x, int y) {
        for (int index = groupSizes[group] - 1; index >= 0; index--) {
            Cell cell;
            (cell = cells[cellIndex[group][index]]).shiftX = cell.x - x;
            cell.shiftY = cell.y - y;
            cell.x = x;
            cell.y = y;
        }
    }

    private static void playRandomTrack() {
        if (!hidden && resumeState == 0) {
            // Math.abs is needed because nextInt % 4 can be negative; the result picks sound 0 to
            // 3.
            playSoundEffect(Math.abs(random.nextInt() % 4));
            return;
        }
    }

    /**
     * The copy is filled black first, so transparent pixels of the source come out black in the
     * new image.
     */
    private static Image copyImage(Image source) {
        if (source == null) {
            return null;
        }
        Image copy;
        Graphics graphics;
        (graphics = (copy = Image.createImage(source.getWidth(), source.getHeight())).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, source.getWidth(), source.getHeight());
        graphics.drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return copy;
    }

    private void scrollByKey(int key) {
        // panKeyHeld limits panning to one view step until it is reset, even if the key is held.
        if (smallScreen && !panKeyHeld) {
            panKeyHeld = true;
            switch (key) {
                case 97:
                    panX += viewWidth();
                    // The horizontal offset stays between viewWidth - screenWidth and 0, so the
                    // translated view never passes the scene edges.
                    if (panX > 0) {
                        panX = 0;
                        return;
                    }
                    break;
                case 100:
                    panX -= viewWidth();
                    if (panX < viewWidth() - screenWidth) {
                        panX = viewWidth() - screenWidth;
                    }
                    break;
                case 115:
                    panY -= viewHeight();
                    if (panY < viewHeight() - screenHeight) {
                        panY = viewHeight() - screenHeight;
                        return;
                    }
                    break;
                case 119:
                    panY += viewHeight();
                    if (panY > 0) {
                        panY = 0;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public static String levelLabel(int level) {
        // The label shows the level one-based. For example, level 0 is shown as number 1.
        return new StringBuffer().append(strings[0][4]).append(" ").append(level + 1).toString();
    }

    public static final void clearPointerFlags() {
        // pointerActive is cleared only for a released pointer, so a pointer held down stays active.
        if (pointerJustReleased) {
            pointerActive = false;
        }
        pointerJustPressed = false;
        pointerJustReleased = false;
        repaintDone = true;
        if (autoUnblock) {
            inputBlocked = false;
        }
    }

    public final void paint(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        try {
            if (smallScreen) {
                graphics.translate(panX, panY);
            }
            // A negative bufferMode means not decided yet; an offscreen buffer is used only when
            // one is needed and the platform does not double-buffer.
            if (bufferMode < 0) {
                bufferMode = 0;
                if (needsBuffer() && !isDoubleBuffered()) {
                    bufferMode = 1;
                }
            }
            if (bufferMode > 0) {
                if (offscreenImage == null) {
                    offscreenImage = Image.createImage(screenWidth, screenHeight);
                }
                if (offscreenGraphics == null) {
                    offscreenGraphics = offscreenImage.getGraphics();
                }
                renderFrame(offscreenGraphics);
                graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            renderFrame(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void renderFrame(Graphics graphics) {
        if (paintSuspended) {
            return;
        }
        if (drawOrientationWarning(graphics, 16777215, fonts[0])) {
            return;
        }
        paintScene(graphics);
        // Key flags are reset only after a frame is actually drawn, so presses are not lost while
        // the rotate notice is showing.
        clearPointerFlags();
    }

    private void paintScene(Graphics graphics) {
        try {
            if (InputHandler.draw(graphics)) {
                return;
            }
            if (SoftKeyHandler.draw(graphics)) {
                return;
            }
            if (memoryLow) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                memoryLow = false;
                return;
            }
            switch (screenMode) {
                case 1:
                    if (inPauseMenu) {
                        drawGameScene(graphics);
                    }
                    drawMenu(graphics);
                    break;
                case 2:
                    drawGameScene(graphics);
                    break;
                case 3:
                    // At full fade the panel would be fully covered anyway, so drawing is skipped.
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    drawOptionPanel(graphics, isResolving);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 4:
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    fillPanel(graphics, 0, 0, screenWidth, screenHeight, 36303);
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        BaseCanvas.fillAlpha(graphics, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
                    }
                    break;
                case 5:
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawLoadingScreen(graphics);
                    break;
                case 6:
                    paintPageScreen(graphics);
                    break;
                case 8:
                    fillPanel(graphics, 0, 0, screenWidth, screenHeight, 36303);
                    drawMessageBox(graphics);
                    // A tap anywhere on a message box confirms it, the same as the 53 key.
                    if (isTapped(0, 0, screenWidth, screenHeight)) {
                        pendingAction = 53;
                        vibrateSelect = true;
                    }
                    break;
                case 9:
                    paintStatisticsScreen(graphics);
                    break;
                case 10:
                    paintText(graphics);
                    break;
                case 11:
                    {
                        drawBackground(graphics);
                        int font = fallbackFont(titleFont);
                        int lineHeight = fonts[font].getHeight();
                        int spacing = fonts[font].lineSpacing;
                        int count = labels.length;
                        // The margin is two line heights on each side of the text block.
                        int margin = lineHeight << 1;
                        // Starting at -spacing leaves spacing only between lines. For example, 3
                        // lines of height 10 with spacing 2 give 34.
                        int textHeight = -spacing;
                        for (int index = 0; index < count; index++) {
                            textHeight += lineHeight + spacing;
                        }
                        int boxWidth = bonusScore + (margin << 1);
                        int boxHeight = textHeight + (margin << 1);
                        int minHeight = 0;
                        // The box is at least one eighth of the screen height tall.
                        if (0 < screenHeight >> 3) {
                            minHeight = screenHeight >> 3;
                        }
                        if (boxHeight < minHeight) {
                            boxHeight = minHeight;
                        }
                        drawBox(graphics, screenWidth - boxWidth >> 1, screenHeight - boxHeight >> 1, boxWidth, boxHeight);
                        int textY = centerY - (boxHeight >> 1) + margin + (lineHeight >> 1);
                        for (int index = 0; index < count; index++) {
                            fonts[font].drawString(graphics, labels[index], centerX, textY, Graphics.HCENTER | Graphics.VCENTER);
                            textY += lineHeight + spacing;
                        }
                        break;
                    }
                case 12:
                    if (strings != null) {
                        drawBanner(graphics, strings[0][8]);
                    }
                    break;
                case 13:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoBarWidth > 0 && logoBarWidth < screenWidth) {
                        if (splashLogo != null) {
                            graphics.drawImage(splashLogo, (screenWidth >> 1) - (splashLogo.getWidth() >> 1),
                                    screenHeight - (screenHeight >> 3) - (splashLogo.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                        }
                        graphics.setColor(185, 185, 185);
                        graphics.fillRect((screenWidth >> 1) - (logoBarWidth >> 1) - (logoBarWidth >> 2),
                                screenHeight - (screenHeight >> 4), logoBarWidth + (logoBarWidth >> 1),
                                screenHeight > 320 ? 2 : 1);
                        // Each step subtracts 640/offset, so after offset pixels the 740 start
                        // drops to about 100; the >>2 maps this to grey levels from about 185 down
                        // to 25, matching the central bar.
                        int redStep = 640 / logoBarWidth;
                        int greenStep = 640 / logoBarWidth;
                        int blueStep = 640 / logoBarWidth;
                        int red = 740;
                        int green = 740;
                        int blue = 740;
                        // Fades the bar out to both sides
                        for (short offset = 0; offset < logoBarWidth; offset++) {
                            red -= redStep;
                            green -= greenStep;
                            blue -= blueStep;
                            graphics.setColor(red >> 2, green >> 2, blue >> 2);
                            graphics.fillRect((screenWidth >> 1) - (logoBarWidth >> 1) - offset - 1,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                            graphics.fillRect((screenWidth >> 1) + (logoBarWidth >> 1) + offset,
                                    screenHeight - (screenHeight >> 4), 1, screenHeight > 320 ? 2 : 1);
                        }
                    }
                    if (fadeAlpha >= 255) {
                        break;
                    }
                    if (titleImage != null) {
                        graphics.drawImage(titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (fadeAlpha > 0 && fadeAlpha < 255) {
                        // The fade covers only the title image's area, not the whole screen.
                        BaseCanvas.fillAlpha(graphics, centerX - (titleWidth >> 1), centerY - (titleHeight >> 1),
                                titleWidth, titleHeight, 0, fadeAlpha);
                    }
                    break;
                case 16:
                    drawBackgroundOnly(graphics);
                    break;
                default:
                    break;
            }
            if (showFps) {
                graphics.setColor(0);
                int panelWidth = centerX - (screenWidth >> 3);
                graphics.setClip(0, 0, panelWidth, 100);
                graphics.fillRect(0, 0, panelWidth, 100);
                graphics.setColor(16711680);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString(new StringBuffer().append("P: ").append(drawTime).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(new StringBuffer().append("M: ").append(totalAlloc).toString(), 0, 20, Graphics.TOP | Graphics.LEFT);
                // Calling gc before reading recordSmallHeap makes the used value leave out garbage;
                // this runs on every debug frame.
                Runtime.getRuntime().gc();
                freeMemory = Runtime.getRuntime().freeMemory();
                if (!leftKeyInGame) {
                    // Total memory is sampled once, so later used values are measured against the
                    // first reading.
                    releaseTime = Runtime.getRuntime().totalMemory();
                    leftKeyInGame = true;
                }
                long used = releaseTime - freeMemory;
                System.out.println(new StringBuffer().append("Use: ").append(used).append(" = Total: ").append(releaseTime)
                        .toString());
                graphics.drawString(new StringBuffer().append("U=").append(used).append(";T=").append(releaseTime).toString(), 0,
                        40, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearPointerFlags();
    }

    private final void drawLoadingScreen(Graphics graphics) {
        // With loadingBarHeight 0 and loading text set, only the text is drawn, two font heights above
        // the bottom.
        if (loadingBarHeight == 0 && messageText != null) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            fonts[baseFont].drawString(graphics, messageText, screenWidth >> 1,
                    screenHeight - fonts[baseFont].getHeight() - fonts[baseFont].getHeight(), Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (showProgressBar) {
            graphics.setClip(loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight);
            graphics.setColor(2727424);
            graphics.fillRect(loadingBarX, loadingBarY, loadingBarWidth, loadingBarHeight);
            graphics.setColor(16774912);
            graphics.fillRect(loadingBarX, loadingBarY, loadingBarFill, loadingBarHeight);
            return;
        }
        drawSpinner(graphics, loadingPercent);
        try {
            Thread.sleep(7L);
        } catch (Exception e) {}
        long now;
        // Keeps spinner frames at least 150 ms apart
        if ((now = System.currentTimeMillis()) - lastSpinnerTime <= 150L) {
            try {
                Thread.sleep(150L - (now - lastSpinnerTime));
            } catch (Exception e) {}
        }
        lastSpinnerTime = now;
    }

    /**
     * Moves value toward target by step without overshooting; equal values are moved up by step
     * and then clamped, which returns target.
     */
    private static float approachValue(float value, float target, float step) {
        float result;
        if (value > target) {
            if ((result = value - step) < target) {
                result = target;
            }
        } else if ((result = value + step) > target) {
            result = target;
        }
        return result;
    }

    public final int stepToward(int value, int speed, int target) {
        // The value snaps to target once it lands within tolerance on either side, so it settles
        // instead of oscillating.
        if (value != target && (value -= shiftTowardZero(value - target, speed)) > target - tolerance && value < target + tolerance) {
            value = target;
        }
        return value;
    }

    private void playMusicTrack(int track, boolean useCurrent) {
        if (!hidden && resumeState == 0) {
            if (soundEnabled) {
                // The player is created lazily on the first music request.
                if (SoundPlayer.player == null) {
                    prepareSound();
                    SoundPlayer.init(NET_Lizard.instance);
                }
                if (useCurrent) {
                    track = loadingStepCount;
                }
                SoundPlayer.playMusic(track);
            }
            return;
        }
    }

    private static void playSoundEffect(int sound) {
        if (!hidden && resumeState == 0) {
            if (!soundEnabled) {
                return;
            }
            if (SoundPlayer.player == null) {
                SoundPlayer.init(NET_Lizard.instance);
                // The sound bank is loaded only once, together with the first player.
                if (SoundPlayer.soundBank == null) {
                    SoundPlayer.loadSounds();
                }
            }
            SoundPlayer.playSound(sound);
            return;
        }
    }

    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    private static void handleDrag(int x, int y) {
        dispatchPointer(x, y, false, false, true);
    }

    public final void pointerPressed(int x, int y) {
        handlePress(x, y);
    }

    private static void handlePress(int x, int y) {
        dispatchPointer(x, y, true, false, false);
    }

    public final void pointerReleased(int x, int y) {
        handleRelease(x, y);
    }

    private static void handleRelease(int x, int y) {
        dispatchPointer(x, y, false, true, false);
    }

    private void resetCounters() {
        dialogDropping = false;
        movesThisLevel = 0;
        lastGroupKey = -1;
        resetDrawOrder();
        activeGroup = 0;
        // The 600 ms cooldown after a reset stops input from acting right away.
        cooldownTime = 600L;
        animCount = 0;
        heldGroup = -1;
        elapsedMillis = 0L;
        idleSince = 0L;
        hideCursor = false;
        hasBackground = false;
    }

    private void toggleSelection() {
        if (heldGroup < 0) {
            // Locked groups cannot be picked up; the check uses the group's first cell.
            if (cells[cellIndex[activeGroup][0]].locked) {
                return;
            }
            heldGroup = activeGroup;
            countMoveIfNewGroup();
            setGroupHeight(heldGroup, gridCellHeight >> 1);
            // The held group's cells are taken off the board while dragging and are put back by
            // settleGroup on the next toggle.
            removeCells(heldGroup);
            return;
        }
        settleGroup(heldGroup);
        heldGroup = -1;
    }



    private void animateKeyPress(int action) {
        if (isGridLayout() && !inPauseMenu) {
            switch (action) {
                case 6:
                case 20:
                case 21:
                case 53:
                case 56:
                    {
                        isCleared = true;
                        long startMillis;
                        long lastMillis = startMillis = System.currentTimeMillis();
                        // The loop runs until the position reaches the target exactly, which
                        // relies on approachValue landing on the target value.
                        while (selectedItemOffsetY != carouselSpacing) {
                            long nowMillis = System.currentTimeMillis();
                            float speed;
                            float step = (speed = cellWidth / 200.0F) * (nowMillis - lastMillis);
                            // Settle the velocity first, then move towards the target
                            if (carouselOffset != 0.0F) {
                                carouselOffset = approachValue(carouselOffset, 0.0F, step);
                            } else {
                                selectedItemOffsetY = approachValue(selectedItemOffsetY, carouselSpacing, step);
                            }
                            lastMillis = nowMillis;
                            redraw();
                            try {
                                Thread.sleep(7L);
                            } catch (Exception e) {}
                        }
                        isCleared = false;
                        // The position is reset to zero after the animation, so the target is only
                        // a temporary end point of each key press.
                        selectedItemOffsetY = 0.0F;
                        break;
                    }
                default:
                    break;
            }
            return;
        }
        // While the board can scroll, navigation keys animate the scroll instead, and the soft-key
        // flash below is skipped.
        int keyIndex = 0;
        switch (action) {
            case 2:
            case 20:
            case 21:
            case 42:
            case 52:
            case 53:
                switch (screenMode) {
                    case 10:
                        if (finished) {
                            keyIndex = 0;
                            break;
                        }
                        keyIndex = 1;
                        break;
                    default:
                        keyIndex = 0;
                        break;
                }
                break;
            case 5:
            case 22:
            case 35:
            case 54:
                keyIndex = 1;
                break;
            default:
                break;
        }
        switch (screenMode) {
            case 10:
                // On screen 10 the right key is mapped to the left one when either forceLeftKey or
                // leftKeyOnly is set.
                if (!forceLeftKey && !leftKeyOnly) {
                    break;
                }
                keyIndex = 0;
                break;
            default:
                break;
        }
        // The flash lasts 210 ms and is cleared afterwards; in state 2 the left key flash is set
        // but not animated unless leftKeyInGame is true.
        softKeyPressTimes[keyIndex] = 210;
        if (screenMode == 2 && keyIndex == 0 && !leftKeyInGame) {
            return;
        }
        long startMillis;
        long lastMillis = startMillis = System.currentTimeMillis();
        long nowMillis;
        while ((nowMillis = System.currentTimeMillis()) - startMillis < 210L) {
            updateKeyFlash((int) (nowMillis - lastMillis));
            lastMillis = nowMillis;
            redraw();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
        softKeyPressTimes[keyIndex] = 0;
    }

    private void reloadGameImages() {
        loadBlockImages(false);
        loadFirstLayer(false);
        loadHighlights();
        loadButtons(false);
        loadEffects(2, 0);
    }

    private void removeCells(int group) {
        int[] members = cellIndex[group];
        int size = groupSizes[group];
        for (int n = 0; n < size; n++) {
            unlinkCell(members[n]);
        }
    }

    /**
     * Acts only once resumeState is 2 (hidden, then shown): resets it, saves if in the main menu.
     */
    private static void finishResume() {
        if (resumeState < 2) {
            return;
        }
        resumeState = 0;
        boolean inMenu = inMainMenu;
        try {
            if (inMenu) {
                saveProgress();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private final void restartLevel() {
        restartCount++;
        stopAll();
        resetTimer();
        startLevel();
    }

    private final boolean loadData(byte record) {
        boolean loaded = false;
        switch (record) {
            case 0:
                // A missing options record counts as the first launch: defaults are set and
                // written at once so later loads find a record.
                if (!Util.openRecord("NLBLOCKWICK_opt", optRecordSize)) {
                    firstLaunch = true;
                    if (canVibrate) {
                        vibrationEnabled = true;
                    } else {
                        vibrationEnabled = false;
                    }
                    musicEnabled = false;
                    soundVolume = Config.defaultLanguage;
                    highScores = new int[10];
                    saveData((byte) 0);
                    break;
                }
                tutorialShown = Util.readBoolean();
                animationsEnabled = Util.readBoolean();
                soundVolume = Util.readInt(1);
                vibrationEnabled = Util.readBoolean();
                musicEnabled = Util.readBoolean();
                selectedLevel = Util.readInt(1);
                highScores = Util.readIntArray(10);
                // The unlocked and completed arrays are sized by levelCount, which must match the
                // value used when the record was written.
                levelUnlocked = Util.readBooleanArray(levelCount);
                levelCompleted = Util.readBooleanArray(levelCount);
                totalPlayTime = Util.readLong(1L);
                bestTime = Util.readLong(1L);
                longestTime = Util.readLong(1L);
                totalMoves = Util.readInt(1);
                lockedPieceTotal = Util.readInt(1);
                restartCount = Util.readInt(1);
                hintCount = Util.readInt(1);
                Util.close();
                loaded = true;
                break;
            case 1:
                // Loading record 1 only removes the stored record; it reads nothing.
                if (Util.recordExists("NLBLOCKWICK_rec")) {
                    Util.deleteRecord("NLBLOCKWICK_rec");
                }
                loaded = true;
                break;
            case 3:
                if (Util.recordExists("NLBLOCKWICK_con")) {
                    Util.openRecord("NLBLOCKWICK_con", conRecordSize);
                    levelIndex = Util.readInt(1);
                    Util.close();
                    loaded = true;
                }
                break;
            default:
                break;
        }
        return loaded;
    }

    private final void saveData(byte record) {
        switch (record) {
            case 0:
                {
                    // Fields are written in the reverse of the order loadData reads them
                    Util.beginWrite(optRecordSize);
                    Util.write(Util.encodeInt(hintCount));
                    Util.write(Util.encodeInt(restartCount));
                    Util.write(Util.encodeInt(lockedPieceTotal));
                    Util.write(Util.encodeInt(totalMoves));
                    Util.write(Util.encodeLong(longestTime));
                    Util.write(Util.encodeLong(bestTime));
                    Util.write(Util.encodeLong(totalPlayTime));
                    Util.write(Util.encodeBooleans(levelCompleted));
                    Util.write(Util.encodeBooleans(levelUnlocked));
                    Util.write(Util.encodeInts(highScores));
                    Util.write(Util.encodeInt(selectedLevel));
                    Util.write(Util.encodeBoolean(musicEnabled));
                    Util.write(Util.encodeBoolean(vibrationEnabled));
                    Util.write(Util.encodeInt(soundVolume));
                    Util.write(Util.encodeBoolean(animationsEnabled));
                    Util.write(Util.encodeBoolean(tutorialShown));
                    Util.saveRecord("NLBLOCKWICK_opt");
                    Util.close();
                    return;
                }
            case 1:
                Util.createRecord("NLBLOCKWICK_rec");
                return;
            case 3:
                {
                    Util.beginWrite(conRecordSize);
                    Util.write(Util.encodeInt(levelIndex));
                    Util.saveRecord("NLBLOCKWICK_con");
                    Util.close();
                    break;
                }
            default:
                break;
        }
    }

    private final boolean drawOrientationWarning(Graphics graphics, int backgroundColor, Font2 font) {
        int width = getWidth();
        int height = getHeight();
        int rotated;
        // The screen is turned when its sides match the layout's sides crosswise
        if ((rotated = Math.abs(getDesignWidth() - height) < Math.abs(getDesignWidth() - width)
                && Math.abs(getDesignHeight() - width) < Math.abs(getDesignHeight() - height) ? 1
                : 0) == 0) {
            return false;
        }
        int designWidth = getDesignWidth();
        int designHeight = getDesignHeight();
        if (wrappedLines == null || wrappedLines.length <= 0) {
            try {
                wrappedLines = Util.texts.wrap(Util.texts.get("rot_scr_err"), font, designWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        if (wrappedLines == null || wrappedLines.length <= 0) {
            try {
                wrappedLines = Util.texts.wrap("This screen orientation is not supported.  Please adjust your screen position to continue.",
                        font, designWidth * 3 >> 2, true);
            } catch (Exception e) {}
        }
        graphics.setClip(0, 0, designWidth, designHeight);
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, designWidth, designHeight);
        if (wrappedLines != null) {
            int lineStep = font.getHeight() * 2;
            int y = designHeight - (lineStep * wrappedLines.length - (lineStep - (font.getHeight() - font.lineSpacing))) >> 1;
            for (int line = 0; line < wrappedLines.length; line++) {
                int x = designWidth - font.stringWidth(wrappedLines[line]) >> 1;
                font.drawString(graphics, wrappedLines[line], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineStep;
            }
            return true;
        }
        return true;
    }

    public final void run() {
        initialized = false;
        quitRequested = false;
        initScreen();
        Addon.init(this, fonts[0]);
        addonEnabled = Addon.isActive();
        if (Addon.shouldExit()) {
            NET_Lizard.exit();
            return;
        }
        // The site link is taken from the SiteURL property first and from MIDlet-Info-URL only if
        // that is absent; with neither, the site entry is not added to the main menu.
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {}
        }
        if (siteUrl == null) {
            try {
                siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {}
        }
        Splash.show(this, fonts[textFont]);
        if (backdropEnabled) {
            try {
                backdropEnabled = supportsAlpha();
            } catch (Exception e) {
                backdropEnabled = false;
            }
        }
        loadResources();
        if (quitRequested) {
            return;
        }
        initGame();
        // On the first run all 32 levels are initialised and the options saved, skipping the intro
        // and resume steps.
        if (isMenuOpen) {
            for (int level = 0; level < 32; level++) {
                probePhoto(level);
            }
            saveData((byte) 0);
        } else {
            showIntro();
            if (quitRequested) {
                return;
            }
            if (hasSavedGame()) {
                resumeSavedGame();
            }
        }
        if (hasSound) {
            initSound();
        }
        frameImage = null;
        effectImages = null;
        stopAll();
        inMainMenu = true;
        while (!quitRequested) {
            if (inMainMenu) {
                screenMode = 1;
                showMainMenu();
            } else if (inPauseMenu) {
                screenMode = 1;
                showPauseMenu();
            }
            screenMode = 2;
            long lastMillis = System.currentTimeMillis();
            // One pass is a frame: input, update with elapsed milliseconds, draw, then a 7 ms
            // sleep and padding to frameDelay.
            while (playing) {
                if (addonEnabled && Addon.update(inMainMenu)) {
                    resetGame();
                    menuCursor = 0;
                    playing = false;
                    inMainMenu = true;
                    break;
                }
                if (Addon.isBusy()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                        continue;
                    } catch (Exception e) {
                        continue;
                    }
                }
                startClock = System.currentTimeMillis();
                processInput();
                if (pendingKeyHandled) {
                    menuCursor = 0;
                    pendingKeyHandled = false;
                }
                // Input handling can end play, so the update and draw are skipped for that frame.
                if (!playing) {
                    break;
                }
                // While the addon blocks, frames skip the update, so lastMillis is not advanced
                // and the next update gets the whole gap.
                if (Addon.isBlocking()) {
                    continue;
                }
                long nowMillis = System.currentTimeMillis();
                update((int) (nowMillis - lastMillis));
                lastMillis = nowMillis;
                drawStart = System.currentTimeMillis();
                updateTime = drawStart - startClock;
                redraw();
                endTime = System.currentTimeMillis();
                drawTime = endTime - drawStart;
                frameTime = endTime - startClock;
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // Pad short frames up to the minimum frame time
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (Exception e) {}
                    frameTime = frameDelay;
                }
            }
        }
        shutdown();
        NET_Lizard.exit();
    }

    private void showPauseMenu() {
        menuCursor = 0;
        pressTracked = false;
        inPauseMenu = true;
        // Toggle items store 0 for on and 1 for off in their third byte.
        pauseMenu[1][2] = (byte) (soundEnabled ? 0 : 1);
        pauseMenu[18][2] = (byte) (vibrationEnabled ? 0 : 1);
        if (!hasSound) {
            pauseMenu[13] = removeValue(pauseMenu[13], 1);
        }
        if (!canVibrate) {
            pauseMenu[13] = removeValue(pauseMenu[13], 18);
        }
        if (hintCount > 0) {
            int[] after = {2, 22, 1, 11, 7, 9};
            pauseMenu[0] = insertValue(pauseMenu[0], 23, after);
        } else {
            pauseMenu[0] = removeValue(pauseMenu[0], 23);
            // After the item is removed, a selection index past the new item count is reset to the
            // first item.
            if (pauseMenu[0][3] >= pauseMenu[0][2]) {
                pauseMenu[0][3] = 0;
            }
        }
        colCount = 3;
        infoCount = 2;
        buttonY = colCount * infoCount;
        // With more items than the 3x2 grid holds, an extra row is added and the cell count raised
        // to the item count.
        if (buttonY < pauseMenu[0][2]) {
            buttonY = pauseMenu[0][2];
            infoCount++;
        }
        pauseMenu[0] = removeValue(pauseMenu[0], 14);
        int fontHeight = fonts[baseFont].getHeight();
        int itemHeight;
        if (menuButtonImages != null && menuButtonImages[1] != null) {
            itemHeight = this.menuButtonHeight;
        } else {
            itemHeight = fontHeight << 1;
        }
        int itemGap = itemHeight >> 2;
        int menuW;
        // The menu width is kept between half the screen and the full screen.
        if ((menuW = menuWidth + (menuPadding << 1)) > screenWidth) {
            menuW = screenWidth;
        } else if (menuW < centerX) {
            menuW = centerX;
        }
        int menuLeft = centerX - (menuW >> 1);
        int menuH = centerY + (screenHeight >> 3);
        int menuTop = screenHeight - menuH - bottomMargin >> 1;
        openMenu(pauseMenu, strings[2], menuLeft, menuTop, menuW, menuH, itemHeight, itemGap, true);
        int stayInMenu = 1;
        if (pauseDialog) {
            menuScreen = 21;
            prepareDialogText();
            updateMenuLayout();
        }
        int index = 0;
        while (true) {
            if (stayInMenu == 0) {
                closeMenu();
                pauseDialog = false;
                inPauseMenu = false;
                menuCursor = 0;
                return;
            }
            byte choice = runMenu();
            // The menu closes after any choice unless a branch sets stayInMenu back to 1.
            stayInMenu = 0;
            switch (choice) {
                case 3:
                    playing = true;
                    restartLevel();
                    continue;
                case 4:
                    showInGameHelp();
                    stayInMenu = 1;
                    continue;
                case 5:
                    stopAll();
                    playing = false;
                    quitRequested = true;
                    // Quitting saves the continue record and then the options before releasing
                    // resources.
                    saveData((byte) 3);
                    saveData((byte) 0);
                    releaseResources();
                    continue;
                case 11:
                    loadLevelSelect();
                    runLevelSelect();
                    if (levelSelectCancelled) {
                        stayInMenu = 1;
                        reloadGameImages();
                        // the loop restored the level-select style; the pause menu is style 1
                        screenMode = 1;
                        continue;
                    }
                    playing = true;
                    levelIndex = getSelectedLevel();
                    startGame();
                    continue;
                case 15:
                    playing = true;
                    continue;
                case 27:
                    if (!hasHintAvailable()) {
                        menuScreen = 24;
                        prepareDialogText();
                        updateMenuLayout();
                        stayInMenu = 1;
                        vibrateSelect = true;
                        continue;
                    }
                    playing = true;
                    setGroupState(activeGroup, 4);
                    // The cursor is clamped because the hint state may point it outside the
                    // current board.
                    activeGroup = removeGroupAndPickNext(activeGroup);
                    continue;
                default:
                    playing = true;
                    continue;
            }
        }
    }

    private final void showInfoScreen() {
        cheatEntryOpen = true;
        screenMode = 10;
        int fontHeight = fonts[baseFont].getHeight();
        headerImageIndex = 4;
        int top = fontHeight + (fontHeight >> 1);
        if (headerImageIndex >= 0 && hasIconImage(headerImageIndex)) {
            top = iconImages[headerImageIndex].getHeight();
        }
        int width = screenWidth;
        int height = screenHeight - top - bottomMargin;
        int left = screenWidth - width >> 1;
        openTextScreen(Util.decode(infoFileCodes), left, top, width, height, true, false, true, 256, true);
        runTextScreen();
        headerImageIndex = -1;
        // Each cheat flag set during the info screen unlocks its item and marks cheats as used.
        if (cheatsActivated[0]) {
            cheatsUsed = true;
            allLevelsUnlocked = true;
        }
        if (cheatsActivated[1]) {
            cheatsUsed = true;
            firstRun = true;
        }
        if (cheatsActivated[2]) {
            cheatsUsed = true;
            debugKeysOn = true;
        }
        releaseTextScreen();
        screenMode = 1;
        cheatEntryOpen = false;
    }

    private final void fade(int step) {
        if (!backdropEnabled) {
            return;
        }
        if (step > 0) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        // The loop stops once alpha leaves 0..255, so a step of zero never ends; a positive step
        // fades from 255 down, a negative one from 0 up.
        while (fadeAlpha >= 0 && fadeAlpha <= 255) {
            fadeFrameStart = System.currentTimeMillis();
            fadeAlpha -= step;
            redraw();
            long nowMillis;
            // Each fade frame is padded to at least 50 ms.
            if ((nowMillis = System.currentTimeMillis()) - fadeFrameStart < 50L) {
                try {
                    Thread.sleep(50L - (nowMillis - fadeFrameStart));
                } catch (Exception e) {}
            }
        }
    }

    private void showMainMenu() {
        inMainMenu = true;
        Addon.update(inMainMenu);
        menuCursor = 0;
        pressTracked = false;
        if (backdropEnabled) {
            fadeAlpha = 255;
        } else {
            fadeAlpha = 0;
        }
        setupMainMenu();
        mainMenu[8][2] = (byte) (soundEnabled ? 0 : 1);
        mainMenu[9][2] = (byte) (vibrationEnabled ? 0 : 1);
        mainMenu[33][2] = (byte) (musicEnabled ? 1 : 0);
        mainMenu[37][2] = (byte) (touchControls ? 0 : 1);
        if (!hasSound) {
            mainMenu[1] = removeValue(mainMenu[1], 8);
        }
        if (!canVibrate) {
            mainMenu[1] = removeValue(mainMenu[1], 9);
        }
        if (!hasMusicFiles) {
            musicEnabled = false;
            mainMenu[1] = removeValue(mainMenu[1], 33);
        }
        if (addonEnabled) {
            int[] after = {18, 43};
            mainMenu[0] = insertValue(mainMenu[0], 27, after);
        } else {
            mainMenu[0] = removeValue(mainMenu[0], 27);
        }
        if (siteUrl != null) {
            int[] after = {18, 43, 27};
            mainMenu[0] = insertValue(mainMenu[0], 28, after);
        }
        if (Addon.hasMenuItem()) {
            int[] after = {18, 43, 27, 28};
            mainMenu[0] = insertValue(mainMenu[0], 38, after);
        }
        // Continue is offered only when its record exists and the addon is not active.
        if (Util.recordExists("NLBLOCKWICK_con") && !addonEnabled) {
            int[] after = {8, 33, 9, 21};
            mainMenu[1] = insertValue(mainMenu[1], 25, after);
            // Continue takes Play's place at the front; the reset (case 22) swaps them back
            int[] front = {-1};
            mainMenu[0] = insertValue(removeValue(mainMenu[0], 18), 11, front);
        }
        if (isArcade) {
            int[] after = {11, 18, 43, 27, 28, 6};
            if (extraItemAlt) {
                mainMenu[0] = insertValue(mainMenu[0], 29, after);
            } else {
                mainMenu[0] = insertValue(mainMenu[0], 15, after);
            }
        }
        int fontHeight = fonts[titleFont].getHeight();
        int itemHeight;
        if (menuButtonImages != null && menuButtonImages[1] != null) {
            itemHeight = this.menuButtonHeight;
        } else {
            itemHeight = fontHeight << 1;
        }
        int itemGap = itemHeight >> 2;
        int menuLeft = screenWidth / 3 >> 1;
        int menuW = screenWidth - (menuLeft << 1);
        int menuH = screenHeight - (bottomMargin << 1);
        int menuTop = screenHeight - menuH - bottomMargin >> 1;
        if (effectImages != null && effectImages[0] != null) {
            menuH = screenHeight - effectImages[0].getHeight() - bottomMargin;
            menuTop = effectImages[0].getHeight();
        }
        if (landscape) {
            menuH = screenHeight;
            menuTop = screenHeight - menuH >> 1;
        }
        openMenu(mainMenu, strings[1], menuLeft, menuTop, menuW, menuH, itemHeight, itemGap, false);
        while (true) {
            if (!inMainMenu) {
                closeMenu();
                return;
            }
            byte choice;
            switch (choice = runMenu()) {
                case 11:
                case 18:
                    {
                        loadData((byte) 3);
                        loadLevelSelect();
                        runLevelSelect();
                        if (levelSelectCancelled) {
                            setupMainMenu();
                            continue;
                        }
                        inMainMenu = false;
                        playing = true;
                        levelIndex = getSelectedLevel();
                        startGame();
                        continue;
                    }
                case 12:
                    {
                        screenMode = 10;
                        String helpName = "h";
                        if (touchControls) {
                            helpName = new StringBuffer().append(helpName).append("1").toString();
                        }
                        int helpFontHeight = fonts[baseFont].getHeight();
                        headerImageIndex = 3;
                        int helpTop = helpFontHeight + (helpFontHeight >> 1);
                        if (headerImageIndex >= 0 && hasIconImage(headerImageIndex)) {
                            helpTop = iconImages[headerImageIndex].getHeight();
                        }
                        int helpWidth = screenWidth;
                        int helpHeight = screenHeight - helpTop - bottomMargin;
                        openTextScreen(helpName, screenWidth - helpWidth >> 1, helpTop, helpWidth, helpHeight, true, false, true, 256, true);
                        runTextScreen();
                        headerImageIndex = -1;
                        releaseTextScreen();
                        screenMode = 1;
                        continue;
                    }
                case 13:
                    showInfoScreen();
                    continue;
                case 14:
                    playing = false;
                    inMainMenu = false;
                    quitRequested = true;
                    saveData((byte) 0);
                    continue;
                case 15:
                    showExtra();
                    continue;
                case 20:
                    showStatistics();
                    setupMainMenu();
                    continue;
                case 22:
                    {
                        // After progress is cleared the continue entry is removed and the start
                        // entry inserted at the front.
                        clearProgress();
                        mainMenu[1] = removeValue(mainMenu[1], 25);
                        int[] after = {-1};
                        mainMenu[0] = insertValue(mainMenu[0], 18, after);
                        menuScreen = 1;
                        updateMenuLayout();
                        showProgressCleared();
                        continue;
                    }
                case 27:
                    openAddon();
                    continue;
                case 28:
                    openSite();
                    continue;
                case 29:
                    showExtraAlt();
                    continue;
                case 38:
                    continue;
                case 43:
                    loadLevelSelect();
                    runLevelSelect();
                    if (!levelSelectCancelled) {
                        inMainMenu = false;
                        playing = true;
                        startGame();
                    } else {
                        // as Play does: the level select released the menu's images
                        setupMainMenu();
                    }
                    continue;
                default:
                    playing = false;
                    inMainMenu = false;
                    continue;
            }
        }
    }

    private void requestPauseDialog() {
        pauseDialog = true;
        idleSince = 0L;
        inPauseMenu = true;
        playing = false;
    }

    private void showLoadingScreen() {
        loadProgress = 0;
        try {
            splashImage = Util.loadImage(Util.decode(splashCodes));
        } catch (Exception e) {}
        long startMillis;
        long lastMillis = startMillis = System.currentTimeMillis();
        // Spread the progress over about four seconds
        int stepDelay = 4000 / ((screenWidth >> 2) - loadProgress);
        // Progress is counted in quarter-widths of the screen, and each step also initialises the
        // level with the same index.
        while (loadProgress < screenWidth >> 2) {
            probePhoto(loadProgress);
            redraw();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
            loadProgress++;
            long nowMillis;
            if ((nowMillis = System.currentTimeMillis()) - lastMillis < stepDelay) {
                try {
                    Thread.sleep(stepDelay - (nowMillis - lastMillis));
                } catch (Exception e) {}
            }
            lastMillis = nowMillis;
        }
        // Setting progress to the full width marks loading as finished for the drawing code.
        loadProgress = (short) screenWidth;
        splashImage = null;
    }

    public final void redraw() {
        updateScreenSize();
        // Orientation is recomputed on every redraw so layout code sees the current screen shape.
        landscape = screenWidth > screenHeight;
        repaint();
        serviceRepaints();
    }

    private void moveCursor(int dx, int dy) {
        foundCell = -1;
        fallbackCell = -1;
        boolean found = false;
        beginSearch(activeGroup, dx, dy);
        int firstPass = 1;
        // Moves right or down start with the adjacent-cell pass; moves left or up use only the
        // second, distance-based pass.
        if (dx > 0 || dy > 0) {
            firstPass = 0;
        }
        for (int pass = firstPass; pass < 2; pass++) {
            if (foundCell >= 0) {
                return;
            }
            for (int n = 0; n < edgeCellCount; n++) {
                Cell cell;
                int column = (cell = cells[freeEdges[n]]).column;
                int row = cell.row;
                int distance = 1;
                while (!found) {
                    column += dx;
                    row += dy;
                    // The scan from each selected cell stops at the grid edge.
                    if (column < 0 || row < 0 || column >= gridCols || row >= gridRows) {
                        break;
                    }
                    if (pass == 0) {
                        found = findCursorTarget(column, row, dx, 1, 1);
                        continue;
                    }
                    distance++;
                    found = findCursorTarget(column, row, dx, 2, distance);
                }
            }
            // When no exact match is found, the fallback candidate is used.
            if (foundCell < 0 && fallbackCell >= 0) {
                foundCell = fallbackCell;
            }
            if (foundCell >= 0) {
                activeGroup = foundCell;
            }
        }
    }



	/**
	 * Scans outward from the start cell along one axis, in one direction or both. A non-removed
	 * cell found before the last step blocks the path and is stored in foundCell. A cell on
	 * the last step only sets fallbackCell, and only if it is still negative.
	 */
	private boolean findCursorTarget(int startX, int startY, int axis, int directions, int length) {
		boolean blocked = false;
		for (int side = 0; side < directions && !blocked; side++) {
			for (int step = 0; step < length && !blocked; step++) {
				int x = startX;
				int y = startY;
				if (axis == 0) {
					x += side == 0 ? step : -step;
				} else {
					y += side == 0 ? step : -step;
				}
				int index = 0;
				while (index < cellCount) {
					Cell cell;
					// The focused group never blocks its own path, and removed cells are ignored.
					if (cellGroups[index] == activeGroup || (cell = cells[index]).removed || cell.column != x || cell.row != y) {
						index++;
						continue;
					}
					// the last step only records a neighbour, earlier steps block the path
					if (step == length - 1) {
						if (fallbackCell < 0) {
							fallbackCell = cellGroups[index];
						}
					} else {
						blocked = true;
						foundCell = cellGroups[index];
					}
					break;
				}
			}
		}
		return blocked;
	}

	/**
	 * Substring search. It returns false when either argument is null or the pattern is longer
	 * than the text.
	 */
	private static boolean containsText(String text, String pattern, boolean ignoreCase) {
		if (text != null && pattern != null) {
			if (text.length() < pattern.length()) {
				return false;
			}
			int matched = 0;
			for (int pos = 0; pos < text.length() && matched < pattern.length(); pos++) {
				if (charsMatch(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
					matched++;
					if (matched >= pattern.length()) {
						return true;
					}
				} else {
					// After a partial match fails, the scan restarts one character after where
					// that match began, so a match that overlaps the failed one is still found.
					pos -= matched;
					matched = 0;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Moves the level-select cursor. Slots are numbered row by row, so a vertical move adds
	 * or subtracts gridColumns and a horizontal move changes the slot by 1. Input is ignored while
	 * the page scroll animation runs.
	 */
	private final void moveLevelCursor(int dx, int dy) {
		if (scrollRemaining > 0) {
			return;
		}
		if (dy != 0) {
			for (int step = 0; step != dy; step += dy > 0 ? 1 : -1) {
				pageLine += dy > 0 ? gridColumns : -gridColumns;
				// A vertical move that would leave the page is undone and stops there, so the
				// cursor stays on the current page.
				if (pageLine < 0) {
					pageLine += gridColumns;
					break;
				}
				if (pageLine >= levelsPerPage) {
					pageLine -= gridColumns;
					break;
				}
			}
		}
		if (dx != 0) {
			int edgeSlot;
			// edgeSlot % gridColumns is 0 in the first column when moving left, and in the last column when
			// moving right. For example, with gridColumns 3, slot 5 moving right gives 5 - 2 = 3, and
			// 3 % 3 is 0.
			int atEdge = (edgeSlot = dx < 0 ? pageLine : pageLine - (gridColumns - 1)) % gridColumns == 0 ? 1 : 0;
			boolean canMove = true;
			// moving past the edge of a page turns the page
			if (atEdge != 0) {
				canMove = changePage(dx);
			}
			if (canMove) {
				pageLine += dx;
			}
		}
		// On a partly filled last page, the cursor is clamped to the last existing level.
		int pageStart = currentPage * levelsPerPage;
		if (pageLine >= levelCount - pageStart) {
			pageLine = levelCount - pageStart - 1;
		}
	}

	/**
	 * Returns false at the first or last page. Otherwise it starts the slide animation and shifts
	 * pageLine back by gridColumns so that the following +dx lands on the matching slot of the new
	 * page.
	 */
	private final boolean changePage(int direction) {
		if (direction < 0 && currentPage <= 0) {
			return false;
		}
		if (direction > 0 && currentPage >= pageTotal - 1) {
			return false;
		}
		currentPage += direction;
		pageLine -= gridColumns * direction;
		scrollRemaining = scrollStep;
		fallbackCell = -direction;
		return true;
	}

	/**
	 * Unloading order matters: every image reference is dropped before releaseResources so that
	 * memory can be reclaimed before the level-select assets load. Each step advances the progress
	 * bar by one of its 11 units.
	 */
	private void loadLevelSelect() {
		tileImages = null;
		backImage = null;
		layerImages = null;
		cursorImages = null;
		iconImages = null;
		logoImage = null;
		popupImages = null;
		frameImage2 = null;
		iconImages = null;
		effectImages = null;
		releaseResources();
		isSwitchOn = true;
		loadingTarget = 6;
		screenMode = 5;
		// The page slide lasts as many timer units as the screen is wide.
		scrollStep = screenWidth;
		// starTotalTimer runs only when the group differs from the one last shown.
		shownStarTotal = countStars();
		if (shownStarTotal != lastStarTotal) {
			starTotalTimer = 30;
			lastStarTotal = shownStarTotal;
		}
		setLoadingBar(11, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
		advanceLoading(1);
		loadBlockImages(true);
		advanceLoading(1);
		loadLevelStarImage();
		advanceLoading(1);
		loadButtons(true);
		advanceLoading(1);
		loadEffects(6, 0);
		advanceLoading(1);
		loadPageDotImages();
		advanceLoading(1);
		layoutBoard();
		advanceLoading(1);
		loadBackdrop();
		advanceLoading(1);
		loadFonts(true, true);
		advanceLoading(1);
		initControls();
		advanceLoading(1);
		loadLayerTiles(6, false);
		advanceLoading(1);
		screenMode = 6;
		loadingTarget = -1;
		finishLoading();
		isSwitchOn = false;
	}

	/**
	 * Shows the lines of strings[8] joined by CRLF in a window half the screen high and vertically
	 * centred. It blocks until a key is pressed, then restores the previous state.
	 */
	private final void showInGameHelp() {
		byte previousState = screenMode;
		hideCursor = true;
		screenMode = 10;
		int width = screenWidth - 0;
		int height = screenHeight >> 1;
		int top = screenHeight - height >> 1;
		int lineCount = strings[8].length;
		String text = "";
		for (int line = 0; line < lineCount; line++) {
			String withBreak = new StringBuffer().append(text).append(line == 0 ? "" : "\r\n").toString();
			text = new StringBuffer().append(withBreak).append(strings[8][line]).toString();
		}
		openTextScreen(text, 0, top, width, height, false, true, false, 128, false);
		repaintNow();
		runTextScreen();
		screenMode = previousState;
		hideCursor = false;
	}

	private void setGroupState(int group, int state) {
		// A negative state means no change.
		if (state < 0) {
			return;
		}
		for (int member = 0; member < groupSizes[group]; member++) {
			cells[cellIndex[group][member]].state = state;
		}
	}

	// bounding box of a rectangle together with its movement for this step
	private void updateSweepBounds(int x, int y, int width, int height) {
		sweepX = dragOffsetX > 0 ? x : x + dragOffsetX;
		sweepY = dragOffsetY > 0 ? y : y + dragOffsetY;
		sweepWidth = dragOffsetX > 0 ? dragOffsetX + width : width - dragOffsetX;
		sweepHeight = dragOffsetY > 0 ? dragOffsetY + height : height - dragOffsetY;
	}

	/**
	 * Uses baseFont when the title or default font slot has not been loaded.
	 */
	private static int fallbackFont(int font) {
		if ((font == titleFont || font == baseFont) && fonts[font] == null) {
			font = baseFont;
		}
		return font;
	}

	private void computeLevelBoardWidth() {
		// Total width of the slot grid, with no spacing after the last column. For example, 3
		// columns of width 40 with spacing 8 give 48*3-8 = 136.
		levelBoardWidth = (iconClipX + gapX) * gridColumns - gapX;
	}

	private void computeLevelBoardHeight() {
		levelBoardHeight = (boardCellHeight + currentPage) * levelRows - currentPage;
	}

	private static void resetBounce() {
		// sinTable holds values with 16 fractional bits, so the shift scales the amplitude by the
		// sine. Directions 0 and 1 shake vertically, 2 and 3 horizontally.
		int offset = cellWidthCfg * Util.sinTable[cellHeightCfg] >> 16;
		switch (shakeDirection) {
			case 0:
			case 1:
				buttonRowWidth = 0;
				bounceCount = offset;
				return;
			case 2:
			case 3:
				buttonRowWidth = offset;
				bounceCount = 0;
				break;
			default:
				break;
		}
	}

	private void pickRandomLayout() {
		// Util.random is given an inclusive upper bound here, so every layout can be picked.
		layoutIndex = Util.random(0, layouts.length - 1);
		// never pick the same layout twice in a row
		if (layoutIndex == previousLayout) {
			layoutIndex++;
			if (layoutIndex >= layouts.length) {
				layoutIndex = 0;
			}
		}
		previousLayout = layoutIndex;
	}

	/**
	 * Records the frame at which a low-memory load was detected for the game, the menu or
	 * level-select state.
	 */
	private final void recordSmallHeap() {
		if (loadingTarget == 2) {
			isCleared = true;
			indentLevel = smallHeapIter;
			System.out.println(new StringBuffer().append("small_heap_game iter=").append(indentLevel).toString());
		}
		if (loadingTarget == 1) {
			isResolving = true;
			bottomPad = smallHeapIter;
			System.out.println(new StringBuffer().append("small_heap_menu iter=").append(bottomPad).toString());
		}
		if (loadingTarget == 6) {
			selectionCancelled = true;
			levelSelectLowHeapIter = smallHeapIter;
			System.out.println(new StringBuffer().append("small_heap_sellev iter=").append(levelSelectLowHeapIter).toString());
		}
	}

	private static void playSound(int soundId) {
		SoundPlayer.soundId = soundId;
		SoundPlayer.play();
	}

	/**
	 * Exceptions from resume are swallowed so that returning to the foreground cannot fail.
	 */
	public final void showNotify() {
		hidden = false;
		if (resumeState == 1) {
			resumeState++;
		}
		try {
			resume();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// orders cells by their bottom edge so lower cells are drawn last
	private void sortDrawOrder() {
		int swapped = 1;
		while (swapped != 0) {
			swapped = 0;
			for (int i = 0; i < cellCount - 1; i++) {
				if (cells[drawOrder[i]].y + cells[drawOrder[i]].height > cells[drawOrder[i + 1]].y + cells[drawOrder[i + 1]].height) {
					int tmp = drawOrder[i];
					drawOrder[i] = drawOrder[i + 1];
					drawOrder[i + 1] = tmp;
					swapped = 1;
				}
			}
		}
	}

	private void openLevelIfValid(int level) {
		if (level >= levelCount) {
			return;
		}
		openLevel(level, false);
	}

	private static void stopAll() {
		SoundPlayer.stop();
	}

	private static void pauseSound() {
		SoundPlayer.pause();
	}

	public final void selectLevel(int level) {
		if (finished) {
			return;
		}
		openLevelIfValid(level);
	}

	private final void moveColumn(int direction) {
		if (statScrollRemaining > 0) {
			return;
		}
		changeStatisticsPage(direction);
	}

	private final boolean changeStatisticsPage(int direction) {
		if (direction < 0 && statisticsPage <= 0) {
			return false;
		}
		if (direction > 0 && statisticsPage >= colCount - 1) {
			return false;
		}
		statisticsPage += direction;
		statScrollRemaining = scrollStep;
		fallbackCell = -direction;
		return true;
	}

	/**
	 * Loads the statistics with a progress bar of 10 units. The page slide duration is set after
	 * prepareStatistics so the screen width is final.
	 */
	private void loadStatistics() {
		tileImages = null;
		backImage = null;
		iconImages = null;
		effectImages = null;
		releaseResources();
		showProgressBar = true;
		loadingTarget = 9;
		screenMode = 5;
		setLoadingBar(10, 0, screenHeight - 2, screenWidth, 2, strings[0][6]);
		advanceLoading(1);
		resetGame();
		prepareStatisticsTexts();
		advanceLoading(1);
		loadStatisticImages();
		advanceLoading(1);
		loadBackdrop();
		advanceLoading(1);
		loadFonts(true, true);
		advanceLoading(1);
		initControls();
		advanceLoading(1);
		loadEffects(9, 0);
		advanceLoading(1);
		loadLayerTiles(9, false);
		advanceLoading(1);
		loadPageDotImages();
		advanceLoading(1);
		prepareStatistics();
		scrollStep = screenWidth;
		advanceLoading(1);
		screenMode = 9;
		loadingTarget = -1;
		finishLoading();
		showProgressBar = false;
	}

	/**
	 * Runs only when the swept bounds overlap the other box. On a hit it keeps the motion up to
	 * contact and projects the remaining motion onto the contact surface, then recomputes the
	 * swept bounds from the new velocity. Returns true only if the velocity was changed.
	 */
	private boolean resolveCollision(int x, int y, int width, int height, int otherX, int otherY, int otherWidth,
			int otherHeight, boolean shrink) {
		if (sweepX + sweepWidth > otherX && sweepX < otherX + otherWidth && sweepY + sweepHeight > otherY
				&& sweepY < otherY + otherHeight) {
			if (dragOffsetX == 0 && dragOffsetY == 0) {
				return false;
			}
			float hitTime;
			if ((hitTime = sweepTest(x, y, width, height, otherX, otherY, otherWidth, otherHeight, dragOffsetX, dragOffsetY,
					shrink)) < 1.0F) {
				float remaining = 1.0F - hitTime;
				float moveX = dragOffsetX * hitTime;
				float moveY = dragOffsetY * hitTime;
				// the rest of the motion slides along the surface that was hit
				float slide = (dragOffsetX * slideX + dragOffsetY * slideY) * remaining;
				dragOffsetX = (int) (moveX + slide * slideX);
				dragOffsetY = (int) (moveY + slide * slideY);
				updateSweepBounds(x, y, width, height);
				return true;
			}
			return false;
		}
		return false;
	}

	// swept box test: returns the fraction of the move before contact, 1 when there is none
	private float sweepTest(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight,
			float dx, float dy, boolean shrink) {
		// Shrinking both boxes by an eighth of a tile on each side lets cells pass close edges
		// without catching on them.
		if (shrink) {
			int insetX = cellWidth >> 3;
			int insetY = gridCellHeight >> 3;
			x += insetX;
			otherX += insetX;
			width -= insetX << 1;
			otherWidth -= insetX << 1;
			y += insetY;
			otherY += insetY;
			height -= insetY << 1;
			otherHeight -= insetY << 1;
		}
		float entryX;
		float exitX;
		if (dx > 0.0F) {
			entryX = otherX - (x + width);
			exitX = otherX + otherWidth - x;
		} else {
			entryX = otherX + otherWidth - x;
			exitX = otherX - (x + width);
		}
		float entryY;
		float exitY;
		if (dy > 0.0F) {
			entryY = otherY - (y + height);
			exitY = otherY + otherHeight - y;
		} else {
			entryY = otherY + otherHeight - y;
			exitY = otherY - (y + height);
		}
		float entryTimeX;
		float exitTimeX;
		if (dx == 0.0F) {
			// With no motion on an axis, entry is -max and exit is +max so that axis never limits
			// the time.
			entryTimeX = -3.4028235E38F;
			exitTimeX = Float.MAX_VALUE;
		} else {
			entryTimeX = entryX / dx;
			exitTimeX = exitX / dx;
		}
		float entryTimeY;
		float exitTimeY;
		if (dy == 0.0F) {
			entryTimeY = -3.4028235E38F;
			exitTimeY = Float.MAX_VALUE;
		} else {
			entryTimeY = entryY / dy;
			exitTimeY = exitY / dy;
		}
		float entryTime = entryTimeX > entryTimeY ? entryTimeX : entryTimeY;
		// If the Y entry time is negative but X is not, the X time is used.
		if (entryTimeX >= 0.0F && entryTimeY < 0.0F) {
			entryTime = entryTimeX;
		}
		// It is a hit only when entry comes before exit, at least one axis entry time is
		// non-negative, and neither axis entry time is beyond 1.
		if (!(entryTime > (exitTimeX < exitTimeY ? exitTimeX : exitTimeY)) && (!(entryTimeX < 0.0F) || !(entryTimeY < 0.0F))
				&& !(entryTimeX > 1.0F) && !(entryTimeY > 1.0F)) {
			if (entryTimeX > entryTimeY) {
				if (entryX < 0.0F) {
					slideY = 1.0F;
					slideX = 0.0F;
				} else {
					slideY = -1.0F;
					slideX = 0.0F;
				}
			} else if (entryY < 0.0F) {
				slideY = 0.0F;
				slideX = 1.0F;
			} else {
				slideY = 0.0F;
				slideX = -1.0F;
			}
		} else {
			slideY = 0.0F;
			slideX = 0.0F;
			entryTime = 1.0F;
		}
		return entryTime;
	}

	/**
	 * Cached probe: -1 means untested, 0 means no, 1 means yes. The probe draws 50% black over
	 * white and reads the pixel back, then also requires more than 2 alpha levels. Any exception
	 * means no support.
	 */
	private boolean supportsAlpha() {
		if (alphaSupportState < 0) {
			alphaSupportState = 0;
			try {
				Image image;
				Graphics graphics;
				(graphics = (image = Image.createImage(1, 1)).getGraphics()).setColor(16777215);
				graphics.fillRect(0, 0, 1, 1);
				BaseCanvas.fillAlpha(graphics, 0, 0, 1, 1, 0, 127);
				int[] pixel = new int[1];
				image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
				int blue;
				// half-transparent black over white should come out as mid grey
				if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
					alphaSupportState = 1;
				}
				if (alphaSupportState > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
					alphaSupportState = 1;
				} else {
					alphaSupportState = 0;
				}
			} catch (Exception e) {
				alphaSupportState = 0;
			}
		}
		if (alphaSupportState > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Cached like supportsAlpha. The text searched is a fixed literal, so the result depends only
	 * on that literal.
	 */
	private boolean isFlyDevice() {
		if (flyDeviceState < 0) {
			flyDeviceState = 0;
			if (containsText("Motorola_320x240_2", "Fly", false)) {
				flyDeviceState = 1;
			}
		}
		if (flyDeviceState > 0) {
			return true;
		}
		return false;
	}

	public static final boolean isPointerOver(int x, int y, int width, int height) {
		if (pressTracked && touchX >= x && touchX < x + width && touchY >= y && touchY < y + height) {
			return true;
		}
		return false;
	}

	// a short tap that started and ended inside the rectangle
	public static final boolean isTapped(int x, int y, int width, int height) {
		// A tap must start and end inside the rect, move at most 10 pixels on each axis, and last
		// no more than 410 ms.
		if (pointerJustReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && touchX >= x
				&& touchX < x + width && touchY >= y && touchY < y + height && Math.abs(touchX - pressX) <= 10
				&& Math.abs(touchY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
			return true;
		}
		return false;
	}

	public static final boolean isPressedIn(int x, int y, int width, int height) {
		if (pressTracked && pointerJustPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * A drag without a preceding press is treated as a press. pointerOffsetY shifts the y
	 * coordinate and is adjusted so that touchY stays within 0..screenHeight-1.
	 */
	private static final void dispatchPointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
		if (dragged && !pointerActive) {
			pressed = true;
		}
		touchX = x;
		touchY = y + pointerOffsetY;
		if (touchY < 0) {
			pointerOffsetY += -touchY;
			touchY = y + pointerOffsetY;
		}
		usingKeys = false;
		try {
			int maxY;
			if ((maxY = screenHeight - 1) > 0 && touchY > maxY) {
				pointerOffsetY -= touchY - maxY;
				touchY = y + pointerOffsetY;
			}
		} catch (Exception e) {}
		if (pressed || dragged) {
			pointerActive = true;
			if (pressed) {
				pressTracked = true;
				isCancelled = false;
				pointerClicked = false;
				pointerJustPressed = true;
			}
			if (pressed) {
				pressX = touchX;
				pressY = touchY;
				pressTime = System.currentTimeMillis();
			}
			if (pressed) {
				try {
					vibrateShort = true;
				} catch (Exception e) {}
				hidden = false;
				finishResume();
			}
		}
		if (released) {
			pointerJustReleased = true;
			releaseTime = System.currentTimeMillis();
			// A cancelled drag releases the pointer without registering a click.
			if (isCancelled) {
				pressTracked = false;
				return;
			}
			pointerClicked = true;
		}
	}

	// the screen is split into a 3x4 keypad whose presses feed the cheat buffer
	private void handleCheatKeypad() {
		if (!cheatEntryOpen) {
			return;
		}
		int cellWidth = keypadCellWidth;
		int cellHeight = screenHeight >> 2;
		int key = 0;
		int entered = 0;
		int row = 0;
		int top = 0;
		while (row < 4) {
			int column = 0;
			int left = 0;
			while (column < 3) {
				if (isPressedIn(left, top, cellWidth, cellHeight)) {
					// Shifts the buffer left and appends the key, so it always holds the most
					// recent presses.
					for (int i = 0; i < cheatKeys.length - 1; i++) {
						cheatKeys[i] = cheatKeys[i + 1];
					}
					cheatKeys[cheatKeys.length - 1] = keypadKeys[key];
					entered = 1;
					System.out.println(new StringBuffer().append("cheat_key=").append(keypadKeys[key]).toString());
				}
				key++;
				column++;
				left += cellWidth;
			}
			row++;
			top += cellHeight;
		}
		if (entered != 0 && checkCheatCode()) {
			pendingAction = 53;
		}
	}

	/**
	 * Unlocks the first locked level and the one after it, but only while at most one unlocked
	 * level is still uncompleted.
	 */
	private final void unlockNextLevels() {
		if (countUnlockedLevels() - countCompletedLevels() <= 1) {
			for (int level = 0; level < levelCount; level++) {
				if (!levelUnlocked[level]) {
					levelUnlocked[level] = true;
					if (level + 1 < levelCount) {
						levelUnlocked[level + 1] = true;
						return;
					}
					return;
				}
			}
			return;
		}
	}

	private void vibrateFeedback() {
		if (isFlyDevice()) {
			return;
		}
		if (!canVibrate) {
			return;
		}
		// Priority: long is 130 ms, over select at 77 ms, over the default 36 ms. All flags are
		// cleared even when vibration is off.
		if (vibrateShort || vibrateHit || vibrateSelect || vibrateLong) {
			int duration = 36;
			if (vibrateSelect) {
				duration = 77;
			}
			if (vibrateLong) {
				duration = 130;
			}
			if (vibrationEnabled) {
				try {
					SoundPlayer.vibrate(duration);
				} catch (Exception e) {}
			}
			vibrateLong = false;
			vibrateSelect = false;
			vibrateHit = false;
			vibrateShort = false;
		}
	}

	private static void cancelVibration() {
		if (vibrationEnabled) {
			SoundPlayer.stopVibration();
		}
	}

	private final void updateMenuLayout() {
		fittingItems = 0;
		menuScroll = 0;
		int usedHeight = -menuItemGap;
		int rowHeight = menuItemHeight + menuItemGap;
		byte itemCount = actionMatrix[menuScreen][2];
		int areaHeight = this.menuAreaHeight;
		int count = 0;
		// Counts how many items fit. usedHeight starts at -menuItemGap so that the last row adds
		// no trailing gap.
		while (usedHeight + rowHeight <= areaHeight && count < itemCount) {
			count++;
			usedHeight += rowHeight;
			fittingItems++;
		}
		visibleCount = fittingItems;
		menuY = menuTop + (areaHeight - usedHeight >> 1);
		listHeight = usedHeight;
		if (isDialogScreen()) {
			menuY = screenHeight - (listHeight + headerY) >> 1;
		} else {
			headerY = 0;
		}
		// Scrolls so that the selected item is the last visible one.
		if (selectedItem >= visibleCount) {
			menuScroll = (byte) (selectedItem - visibleCount + 1);
		}
		if (itemCount > visibleCount) {
			menuScrollable = true;
			return;
		}
		menuScrollable = false;
	}

	private final void drawListItem(Graphics graphics, int x, int y, int width, byte item, boolean selected) {
		byte label = getItemLabel(item);
		String text = menuItemLabels[label];
		int font = findLoadedFont((int) titleFont);
		int padding = backgroundIndex;
		int maxWidth = this.maxItemWidth;
		int itemWidth;
		// The item width is the text width plus padding on both sides, capped at maxItemWidth.
		if ((itemWidth = fonts[font].stringWidth(text) + (padding << 1)) > maxWidth) {
			itemWidth = maxWidth;
		}
		int height = this.menuItemHeight;
		drawSwitch(graphics, menuLeftX + menuCenterOffset, y + (this.menuItemHeight >> 1), itemWidth, height, selected);
		if (label >= 0) {
			Util.drawText(graphics, fonts[font], text, screenWidth - itemWidth >> 1, y, itemWidth, this.menuItemHeight, selected,
					menuLeftX + menuCenterOffset, y + (this.menuItemHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
		}
		if (isTapped(x, y, width, this.menuItemHeight)) {
			this.selectedItem = item;
			if (isToggleItem(this.selectedItem)) {
				// the right half of a toggle item steps forward, the left half back
				if (pressX >= menuLeftX + menuCenterOffset) {
					pendingAction = 54;
					vibrateSelect = true;
					return;
				}
				// Tapping the left half opens action 52 with sound and 54 otherwise.
				if (soundEnabled) {
					pendingAction = 52;
				} else {
					pendingAction = 54;
				}
				vibrateSelect = true;
			} else {
				pendingAction = 53;
				vibrateSelect = true;
			}
		}
	}

	/**
	 * An entry index at or beyond actionMatrix.length stores a negated label directly. Otherwise type 2
	 * entries pick the label for their current value, and types 1 and 3 use field 1.
	 */
	private final byte getItemLabel(byte item) {
		byte entry = actionMatrix[menuScreen][item + 4];
		byte label = -1;
		if (actionMatrix.length <= entry) {
			return (byte) -entry;
		}
		switch (actionMatrix[entry][0]) {
			case 1:
				label = actionMatrix[entry][1];
				break;
			case 2:
				label = actionMatrix[entry][actionMatrix[entry][2] + 4];
				break;
			case 3:
				label = actionMatrix[entry][1];
				break;
			default:
				break;
		}
		return label;
	}

    // A game can be continued when the continue record exists
    private boolean hasSavedGame() {
        return Util.recordExists("NLBLOCKWICK_con");
    }

    // The saved level becomes the current one, so level select (Continue) opens at it
    private void resumeSavedGame() {
        loadData((byte) 3);
    }

    // Static, so only the records store can be written here; the options record is written by saveData(0)
    private static void saveProgress() {
        Util.createRecord("NLBLOCKWICK_rec");
    }

    // Sound and vibration are stopped before the MIDlet ends
    private void shutdown() {
        stopAll();
        cancelVibration();
    }

    // The sound bank is loaded once, before the first player is made
    private void prepareSound() {
        if (SoundPlayer.soundBank == null) {
            SoundPlayer.loadSounds();
        }
    }

    // Back in the foreground the screen is drawn again; sounds stay locked until the next key (finishResume)
    private void resume() {
        repaint();
    }

    // A short buzz confirms that vibration was switched on
    private void confirmVibration() {
        vibrateShort = true;
        vibrateFeedback();
    }

    // Sound volume 0..100 (soundVolume): 0 with sound off, 100 with it on
    private static void setSoundVolume(int volume) {
        SoundPlayer.setVolume(volume);
    }

    // Layout size the game was laid out for: the first screen size seen.
    private static int designWidth;
    private static int designHeight;

    // Both sides are taken at once: the rotation test may ask for the width alone while upright.
    private final int getDesignWidth() {
        if (designWidth == 0) {
            designWidth = screenWidth;
            designHeight = screenHeight;
        }
        return designWidth;
    }

    private final int getDesignHeight() {
        if (designHeight == 0) {
            designWidth = screenWidth;
            designHeight = screenHeight;
        }
        return designHeight;
    }

    // Painting goes through the offscreen image unless the platform double-buffers itself.
    private boolean needsBuffer() {
        return true;
    }

    // Screen state 16 has no loader; only the background is drawn.
    private void drawBackgroundOnly(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
    }

    // Hands the new best total to the records service; updateHighScore waits while it is busy.
    private void persistScore() {
        Records.submit(highScore);
    }

    // Main menu entry 20: load the statistics screen (state 9) and page through it.
    private void showStatistics() {
        loadStatistics();
        runStatisticsScreen();
    }

    // The eight statistics values, as texts from the play so far.
    private void prepareStatisticsTexts() {
        infoCount = 8;
        buildInfoLabels();
    }

    // Lays the pages out, starting with all values on one page; layoutFrames drops rows until
    // they fit and setVisibleRows counts the pages.
    private void prepareStatistics() {
        setVisibleRows(infoCount);
        layoutStatistics();
    }

    // Each visit starts on the first page with no slide running.
    private void resetStatisticsPage() {
        statisticsPage = 0;
        statScrollRemaining = 0;
    }



    /**
     * The main-menu matrix. A screen row is {0, 0, item count, saved cursor, item ids...}; an entry
     * row is {kind, label, ...}: kind 1 {1, label, 1 = returns its id, 0}, kind 2 (toggle)
     * {2, value count, value, 1 = enabled, label per value...}, kind 3 (link) {3, label, target
     * screen, 1 = enabled}. The label id is the item id (a toggle's second value uses 44..47);
     * labels index strings[1]. Ids the menu never shows have no row.
     */
    private static byte[][] buildMainMenu() {
        byte[][] m = new byte[44][];
        m[0] = new byte[] {0, 0, 7, 0, 18, 43, 7, 20, 12, 13, 5};
        m[1] = new byte[] {0, 0, 4, 0, 8, 33, 9, 37};
        // exit question (strings[5][2]) and reset question (strings[5][4]): Confirm takes item 0
        m[3] = new byte[] {0, 0, 1, 0, 14};
        m[23] = new byte[] {0, 0, 1, 0, 22};
        m[5] = new byte[] {3, 5, 3, 1};
        m[7] = new byte[] {3, 7, 1, 1};
        m[25] = new byte[] {3, 25, 23, 1};
        // toggles: value 0 is on, except music, which is on at 1
        m[8] = new byte[] {2, 2, 0, 1, 8, 44};
        m[9] = new byte[] {2, 2, 0, 1, 9, 45};
        m[33] = new byte[] {2, 2, 0, 1, 33, 46};
        m[37] = new byte[] {2, 2, 0, 1, 37, 47};
        byte[] actions = {11, 12, 13, 14, 15, 18, 20, 22, 27, 28, 29, 38, 43};
        for (int i = 0; i < actions.length; i++) {
            m[actions[i]] = new byte[] {1, actions[i], 1, 0};
        }
        return m;
    }

    /**
     * The pause-menu matrix, in the format of buildMainMenu; labels index strings[2]. Root 0 is
     * the icon grid, 13 the options list, 6/8/21/24/26 the dialogs of isDialogScreen.
     */
    private static byte[][] buildPauseMenu() {
        byte[][] m = new byte[28][];
        m[0] = new byte[] {0, 0, 6, 0, 2, 22, 1, 11, 7, 9};
        m[13] = new byte[] {0, 0, 3, 0, 1, 18, 4};
        m[6] = new byte[] {0, 0, 1, 0, 3};
        m[8] = new byte[] {0, 0, 1, 0, 5};
        m[21] = new byte[] {0, 0, 1, 0, 15};
        m[24] = new byte[] {0, 0, 1, 0, 25};
        m[26] = new byte[] {0, 0, 1, 0, 27};
        m[22] = new byte[] {3, 22, 6, 1};
        m[7] = new byte[] {3, 7, 8, 1};
        m[9] = new byte[] {3, 9, 13, 1};
        m[23] = new byte[] {3, 23, 24, 1};
        m[25] = new byte[] {3, 25, 26, 1};
        m[1] = new byte[] {2, 2, 0, 1, 1, 44};
        m[18] = new byte[] {2, 2, 0, 1, 18, 45};
        byte[] actions = {2, 3, 4, 5, 11, 15, 27};
        for (int i = 0; i < actions.length; i++) {
            m[actions[i]] = new byte[] {1, actions[i], 1, 0};
        }
        return m;
    }

    /**
     * Installs a menu matrix and its labels and opens screen 0 on its saved cursor. The matrix is
     * kept by reference, so rows the caller replaces later are seen at once.
     */
    private void openMenu(byte[][] menu, String[] labels, int x, int y, int width, int height, int itemHeight, int itemGap, boolean inGame) {
        actionMatrix = menu;
        menuItemLabels = labels;
        isPauseMenu = inGame;
        menuLeftX = x;
        menuTop = y;
        maxItemWidth = width;
        menuCenterOffset = width >> 1;
        menuAreaHeight = height;
        menuItemHeight = itemHeight;
        menuItemGap = itemGap;
        menuScreen = 0;
        selectedItem = menu[0][3];
        pendingAction = 0;
        prepareDialogText();
        updateMenuLayout();
    }

    /**
     * Drops the menu. Screen -1 makes the menu tests (isGridLayout, isExiting) false in play, so
     * animateKeyPress flashes the soft keys there instead of running the carousel animation.
     */
    private void closeMenu() {
        actionMatrix = null;
        menuItemLabels = null;
        menuScreen = -1;
    }

    private void drawMenu(Graphics g) {
        // At full fade nothing is drawn yet, as on the other fading screens.
        if (fadeAlpha >= 255) {
            return;
        }
        // The pause menu lies over the board that paintScene has drawn; the main menu has its own
        // backdrop.
        if (!isPauseMenu) {
            fillPanel(g, 0, 0, screenWidth, screenHeight, 36303);
        }
        if (!isGridLayout()) {
            drawList(g, actionMatrix[menuScreen]);
        } else if (isPauseMenu) {
            drawPauseMenu(g);
        } else {
            drawScrollList(g);
        }
        drawSoftKeys(g, 0, 3);
        if (fadeAlpha > 0) {
            BaseCanvas.fillAlpha(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
        }
    }

    /**
     * Remaining press time of soft key 0 (left) or 1 (right); drawSoftKeys draws it pushed down.
     */
    private static int keyPressTime(int softKey) {
        return softKeyPressTimes[softKey];
    }

    private static void updateKeyFlash(int elapsed) {
        for (int i = 0; i < 2; i++) {
            softKeyPressTimes[i] -= elapsed;
            if (softKeyPressTimes[i] < 0) {
                softKeyPressTimes[i] = 0;
            }
        }
    }

    /**
     * The main menu fades in: showMainMenu starts fadeAlpha at 255 when fades are allowed, and
     * it drops by one per millisecond.
     */
    private static void updateMenuFade(long elapsed) {
        if (fadeAlpha > 0) {
            fadeAlpha -= (int) elapsed;
            if (fadeAlpha < 0) {
                fadeAlpha = 0;
            }
        }
    }

    /**
     * A carousel step leaves carouselOffset one step off; it glides back to rest at the speed
     * animateKeyPress uses, cellWidth / 200 pixels per millisecond.
     */
    private void updateCarousel(long elapsed) {
        carouselOffset = approachValue(carouselOffset, 0.0F, cellWidth / 200.0F * elapsed);
    }

    /**
     * The slide-in of a dialog box set up by resetTransition: the angle turns at angleStep
     * degrees per second, the box is offset by amplitude * sin(angle), and each pass through the
     * rest position (a multiple of 180 degrees) is a bounce that halves the amplitude. After
     * bounceLimit bounces the box stays at rest.
     */
    private static void advanceSlideIn(int elapsed) {
        if (bounceCount >= bounceLimit) {
            offsetX = 0;
            offsetY = 0;
            return;
        }
        int next = angle + angleStep * elapsed / 1000;
        if (next / 180 != angle / 180) {
            bounceCount++;
            shakeAmount >>= 1;
        }
        angle = next % 360;
        int offset = bounceCount >= bounceLimit ? 0 : shakeAmount * Util.sinTable[angle] >> 16;
        // kinds 0 and 1 come in vertically, 2 and 3 sideways
        if (transitionKind < 2) {
            offsetX = 0;
            offsetY = offset;
        } else {
            offsetX = offset;
            offsetY = 0;
        }
    }

    /**
     * After the last level: the ending text, whose placeholder prepareText replaces with the
     * score while closing is set, then the main menu.
     */
    private void showEnding() {
        closing = true;
        showNotice(strings[11][0]);
        closing = false;
    }

    /**
     * The visit limit of the limited build is reached: the notice is shown and the level is not
     * loaded; play ends and the main menu follows.
     */
    private void showLimitReached() {
        showNotice(strings[11][1]);
    }

    /**
     * After a reset the player is told that the progress is cleared (showMainMenu, case 22).
     */
    private void showProgressCleared() {
        showNotice(strings[11][2]);
    }

    /**
     * A text box half the screen high until a key is pressed, then the main menu: run shows it
     * once play has stopped (in the main menu itself both flags are already so).
     */
    private void showNotice(String text) {
        byte oldStyle = screenMode;
        screenMode = 10;
        int height = screenHeight >> 1;
        openTextScreen(text, 0, screenHeight - height >> 1, screenWidth, height, false, true, false, 128, false);
        runTextScreen();
        releaseTextScreen();
        screenMode = oldStyle;
        playing = false;
        inMainMenu = true;
    }

    /**
     * The add-on draws itself while it is busy (as in run's play loop); the menu only repaints
     * until it is done.
     */
    private void openAddon() {
        while (Addon.isBusy()) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(7L);
            } catch (Exception e) {}
        }
    }

    // The extra entries (15, or 29 with extraItemAlt) are offered only with isArcade; this build
    // has nothing to show there.
    private void showExtra() {
    }

    private void showExtraAlt() {
    }

    /**
     * Start-up load after the splash: texts, size table, screen class and the spinner ramp. A
     * missing text table ends the start-up; otherwise the menu state is left set.
     */
    private void loadResources() {
        loadTexts();
        if (textLoadFailed) {
            quitRequested = true;
            return;
        }
        // The screen class is measured with the base font, which initScreen has built.
        loadSizeTable();
        applyScreenClass();
        buildSpinnerWave();
        screenMode = 1;
    }

    /**
     * One-time game set-up: the per-level arrays with their reset values (the first three levels
     * open), then the options record over them. The menu tables are built with their fields.
     */
    private void initGame() {
        // run() initialises 32 levels on the first start, so there are 32 levels.
        levelCount = 32;
        earnedStars = new int[levelCount];
        finishSeconds = new int[levelCount];
        levelUnlocked = new boolean[levelCount];
        levelCompleted = new boolean[levelCount];
        // 80 board cells (8 x 10), reused by every level; at most 16 pieces of 16 cells
        cells = new Cell[80];
        drawOrder = new int[80];
        for (int i = 0; i < 80; i++) {
            cells[i] = new Cell();
        }
        maxColorGroups = 16;
        maxGroupSize = 16;
        // the soft-key bar height: the drawn (text) keys are a font height plus 10 high
        bottomMargin = fonts[baseFont].getHeight() + 10;
        // and the soft-key width (the tap areas): the widest drawn key, its label plus 10
        for (int i = 0; i < strings[14].length; i++) {
            softWidth = Math.max(softWidth, fonts[baseFont].stringWidth(strings[14][i]) + 10);
        }
        resetGameState();
        loadData((byte) 0);
        // Sound is on exactly when its saved volume is (the toggle and setMusic set both)
        soundEnabled = soundVolume > 0;
    }

    // The player is made on the first sound, as playMusicTrack does for music.
    private void initSoundPlayer() {
        prepareSound();
        SoundPlayer.init(NET_Lizard.instance);
    }

    // The menu images: soft keys first, because later panels are sized from them.
    private void loadGraphics() {
        loadSoftKeys();
        loadMenuButtons();
    }

    /**
     * One loader step: loadingBarFill is the filled bar width, loadingPercent the percentage the
     * spinner shows and loadingStepsDone the steps done (the step the low-memory guard compares).
     */
    private void advanceLoading(int steps) {
        loadingStepsDone += steps;
        if (loadingStepsDone > loadingStepCount) {
            loadingStepsDone = loadingStepCount;
        }
        loadingBarFill = loadingBarWidth * loadingStepsDone / loadingStepCount;
        loadingPercent = loadingStepsDone * 100 / loadingStepCount;
        repaint();
        serviceRepaints();
    }

    // Frees what the collector can take before the next images load.
    private void collectGarbage() {
        System.gc();
    }

    // Slides the splash pieces in from their start offsets; they reach 0 after half a second.
    private void animate(long elapsed) {
        if (splashSlideOffsets == null) {
            return;
        }
        float step = (float) (screenWidth * elapsed) / 500.0F;
        for (int i = 0; i < splashSlideOffsets.length; i++) {
            splashSlideOffsets[i] = approachValue(splashSlideOffsets[i], 0.0F, step);
        }
    }

    // Takes the canvas size again, so a turned screen is seen at the next redraw.
    private void updateScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    // The visible width; the scene (screenWidth) may be larger while panning.
    private int viewWidth() {
        return getWidth();
    }

    // The visible height; the scene (screenHeight) may be larger while panning.
    private int viewHeight() {
        return getHeight();
    }

    // soft-key slide offset of drawSoftKeys
    public static int softKeySlideY;
    // distinct levels entered in limited mode
    private int visitedCount;

    /**
     * Level-select frame update: the page slide started by a swipe or a page turn runs a screen
     * width in about 250 ms, and at least one pixel a frame.
     */
    private void updatePageScroll(long elapsed) {
        if (scrollRemaining > 0) {
            int step = (int) (scrollStep * elapsed / 250L);
            scrollRemaining -= step < 1 ? 1 : step;
        }
    }

    // the level select opens on the chosen page at rest
    private void resetPageScroll() {
        scrollRemaining = 0;
    }

    // the pointer is still down after a press that started inside the rectangle
    public static final boolean isDragging(int x, int y, int width, int height) {
        if (pressTracked && pointerActive && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
            return true;
        }
        return false;
    }

    // starts the level chosen in the level select
    private void startGame() {
        levelIndex = getSelectedLevel();
        startLevel();
    }

    private void openLevel(int level, boolean restart) {
        levelIndex = level;
        startLevel();
    }

    // a level number counted from 1 as an index counted from 0
    private static int toLevelIndex(int level) {
        return level - 1;
    }

    // a new level starts with the view unpanned
    private void resetCamera() {
        panX = 0;
        panY = 0;
    }

    // the bonus strip of the result panel shows only after a bonus of this level
    private void resetBonuses() {
        showBonus = false;
    }

    /**
     * The piece under the pointer gets the focus. With confirm, a tap on it also selects it, as
     * the 5 key does.
     */
    private void focusTouchedPiece(boolean confirm) {
        int i = pressTracked ? cellAt(touchX, touchY) : -1;
        if (i >= 0) {
            activeGroup = cellGroups[i];
            if (confirm && isTapped(getBoardLeft() + cells[i].x, getBoardTop() + cells[i].y, cellWidth, gridCellHeight)) {
                pendingAction = 53;
            }
        }
    }

    // The board cell at the screen point (x, y), or -1 where there is none.
    private int cellAt(int x, int y) {
        x -= getBoardLeft();
        y -= getBoardTop();
        for (int i = 0; i < cellCount; i++) {
            Cell cell = cells[i];
            if (!cell.removed && x >= cell.x && x < cell.x + cellWidth && y >= cell.y && y < cell.y + gridCellHeight) {
                return i;
            }
        }
        return -1;
    }

    // Input is ignored until this many ms after a level start (set by resetCounters).
    private long cooldownTime;
    // The pause menu opens on dialog 21 (set by requestPauseDialog).
    private boolean pauseDialog;
    // The held piece was picked up by the pointer and is dropped on release.
    private boolean touchDrag;
    // How long the counter banner stays up (set by startLevelIntro).
    private long introDelay;

    // One play frame of input: the pointer drag of a piece, then the pending key.
    private void processInput() {
        // Input is dropped for a moment after a level start.
        if (cooldownTime > 0L) {
            pendingAction = 0;
            return;
        }
        if (!finished) {
            // A press on a free piece picks it up; the piece follows the pointer and slides
            // along the others, and the release drops it.
            if (pressTracked && !pointerClicked) {
                int i = heldGroup < 0 ? cellAt(pressX, pressY) : -1;
                if (i >= 0) {
                    activeGroup = cellGroups[i];
                    toggleSelection();
                    touchDrag = heldGroup >= 0;
                }
                if (touchDrag) {
                    Cell first = cells[cellIndex[heldGroup][0]];
                    dragOffsetX = touchX - pressX - first.offsetX;
                    dragOffsetY = touchY - pressY - first.offsetY;
                    moveHeldGroup(heldGroup);
                }
            } else if (touchDrag) {
                touchDrag = false;
                toggleSelection();
            }
        }
        handlePendingAction();
    }

    // One play frame of game time: timer, win test, result panel, slides, particles, links, banner.
    private void update(int elapsed) {
        if (cooldownTime > 0L) {
            cooldownTime -= elapsed;
        }
        if (finished) {
            resultTicks++;
            for (int i = 0; i < maxStars; i++) {
                bounceTimers[i]--;
            }
            advanceSlideIn(elapsed);
        } else {
            elapsedMillis += elapsed;
            totalPlayTime += elapsed;
            // completeLevel(true) sets hideCursor once every pinned cell is connected.
            checkAllConnected();
            if (hideCursor) {
                unlockNextLevels();
                prepareScores();
                finished = true;
                optionIndex = 2;
                resultTicks = 0;
            }
        }
        // Slide offsets left by translateGroup ease back to the grid.
        float step = cellWidth * elapsed / 100F;
        for (int i = 0; i < cellCount; i++) {
            Cell cell = cells[i];
            cell.shiftX = approachValue(cell.shiftX, 0.0F, step);
            cell.shiftY = approachValue(cell.shiftY, 0.0F, step);
        }
        // Particles fall at their own speed and are dropped below the screen.
        for (int i = 0; i < particleCount; i++) {
            float[] p = particles[i];
            p[1] += p[3] * elapsed;
            if (p[1] > screenHeight) {
                particles[i] = particles[--particleCount];
                particles[particleCount] = p;
                i--;
            }
        }
        // Link glows count down one frame each.
        for (int i = 0; i < animCount; i++) {
            if (animStates[i][7] > 0) {
                animStates[i][7]--;
            }
        }
        // The banner slides up, stays for introDelay, then slides down and ends.
        if (bannerVisible) {
            float slide = introHeight * elapsed / 250F;
            if (introSlideIn > 0.0F) {
                introSlideIn = approachValue(introSlideIn, 0.0F, slide);
            } else if (introDelay > 0L) {
                introDelay -= elapsed;
            } else {
                introSlideOut = approachValue(introSlideOut, introHeight, slide);
                if (introSlideOut >= introHeight) {
                    bannerVisible = false;
                }
            }
        }
    }

    // Moves the group by dragOffsetX/Y, kept on the board and cut where it would run into
    // another piece (the rest of the move slides along it).
    private void moveHeldGroup(int group) {
        int[] members = cellIndex[group];
        int size = groupSizes[group];
        int maxX = (gridCols - 1) * cellWidth;
        int maxY = (gridRows - 1) * gridCellHeight;
        for (int k = 0; k < size; k++) {
            Cell cell = cells[members[k]];
            int x = cell.x + cell.offsetX + dragOffsetX;
            int y = cell.y + cell.offsetY + dragOffsetY;
            if (x < 0) {
                dragOffsetX -= x;
            }
            if (x > maxX) {
                dragOffsetX -= x - maxX;
            }
            if (y < 0) {
                dragOffsetY -= y;
            }
            if (y > maxY) {
                dragOffsetY -= y - maxY;
            }
        }
        for (int k = 0; k < size; k++) {
            Cell cell = cells[members[k]];
            int x = cell.x + cell.offsetX;
            int y = cell.y + cell.offsetY;
            updateSweepBounds(x, y, cellWidth, gridCellHeight);
            for (int i = 0; i < cellCount; i++) {
                Cell other = cells[i];
                if (cellGroups[i] != group && !other.removed) {
                    resolveCollision(x, y, cellWidth, gridCellHeight, other.x + other.offsetX, other.y + other.offsetY, cellWidth,
                            gridCellHeight, true);
                }
            }
        }
        for (int k = 0; k < size; k++) {
            Cell cell = cells[members[k]];
            cell.offsetX += dragOffsetX;
            cell.offsetY += dragOffsetY;
        }
    }

    // Sets the height of every cell of the group (lifted when picked up, reset when linked).
    private void setGroupHeight(int group, int height) {
        for (int k = groupSizes[group] - 1; k >= 0; k--) {
            cells[cellIndex[group][k]].height = height;
        }
    }

    // The consumable can be used while the counter lasts and the focused piece may be removed.
    private boolean hasHintAvailable() {
        return hintCount > 0 && canRemoveActiveGroup();
    }

    // Kind of the bonus message: 2 the first time, 3 later (read as indentLevel by the text code).
    private void setBonusMessageKind(int kind) {
        indentLevel = kind;
    }

    // The footer holds the page dots, one dot frame wide; without their images it takes no room.
    private void measureFooter() {
        footerHeight = 0;
        if (pageDotImages != null && pageDotImages[0] != null) {
            footerHeight = dotFrame[0];
        }
    }

    // Builds the frame table of the block images once the default ones are loaded: each image is a
    // sheet of 4 x 4 equal frames, one per neighbour shape, drawn without an offset.
    private void buildFrameRects(boolean offset) {
        int w = cursorImages[0].getWidth() >> 2;
        int h = cursorImages[0].getHeight() >> 2;
        frameRects = new int[16][];
        for (int n = 0; n < 16; n++) {
            frameRects[n] = new int[] {(n & 3) * w, (n >> 2) * h, w, h, 0, 0};
        }
    }

    // The menu items take their taps in their own drawing code. A drag needs the pointer x,
    // and on the pass of its release the carousel commits it in whole steps.
    private void processPointer(int x, int y) {
        dragX = x;
        applyScroll = pointerJustReleased;
        if (applyScroll) {
            pointerActive = false;
        }
    }
}
