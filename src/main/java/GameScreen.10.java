import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int extraSlots;
    public static int tickCount;
    public static int cellHeight;
    public static int cellWidth;
    public static int stepCount;
    private static boolean allLevelsUnlocked;
    public static byte fontIndex;
    public static byte textFontIndex;
    public static int[][] board;
    public static int stageNumber;
    public static int rowCount2;
    public static int columnCount;
    public static int marginSize;
    public static int originX;
    public static int originY;
    public static byte phase;
    public static byte subPhase;
    public static byte direction;
    public static byte speed;
    public static byte style;
    public static boolean quietModeSupported;
    public static boolean running = true;
    public static boolean musicOn = true;
    public static final int[] lookupTable;
    public static final int[] offsetTable;
    public static final int[] sizeTable;
    public static final int[] indexTable;
    public static final int[] stepTable;
    public static final int[] colorTable;
    public static final int[] speedTable;
    public static final int[] scoreTable;
    public static String versionLabel;
    public static int cellStride;
    public static int cursorX;
    public static int totalPoints;
    public static int targetPoints;
    public static boolean needsRestart;
    private static boolean exitRequested;
    public static boolean initialized;
    public static boolean dialogDone;
    public static boolean loading;
    public static boolean quietMode;
    public static boolean redrawNeeded;
    public static boolean inputLocked;
    public static boolean animating;
    public static boolean paused;
    public static boolean gameOver;
    public static boolean hintsShown;
    public static boolean hasExtraItems;
    public static boolean needsRetry;
    public static int[][] cellData;
    public static int extraHeight;
    public static int moveCount;
    public static int comboCount;
    public static int timerValue;
    public static int timerLimit;
    public static int bonusTimer;
    public static int bonusPoints;
    public static int hintTimer;
    public static int hintColumn;
    public static int hintRow;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int currentLevel;
    public static boolean hasHelp;
    public static int[][][] effectData;
    public static TextRenderer[] fonts;
    private static boolean dialogActive;
    public static boolean compact;
    private static int screenHeight;
    public static int areaHeight;
    public static int cellHeight2;
    public static int boxX;
    public static int boxY;
    public static int[] levelSizes;
    public static Image[] levelImages;
    public static int lastKey;
    public static int[][] animGrid;
    public static int spawnLimit;
    public int[] cachedData;
    public static int minLevel;
    public Image logoImage;
    public static Image listImage;
    public static Image[] menuImages;
    public short loadedCount = -1;
    public static boolean gameOver3;
    public static Image previewImage;
    private static byte[][] hudData;
    public static boolean hidden;
    public static boolean menuDirty;
    public static byte gameState;
    public static boolean hasPendingTick;
    public static boolean isShaking;
    public static boolean isClosing;
    public static int panelHeight;
    public static Image panelImage;
    public static int panelWidth;
    public static Image bannerImage;
    public static boolean dragEnded;
    public static int bonusHeight;
    public static int bonusCount;
    public static int arrowFrame;
    public static int arrowTick;
    public static int blinkFrame;
    public static int blinkTick;
    public static int listY;
    public static int listTargetY;
    public static int listX;
    public static int listTargetX;
    public static int scrollDirection;
    public static int scrollDistance;
    public static int scrollOffset;
    private static long frameDelay;
    public static int touchOffset;
    public static int footerHeight;
    public static int[] activeSlots;
    public static boolean soundOn;
    public static int soundVolume;
    public static int hideCount;
    public static String[][] labels;
    public boolean hasExtra;
    public boolean hasExtraAlt;
    public static long touchDownTime;
    public static long touchUpTime;
    public int hasAlphaSupport;
    public int hasAlphaCheck;
    public static int soundIndex;
    public static boolean buzzMedium;
    public static boolean buzzPending;
    public static boolean buzzShort;
    public static boolean buzzLong;
    public static boolean vibrationOn;
    public static int textWidth;
    private static int screenWidth;
    public static int dragStartX;
    public static int dragEndX;
    public static int titleY;
    public static int touchStartY;
    public static int touchOriginY;

    /**
     * Loads the menu assets behind a progress bar, fills in current settings, edits the menu lists
     * to match saved progress and features, then runs the main menu until an action leaves it.
     */
    private void runStartSequence() {
        gameOver3 = true;
        SoundPlayer.setActive(gameOver3);

        lastKey = 0;
        clearFrameFlags();
        freeGameResources();

        loading = true;
        gameState = 5;

        // Each advanceLoading call below moves the bar one step; there are eight steps to match
        // the count given here.
        GameUtil.startLoading(8, 0, titleY, screenWidth, 2, labels[0][6]);

        GameUtil.advanceLoading(1);
        updateTileImages(1, true);

        GameUtil.advanceLoading(1);
        loadFontImage();

        GameUtil.advanceLoading(1);
        loadMenuImage();

        GameUtil.advanceLoading(1);
        loadPanelImage(false, false, 0, 0);

        GameUtil.advanceLoading(1);
        loadPuImage(false);

        GameUtil.advanceLoading(1);
        loadBackgroundImage();

        GameUtil.advanceLoading(1);
        pickRandomMenuAction();

        GameUtil.advanceLoading(1);

        gameState = 1;
        GameUtil.finishLoading();

        loading = false;

        // Current option values shown in the settings menu
        hudData[8][2] = (byte) (soundOn ? soundVolume / 10 : 0);
        hudData[9][2] = (byte) (vibrationOn ? 0 : 1);
        hudData[33][2] = (byte) (quietMode ? 1 : 0);
        hudData[37][2] = (byte) (hasExtraItems ? 0 : 1);

        if (!running)
            hudData[1] = removeByteValue(hudData[1], 8);
        if (!musicOn)
            hudData[1] = removeByteValue(hudData[1], 9);

        // Without support, quiet mode is also forced off, so playSoundIfEnabled does not keep
        // muting sounds.
        if (!quietModeSupported) {
            quietMode = false;
            hudData[1] = removeByteValue(hudData[1], 33);
        }
        if (hasHelp) {
            int[] obj1 = new int[2];
            obj1[0] = 18;
            obj1[1] = 43;
            hudData[0] = insertByte(hudData[0], 27, obj1);
        } else
            hudData[0] = removeByteValue(hudData[0], 27);

        if (versionLabel != null) {
            int[] obj1 = new int[3];
            obj1[0] = 18;
            obj1[1] = 43;
            obj1[2] = 27;
            hudData[0] = insertByte(hudData[0], 28, obj1);
        }

        // Progress counts as existing when the NLJEW2_con record is stored or minLevel is above 1;
        // this picks whether entry 11 or entry 18 appears in the main menu.
        boolean bl = false;
        if (GameUtil.recordExists("NLJEW2_con") || minLevel > 1)
            bl = true;

        if (bl) {
            int[] obj1 = new int[1];
            obj1[0] = -1;
            hudData[0] = insertByte(hudData[0], 11, obj1);

            int[] obj2 = new int[4];
            obj2[0] = 8;
            obj2[1] = 33;
            obj2[2] = 9;
            obj2[3] = 21;
            // With progress present, the second list gets entry 25, which case 22 removes again.
            hudData[1] = insertByte(hudData[1], 25, obj2);

            hudData[0] = removeByteValue(hudData[0], 18);
        } else {
            int[] obj1 = new int[1];
            obj1[0] = -1;
            hudData[0] = insertByte(hudData[0], 18, obj1);
            
            hudData[0] = removeByteValue(hudData[0], 11);
        }

        if (hasExtra) {
            int[] obj1 = new int[6];
            obj1[0] = 11;
            obj1[1] = 18;
            obj1[2] = 43;
            obj1[3] = 27;
            obj1[4] = 28;
            obj1[5] = 6;
            if (hasExtraAlt)
                hudData[0] = insertByte(hudData[0], 29, obj1);
            else
                hudData[0] = insertByte(hudData[0], 15, obj1);
        }

        int h = fonts[fontIndex].getHeight();
        int h3 = (bannerImage != null) ? bannerImage.getHeight() : (h + h);

        int nh = 0;
        if (hasExtraItems) {
            // Three quarters of the font height, e.g. 16 gives 12; zero when extra items are off.
            nh = h - (h >> 2);
        }

        // Menu box is centred with a side margin of a sixth of the width. For a 240-wide screen: x
        // = 80 >> 1 = 40, nw = 160.
        int x = screenWidth / 3 >> 1;
        int nw = screenWidth - (x << 1);
        // Height leaves three footer heights free and centres the rest. For 320 high with footer
        // 20: ph = 260, y = 30. A panel image replaces this with its own height.
        int ph = screenHeight - (footerHeight << 1) - footerHeight;
        int y = screenHeight - ph >> 1;

        if (panelImage != null) {
            ph = panelHeight;
            y = screenHeight - ph >> 1;
        }

        // hudData must be fully edited before this call, since the menu is built from it.
        GameUtil.openMenu(hudData, labels[1], x, y, nw, ph, h3, nh, false);

        // Stays in the menu until a handler clears gameOver3; unknown actions leave through the
        // default branch.
        while (gameOver3) {
            byte n = GameUtil.pollMenuAction();
            switch (n) {
                case 11: {
                        setMode((byte) 3);

                        int livesLeft = currentLevel;
                        int checkLives = currentLevel;

                        // Split the level number into page and slot
                        for (int j = 0; j < levelSizes.length; j++) {
                            if (livesLeft >= levelSizes[j]) {
                                livesLeft -= levelSizes[j];
                            } else {
                                bonusCount = j;
                                bonusHeight = livesLeft;
                                break;
                            }
                        }

                        startLevel();
                        if (!gameOver) {
                            gameOver3 = false;
                            dialogActive = true;
                            currentLevel = getTotalTime();

                            // The flag passed on tells whether the player picked the same level
                            // they continued from.
                            if (currentLevel == checkLives)
                                setPaused2(true);
                            else
                                setPaused2(false);
                        }
                    }
                    break;

                case 12:
                    gameState = 11;
                    loadListImages();
                    int nh1 = footerHeight >> 2;
                    if (nh1 < 2)
                        nh1 = 2;

                    int d1 = screenWidth - 0;
                    int d = GameUtil.fonts[fontIndex].getHeight() << 1;

                    if (menuImages != null && menuImages[1] != null)
                        d = menuImages[1].getHeight() + nh1;

                    int d2 = (screenHeight - d - footerHeight) - nh1;

                    loadPanelImage(true, true, d1, d2);

                    String s = "h";
                    if (hasExtraItems)
                        s += "1";

                    GameUtil.openTextView(s, 0, d, d1, d2, true, false, true, 256, true, false);

                    GameUtil.runTextView();
                    GameUtil.closeTextView();

                    listImage = null;
                    menuImages = null;
                    loadPanelImage(false, false, 0, 0);
                    gameState = 1;

                    break;

                case 13:
                    openOptions();
                    break;

                case 14:
                    dialogActive = false;
                    gameOver3 = false;
                    exitRequested = true;
                    showMenu((byte) 0);
                    break;

                case 15:
                case 38:
                    resetLevel();
                    break;

                // Entry 18 starts from level 0. When progress exists the help screen runs first,
                // and cancelling it clears needsRetry so nothing starts.
                case 18:
                    needsRetry = true;
                    if (GameUtil.recordExists("NLJEW2_con") || minLevel > 1)
                        runHelp();

                    if (needsRetry) {
                        gameOver3 = false;
                        dialogActive = true;
                        currentLevel = 0;
                        setPaused2(false);
                    }
                    break;

                // Undoes the progress branch above: drops entry 25, puts entry 18 back, and
                // rebuilds the menu on page 1 before restartGame.
                case 22:
                    pauseForSecond();
                    hudData[1] = removeByteValue(hudData[1], 25);

                    int[] obj1 = new int[1];
                    obj1[0] = -1;
                    hudData[0] = insertByte(hudData[0], 18, obj1);

                    GameUtil.menuPage = 1;
                    GameUtil.rebuildMenu();
                    restartGame();
                    break;

                case 27:
                    stopGame();
                    break;

                case 28:
                    openUrl();
                    break;

                case 29:
                    nextLevel();
                    break;

                case 43:
                    startLevel();
                    if (!gameOver) {
                        gameOver3 = false;
                        dialogActive = true;
                        setPaused2(false);
                    }
                    break;

                default:
                    dialogActive = false;
                    gameOver3 = false;
                    break;
            }
        }

        GameUtil.closeMenu();
    }

    private void loadResources() {
        loadedCount = 0;

        try {
            String url1 = GameUtil.decodeString(this.cachedData);
            logoImage = GameUtil.loadImage(url1);
        } catch (Exception e) {
        }

        int loadPauseTime = 4000;
        long startTime = System.currentTimeMillis();
        long currentTime;
        // Spreads the intro over about 4000 ms across screenWidth/4 frames. For a 240-wide screen:
        // 60 frames, 4000/60 = 66 ms each.
        int offset = loadPauseTime / ((screenWidth >> 2) - this.loadedCount);

        while (this.loadedCount < (screenWidth >> 2)) {
            drawLevel(this.loadedCount);
            tick2();
            try {
                Thread.sleep(7);
            } catch (Exception e) {
            }

            this.loadedCount++;
            currentTime = System.currentTimeMillis();

            // Sleeps only for the part of the frame budget not already spent drawing.
            if (currentTime - startTime < offset) {
                try {
                    Thread.sleep(offset - (currentTime - startTime));
                } catch (Exception e) {
                }
            }
            startTime = currentTime;
        }

        // Setting the count to the full width marks the intro as finished; the logo is then
        // dropped to free memory.
        this.loadedCount = (short) screenWidth;
        logoImage = null;
    }

    public final void tick2() {
        updateDialogs();
        // Wider than tall counts as the compact (landscape) layout.
        compact = screenWidth > screenHeight;
        repaint();
        serviceRepaints();
    }

    /**
     * True when the pattern occurs as a run of consecutive characters in the text. Null on either
     * side, text shorter than the pattern, or an empty pattern all return false.
     */
    private static boolean containsMatch(String text, String pattern, boolean ignoreCase) {
        if (text != null && pattern != null) {
            if (text.length() < pattern.length()) {
                return false;
            }
            int matched = 0;
            for (int i = 0; i < text.length() && matched < pattern.length(); i++) {
                if (charsMatch(text.charAt(i), pattern.charAt(matched), ignoreCase)) {
                    matched++;
                    if (matched >= pattern.length()) {
                        return true;
                    }
                } else {
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Modal level picker: loops until a cancel or selection key, then restores the main menu
     * images. On return gameOver is true when cancelled and false when a level was chosen.
     */
    private void startLevel() {
        gameState = 6;
        clearFrameFlags();
        previewImage = null;
        loadLevelPage(bonusCount);
        loadPanelImage(false, false, 0, 0);
        loadLevelSelectImages();
        setCursorMode(1);
        scrollDistance = screenWidth;
        blinkFrame = 0;
        listX = levelListLeft();
        listY = levelListTop();
        listTargetX = listX;
        listTargetY = listY;
        int selecting = 1;
        lastKey = 0;
        while (selecting != 0) {
            try {
                blinkTick++;
                if (blinkTick >= 3) {
                    blinkTick = 0;
                    blinkFrame = blinkFrame == 0 ? 1 : 0;
                }
                if (scrollOffset > 0) {
                    int step;
                    if ((step = screenWidth >> 3) < 1) {
                        step = 1;
                    }
                    scrollOffset -= step;
                }
                int spare = 0;
                arrowTick++;
                if (arrowTick >= 3) {
                    arrowTick = 0;
                    if (arrowFrame == 0) {
                        arrowFrame = 2;
                    } else {
                        arrowFrame = 0;
                    }
                }
                tick2();
                switch (lastKey) {
                    case -7:
                    case 35:
                        gameOver = true;
                        selecting = 0;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        {
                            if (scrollOffset > 0) {
                                lastKey = 0;
                                break;
                            }
                            int chosen = getTotalTime();
                            // Locked level: only give feedback
                            if (chosen >= minLevel && !allLevelsUnlocked) {
                                buzzShort = true;
                                lastKey = 0;
                                break;
                            }
                            gameOver = false;
                            selecting = 0;
                            lastKey = 0;
                            break;
                        }
                    case -4:
                    case 54:
                        if (scrollOffset > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Slots on a page form three rows: {0,1}, {2,3,4}, {5,6}. Moving right
                        // from the row's last slot (1, 4 or 6) turns to the next page and lands on
                        // that row's first slot (0, 2 or 5).
                        switch (bonusHeight) {
                            case 0:
                            case 2:
                            case 3:
                            case 5:
                                bonusHeight++;
                                break;
                            default:
                                bonusCount++;
                                // On the last page the page index is clamped and the slot stays
                                // where it was, so no scroll starts.
                                if (bonusCount >= levelSizes.length) {
                                    bonusCount = levelSizes.length - 1;
                                    break;
                                }
                                setCursorMode(1);
                                loadLevelPage(bonusCount);
                                switch (bonusHeight) {
                                    case 1:
                                        bonusHeight = 0;
                                        break;
                                    case 4:
                                        bonusHeight = 2;
                                        break;
                                    case 6:
                                        bonusHeight = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // Starts a slide across the full screen width; it shrinks by
                                // screenWidth/8 per frame (at least 1), so about eight frames.
                                // Keys are ignored until it reaches zero.
                                scrollOffset = scrollDistance;
                                scrollDirection = -1;
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -3:
                    case 52:
                        if (scrollOffset > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Mirror of the right move: from a row's first slot (0, 2 or 5) it turns
                        // to the previous page and lands on that row's last slot (1, 4 or 6).
                        switch (bonusHeight) {
                            case 1:
                            case 3:
                            case 4:
                            case 6:
                                bonusHeight--;
                                break;
                            default:
                                bonusCount--;
                                if (bonusCount < 0) {
                                    bonusCount = 0;
                                    break;
                                }
                                setCursorMode(1);
                                loadLevelPage(bonusCount);
                                switch (bonusHeight) {
                                    case 0:
                                        bonusHeight = 1;
                                        break;
                                    case 2:
                                        bonusHeight = 4;
                                        break;
                                    case 5:
                                        bonusHeight = 6;
                                        break;
                                    default:
                                        break;
                                }
                                scrollOffset = scrollDistance;
                                scrollDirection = 1;
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -2:
                    case 56:
                        if (scrollOffset > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Down follows the row layout: 0→2, 1→3, 2→5, 3 and 4→6; the bottom row
                        // stays put.
                        switch (bonusHeight) {
                            case 0:
                                bonusHeight = 2;
                                break;
                            case 1:
                                bonusHeight = 3;
                                break;
                            case 2:
                                bonusHeight = 5;
                                break;
                            case 3:
                            case 4:
                                bonusHeight = 6;
                                break;
                            default:
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -1:
                    case 50:
                        if (scrollOffset > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Up is the reverse of down: 2→0, 3 and 4→1, 5→2, 6→3; the top row stays
                        // put.
                        switch (bonusHeight) {
                            case 2:
                                bonusHeight = 0;
                                break;
                            case 3:
                            case 4:
                                bonusHeight = 1;
                                break;
                            case 5:
                                bonusHeight = 2;
                                break;
                            case 6:
                                bonusHeight = 3;
                                break;
                            default:
                                break;
                        }
                        lastKey = 0;
                        break;
                    default:
                        break;
                }
                // Any exception, including an interrupted sleep, is swallowed so the picker loop
                // keeps running.
                Thread.sleep(frameDelay);
            } catch (Exception e1) {
            }
        }
        levelImages = null;
        freeLevelSelectImages();
        gameState = 1;
        loadMenuImage();
        loadPanelImage(false, false, 0, 0);
    }

    /**
     * Shows the send dialog as a modal text view, then restores the menu state that was active
     * before it.
     */
    private static void sendScore() {
        byte initialMenuState = gameState;
        dialogDone = true;

        gameState = 11;

        // Default dialog leaves one "0" width of margin on each side and takes half the screen
        // height, centred; a panel image sets the size instead.
        int dialogX = fonts[0].stringWidth("0");
        int dialogWidth = screenWidth - (dialogX << 1);
        int dialogHeight = screenHeight >> 1;
        int dialogY = screenHeight - dialogHeight >> 1;

        if (panelImage != null) {
            dialogWidth = panelWidth;
            dialogHeight = panelHeight;
            dialogX = screenWidth - dialogWidth >> 1;
            dialogY = screenHeight - dialogHeight >> 1;
        }

        GameUtil.openTextView("tsend", dialogX, dialogY, dialogWidth, dialogHeight, false, true, false, 128, true, true);

        GameUtil.runTextView();
        GameUtil.closeTextView();

        gameState = initialMenuState;
        dialogDone = false;
    }

    /**
     * Resets the slot that board maps to this cell: a random value goes in index 0 and the cell's
     * centre in indexes 1 and 2. cellData and activeSlots are allocated on first use, one entry
     * per board cell.
     */
    private static void placeObject(int col, int row) {
        if (cellData == null)
            cellData = new int[columnCount * rowCount2][cellStride];

        if (activeSlots == null)
            activeSlots = new int[columnCount * rowCount2];

        int slotIdx = board[row][col];
        int[] slot = cellData[slotIdx];

        for (int i = slot.length - 1; i >= 0; i--) {
            slot[i] = 0;
        }

        cellData[slotIdx][0] = GameUtil.random(1, 1 + GameScreen.cursorX - 1);
        cellData[slotIdx][1] = originX + (cellWidth >> 1) + (col * cellWidth);
        cellData[slotIdx][2] = originY + (cellHeight >> 1) + (row * cellWidth);
    }

    /**
     * Appends extraSlots new strands to effectData, copying the existing ones into a larger array.
     * Each strand holds 11 points of two jittered x,y pairs.
     */
    private static void drawRect(int x, int y, int x2, int y2) {
        // One tenth of the span in fixed point, so the 11 points run from the start (j = 0) to the
        // end (j = 10).
        int dx = GameUtil.toFixed(x2 - x) / 10;
        int dy = GameUtil.toFixed(y2 - y) / 10;

        if (effectData != null) {
            int[][][] tempBarrierData = new int[effectData.length + extraSlots][][];
            int i, j, k;

            for (i = 0; i < effectData.length; i++) {
                tempBarrierData[i] = new int[effectData[i].length][];

                for (j = 0; j < effectData[i].length; j++) {
                    tempBarrierData[i][j] = new int[effectData[i][j].length];

                    for (k = 0; k < effectData[i][j].length; k++) {
                        tempBarrierData[i][j][k] = effectData[i][j][k];
                    }
                }
            }

            effectData = tempBarrierData;

            i = effectData.length;
            for (j = i - extraSlots; j < i; j++) {
                effectData[j] = new int[11][4];
            }
        } else {
            effectData = new int[extraSlots][11][4];
        }

        int len = effectData.length;
        int nw = screenWidth;

        if (nw > screenHeight)
            nw = screenHeight;

        // Jitter is a 32nd of the shorter screen side, at least 1; a 240x320 screen gives ±7
        // pixels.
        int rh = nw >> 5;

        if (rh < 1)
            rh = 1;

        // Each new strand is a jittered line from (x, y) towards (x2, y2)
        for (int idx = len - extraSlots; idx < len; idx++) {

            int[][] barrierCell = effectData[idx];

            int xx = GameUtil.toFixed(x);
            int yy = GameUtil.toFixed(y);

            for (int j = 0; j < barrierCell.length; j++) {
                barrierCell[j][0] = GameUtil.fromFixed(xx) + GameUtil.random(-rh, rh);
                barrierCell[j][1] = GameUtil.fromFixed(yy) + GameUtil.random(-rh, rh);
                barrierCell[j][2] = GameUtil.fromFixed(xx) + GameUtil.random(-rh, rh);
                barrierCell[j][3] = GameUtil.fromFixed(yy) + GameUtil.random(-rh, rh);

                xx += dx;
                yy += dy;
            }
        }
    }

    /**
     * Uses the first free entry (index 0 equal to 0). When all entries are busy, nothing is fired.
     */
    private static void fireBullet(int slotA) {
        for (int i = 0; i < animGrid.length; i++) {

            if (animGrid[i][0] == 0) {

                animGrid[i][0] = cellData[slotA][6];
                animGrid[i][1] = boxX + cellHeight2;
                animGrid[i][2] = boxY + (areaHeight >> 1);

                // Velocity is stored as the whole fixed-point distance from the box to the target
                // cell.
                animGrid[i][3] = GameUtil.toFixed(cellData[slotA][1] - animGrid[i][1]);
                animGrid[i][4] = GameUtil.toFixed(cellData[slotA][2] - animGrid[i][2]);

                return;
            }
        }
    }

    public static void playSound(int soundIndex) {
        GameController.soundId = soundIndex;
        GameController.playSound();
    }

    /**
     * Maps 0..4 to sound ids 31..35; other values leave soundIndex unchanged.
     */
    private static void setSoundIndex(int i) {
        switch (i) {
            case 0:
                soundIndex = 31;
                return;
            case 1:
                soundIndex = 32;
                return;
            case 2:
                soundIndex = 33;
                return;
            case 3:
                soundIndex = 34;
                return;
            case 4:
                soundIndex = 35;
                return;
            default:
                return;
        }
    }

    /**
     * Drops the column by one cell from the given row upward, copying each cell from the one
     * above. It walks bottom-up so every copy reads a cell that has not yet been overwritten. Row
     * 0 is refilled by placeObject.
     */
    private static void drawCell(int x, int height) {
        int slotIdx;
        int prevIdx;
        int zfore = 0;

        // Shift the column down by one cell and refill the top
        for (int i = height; i >= 0; i--) {
            if (i == 0) {
                placeObject(x, 0);
                slotIdx = board[0][x];
            } else {
                slotIdx = board[i][x];
                prevIdx = board[i - 1][x];

                System.arraycopy(cellData[prevIdx], 0,
                        cellData[slotIdx],
                        0,
                        cellData[slotIdx].length);

                cellData[slotIdx][2] += cellHeight;
            }

            // Outside loading and pause, each moved cell starts one cell height above its new
            // place. Its start delay grows by extraHeight per row going up, so the higher cells
            // fall later.
            if (gameState != 5 && !paused) {
                cellData[slotIdx][4] -= GameUtil.toFixed(cellHeight);
                cellData[slotIdx][5] = zfore;
            }

            zfore += extraHeight;
        }

    }

    public final void showNotify() {
        hidden = false;
        // Moves hideCount from 1 to 2 on the first show after it reached 1; other values are left
        // alone.
        if (hideCount == 1)
            hideCount++;

        try {
            tick2();
        } catch (Exception e) {
        }
    }

    /**
     * Indexes at or above spawnLimit are ignored.
     */
    private static void playSound2(int index) {
        if (index >= spawnLimit)
            return;

        startSound(index, false);
    }

    private static void pauseEngine() {
        GameController.pause();
    }

    public static void resumeEngine() {
        GameController.resume();
    }

    private static void playSoundIfEnabled(int index) {
        if (quietMode)
            return;

        playSound2(index);
    }

    /**
     * Tested once and cached; a negative hasAlphaCheck means not yet tested. Any exception counts
     * as no support.
     */
    private boolean checkAlphaSupport() {
        if (hasAlphaCheck < 0) {
            hasAlphaCheck = 0;

            try {
                // Draw a shade over a white pixel and check that it blended
                Image tmp1 = Image.createImage(1, 1);
                Graphics tmp2 = tmp1.getGraphics();
                tmp2.setColor(0xffffff);
                tmp2.fillRect(0, 0, 1, 1);
                BaseCanvas.drawShade(tmp2, 0, 0, 1, 1, 0);

                int[] tmp3 = new int[1];
                tmp1.getRGB(tmp3, 0, 1, 0, 0, 1, 1);
                int tmp4 = tmp3[0] & 0xff;

                // A half-transparent shade over white leaves the blue channel in the middle range.
                // Fully opaque or fully ignored drawing falls outside 96..160.
                if (tmp4 > 96 && tmp4 < 160) {
                    hasAlphaCheck = 1;
                }

                if (hasAlphaCheck > 0) {
                    // The display must also report more than two alpha levels.
                    int b1 = Display.getDisplay(NET_Lizard.instance).numAlphaLevels();
                    if (b1 > 2) {
                        hasAlphaCheck = 1;
                    } else {
                        hasAlphaCheck = 0;
                    }
                }
            } catch (Exception e) {
                hasAlphaCheck = 0;
            }
        }

        if (hasAlphaCheck > 0) {
            return true;
        }

        return false;
    }

    /**
     * Result cached in hasAlphaSupport; a negative value means not yet checked. A positive result
     * makes updateDialogs skip vibration.
     */
    private boolean checkFlyDevice() {
        if (hasAlphaSupport < 0) {
            hasAlphaSupport = 0;

            if (containsMatch("MIDP2.0_128x160", "Fly", false)) {
                hasAlphaSupport = 1;
            }
        }

        if (hasAlphaSupport > 0) {
            return true;
        }

        return false;
    }

    /**
     * True while the pointer is down (needsRestart) and the press point lies in the half-open
     * rectangle [ox, ox+w) by [oy, oy+h).
     */
    public static final boolean isTapped(int ox, int oy, int w, int h) {
        if (needsRestart) {
            if (dragStartX >= ox && dragStartX < ox + w) {
                if (touchStartY >= oy && touchStartY < oy + h) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A completed tap: both the press and the release are inside the rectangle. The pointer may
     * move at most 10 pixels on each axis, and the press may last at most 410 ms.
     */
    public static final boolean isDragged(int drtx, int drty, int w, int h) {
        if (isClosing) {
            if (dragEndX >= drtx && dragEndX < drtx + w) {
                if (touchOriginY >= drty && touchOriginY < drty + h) {
                    if (dragStartX >= drtx && dragStartX < drtx + w) {
                        if (touchStartY >= drty && touchStartY < drty + h) {
                            if (Math.abs(dragStartX - dragEndX) <= 10 && Math.abs(touchStartY - touchOriginY) <= 10) {
                                if (touchUpTime - touchDownTime <= 410L) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True while pressed and the latest pointer position is inside the rectangle.
     */
    public static final boolean isHeldIn(int keyx, int keyy, int width, int height) {
        if (needsRestart && isShaking) {
            if (dragEndX >= keyx && dragEndX < keyx + width) {
                if (touchOriginY >= keyy && touchOriginY < keyy + height) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * keyCode and lastTouchStartPointerId carry the pointer x and y. A press arriving while no
     * tick is pending is handled as a new tap, even when reported as a hold.
     */
    private static final void handleTouch(int keyCode, int lastTouchStartPointerId, boolean isTapped, boolean isDragged, boolean isHeldIn) {
        if (isTapped || isHeldIn) {
            if (!hasPendingTick) isTapped = true;
            hasPendingTick = true;
            dragStartX = keyCode;
            touchStartY = lastTouchStartPointerId + touchOffset;

            // Keep the pointer inside the screen by adjusting the offset
            if (touchStartY < 0) {
                touchOffset += -touchStartY;
                touchStartY = lastTouchStartPointerId + touchOffset;
            }

            try {
                int h = screenHeight - 1;
                if (h > 0 && touchStartY > h) {
                    touchOffset -= touchStartY - h;
                    touchStartY = lastTouchStartPointerId + touchOffset;
                }
            } catch (Exception e3) {
            }

            if (isTapped) {
                needsRestart = true;
                menuDirty = false;
                dragEnded = false;
                isShaking = true;
            }

            // On a new press the drag point and timer restart at the press point, so isDragged
            // measures from here.
            if (isTapped) {
                dragEndX = dragStartX;
                touchOriginY = touchStartY;
                touchDownTime = System.currentTimeMillis();
            }

            clearInput();
        }
        if (isDragged) {
            isClosing = true;
            touchUpTime = System.currentTimeMillis();
            // A release after the menu changed under the finger cancels the press instead of
            // ending a drag.
            if (menuDirty) {
                needsRestart = false;
                return;
            }
            dragEnded = true;
        }
    }

    private void updateDialogs() {
        if (checkFlyDevice()) {
            return;
        }
        // One buzz per frame: long (130 ms) wins over medium (77 ms), otherwise 36 ms. All
        // requests are cleared even with vibration off so they do not pile up.
        if (buzzShort || buzzPending || buzzMedium || buzzLong) {
            int duration = 36;
            if (buzzMedium) {
                duration = 77;
            }
            if (buzzLong) {
                duration = 130;
            }
            if (vibrationOn) {
                try {
                    GameController.vibrate(duration);
                } catch (Exception e) {
                }
            }
            buzzLong = false;
            buzzMedium = false;
            buzzPending = false;
            buzzShort = false;
        }
    }

    private void runHelp() {
        gameState = 16;
        clearFrameFlags();
        lastKey = 0;
        // Wrap width is the screen width less four "0" widths.
        textWidth = screenWidth - (GameUtil.fonts[textFontIndex].stringWidth("0") << 2);
        GameUtil.wrappedText = GameUtil.textLayout.wrap(labels[9][0], GameUtil.fonts[textFontIndex], textWidth, true);
        int waiting = 1;
        while (waiting != 0) {
            try {
                tick2();
                switch (lastKey) {
                    // Cancelling clears needsRetry, so the caller does not start a new game.
                    case -7:
                    case 35:
                        needsRetry = false;
                        waiting = 0;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case 42:
                    case 53:
                        needsRetry = true;
                        waiting = 0;
                        lastKey = 0;
                        break;
                    default:
                        break;
                }
                Thread.sleep(50L);
            } catch (Exception e1) {
            }
        }
        gameState = 1;
    }

}
