import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static int selectedItem;
	public static int cellHeight;
	public static int cornerHeight;
	public static int cellWidth;
	public static int frameCount;
	public static byte fontIndex;
	public static byte fieldState;
	public static int[][] board;
	public static int boardHeight;
	public static int rowCount2;
	public static int columnCount;
	public static int boardWidth;
	public static int originX;
	public static int originY;
	public static byte menuMode;
	public static byte subState;
	public static final int[] digitImageKey;
	public static final int[] tileDataKey;
	public static final int[] infoKey;
	public static final int[] logoKey;
	public static final int[] titleKey;
	public static final int[] infoFallbackKey;
	public static final int[] textKey;
	public static int cursorX;
	public static int selectedRow;
	public static int itemCount;
	public static int score;
	public static int tierCount;
	public static int boardX;
	public static int rowStride;
	public static int[][] tileMap;
	public static boolean boardMoving;
	public static boolean hasSave;
	private static boolean exitRequested;
	public static boolean isMenuOpen2;
	public static boolean menuVisible;
	public static boolean musicDisabled;
	public static boolean soundOn;
	public static boolean vibrationOn;
	public static boolean hudVisible;
	public static boolean showBottomPanel;
	public static boolean showTopPanel;
	public static boolean menuActive;
	public static boolean keyLocked;
	public static boolean inputBlocked;
	public static boolean levelLoaded;
	public static boolean hasExtraItems;
	public static boolean timeMode;
	public static boolean hasFlashTiles;
	public static boolean hintShown;
	public static boolean repaintNeeded;
	public static boolean gameStarted;
	public static boolean gameFinished;
	public static boolean costShown;
	public static boolean bonusActive;
	public static boolean comboActive;
	public static boolean highlight;
	public static boolean selectionActive;
	public static boolean dragActive;
	public static boolean saveAvailable;
	public static int[][] cellData;
	public static int[] dirtyRect;
	public static int cellCount;
	public static int[][] ammoTable;
	public static int[] ammoIndex;
	public static int bonusScore;
	public static int animFrame;
	public static int animFrames;
	public static int cursorFrame;
	public static int comboCount;
	public static int bounceOffset;
	public static int fadeLevel;
	public static int eventIndex;
	public static int itemIndex;
	public static int blinkPhase;
	public static int pickCount;
	public static int tileAnimTick;
	public static int flashCounter;
	public static int cursorCol;
	public static int blinkCount;
	public static int loadFrame;
	public static int highlightAlpha;
	public static int frameTick;
	public static int moveCounter;
	public static boolean suspended;
	public static int currentLevel;
	public static int centerX;
	public static int borderX;
	public static int centerY;
	public static int borderY;
	public static int cursorTick;
	public static int fadeDirection;
	public static int bonusIndex;
	public static int cursorIndex;
	public static int pendingCount;
	public static BitmapFont[] fonts;
	public static Image backImage;
	private static int screenHeight;
	public static int creditCount;
	public static int[] levelGoals;
	public static int targetScore;
	public static int[] recordLevels;
	public static long timeRemaining;
	public static int bonusTimer;
	public static int bonusTimerTick;
	public static int bonusCost;
	public static int cellHeight2;
	public static int progressMax;
	public static int flashCounter2;
	public static int flashTick2;
	public static int[] minuteDigits;
	public static int[] secondDigits;
	public static boolean isHidden;
	public static int[][] animGrid;
	public static int blinkPhase2;
	public static int blinkTick2;
	public static long lastBlinkTime;
	public static int levelTableSize;
	public static boolean paused;
	public static int menuTextWidth;
	public static Image logoImage;
	public static Image titleImage;
	public static byte layoutMode;
	public static byte gameState;
	public static int arrowHeight;
	public static Image bannerImage;
	public static int boxWidth;
	public static Image titleBarImage;
	public static boolean isIntroDone;
	public static int layoutGap;
	public static int bottomPanelHeight;
	public static int footerY;
	public static int middleHeight;
	public static int listY;
	public static int starFrames;
	public static Image starsImage;
	public static int starHeight;
	public static int starWidth;
	public static Image[] selectorImages;
	public static int selectorHeight;
	public static int selectorWidth;
	public static int topPanelHeight;
	public static int titleHeight;
	public static int titleY;
	public static int topPanelY;
	public static Image shadowImage;
	public static int footerHeight;
	public static Image[] digitImages;
	public static int barWidth2;
	public static int startSound;
	public static short[] imageHeights;
	public static short[] iconWidths;
	public static short[] tileX;
	public static short[] tileY;
	public static Image[] spriteImages;
	public static byte[] spriteIndex;
	public static short[] tileOffsetX;
	public static short[] tileOffsetY;
	public static String[][] labels;
	public static long timeLimit;
	public static long nextFlashTime;
	public static long delayMillis;
	public static long deadline;
	private static long lastFrameTime;
	public static Image[] tabImages;
	public static int[] tabHeights;
	public static int[] tabWidths;
	public static int fastMode;
	public static int frozen;
	public static Image[] altImages;
	public static int[] selectedHeights;
	public static int rowHeightB;
	public static int[] selectedWidths;
	public static int rowHeightA;
	public static Image[] altImages2;
	public static int[] rowPaddingA;
	public static int fallbackRowHeight;
	public static int[] rowPaddingB;
	public static int fallbackWidth;
	public static int pulseFrame;
	public static String[][] itemNames;
	public static int[][] moveHistory;
	private static int screenWidth;

	private static void loadSelStars() {
		final String sheetName = "sel_stars";
		try {
			starsImage = GameUtil.loadImage(sheetName);
		} catch (OutOfMemoryError e) {}
		if (starsImage != null) {
			// starFrames must be non-zero here. Each frame is an equal slice of the sheet's width.
			starWidth = starsImage.getWidth() / starFrames;
			starHeight = starsImage.getHeight();
		}
	}

	/**
	 * The widths and heights found are only ever raised, never reset, so they keep the largest
	 * seen.
	 */
	private static void loadSelectorFrames() {
		final String prefix = "sels";
		selectorImages = new Image[2];
		for (int i = 0; i < selectorImages.length; i++) {
			try {
				selectorImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
			} catch (OutOfMemoryError e) {}
			if (selectorImages[i] != null) {
				if (selectorWidth < selectorImages[i].getWidth())
					selectorWidth = selectorImages[i].getWidth();
				if (selectorHeight < selectorImages[i].getHeight())
					selectorHeight = selectorImages[i].getHeight();
			}
		}
	}

	private static void layoutScreen() {
		showBottomPanel = true;
		showTopPanel = true;
		loadSelImages();
		loadButtons();
		titleHeight = fonts[fontIndex].getHeight() + 4;
		if (titleBarImage != null && titleHeight < titleBarImage.getHeight())
			titleHeight = titleBarImage.getHeight();
		layoutButtons();
		// Free vertical space; panels are dropped one by one until it fits.
		int space = screenHeight - footerHeight - topPanelHeight - titleHeight - middleHeight - bottomPanelHeight;
		int divisions = 5;
		if (space < 0) {
			space = screenHeight - footerHeight - topPanelHeight - titleHeight - middleHeight;
			showBottomPanel = false;
			divisions--;
		}
		if (space < 0) {
			space = screenHeight - footerHeight - titleHeight - middleHeight - footerHeight;
			showTopPanel = false;
			divisions--;
		}
		layoutGap = space / divisions;
		topPanelY = layoutGap;
		if (showTopPanel) {
			titleY = topPanelY + topPanelHeight + layoutGap;
		} else {
			titleY = footerHeight + layoutGap;
		}
		listY = titleY + titleHeight + layoutGap;
		footerY = screenHeight - footerHeight - layoutGap - bottomPanelHeight;
		loadSelectorFrames();
		loadSelArrow();
		loadSelStars();
		loadCoinImage();
	}

	private static void loadShadow() {
		try {
			shadowImage = GameUtil.loadImage("shad");
		} catch (OutOfMemoryError e) {}
	}

	private static void loadDigitImages() {
		digitImages = new Image[2];
		for (int i = 0; i < digitImages.length; i++) {
			try {
				digitImages[i] = GameUtil.loadImage(new StringBuffer().append(GameUtil.decode(digitImageKey)).append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
		}
		// Bar width and footer height come from frame 0 only.
		if (digitImages != null && digitImages[0] != null) {
			barWidth2 = digitImages[0].getWidth();
			footerHeight = digitImages[0].getHeight();
		}
	}

	/**
	 * Out-of-memory during logo loading leaves logoImage null. A failed title load also leaves
	 * titleImage null.
	 */
	private static void loadLogos(boolean loadTitle) {
		if (logoImage == null) {
			try {
				try {
					logoImage = GameUtil.createImage(GameUtil.decode(logoKey));
				} catch (Exception ex) {}
				try {
					logoImage = cloneImage(logoImage);
				} catch (OutOfMemoryError e) {}
			} catch (OutOfMemoryError e) {
				logoImage = null;
			}
		}
		if (loadTitle)
			try {
				titleImage = GameUtil.loadImage(GameUtil.decode(titleKey));
			} catch (OutOfMemoryError e) {
				titleImage = null;
			}
	}

	/**
	 * The sprite list for spriteFile holds two id lists split by a negative entry. For example {3,
	 * 7, -1, 9} gives set1 {3, 7} and set2 {9}. The second copy starts at n1 + 1 to step over a
	 * single separator. With existing true the cache is rebuilt and set1 ids are marked; otherwise
	 * set2 ids are loaded. Ids at or above the 40 cache slots are skipped.
	 */
	private static void updateTileImages(int spriteFile, boolean existing) {
		if (spriteImages == null || existing)
			spriteImages = new Image[40];
		int[] sprites = tileMap[spriteFile];
		int len = sprites.length;
		if (len <= 0)
			return;
		int n1 = 0;
		int n2 = 0;
		int[] set1 = null;
		int[] set2 = null;
		// A negative entry separates the first id list from the second.
		boolean inFirstSet = true;
		for (int i = 0; i < len; i++)
			if (sprites[i] < 0) {
				inFirstSet = false;
			} else if (inFirstSet) {
				n1++;
			} else {
				n2++;
			}
		if (n1 > 0) {
			set1 = new int[n1];
			System.arraycopy(sprites, 0, set1, 0, n1);
		}
		if (n2 > 0) {
			set2 = new int[n2];
			System.arraycopy(sprites, n1 + 1, set2, 0, n2);
		}
		final int count = existing ? n1 : n2;
		int[] ids = existing ? set1 : set2;
		for (int i = 0; i < count; i++)
			if (ids[i] < spriteImages.length && spriteImages[ids[i]] == null)
				if (existing) {
					markCells(ids[i]);
				} else {
					loadSprite(spriteFile, ids[i]);
				}
	}

	private static void loadTileData() {
		int offset = 0;
		// Seven bytes per tile record.
		final byte[] data = GameUtil.resources.readBytes(GameUtil.decode(tileDataKey), -1);
		final int total = data.length / 7;
		tileX = new short[total];
		tileY = new short[total];
		iconWidths = new short[total];
		imageHeights = new short[total];
		tileOffsetX = new short[total];
		tileOffsetY = new short[total];
		spriteIndex = new byte[total];
		for (int i = 0; i < total; i++) {
			tileX[i] = (short) (data[offset++] & 0xff);
			tileY[i] = (short) (data[offset++] & 0xff);
			iconWidths[i] = (short) (data[offset++] & 0xff);
			imageHeights[i] = (short) (data[offset++] & 0xff);
			tileOffsetX[i] = (short) data[offset++];
			tileOffsetY[i] = (short) data[offset++];
			spriteIndex[i] = data[offset++];
		}
	}

	/**
	 * If the text table cannot be read, the game quits and exitRequested is set. Only the widest
	 * string of group 1 is kept, as menuTextWidth.
	 */
	private static void loadTexts() {
		labels = GameUtil.resources.readStrings(GameUtil.decode(textKey));
		if (labels == null) {
			NET_Lizard.quit();
			exitRequested = true;
			return;
		}
		for (int group = 1; group <= 2; group++) {
			int width = 0;
			String[] items = labels[group];
			for (int j = 0; j < items.length; j++) {
				final int w = fonts[fieldState].stringWidth(items[j]);
				if (w > width)
					width = w;
			}
			switch (group) {
			case 1:
				menuTextWidth = width;
				break;
			}
		}
	}

	/**
	 * All "totb" frames must load, or altImages is dropped entirely. A missing "tota" frame only
	 * leaves its size at 0. The sheets hold 3 and 4 frames across respectively.
	 */
	private static void loadTotImages() {
		loadTotmImages();
		altImages = new Image[tierCount];
		selectedWidths = new int[tierCount];
		selectedHeights = new int[tierCount];
		for (int i = 0; i < altImages.length; i++) {
			try {
				altImages[i] = GameUtil.loadImage(new StringBuffer().append("totb").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (altImages[i] == null) {
				altImages = null;
				break;
			}
		}
		if (altImages != null)
			for (int i = 0; i < altImages.length; i++)
				if (altImages[i] != null) {
					selectedWidths[i] = altImages[i].getWidth() / 3;
					selectedHeights[i] = altImages[i].getHeight();
					if (rowHeightB < selectedHeights[i])
						rowHeightB = selectedHeights[i];
					if (rowHeightA < selectedWidths[i])
						rowHeightA = selectedWidths[i];
				}
		tabImages = new Image[tierCount];
		tabWidths = new int[tierCount];
		tabHeights = new int[tierCount];
		for (int i = 0; i < tabImages.length; i++) {
			try {
				tabImages[i] = GameUtil.loadImage(new StringBuffer().append("tota").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (tabImages[i] != null) {
				tabWidths[i] = tabImages[i].getWidth() / 4;
				tabHeights[i] = tabImages[i].getHeight();
			}
		}
	}

	/**
	 * One missing "totm" image drops the whole set, and no sizes are taken.
	 */
	private static void loadTotmImages() {
		altImages2 = new Image[tierCount];
		rowPaddingB = new int[tierCount];
		rowPaddingA = new int[tierCount];
		for (int i = 0; i < altImages2.length; i++) {
			try {
				altImages2[i] = GameUtil.loadImage(new StringBuffer().append("totm").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (altImages2[i] == null) {
				altImages2 = null;
				break;
			}
		}
		if (altImages2 == null)
			return;
		for (int i = 0; i < altImages2.length; i++)
			if (altImages2[i] != null) {
				rowPaddingB[i] = altImages2[i].getWidth();
				rowPaddingA[i] = altImages2[i].getHeight();
				if (fallbackRowHeight < rowPaddingA[i])
					fallbackRowHeight = rowPaddingA[i];
				if (fallbackWidth < rowPaddingB[i])
					fallbackWidth = rowPaddingB[i];
			}
	}

	private static void loadTutorial() {
		itemNames = GameUtil.resources.readStrings("tut");
	}

	/**
	 * Loading steps selected by op. Any op without a case, including 10 and above, goes to
	 * fillCells.
	 */
	private static void drawLevel(int op) {
		switch (op) {
		case 0:
			loadTileData();
			resetState2();
			levelTableSize = getTotalLevelSize();
			recordLevels = new int[levelTableSize];
			initGame();
			switch (layoutMode) {
			case 0:
				moveCounter = -2;
				break;
			case 1:
				moveCounter = -2;
				break;
			case 2:
				moveCounter = -2;
				break;
			// Layout 3 starts the move counter at -4; all other layouts start at -2.
			case 3:
				moveCounter = -4;
				break;
			}
			break;
		case 1:
			if (GameController.instance == null)
				GameController.create(NET_Lizard.instance);
			loadStage((byte) 0);
			break;
		case 2:
			int th = fonts[0].getHeight();
			secondDigits = new int[2];
			minuteDigits = new int[2];
			barWidth2 = screenWidth / 3;
			footerHeight = th + (th >> 1);
			cursorX = 6;
			cellWidth = iconWidths[1];
			cellHeight = imageHeights[1];
			// Corner sizes are a third of a cell: a 30-pixel cell gives 10.
			frameCount = cellWidth / 3;
			cornerHeight = cellHeight / 3;
			break;
		case 3:
			loadDigitImages();
			break;
		case 4:
			checkMusicFiles();
			break;
		case 5:
			byte[] tData = GameUtil.resources.readBytes(new StringBuffer().append("if0")
					.append(GameUtil.decode(infoKey)).toString(), -1);
			if (tData == null || tData.length <= 5)
				GameUtil.resources.readBytes(new StringBuffer().append("if0")
						.append(GameUtil.decode(infoFallbackKey)).toString(), -1);
			break;
		case 6:
			break;
		case 7:
			loadStage((byte) 1);
			break;
		case 8:
			playSound(startSound);
			break;
		case 9:
			GameUtil.loadLanguage();
			loadTutorial();
			break;
		default:
			fillCells(op);
			break;
		}
	}

	/**
	 * Order matters here. The fade returns early, the board settles before the dialogs check
	 * boardMoving, and any blocking dialog runs before game-over and play logic.
	 */
	private static void update() {
		if (paused || suspended)
			return;
		comboCount++;
		if (updateFade())
			return;
		if (!isIntroDone && backImage != null)
			try {
				final Graphics g = backImage.getGraphics();
				drawGrid(g);
				isIntroDone = true;
			} catch (Exception e) {}
		advanceFrame();
		updateBoard();
		nextSpinFrame();
		updateTimers();
		if (isHidden && boardMoving)
			return;
		isHidden = false;
		showSubmenu();
		showStartMessage();
		showDialog(false);
		tick();
		resetTimers();
		if (isGameOver())
			return;
		stepBounce();
		updateCursor();
		updateFallingItems();
		updateAnimation();
		updateBar();
		checkNoMoves();
		checkLevelEnd();
		showItemDialog();
		showEventDialog();
		stepFade();
		decrementTimer();
		tickCounters();
		// pulseFrame stays 0 when idle; otherwise it cycles 1, 2, 1, 2.
		if (blinkPhase <= 0 && fastMode == 0 && frozen == 0) {
			pulseFrame = 0;
		} else {
			++pulseFrame;
			if (pulseFrame > 2)
				pulseFrame = 1;
		}
		advanceAnimFrame();
		// These counters step once every 3 ticks. bonusTimer toggles between 0 and 1 at that same
		// rate.
		if (++cursorCol >= 3) {
			cursorCol = 0;
			--flashCounter;
		}
		if (++loadFrame >= 3) {
			loadFrame = 0;
			--blinkCount;
		}
		if (flashCounter2 > 0) {
			++flashTick2;
			if (flashTick2 >= 3) {
				flashTick2 = 0;
				--flashCounter2;
			}
		}
		if (blinkPhase2 > 0 && flashCounter <= 0) {
			++blinkTick2;
			if (blinkTick2 >= 3) {
				blinkTick2 = 0;
				--blinkPhase2;
			}
		}
		if (++bonusTimerTick >= 3) {
			bonusTimerTick = 0;
			bonusTimer = bonusTimer == 0 ? 1 : 0;
		}
	}

	/**
	 * A flash runs pickCount 1..4 and then resets to 0, showing sprites 106..109 and sprite 4 when
	 * idle. A negative nextFlashTime starts a flash at once. After that, the next flash is
	 * scheduled a random 1000..4000 ms ahead.
	 */
	private static void updateHighlight() {
		if (pickCount > 0) {
			++pickCount;
			if (pickCount > 4)
				pickCount = 0;
		}
		if (spriteImages[spriteIndex[106]] != null
				&& (nextFlashTime < 0L || nextFlashTime < System.currentTimeMillis())) {
			nextFlashTime = System.currentTimeMillis()
					+ GameUtil.randomRange(1000, 4000);
			pickCount = 1;
		}
		if (pickCount == 0) {
			bonusIndex = 4;
		} else {
			bonusIndex = 106 + pickCount - 1;
		}
	}

	public static void updateBoard() {
		if (hasFlashTiles)
			return;
		boardMoving = false;
		for (int r = 0; r < rowCount2; r++)
			for (int c = 0; c < columnCount; c++) {
				final int flag = board[r][c];
				final int[] cell = cellData[flag];
				// cell[5] is a delay that counts down before cell[3] and cell[4] start to ease.
				// Offsets inside plus or minus GameUtil.minDelta snap to zero, so easing always
				// ends. Any cell still delayed or offset keeps boardMoving true for this tick.
				if (cell[5] > 0) {
					boardMoving = true;
					--cell[5];
				} else {
					if (cell[3] != 0) {
						boardMoving = true;
						cell[3] -= GameUtil.fraction(cell[3], 2);
						if (cell[3] < GameUtil.minDelta && cell[3] > -GameUtil.minDelta)
							cell[3] = 0;
					}
					if (cell[4] != 0) {
						boardMoving = true;
						cell[4] -= GameUtil.fraction(cell[4], 2);
						if (cell[4] < GameUtil.minDelta && cell[4] > -GameUtil.minDelta)
							cell[4] = 0;
					}
				}
			}
		// A swap is kept only if one of its two ends forms a line. If neither scan finds one, the
		// two tiles are swapped back and the board counts as moving. The pending rectangle is
		// cleared either way, so the check runs once per swap.
		if (hasPendingSwap()) {
			if (!scanCross(dirtyRect[0], dirtyRect[1], false))
				if (!scanCross(dirtyRect[2], dirtyRect[3], false)) {
					boardMoving = true;
					swapTiles(board[dirtyRect[1]][dirtyRect[0]],
							board[dirtyRect[3]][dirtyRect[2]], true);
				}
			dirtyRect[0] = (dirtyRect[1] = 0);
			dirtyRect[2] = (dirtyRect[3] = 0);
		}
		advanceTurn(boardMoving);
	}

	private static void updateAnimation() {
		if (moveHistory == null)
			moveHistory = new int[32][2];
		advanceAnimFrame2();
	}

	/**
	 * ammoIndex is sized from ammoTable on first use. Each entry wraps animFrame by its own table
	 * length. animFrame advances every second call.
	 */
	public static void advanceAnimFrame2() {
		if (ammoIndex == null) {
			ammoIndex = new int[ammoTable.length];
		}
		for (int i = ammoIndex.length - 1; i >= 0; i--)
			ammoIndex[i] = animFrame % ammoTable[i].length;
		++animFrames;
		if (animFrames >= 2) {
			animFrames = 0;
			++animFrame;
		}
	}

	private static void checkNoMoves() {
		if (musicDisabled)
			return;
		if (boardMoving)
			return;
		// No-move detection runs only once every cell holds a piece and has no offset, delay or
		// cell[8] flag. It then tries every horizontal neighbour pair, then every vertical one. It
		// stops at the first pair recordPair accepts. When no pair is found, musicDisabled is set,
		// and that flag also stops this check from running again.
		for (int r = 0; r < rowCount2; r++)
			for (int c = 0; c < columnCount; c++) {
				final int flag = board[r][c];
				if (cellData[flag][0] == 0 || cellData[flag][3] != 0
						|| cellData[flag][4] != 0 || cellData[flag][5] != 0
						|| cellData[flag][8] != 0)
					return;
			}
		itemCount = 0;
		for (int r = 0; r < rowCount2; r++)
			for (int c = 0; c < columnCount - 1; c++)
				if (recordPair(c, r, 1, 0))
					return;
		for (int c = 0; c < columnCount; c++)
			for (int r = 0; r < rowCount2 - 1; r++)
				if (recordPair(c, r, 0, 1))
					return;
		musicDisabled = true;
	}

	/**
	 * cursorFrame advances every 4 ticks and wraps at rowStride.
	 */
	private static void updateCursor() {
		cursorTick++;
		if (cursorTick >= 4) {
			cursorTick = 0;
			cursorFrame++;
			if (cursorFrame >= rowStride)
				cursorFrame = 0;
		}
		borderX = originX + centerX * cellWidth;
		borderY = originY + centerY * cellWidth;
	}

	/**
	 * This call blocks until the message is dismissed. gameState is held at 11 meanwhile and
	 * restored afterwards. The box is the board inset by half a cell on each side: boardWidth 160
	 * with cellWidth 20 gives w 140 at originX + 10. With a banner image, it is centred on the
	 * screen at the banner size instead.
	 */
	private static void showStartMessage() {
		if (hudVisible)
			return;
		if (boardMoving)
			return;
		if (pendingCount == 0)
			return;
		hasSave = true;
		lastFrameTime = 0L;
		byte prevState = gameState;
		gameState = 11;
		int w = boardWidth - cellWidth;
		int x = originX + ((boardWidth - w) >> 1);
		int h = boardHeight - cellHeight;
		int y = originY + ((boardHeight - h) >> 1);
		if (bannerImage != null) {
			w = boxWidth;
			h = arrowHeight;
			x = (screenWidth - w) >> 1;
			y = (screenHeight - h) >> 1;
		}
		deadline = System.currentTimeMillis() + delayMillis;
		GameUtil.showMessage(labels[11][0], x, y, w, h, true, true, true, 256,
				false, true);
		GameUtil.waitForMessage();
		GameUtil.resetInput();
		pendingCount = 0;
		hasSave = false;
		gameState = prevState;
	}

	private static void decrementTimer() {
		if (blinkPhase > 0)
			--blinkPhase;
	}

	/**
	 * An item has landed when both offsets reach zero. At that point it is cleared, one credit is
	 * added and score drops by one. flashCounter2 is set to 8; update lowers it every 3 ticks, so
	 * the flash lasts 24 ticks.
	 */
	private static void updateFallingItems() {
		final int len = animGrid.length;
		for (int i = 0; i < len; i++) {
			if (animGrid[i][0] != 0) {
				animGrid[i][3] -= GameUtil.fraction(animGrid[i][3], 2);
				if (animGrid[i][3] > -GameUtil.minDelta
						&& animGrid[i][3] < GameUtil.minDelta)
					animGrid[i][3] = 0;
				animGrid[i][4] -= GameUtil.fraction(animGrid[i][4], 2);
				if (animGrid[i][4] > -GameUtil.minDelta
						&& animGrid[i][4] < GameUtil.minDelta)
					animGrid[i][4] = 0;
				if (animGrid[i][3] == 0 && animGrid[i][4] == 0) {
					playSoundIfEnabled(5);
					animGrid[i][0] = 0;
					++creditCount;
					--score;
					flashCounter2 = 8;
				}
			}
		}
	}

	/**
	 * With levelUp, the message shows only while targetScore is below bonusCost. Otherwise it
	 * shows once, the first settled tick on which the cost is reached; costShown blocks repeats.
	 */
	private static void showDialog(boolean levelUp) {
		if (levelUp) {
			if (targetScore >= bonusCost)
				return;
		} else {
			if (hudVisible)
				return;
			if (boardMoving)
				return;
			if (costShown)
				return;
			if (targetScore < bonusCost)
				return;
			costShown = true;
		}
		isMenuOpen2 = true;
		lastFrameTime = 0L;
		byte prevState = gameState;
		gameState = 11;
		int w = boardWidth - cellWidth;
		int x = originX + ((boardWidth - w) >> 1);
		int h = boardHeight - cellHeight;
		int y = originY + ((boardHeight - h) >> 1);
		if (bannerImage != null) {
			w = boxWidth;
			h = arrowHeight;
			x = (screenWidth - w) >> 1;
			y = (screenHeight - h) >> 1;
		}
		deadline = System.currentTimeMillis() + delayMillis;
		String tips;
		if (levelUp) {
			tips = new StringBuffer().append(labels[13][0])
					.append(bonusCost).append(labels[13][1]).toString();
		} else {
			tips = new StringBuffer()
					.append(labels[13][2]).append("\r\n")
					.append(labels[13][3]).toString();
			if (hasExtraItems)
				tips = new StringBuffer().append(tips)
						.append(labels[13][5]).toString();
			else
				tips = new StringBuffer().append(tips)
						.append(labels[13][4]).toString();
		}
		GameUtil.showMessage(tips, x, y, w, h, true, true, true, 256, false, true);
		GameUtil.waitForMessage();
		GameUtil.resetInput();
		isMenuOpen2 = false;
		gameState = prevState;
	}

	private static void updateTimers() {
		if (hudVisible)
			return;
		// When time is at or under the limit, the warning sound fires whenever timeRemaining has
		// moved more than 1000 from the last beep. tileAnimTick runs 0..20, and tick / 4 gives
		// 0..5. Phase 0 shows sprite 5, and phases 1..5 show sprites 110..114.
		if (timeRemaining <= timeLimit && spriteImages[spriteIndex[110]] != null) {
			if (GameUtil.abs((int) (timeRemaining - lastBlinkTime)) > 1000) {
				lastBlinkTime = timeRemaining;
				playSoundIfEnabled(1);
			}
			++tileAnimTick;
			if (tileAnimTick > 20)
				tileAnimTick = 0;
			final int i = tileAnimTick / 4;
			if (i == 0) {
				cursorIndex = 5;
			} else {
				cursorIndex = 110 + i - 1;
			}
		} else {
			tileAnimTick = 0;
			cursorIndex = 5;
		}
		updateHighlight();
	}

	private static void advanceFrame() {
		++frameTick;
		if (frameTick >= boardX)
			frameTick = 0;
	}

	/**
	 * Progress is scaled to progressMax. For example, 15 credits of a 60 goal with progressMax 100
	 * gives 25. Once the bar is full, it is no longer recomputed.
	 */
	private static void updateBar() {
		if (cellHeight2 == progressMax)
			return;
		cellHeight2 = creditCount * progressMax / levelGoals[currentLevel];
		if (cellHeight2 > progressMax)
			cellHeight2 = progressMax;
	}

	/**
	 * Alpha rises by 25 per tick to 255, then falls by 25 until it would go below 0. Going down it
	 * runs 255, 230, ..., 5, then clamps to 0 and the fade ends. While this returns true, update
	 * skips the rest of the frame.
	 */
	private static boolean updateFade() {
		if (highlight) {
			if (fadeDirection > 0) {
				highlightAlpha += 25;
				if (highlightAlpha >= 255) {
					highlightAlpha = 255;
					fadeDirection = -1;
				}
			}
			if (fadeDirection < 0) {
				highlightAlpha -= 25;
				if (highlightAlpha < 0) {
					highlightAlpha = 0;
					highlight = false;
				}
			}
		}
		return highlight;
	}

}
