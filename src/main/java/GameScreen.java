import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {

	private Cell[] cells;
	public static int cellHalfHeight;
	public static int cellHalfWidth;
	public static int cellHeight2;
	public static int cellWidth;
	public static boolean advanced;
	public static boolean firstRun;
	public static boolean demoMode;
	public static boolean isPaused;
	public static boolean showFps;
	public static boolean smallScreen;
	public static byte titleFont;
	public static byte textFont;
	public static byte baseFont;
	public static int gridRows;
	public static int gridOffsetX;
	public static int gridCols;
	public static int gridOffsetY;
	public static boolean keyLocked;

	public static boolean running = true;

	public static boolean pointerSupported;

	public static boolean isReady = false;
	public static boolean isArcade;
	public static final int[] blockXOffsets;

	public static final int[] digitPrefixKey;
	public static final int[] blockYOffsets;

	public static final int[] edgeSlots;
	public static final int[] guideSlots;
	public static final int[] hintSlots;
	public static final int[] dictKey;
	public static final int[] jumpSlots;
	private int cellCount;
	private int colorCount;
	private int[] groupSizes;
	private int levelNumber;
	public static int linesPerPage;

	private int linkStride;

	private int particleCount;

	public static int selectedIndex;

	private int animCount;

	private int linkSlot;

	public static boolean autoMode;

	private int moveCount;

	private int changeCount;

	private int timeLeft;

	public static int lastIndex;

	public static int arrowFrameWidth;
	public static boolean cheatEnabled;
	private boolean busy;

	public static boolean isSwitchOn;

	private boolean showBonus;

	private boolean hasNextOption;

	public static boolean gameOver;

	public static boolean fixedLayout;

	private boolean isTimedMode;

	public static boolean hasPointer;

	public static boolean hintsEnabled;

	private boolean isCleared;

	private boolean isResolving;

	public static boolean memoryLow;

	private Image[] cursorImages;

	private int[] cellRows2;

	public static int[] scoreTable;

	public static boolean exitRequested;

	private int frameCounter;

	private Image[] blockImages;

	public static int comboCount;

	public static Font2[] fonts;
	private Image backImage;

	private int[][] cellIndex;

	public static String statusText;

	private static int screenHeight;

	public int[] cellsA;

	public int[] cellsB;
	private int moveCount2;

	private int activeRowIndex;

	private int activeGroup;

	public static int pendingAction;

	public static int[] cheatKeys;

	public static boolean debugFlag;
	public static boolean isCancelled;

	public Image[] iconImages;

	public static int messageType;

	public static boolean hasMessage;

	public static int messageStep;

	public static int bannerState;

	public static int messageFrame;

	public static int messageTick;

	public static String messageText;

	public static int messageFrames;

	public static int messageX;

	public static int messageY;

	private boolean[] isCellLocked;

	private boolean[] disabledFlags;

	public static byte cheatState;

	public static boolean[] buttonStates;

	public int selectedSlot;

	public int scrollOffset;

	public static boolean isSoundOn;

	public static boolean bonusFlag;

	public static String[] labels;

	public static int[] levelScores;

	public static int saveCount;

	public static int cellTotal;

	public static int levelCount;

	public static int pageTotal;

	public static boolean dead;

	private static byte[][] saveData;
	private Image backgroundImage2;

	public static byte buttonStyle;

	public static boolean applyScroll;

	private int lastGroupKey;

	public static int highScore;

	public static int currentPage;

	public static int pageLine;

	private int scrollRemaining;

	private int animTick;

	private static long frameDelay;

	public static boolean isMusicOn;

	public static int menuIndex;

	public static boolean debugView;

	public static Image[] panelImages2;

	private Image[] bgImages;
	private Image bgImage;
	private int[][] tileMap;
	private int delayTicks;
	private long sessionTime;
	private long bestTime;
	private long currentTime;
	private static long endTime;
	private static long startClock;
	public static boolean isLinked;
	public static boolean isBonusOn;
	private byte[][] actionMatrix;
	private boolean isMirrored;
	private byte currentLevel;
	private byte currentColumn;
	private static int screenWidth;
	private int[][] animStates;
	private Image[] glowImages;

	/**
	 * Runs until a confirm or back key ends it. Before the loop, the combo count is split into a
	 * page and a line: with linesPerPage 5 and comboCount 12, page 2 and line 2 are chosen. If
	 * comboCount reaches pageTotal * linesPerPage, no page is set.
	 */
	private void runGameLoop() {
		byte savedStyle = buttonStyle;
		reloadAssets();
		int comboLeft = comboCount;
		for (int row = 0; row < pageTotal; row++) {
			if (comboLeft < linesPerPage) {
				currentPage = row;
				pageLine = comboLeft;
				break;
			}
			comboLeft -= linesPerPage;
		}
		resetBorders();
		animTick = toFixed(screenHeight >> 2);
		int keepRunning = 1;
		pendingAction = 0;
		long lastTick = System.currentTimeMillis();
		while (keepRunning != 0) {
			long nowTick;
			long elapsed = (nowTick = System.currentTimeMillis()) - lastTick;
			lastTick = nowTick;
			try {
				updateShake(elapsed);
				flushFrame();
				switch (pendingAction) {
				case 1:
				case 50:
					moveSelection(0, -1);
					pendingAction = 0;
					break;
				case 2:
				case 52:
					// Left and right keep pendingAction after they act, so holding the key repeats
					// the move each time the idle check passes. Up, down and the diagonals clear
					// it and move once per press.
					if (!isIdleTimeout()) {
						break;
					}
					moveSelection(-1, 0);
					break;
				case 5:
				case 54:
					if (!isIdleTimeout()) {
						break;
					}
					moveSelection(1, 0);
					break;
				case 6:
				case 56:
					moveSelection(0, 1);
					pendingAction = 0;
					break;
				case 20:
				case 21:
				case 42:
				case 53:
					// Confirm is ignored while a scroll is still running. A disabled entry is
					// accepted only when advanced is set.
					if (scrollRemaining > 0) {
						pendingAction = 0;
						break;
					}
					int index = calcBonusTotal();
					if (!disabledFlags[index]) {
						if (!advanced) {
							pendingAction = 0;
							break;
						}
					}
					setScore(6);
					handleKey(pendingAction);
					hasNextOption = false;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 22:
				case 35:
					handleKey(pendingAction);
					hasNextOption = true;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 49:
					moveSelection(-1, -1);
					pendingAction = 0;
					break;
				case 51:
					moveSelection(1, -1);
					pendingAction = 0;
					break;
				case 55:
					moveSelection(-1, 1);
					pendingAction = 0;
					break;
				case 57:
					moveSelection(1, 1);
					pendingAction = 0;
					break;
				default:
					break;
				}
				// Exceptions, including interrupts from sleep, are swallowed so that one bad frame
				// never ends the loop.
				debugFlag = true;
				if (isCancelled) {
					pendingAction = 0;
					isCancelled = false;
				}
				if (applyScroll) {
					pendingAction = 0;
				}
				Thread.sleep(frameDelay);
			} catch (Exception ignored) {
			}
		}
		clearImages();
		if (hasNextOption) {
			loadPulse();
		}
		// Both loops save buttonStyle on entry and restore it on exit, because the screens they
		// drive change it.
		buttonStyle = savedStyle;
	}

	// Shows the splash image for about a second; false when there is none.
	private final boolean showSplash() {
		buttonStyle = 4;
		setLoading(true);
		setMode(4, true);
		prepareScreen(10);
		if (backgroundImage2 != null) {
			startClock = System.currentTimeMillis();
			long lastTick = System.currentTimeMillis();
			do {
				long nowTick;
				long elapsed = (nowTick = System.currentTimeMillis()) - lastTick;
				lastTick = nowTick;
				flushFrame();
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
	 * Left and right move the column at once. Confirm waits until delayTicks has fallen to zero.
	 * It drops by an eighth of the screen width per frame, and by at least 1, so the wait also
	 * ends on narrow screens.
	 */
	private void runTimedLoop() {
		byte savedStyle = buttonStyle;
		reloadAssets();
		clearSaveCount();
		int keepRunning = 1;
		pendingAction = 0;
		System.currentTimeMillis();
		while (keepRunning != 0) {
			System.currentTimeMillis();
			try {
				if (delayTicks > 0) {
					int step;
					if ((step = screenWidth >> 3) < 1) {
						step = 1;
					}
					delayTicks -= step;
				}
				flushFrame();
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
					if (delayTicks > 0) {
						pendingAction = 0;
						break;
					}
					handleKey(pendingAction);
					isTimedMode = false;
					keepRunning = 0;
					pendingAction = 0;
					break;
				case 22:
				case 35:
					handleKey(pendingAction);
					isTimedMode = true;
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
		if (isTimedMode) {
			loadPulse();
		}
		buttonStyle = savedStyle;
	}

	private final void checkPointerEvents() {
		if (pointerSupported) {
			pointerSupported = hasPointerEvents();
		}
		hasPointer = pointerSupported;
	}

	private void setMusic(boolean on) {
		isMusicOn = on;
		if (on) {
			menuIndex = 100;
		} else {
			menuIndex = 0;
		}
		setMenuState(menuIndex);
		isCleared = false;
		flushFrame();
		buttonStyle = 0;
	}

	private void bumpTick() {
		levelNumber++;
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

	private void updateChangeCount() {
		if (activeRowIndex != lastGroupKey) {
			moveCount2++;
			changeCount++;
		}
		lastGroupKey = activeRowIndex;
	}

	private void resolveCollisions(int group) {
		int[] groupCells = cellIndex[group];
		int size = groupSizes[group];
		isResolving = true;
		for (int k = 0; k < size; k++) {
			int a = groupCells[k];
			Cell ca;
			if ((ca = cells[a]).offsetX == 0) {
				if (ca.offsetY == 0) {
					if (ca.placed) {
						for (int b = 0; b < cellCount; b++) {
							Cell cb;
							if ((cb = cells[b]).offsetX == 0) {
								if (cb.offsetY == 0) {
									if (cb.placed) {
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

	private boolean isGroupFree() {
		Cell first;
		if ((first = cells[cellIndex[activeGroup][0]]).placed || first.locked) {
			return false;
		}
		return true;
	}

	/**
	 * Records the chosen column on the current row of actionMatrix and follows its link. Rows of
	 * kind 2 are toggles: column 2 cycles from 0 to column 1 minus 1, and a zero in column 3
	 * blocks the change. Returns true only when one of the listed rows applied a setting.
	 */
	private final boolean advanceTrack() {
		boolean handled = false;
		actionMatrix[currentLevel][3] = currentColumn;
		byte next = actionMatrix[currentLevel][currentColumn + 4];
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
			// Which row controls music depends on isMirrored. A toggle value of 0 means on.
			if ((next == 1 && isMirrored) || (next == 8 && !isMirrored)) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					isMusicOn = true;
					menuIndex = 100;
				} else {
					isMusicOn = false;
					menuIndex = 0;
					initCounters();
				}
				setMenuState(menuIndex);
				if (menuIndex > 0) {
					if (Audio.player == null) {
						initDefaults();
					}
					if (dead) {
						playRandomEffect();
					} else {
						Util.playSound(0, 2);
					}
				} else {
					initCounters();
				}
			}
			if ((next == 9 && dead) || (next == 18 && exitRequested)) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					isBonusOn = true;
					awardBonus();
				} else {
					isBonusOn = false;
				}
			}
			if (next == 33 && dead) {
				handled = true;
				if (actionMatrix[next][2] == 0) {
					isSwitchOn = false;
					initCounters();
				} else {
					isSwitchOn = true;
					playRandomEffect();
				}
			}
			if (next == 32 && dead) {
				handled = true;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	// Keys '#', then one of '2', '7', '8', '9', then '5' in the fifth slot switch on a cheat.
	private static boolean checkCheatCode() {
		if (!cheatEnabled) {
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
						buttonStates[cheatState - 10] = true;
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
	 * Marks every placed cell 4-connected to the start with mark 1. Empty grid squares hold -1 and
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

	// Flood-fills the placed cells and reacts once they all form one connected area.
	private void checkAllConnected() {
		// This runs only while no row is active, that is, when activeRowIndex is negative.
		if (activeRowIndex >= 0) {
			return;
		}
		int[][] grid = new int[gridRows][gridCols];
		for (int r = 0; r < gridRows; r++) {
			for (int c2 = 0; c2 < gridCols; c2++) {
				grid[r][c2] = -1;
			}
		}
		int startCol = 0;
		int startRow = 0;
		for (int i = 0; i < cellCount; i++) {
			Cell cell;
			(cell = cells[i]).mark = -1;
			if (cell.placed) {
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
		updateSound(true);
	}

	private final void updateHighScore() {
		if (!hintsEnabled) {
			return;
		}
		saveState((byte) 1);
		frameCounter++;
		// The state is saved on every call, but the score total is recomputed only on every fifth
		// call.
		if (frameCounter % 5 != 0) {
			return;
		}
		int total = sumPieceSizes();
		if (highScore < total) {
			highScore = total;
			if (isArcade) {
				persistScore();
				if (gameOver) {
					// Repeats while Records.status stays at 1.
					do {
						processDictEntry();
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
		while (Util.abs(dy) > cellHeight2 >> 1) {
			if (dy > 0) {
				stepY++;
				offY += cellHeight2;
				dy -= cellHeight2;
				continue;
			} else {
				stepY--;
				offY -= cellHeight2;
				dy += cellHeight2;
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
			same.posX += offX;
			same.posY += offY;
			same.offsetY = 0;
			same.offsetX = 0;
		}
		// Links are checked only after the cells have their final row and column.
		resolveCollisions(group);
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

	private static void initOptions() {
		fonts = new Font2[1];
		for (int i = 0; i < 1; i++) {
			fonts[0] = Font2.create(Integer.toString(0), Integer.toString(0));
		}
	}

	private static void showMessage(int type, int x, int y, int frame, int step, String text) {
		messageType = type;
		messageFrame = 0;
		bannerState = 0;
		messageText = text;
		messageX = x;
		messageY = y;
		messageFrames = frame;
		messageStep = step;
		hasMessage = true;
		messageFrame = 0;
		messageTick = 0;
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

	private boolean checkCell(int index, int kind) {
		if (isBusy()) {
			return false;
		} else {
			if (panelImages2 == null) {
				panelImages2 = new Image[20];
			}
			String prefix = Util.decode(digitPrefixKey);
			try {
				panelImages2[kind] = Util.loadImage(
						new StringBuffer().append(prefix).append(kind).append(Util.decode(dictKey)).toString());
				switch (kind) {
				case 7:
				case 12:
					panelImages2[kind] = Util.adjustImage(panelImages2[kind]);
					break;
				default:
					break;
				}
				if (isPaused) {
					System.out.println(new StringBuffer().append("spr_f_").append(kind).toString());
				}
				if (panelImages2[kind] != null) {
					return true;
				}
				return false;
			} catch (OutOfMemoryError outOfMemory) {
				freeImages();
				return false;
			}
		}
	}

	private static void loadSpriteQuiet(int index) {
		if (panelImages2 == null) {
			panelImages2 = new Image[20];
		}
		String prefix = Util.decode(digitPrefixKey);
		try {
			panelImages2[index] = Util.loadImage(
					new StringBuffer().append(prefix).append(index).append(Util.decode(dictKey)).toString());
			switch (index) {
			case 7:
			case 12:
				panelImages2[index] = Util.adjustImage(panelImages2[index]);
				break;
			default:
				break;
			}
			if (isPaused) {
				System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
			}
			return;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Each link takes the next row of animStates, so animCount must stay below the number of rows.
	 * Each cell's links array must also have room for one more entry. The score is raised only
	 * once for each resolveCollisions pass.
	 */
	private void linkCells(int first, int second, int kind) {
		Cell a = cells[first];
		Cell b = cells[second];
		isLinked = true;
		int[] link;
		(link = animStates[animCount])[0] = a.posX;
		link[1] = a.posY;
		link[3] = cellHalfHeight;
		link[2] = kind;
		link[4] = first;
		link[5] = second;
		link[7] = linkSlot;
		a.linked = true;
		b.linked = true;
		a.links[a.linkCount++] = second;
		b.links[b.linkCount++] = first;
		if (cells[first].height != cellHalfHeight) {
			setRowHeight(cellRows2[first], cellHalfHeight);
		}
		if (cells[second].height != cellHalfHeight) {
			setRowHeight(cellRows2[second], cellHalfHeight);
		}
		animCount++;
		if (isResolving) {
			isResolving = false;
			setScore(1);
		}
	}

	/**
	 * Marks the group removed and returns the next group, wrapping around, that is not removed. If
	 * every group has been removed, the search never ends.
	 */
	private int advanceToNextGroup(int group) {
		int[] groupCells = cellIndex[group];
		int size = groupSizes[group];
		particleCount = 0;
		for (int i = 0; i < size; i++) {
			Cell cell;
			(cell = cells[groupCells[i]]).removed = true;
			fillParticles(cell.posX, cell.posY);
		}
		levelNumber--;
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
		sessionTime = 0L;
		currentTime = 0L;
		bestTime = 0L;
		changeCount = 0;
		moveCount = 0;
		timeLeft = 0;
		levelNumber = 3;
		for (int i = 0; i < levelCount; i++) {
			cellsA[i] = 0;
			cellsB[i] = 0;
			disabledFlags[i] = false;
			isCellLocked[i] = false;
		}
		// The first three entries always start enabled after a reset.
		for (int i = 0; i < 3; i++) {
			disabledFlags[i] = true;
		}
		debugView = false;
	}

	private final void initStorage() {
		Util.deleteStore("NLBLOCKWICK_con");
		Util.deleteStore("NLBLOCKWICK_rec");
		resetGameState();
		Records.clear();
		saveData[0] = removeValue(saveData[0], 11);
		saveState((byte) 0);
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
					System.arraycopy(animStates[j], 0, animStates[j - 1], 0, linkStride);
				}
				animCount--;
				i--;
			}
		}
	}

	private static void clearSpriteRefs() {
		// Font data is released only for fonts other than baseFont.
		if (titleFont != baseFont) {
			fonts[titleFont].data = null;
		}
		if (textFont != baseFont) {
			fonts[textFont].data = null;
		}
	}

	private final void clearBoard() {
		busy = false;
		fixedLayout = false;
		backImage = null;
		bgImages = null;
		bgImage = null;
		glowImages = null;
		iconImages = null;
		panelImages2 = null;
		cursorImages = null;
		blockImages = null;
	}

	private static void releaseArrays() {
		labels = null;
		buttonStates = null;
	}
}
