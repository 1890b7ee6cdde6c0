import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	private Cell[] cells;
	private int sweepHeight;
	private int sweepWidth;
	private int sweepX;
	private int sweepY;
	public static int tileHeight;
	public static int tileWidth;
	public static boolean initialized;
	public static boolean soundOn;
	public static boolean musicOn;
	public static byte menuFont;
	public static byte defaultFont;
	public static int tickCount;
	public static boolean exitRequested;
	public static boolean vibrationSupported = false;
	public static boolean loadFailed;
	public static final int[] keyCodes;
	public static final int[] keyActions;
	public static final int[] softKeyCodes;
	public static String platformName;
	private int velocityX;
	private int velocityY;
	private int cellCount;
	private int[] groupSizes;
	public static int slotsPerPage;
	public static int unlockedLevels;
	public static int score;
	public static int bestScore;
	public static boolean pointerDown;
	public static int timeLeft;
	public static boolean cheatsEnabled;
	private static boolean pointerDragged;
	public static boolean showingDialog;
	public static boolean loading;
	private boolean menuScrollable;
	public static boolean inputLocked;
	public static boolean levelComplete;
	public static boolean gameOver;
	public static boolean paused;
	private boolean smallHeapGame;
	private boolean smallHeapMenu;
	private boolean smallHeapLevelSelect;
	private Image[] menuImages;
	private int[] cellIds;
	public static boolean touchMode;
	public static boolean repaintPending;
	private int currentLayout;
	public static int textPadding;
	public static boolean hintsEnabled;
	private int menuHeaderHeight;
	public static boolean effectsEnabled;
	public static Font2[] fonts;
	private Image backgroundImage;
	private int[][] groupMembers;
	private static int screenHeight;
	public int[] levelStars;
	public static long lastTickTime;
	private int draggedCellId;
	public static int[] levelTimes;
	public static int[] levelMoves;
	private int smallHeapGameIter;
	private int smallHeapMenuIter;
	private int smallHeapLevelSelectIter;
	public static int pendingAction;
	public static int[] cheatKeyBuffer;
	public static boolean levelLoaded;
	public int[] keypadKeys;
	public static int maxLevel;
	public Image[] buttonImages;
	public static int frameCounter;
	public static int idleTicks;
	private boolean[] levelUnlocked;
	public int selectedWorld;
	public static boolean saveAvailable;
	public static int scrollOffset;
	public static int[] starThresholds;
	public static long startTime;
	public static int elapsedSeconds;
	public static boolean timerRunning;
	public static int moveCount;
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
	public static int levelCount;
	public static int pageCount;
	private int helpPageCount;
	public static boolean appHidden;
	private Image frameImage;
	private float slideY;
	private float slideX;
	public static boolean dragCancelled;
	private Image[] tileImages;
	public static byte gameState;
	public static byte loadingState;
	public static boolean pointerActive;
	public static boolean pointerPressed;
	public static boolean pointerReleased;
	private int previousLayout;
	public Image[] iconImages;
	public static boolean pointerClicked;
	public static int shakeAmplitude;
	public static int shakeAngle;
	public static int shakeDirection;
	public static int shakeOffsetX;
	public static int shakeOffsetY;
	private int collidedCellId;
	private int blockingCellId;
	private int gridColumns;
	private int gridRows;
	public static int slotWidth;
	public static int slotHeight;
	public Image[] digitImages;
	public static int slotSpacingY;
	public static int slotSpacingX;
	public static int pageIndex;
	public static int gridWidth;
	public static int gridHeight;
	private int groupChangeTimer;
	public static int selectedSlot;
	private int currentGroup;
	private int lastGroup;
	private int pageScrollDirection;
	private int pageScrollDuration;
	private int pageScrollTimer;
	private int[][] layouts;
	public static int pointerOffsetY;
	private Image[] effectImages;
	private int[] drawOrder;
	public static boolean inGame;
	public static int startupStage;
	public static Image[] sharedImages;
	private int[][] tileMap;
	public static int helpPage;
	private int helpScrollDirection;
	private int helpScrollDuration;
	private int helpScrollTimer;
	public static String[][] texts;
	public static long pressTime;
	public static long releaseTime;
	public int flyDeviceState;
	public int alphaSupportState;
	public static boolean vibrateSelect;
	public static boolean vibrateHit;
	public static boolean vibrateTouch;
	public static boolean vibrateLong;
	public static boolean vibrationEnabled;
	private byte[][] menus;
	private int menuHeight;
	private byte menuScroll;
	private int menuAreaHeight;
	private byte currentMenu;
	private byte menuSelection;
	private byte visibleItems;
	private byte fittingItems;
	private int itemSpacing;
	private int itemHeight;
	private String[] menuStrings;
	private int maxItemWidth;
	private int menuCenterOffset;
	private int menuX;
	private int menuY;
	private int menuTop;
	private static int screenWidth;
	private static int keypadCellWidth;
	public static int pointerX;
	public static int pressX;
	public static int pointerY;
	public static int pressY;

	/**
	 * Scans outward from the start cell along one axis, in one direction or both. A non-removed
	 * cell found before the last step blocks the path and is stored in collidedCellId. A cell on
	 * the last step only sets blockingCellId, and only if it is still negative.
	 */
	private boolean isPathBlocked(int startX, int startY, int axis, int directions, int length) {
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
					// The dragged cell never blocks its own path, and removed cells are ignored.
					if (cellIds[index] == draggedCellId || (cell = cells[index]).removed || cell.gridX != x || cell.gridY != y) {
						index++;
						continue;
					}
					// the last step only records a neighbour, earlier steps block the path
					if (step == length - 1) {
						if (blockingCellId < 0) {
							blockingCellId = cellIds[index];
						}
					} else {
						blocked = true;
						collidedCellId = cellIds[index];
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
				boolean same;
				if (same = charsMatch(text.charAt(pos), pattern.charAt(matched), ignoreCase)) {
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
	 * Moves the level-select cursor. Slots are numbered column by column, so a vertical move adds
	 * or subtracts gridRows and a horizontal move changes the slot by 1. Input is ignored while
	 * the page scroll animation runs.
	 */
	private final void moveLevelCursor(int dx, int dy) {
		if (pageScrollTimer > 0) {
			return;
		}
		if (dy != 0) {
			for (int step = 0; step != dy; step += dy > 0 ? 1 : -1) {
				selectedSlot += dy > 0 ? gridRows : -gridRows;
				// A vertical move that would leave the page is undone and stops there, so the
				// cursor stays on the current page.
				if (selectedSlot < 0) {
					selectedSlot += gridRows;
					break;
				}
				if (selectedSlot >= slotsPerPage) {
					selectedSlot -= gridRows;
					break;
				}
			}
		}
		if (dx != 0) {
			int edgeSlot;
			// edgeSlot % gridRows is 0 on the first row when moving left, and on the last row when
			// moving right. For example, with gridRows 3, slot 5 moving right gives 5 - 2 = 3, and
			// 3 % 3 is 0.
			int atEdge = (edgeSlot = dx < 0 ? selectedSlot : selectedSlot - (gridRows - 1)) % gridRows == 0 ? 1 : 0;
			boolean canMove = true;
			// moving past the edge of a page turns the page
			if (atEdge != 0) {
				canMove = changePage(dx);
			}
			if (canMove) {
				selectedSlot += dx;
			}
		}
		// On a partly filled last page, the cursor is clamped to the last existing level.
		int pageStart = pageIndex * slotsPerPage;
		if (selectedSlot >= levelCount - pageStart) {
			selectedSlot = levelCount - pageStart - 1;
		}
	}

	/**
	 * Returns false at the first or last page. Otherwise it starts the slide animation and shifts
	 * selectedSlot by one column so that the following +dx lands on the matching slot of the new
	 * page.
	 */
	private final boolean changePage(int direction) {
		if (direction < 0 && pageIndex <= 0) {
			return false;
		}
		if (direction > 0 && pageIndex >= pageCount - 1) {
			return false;
		}
		pageIndex += direction;
		selectedSlot -= gridRows * direction;
		pageScrollTimer = pageScrollDuration;
		pageScrollDirection = -direction;
		return true;
	}

	/**
	 * Unloading order matters: every image reference is dropped before releaseResources so that
	 * memory can be reclaimed before the level-select assets load. Each step advances the progress
	 * bar by one of its 11 units.
	 */
	private void loadLevelSelect() {
		tileImages = null;
		backgroundImage = null;
		sharedImages = null;
		menuImages = null;
		buttonImages = null;
		logoImage = null;
		digitImages = null;
		frameImage = null;
		iconImages = null;
		effectImages = null;
		releaseResources();
		loading = true;
		loadingState = 6;
		gameState = 5;
		// The page slide lasts as many timer units as the screen is wide.
		pageScrollDuration = screenWidth;
		// groupChangeTimer runs only when the group differs from the one last shown.
		currentGroup = getCurrentGroup();
		if (currentGroup != lastGroup) {
			groupChangeTimer = 30;
			lastGroup = currentGroup;
		}
		initProgressBar(11, 0, screenHeight - 2, screenWidth, 2, texts[0][6]);
		advanceLoading(1);
		loadSaveData(true);
		advanceLoading(1);
		loadLevelProgress();
		advanceLoading(1);
		loadLevelSelectGraphics();
		advanceLoading(1);
		setupScreen(6, 0);
		advanceLoading(1);
		loadCommonResources();
		advanceLoading(1);
		initLevelSelect();
		advanceLoading(1);
		loadSprites();
		advanceLoading(1);
		prepareCanvas(true, true);
		advanceLoading(1);
		initControls();
		advanceLoading(1);
		enterState(6, false);
		advanceLoading(1);
		gameState = 6;
		loadingState = -1;
		finishLoading();
		loading = false;
	}

	/**
	 * Shows the lines of texts[8] joined by CRLF in a window half the screen high and vertically
	 * centred. It blocks until a key is pressed, then restores the previous state.
	 */
	private final void showInfoText() {
		byte previousState = gameState;
		showingDialog = true;
		gameState = 10;
		int width = screenWidth - 0;
		int height = screenHeight >> 1;
		int top = screenHeight - height >> 1;
		int lineCount = texts[8].length;
		String text = "";
		for (int line = 0; line < lineCount; line++) {
			String withBreak = new StringBuffer().append(text).append(line == 0 ? "" : "\r\n").toString();
			text = new StringBuffer().append(withBreak).append(texts[8][line]).toString();
		}
		showTextWindow(text, 0, top, width, height, false, true, false, 128, false);
		repaintNow();
		waitForKey();
		gameState = previousState;
		showingDialog = false;
	}

	private void setGroupState(int group, int state) {
		// A negative state means no change.
		if (state < 0) {
			return;
		}
		for (int member = 0; member < groupSizes[group]; member++) {
			Cell cell;
			(cell = cells[groupMembers[group][member]]).state = state;
		}
	}

	// bounding box of a rectangle together with its movement for this step
	private void updateSweepBounds(int x, int y, int width, int height) {
		sweepX = velocityX > 0 ? x : x + velocityX;
		sweepY = velocityY > 0 ? y : y + velocityY;
		sweepWidth = velocityX > 0 ? velocityX + width : width - velocityX;
		sweepHeight = velocityY > 0 ? velocityY + height : height - velocityY;
	}

	/**
	 * Uses defaultFont when the menu or default font slot has not been loaded.
	 */
	private static int fallbackFont(int font) {
		if ((font == menuFont || font == defaultFont) && fonts[font] == null) {
			font = defaultFont;
		}
		return font;
	}

	private void updateGridWidth() {
		// Total width of the slot grid, with no spacing after the last column. For example, 3
		// columns of width 40 with spacing 8 give 48*3-8 = 136.
		gridWidth = (slotWidth + slotSpacingX) * gridColumns - slotSpacingX;
	}

	private void updateGridHeight() {
		gridHeight = (slotHeight + slotSpacingY) * gridRows - slotSpacingY;
	}

	private static void updateShake() {
		// sinTable holds values with 16 fractional bits, so the shift scales the amplitude by the
		// sine. Directions 0 and 1 shake vertically, 2 and 3 horizontally.
		int offset = shakeAmplitude * Utils.sinTable[shakeAngle] >> 16;
		switch (shakeDirection) {
			case 0:
			case 1:
				shakeOffsetX = 0;
				shakeOffsetY = offset;
				return;
			case 2:
			case 3:
				shakeOffsetX = offset;
				shakeOffsetY = 0;
				break;
			default:
				break;
		}
	}

	private void pickRandomLayout() {
		// Utils.random is given an inclusive upper bound here, so every layout can be picked.
		currentLayout = Utils.random(0, layouts.length - 1);
		// never pick the same layout twice in a row
		if (currentLayout == previousLayout) {
			currentLayout++;
			if (currentLayout >= layouts.length) {
				currentLayout = 0;
			}
		}
		previousLayout = currentLayout;
	}

	/**
	 * Records the frame at which a low-memory load was detected for the game, the menu or
	 * level-select state.
	 */
	private final void logLowMemory() {
		if (loadingState == 2) {
			smallHeapGame = true;
			smallHeapGameIter = frameCounter;
			System.out.println(new StringBuffer().append("small_heap_game iter=").append(smallHeapGameIter).toString());
		}
		if (loadingState == 1) {
			smallHeapMenu = true;
			smallHeapMenuIter = frameCounter;
			System.out.println(new StringBuffer().append("small_heap_menu iter=").append(smallHeapMenuIter).toString());
		}
		if (loadingState == 6) {
			smallHeapLevelSelect = true;
			smallHeapLevelSelectIter = frameCounter;
			System.out.println(new StringBuffer().append("small_heap_sellev iter=").append(smallHeapLevelSelectIter).toString());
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
		appHidden = false;
		if (startupStage == 1) {
			startupStage++;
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
				if (cells[drawOrder[i]].top + cells[drawOrder[i]].height > cells[drawOrder[i + 1]].top + cells[drawOrder[i + 1]].height) {
					int tmp = drawOrder[i];
					drawOrder[i] = drawOrder[i + 1];
					drawOrder[i + 1] = tmp;
					swapped = 1;
				}
			}
		}
	}

	private void openLevelIfValid(int level) {
		if (level >= maxLevel) {
			return;
		}
		openLevel(level, false);
	}

	private static void stopSound() {
		SoundPlayer.stop();
	}

	private static void pauseSound() {
		SoundPlayer.pause();
	}

	public final void selectLevel(int level) {
		if (inputLocked) {
			return;
		}
		openLevelIfValid(level);
	}

	private final void scrollHelp(int direction) {
		if (helpScrollTimer > 0) {
			return;
		}
		changeHelpPage(direction);
	}

	private final boolean changeHelpPage(int direction) {
		if (direction < 0 && helpPage <= 0) {
			return false;
		}
		if (direction > 0 && helpPage >= helpPageCount - 1) {
			return false;
		}
		helpPage += direction;
		helpScrollTimer = helpScrollDuration;
		helpScrollDirection = -direction;
		return true;
	}

	/**
	 * Loads the game with a progress bar of 10 units. The help scroll duration is set after
	 * startGame so the screen width is final.
	 */
	private void loadGame() {
		tileImages = null;
		backgroundImage = null;
		iconImages = null;
		effectImages = null;
		releaseResources();
		loading = true;
		loadingState = 9;
		gameState = 5;
		initProgressBar(10, 0, screenHeight - 2, screenWidth, 2, texts[0][6]);
		advanceLoading(1);
		resetGame();
		loadLevel();
		advanceLoading(1);
		loadGameGraphics();
		advanceLoading(1);
		loadSprites();
		advanceLoading(1);
		prepareCanvas(true, true);
		advanceLoading(1);
		initControls();
		advanceLoading(1);
		setupScreen(9, 0);
		advanceLoading(1);
		enterState(9, false);
		advanceLoading(1);
		loadCommonResources();
		advanceLoading(1);
		startGame();
		helpScrollDuration = screenWidth;
		advanceLoading(1);
		gameState = 9;
		loadingState = -1;
		finishLoading();
		loading = false;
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
			if (velocityX == 0 && velocityY == 0) {
				return false;
			}
			float hitTime;
			if ((hitTime = sweepTest(x, y, width, height, otherX, otherY, otherWidth, otherHeight, velocityX, velocityY,
					shrink)) < 1.0F) {
				float remaining = 1.0F - hitTime;
				float moveX = velocityX * hitTime;
				float moveY = velocityY * hitTime;
				// the rest of the motion slides along the surface that was hit
				float slide = (velocityX * slideX + velocityY * slideY) * remaining;
				velocityX = (int) (moveX + slide * slideX);
				velocityY = (int) (moveY + slide * slideY);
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
			int insetX = tileWidth >> 3;
			int insetY = tileHeight >> 3;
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
				BaseCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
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
		if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
			return true;
		}
		return false;
	}

	// a short tap that started and ended inside the rectangle
	public static final boolean isTapped(int x, int y, int width, int height) {
		// A tap must start and end inside the rect, move at most 10 pixels on each axis, and last
		// no more than 410 ms.
		if (pointerReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
				&& pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
				&& Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
			return true;
		}
		return false;
	}

	public static final boolean isPressedIn(int x, int y, int width, int height) {
		if (pointerDown && pointerPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
			return true;
		}
		return false;
	}

	/**
	 * A drag without a preceding press is treated as a press. pointerOffsetY shifts the y
	 * coordinate and is adjusted so that pointerY stays within 0..screenHeight-1.
	 */
	private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
		if (dragged && !pointerActive) {
			pressed = true;
		}
		pointerX = x;
		pointerY = y + pointerOffsetY;
		if (pointerY < 0) {
			pointerOffsetY += -pointerY;
			pointerY = y + pointerOffsetY;
		}
		pointerDragged = false;
		try {
			int maxY;
			if ((maxY = screenHeight - 1) > 0 && pointerY > maxY) {
				pointerOffsetY -= pointerY - maxY;
				pointerY = y + pointerOffsetY;
			}
		} catch (Exception e) {}
		if (pressed || dragged) {
			pointerActive = true;
			if (pressed) {
				pointerDown = true;
				dragCancelled = false;
				pointerClicked = false;
				pointerPressed = true;
			}
			if (pressed) {
				pressX = pointerX;
				pressY = pointerY;
				pressTime = System.currentTimeMillis();
			}
			if (pressed) {
				try {
					vibrateTouch = true;
				} catch (Exception e) {}
				appHidden = false;
				onUserActivity();
			}
		}
		if (released) {
			pointerReleased = true;
			releaseTime = System.currentTimeMillis();
			// A cancelled drag releases the pointer without registering a click.
			if (dragCancelled) {
				pointerDown = false;
				return;
			}
			pointerClicked = true;
		}
	}

	// the screen is split into a 3x4 keypad whose presses feed the cheat buffer
	private void handleCheatKeypad() {
		if (!cheatsEnabled) {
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
					for (int i = 0; i < cheatKeyBuffer.length - 1; i++) {
						cheatKeyBuffer[i] = cheatKeyBuffer[i + 1];
					}
					cheatKeyBuffer[cheatKeyBuffer.length - 1] = keypadKeys[key];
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
		if (!vibrationSupported) {
			return;
		}
		// Priority: long is 130 ms, over select at 77 ms, over the default 36 ms. All flags are
		// cleared even when vibration is off.
		if (vibrateTouch || vibrateHit || vibrateSelect || vibrateLong) {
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
			vibrateTouch = false;
		}
	}

	private static void cancelVibration() {
		if (vibrationEnabled) {
			SoundPlayer.stopVibration();
		}
	}

	private final void layoutMenu() {
		fittingItems = 0;
		menuScroll = 0;
		int usedHeight = -itemSpacing;
		int rowHeight = itemHeight + itemSpacing;
		byte itemCount = menus[currentMenu][2];
		int areaHeight = this.menuAreaHeight;
		int count = 0;
		// Counts how many items fit. usedHeight starts at -itemSpacing so that the last row adds
		// no trailing gap.
		while (usedHeight + rowHeight <= areaHeight && count < itemCount) {
			count++;
			usedHeight += rowHeight;
			fittingItems++;
		}
		visibleItems = fittingItems;
		menuY = menuTop + (areaHeight - usedHeight >> 1);
		menuHeight = usedHeight;
		if (hasMenuHeader()) {
			menuY = screenHeight - (menuHeight + menuHeaderHeight) >> 1;
		} else {
			menuHeaderHeight = 0;
		}
		// Scrolls so that the selected item is the last visible one.
		if (menuSelection >= visibleItems) {
			menuScroll = (byte) (menuSelection - visibleItems + 1);
		}
		if (itemCount > visibleItems) {
			menuScrollable = true;
			return;
		}
		menuScrollable = false;
	}

	private final void drawMenuItem(Graphics graphics, int x, int y, int width, byte item, boolean selected) {
		byte label = getItemLabel(item);
		String text = menuStrings[label];
		int font = resolveFontIndex((int) menuFont);
		int padding = textPadding;
		int maxWidth = this.maxItemWidth;
		int itemWidth;
		// The item width is the text width plus padding on both sides, capped at maxItemWidth.
		if ((itemWidth = fonts[font].stringWidth(text) + (padding << 1)) > maxWidth) {
			itemWidth = maxWidth;
		}
		int height = this.itemHeight;
		drawItemBackground(graphics, menuX + menuCenterOffset, y + (this.itemHeight >> 1), itemWidth, height, selected);
		if (label >= 0) {
			Utils.drawText(graphics, fonts[font], text, screenWidth - itemWidth >> 1, y, itemWidth, this.itemHeight, selected,
					menuX + menuCenterOffset, y + (this.itemHeight >> 1), 3);
		}
		if (isTapped(x, y, width, this.itemHeight)) {
			this.menuSelection = item;
			if (isToggleItem(this.menuSelection)) {
				// the right half of a toggle item steps forward, the left half back
				if (pressX >= menuX + menuCenterOffset) {
					pendingAction = 54;
					vibrateSelect = true;
					return;
				}
				// Tapping the left half opens action 52 in game and 54 otherwise.
				if (inGame) {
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
	 * An entry index at or beyond menus.length stores a negated label directly. Otherwise type 2
	 * entries pick the label for their current value, and types 1 and 3 use field 1.
	 */
	private final byte getItemLabel(byte item) {
		byte entry = menus[currentMenu][item + 4];
		byte label = -1;
		if (menus.length <= entry) {
			return (byte) -entry;
		}
		switch (menus[entry][0]) {
			case 1:
				label = menus[entry][1];
				break;
			case 2:
				label = menus[entry][menus[entry][2] + 4];
				break;
			case 3:
				label = menus[entry][1];
				break;
			default:
				break;
		}
		return label;
	}
}
