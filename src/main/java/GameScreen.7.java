import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int tickCount;
    public static int frameIndex;
    public static byte fontIndex;
    public static byte fieldState;
    public static int[][] board;
    public static int boardLeft;
    public static int rowCount2;
    public static int columnCount;
    public static int boardTop;
    public static byte nextState;
    public static byte previousState;
    public static final int[] pixelOffsets;
    public static final int[] assetKeyCodes;
    public static final int[] titleCodes;
    public static final int[] levelCounts;
    public static String statusText;
    public static int selectedIndex;
    public static int lastRow;
    public static int foundCount;
    public static int unitCount;
    public static int boardX;
    public static int boardY;
    public static boolean paused;
    public static int[][] tileMap;
    public static int[] iconIndexes;
    public static Image askImage;
    public static boolean barEnabled;
    public static boolean levelStarted;
    public static boolean boardFilled;
    public static boolean dialogOpen;
    public static boolean isGameOver;
    public static boolean bonusActive;
    public static boolean fastMode;
    public static boolean bonusUsed;
    public static boolean flagAn;
    public static boolean closed;
    public static boolean menuOpen;
    public static boolean levelLocked;
    public static boolean gridVisible;
    public static boolean confirmShown;
    public static boolean hasSave;
    public static boolean gameWon;
    public static boolean menuLocked;
    public static boolean hasCursor;
    public static boolean bonusAdded;
    public static boolean highlight;
    public static boolean musicDisabled;
    public static boolean fullscreen;
    public static boolean hudVisible;
    public static boolean frozen;
    public static boolean boardReady;
    public static boolean autoPlay;
    public static boolean flashEnabled;
    public static boolean newRound;
    public static boolean resetOnStart;
    public static boolean cursorMoved;
    public static int animFrame;
    public static int bonus;
    public static int textTick;
    public static int comboHeight;
    public static Image fontImage;
    public static int charWidth;
    public static Image comboImage;
    public static int cufruHeight;
    public static Image smallFontImage;
    public static int cufruCellWidth;
    public static int currentLevel;
    public static int bgType;
    public static Image[] borderImages;
    public static int centerX;
    public static int centerY;
    public static boolean hasHelp;
    public static TextRenderer[] fonts;
    public static Image backImage;
    private static int screenHeight;
    private static int bottomY2;
    public static int[][] levelScores;
    public static int targetScore;
    public static long timeRemaining;
    public static int boxWidth;
    public static int rowCount;
    public static int[] levelSizes;
    public static Image[] headerImages;
    public static int headerHeight;
    public static Image[] numberImages;
    public static int listTop;
    public static int idleCount;
    public static boolean canSelect;
    public static int scrollStep;
    public static int rowPaddingTop;
    public static int rowWidth;
    public static Image[] frontImages;
    public static int[] frontHeights;
    public static int[] frontWidths;
    public static Image[] overlayImages;
    public static int rowHeight;
    public static Image[] backImages;
    public static int[] backHeights;
    public static int leftOffset;
    public static int[] backWidths;
    public static int maxNumberWidth;
    public static int flashAlpha2;
    public static int phaseB;
    public static int phaseC;
    public static int revealOffset;
    public static int iskruHeight;
    public static Image iconImage;
    public static int iskruCellWidth;
    public static int lastKey;
    public static int[] keyBuffer;
    public static boolean keyConsumed;
    public static boolean keyReleasedFlag;
    public static int minLevel;
    public static Image listImage;
    public static Image[] buttonImages;
    public static int[] listWidths;
    public static int listGap;
    public static int lockLevel;
    public static int levelTableSize;
    public static int bonusTarget;
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static byte layoutMode;
    public static byte gameState;
    public static Image[] gemImages;
    public static int layoutX2;
    public static int layoutX1;
    public static int layoutYSmall;
    public static int alternatePanelWidth;
    public static int arrowHeight;
    public static Image panelImage;
    public static int layoutWidthB;
    public static int layoutWidthA;
    public static int dialogWidth2;
    public static Image bannerImage;
    public static int puHeight;
    public static int frameHeight;
    public static Image extraImage;
    public static int frameWidth;
    public static Image[] animFrames2;
    public static int hitPadding;
    public static int hitHeight;
    public static int hitWidth;
    public static int[][] selXs;
    public static int[][] selYs;
    public static Image iconImage2;
    public static int dotSpacing;
    public static Image[] animFrames22;
    public static int selpMaxHeight;
    public static int dotStep;
    public static int gridHeight;
    public static int gridWidth;
    public static int gridX;
    public static int gridY;
    public static int idolMaxHeight;
    public static int anchorY;
    public static int anchorX;
    public static boolean bigScreen;
    public static short[] iconWidths;
    public static Image[] altDigitImages;
    public static int altDigitHeight;
    public static int altDigitSpacing;
    public static String[][] labels;
    private static int screenWidth;
    private static int centerX2;
    public static int animStep2;

    public final void keyPressed(int keyCode) {
        try {
            // If mapping throws, the raw key code is used.
            keyCode = BaseCanvas.mapKeyCode(keyCode);
        } catch (Exception e) {
        }
        clearInput();
        // The sound player and then the alert layer get the key first. Either one can swallow it
        // before game handling.
        if (SoundPlayer.handleKey(keyCode)) {
            return;
        }
        if (Alerts.handleKey(keyCode)) {
            return;
        }
        switch (GameScreen.gameState) {
            case 11: {
                // '#', then 2, 7, 8 or 9, ending with 5 sets one of the cheat flags
                long crtTime = System.currentTimeMillis();
                // A key joins the sequence buffer only when more than a second has passed since
                // GameUtil.lastKeyTime. The oldest entry shifts out.
                if (crtTime - GameUtil.lastKeyTime > 1000L) {
                    for (int i = 0; i < keyBuffer.length - 1; ++i) {
                        GameScreen.keyBuffer[i] = GameScreen.keyBuffer[i + 1];
                    }
                    GameScreen.keyBuffer[GameScreen.keyBuffer.length - 1] = keyCode;
                }
                GameUtil.cheatState = 0;
                // The state is rebuilt from the whole buffer on every press. The first slot must
                // be '#'. Slots 1 to 3 pick the flag only while the state is still 1, so the first
                // digit after '#' decides. Slot 4 checks the key just pressed, not the buffered
                // one.
                for (int i = 0; i < GameScreen.keyBuffer.length; ++i) {
                    switch (i) {
                        case 0: {
                            if (GameScreen.keyBuffer[i] != 35) break;
                            GameUtil.cheatState = 1;
                            break;
                        }
                        case 1: 
                        case 2: 
                        case 3: {
                            if (GameUtil.cheatState != 1) break;
                            switch (GameScreen.keyBuffer[i]) {
                                case 50: {
                                    GameUtil.cheatState = 10;
                                    break;
                                }
                                case 55: {
                                    GameUtil.cheatState = 11;
                                    break;
                                }
                                case 56: {
                                    GameUtil.cheatState = 12;
                                    break;
                                }
                                case 57: {
                                    GameUtil.cheatState = 13;
                                    break;
                                }
                                default: {
                                    GameUtil.cheatState = 0;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (GameUtil.cheatState < 10 || keyCode != 53) break;
                            // Flag index is the state minus 10, so 0 to 3.
                            GameUtil.cheatFlags[GameUtil.cheatState - 10] = true;
                            GameUtil.cheatState = 0;
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Records the key as pending and not yet consumed.
        lastKey = keyCode;
        keyConsumed = false;
    }

    public final void keyReleased(int keyCode) {
        try {
            BaseCanvas.mapKeyCode(keyCode);
        } catch (Exception e) {
        }
        if (SoundPlayer.handleRelease()) {
            return;
        }
        if (Alerts.handleRelease()) {
            return;
        }
        // A consumed key is cleared on release; otherwise the release is flagged for later
        // handling.
        if (GameScreen.keyConsumed) {
            lastKey = 0;
        } else {
            keyReleasedFlag = true;
        }
    }

    public static final int getSpeed() {
        return 1;
    }

    private static void loadAskImage() {
        try {
            askImage = GameUtil.loadImage("ask");
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadStarImages() {
        String prefix = "star";
        altDigitImages = new Image[2];
        for (int i = 0; i < altDigitImages.length; ++i) {
            try {
                altDigitImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
                // Running out of memory discards the whole star set; a single missing file only
                // leaves its slot null.
                altDigitImages = null;
                break;
            }
            if (altDigitImages[i] == null) continue;
            if (altDigitSpacing < altDigitImages[i].getWidth()) {
                altDigitSpacing = altDigitImages[i].getWidth();
            }
            if (altDigitHeight < altDigitImages[i].getHeight()) {
                altDigitHeight = altDigitImages[i].getHeight();
            }
        }
    }

    private static void loadComboImages() {
        try {
            fontImage = GameUtil.loadImage("combo1");
        } catch (OutOfMemoryError e) {
        }
        if (fontImage != null) {
            // The combo strip holds 13 glyph cells, e.g. 130 px wide gives 10 px per cell.
            charWidth = fontImage.getWidth() / 13;
            comboHeight = fontImage.getHeight();
        }
        try {
            comboImage = GameUtil.loadImage("combo");
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadCufruImage() {
        try {
            smallFontImage = GameUtil.loadImage("cufru");
        } catch (OutOfMemoryError e) {
        }
        if (smallFontImage != null) {
            // The cufru strip holds 12 equal cells.
            cufruCellWidth = smallFontImage.getWidth() / 12;
            cufruHeight = smallFontImage.getHeight();
        }
    }

    private static void loadCursorImages() {
        // All four cursor images or none: any gap leaves borderImages null.
        borderImages = new Image[4];
        boolean ok = true;
        for (int i = 0; i < borderImages.length; ++i) {
            try {
                borderImages[i] = GameUtil.loadImage("cur" + i);
            } catch (OutOfMemoryError e) {
            }
            if (borderImages[i] != null) continue;
            ok = false;
        }
        if (!ok) {
            borderImages = null;
        }
    }

    private static void setupLevelScreen() {
        textTick = 0;
        rowPaddingTop = GameUtil.textRenderers[GameScreen.fieldState].stringWidth("0");
        // Row width is the smaller screen side, but a loaded panel width, which persists from
        // earlier loads, takes precedence.
        rowWidth = screenWidth;
        if (rowWidth > screenHeight) {
            rowWidth = screenHeight;
        }
        if (dialogWidth2 != 0) {
            rowWidth = dialogWidth2;
        }
        int lvl = GameScreen.getLevelIndex();
        phaseB = 3;
        if (flashEnabled) {
            resetOnStart = true;
        } else {
            resetOnStart = false;
        }
        newRound = true;
        phaseC = 1;
        flashAlpha2 = 0;
        // Needs a non-zero levelSizes[lvl]. If the "is" image for this level was missing,
        // backHeights[lvl] is 0 and the offset is 0.
        revealOffset = backHeights[lvl] / levelSizes[lvl];
        flagAn = true;
        closed = false;
        String txt;
        // Auto play shows a fixed label. With time left, it shows the gap between the level's
        // first score and targetScore between labels. Otherwise it uses the time-out label.
        txt = autoPlay ? labels[5][0] : (GameScreen.timeRemaining > 0L ? labels[5][1] + (levelScores[currentLevel][0] - targetScore) + labels[5][2] + labels[5][3] : labels[5][1] + labels[5][4] + labels[5][3]);
        GameUtil.textWrapEnabled = true;
        // Leaves one "0" width of margin on each side, e.g. 176 - 2 * 6 = 164.
        GameUtil.textWidth = rowWidth - (rowPaddingTop << 1);
        GameUtil.setText(txt, false);
        GameUtil.layoutText();
        listTop = bottomY2;
        canSelect = false;
        scrollStep = 0;
        idleCount = 0;
        anchorX = GameScreen.totalSpent();
        anchorY = GameScreen.totalTime();
    }

    private static void loadFrameImage() {
        // With no found icons, there is nothing to pick and backImage is left as it was.
        if (foundCount == 0) {
            return;
        }
        bgType = iconIndexes[GameUtil.random(0, foundCount - 1)];
        // menuLocked always forces frame type 2.
        if (menuLocked) {
            bgType = 2;
        }
        String prefix = "f";
        try {
            // Tries the name with one suffix, then with the other. A size mismatch is scaled to
            // the screen; if scaling fails, the unscaled image is kept.
            backImage = GameUtil.loadImage(prefix + bgType + GameUtil.decodeString(pixelOffsets));
            if (backImage == null) {
                backImage = GameUtil.loadImage(prefix + bgType + GameUtil.decodeString(levelCounts));
            }
            if (backImage != null && (screenWidth != backImage.getWidth() || screenHeight != backImage.getHeight())) {
                try {
                    try {
                        backImage = GameUtil.scaleImage(backImage, 0, 0, backImage.getWidth(), backImage.getHeight(), screenWidth, screenHeight, 0, false, true);
                    } catch (OutOfMemoryError outOfMemoryError) {}
                } catch (Exception e) {
                }
            }
            try {
                backImage = cloneImage(backImage);
            } catch (OutOfMemoryError e) {
            }
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadFontImage() {
        // Loads only a glyph image that is not yet present, and never for the font that fieldState
        // selects.
        if (fonts[GameScreen.fontIndex].glyphImage == null && GameScreen.fieldState != GameScreen.fontIndex) {
            String prefix = "fnt";
            try {
                GameScreen.fonts[GameScreen.fontIndex].glyphImage = GameUtil.loadImage(prefix + GameScreen.fontIndex);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    private static void setPaused2(boolean restart) {
        // Clamps to the last table entry before the lock check and before minLevel is raised.
        if (currentLevel >= levelTableSize) {
            currentLevel = levelTableSize - 1;
        }
        // A locked level stops the game instead of loading.
        if (hasHelp && currentLevel >= lockLevel) {
            GameScreen.stopGame();
            return;
        }
        // minLevel only ever rises, to one past the level being started.
        if (minLevel <= currentLevel) {
            minLevel = currentLevel + 1;
        }
        GameScreen.setMenuMode((byte)0);
        GameScreen.releaseBoardImages();
        GameScreen.setBoardEnabled(false);
        GameScreen.drawCellMessage(56);
        // In all this method advances the progress by 57 steps. Adding or removing a step call
        // shifts that total.
        for (int progress = 0; progress < 25; ++progress) {
            GameUtil.stepProgress(1);
        }
        if (restart) {
            GameScreen.showLoading((byte)3);
        }
        GameScreen.updateTileImages(2, true);
        GameUtil.stepProgress(1);
        GameScreen.loadFrameImage();
        GameUtil.stepProgress(1);
        GameScreen.loadPanelImage(false, false, 0, 0);
        // The background and the panel are kept only as a pair. If either is missing, both are
        // dropped, and so is the current font's glyph image unless it is font 0.
        if (backImage == null || panelImage == null) {
            if (GameScreen.fontIndex != 0) {
                GameScreen.fonts[GameScreen.fontIndex].glyphImage = null;
            }
            backImage = null;
            panelImage = null;
        }
        GameUtil.stepProgress(1);
        GameScreen.loadTotImages();
        GameUtil.stepProgress(1);
        GameScreen.prepareLevel();
        GameUtil.stepProgress(1);
        GameScreen.layoutBoard();
        GameUtil.stepProgress(1);
        GameScreen.clearBoard();
        GameUtil.stepProgress(1);
        GameUtil.stepProgress(1);
        GameUtil.stepProgress(1);
        GameScreen.loadCursorImages();
        // Centre cell rounds down, e.g. 7 columns gives column 3.
        centerX = columnCount >> 1;
        centerY = rowCount2 >> 1;
        GameScreen.updateCursor();
        GameUtil.stepProgress(1);
        GameScreen.loadComboImages();
        GameUtil.stepProgress(1);
        GameScreen.loadCufruImage();
        GameUtil.stepProgress(1);
        GameScreen.loadPuImage(false);
        GameScreen.shuffleBoard();
        GameScreen.layoutHudLines();
        GameUtil.stepProgress(1);
        GameUtil.stepProgress(1);
        if (restart) {
            GameScreen.showLoading((byte)3);
        }
        boardReady = !bigScreen;
        GameScreen.loadPolImages();
        GameUtil.stepProgress(1);
        GameScreen.loadAskImage();
        GameUtil.stepProgress(1);
        GameScreen.loadIskruImage();
        GameUtil.stepProgress(1);
        for (int i = 0; i < 15; ++i) {
            GameUtil.stepProgress(1);
        }
        GameUtil.finishLoading();
        GameScreen.resumeEngine();
        // Picks sound 7 plus random(0, 2).
        GameScreen.playSoundIfEnabled(7 + GameUtil.random(0, 2));
        // The state changes before the short pause so the next frame runs as a started level.
        gameState = 2;
        long crtTime = System.currentTimeMillis();
        GameScreen.pauseFor(crtTime + 100L, crtTime);
    }

    private static void loadInterfaceImages(int imgIdx) {
        headerImages = new Image[2];
        // Each set holds two images, so set 3 loads "if6" and "if7".
        int idx = imgIdx * 2;
        for (int i = 0; i < headerImages.length; ++i) {
            String name = "if" + (idx + i);
            try {
                headerImages[i] = GameUtil.loadImage(name + GameUtil.decodeString(pixelOffsets));
                if (headerImages[i] == null) {
                    headerImages[i] = GameUtil.loadImage(name + GameUtil.decodeString(levelCounts));
                }
                try {
                    headerImages[i] = cloneImage(headerImages[i]);
                } catch (OutOfMemoryError outOfMemoryError) {}
            } catch (OutOfMemoryError outOfMemoryError) {}
        }
        // Falls back to set 0 when the first image is missing. The recursion ends because set 0
        // never recurses.
        if (headerImages[0] == null && imgIdx != 0) {
            GameScreen.loadInterfaceImages(0);
        }
    }

    private static void loadNumberImages() {
        int i;
        int idx = GameScreen.getLevelIndex();
        lastRow = GameScreen.getLevelSize(idx);
        rowCount = GameScreen.getLevelPosition();
        // Loads lastRow + 1 images, but only the first lastRow count towards maxNumberWidth and
        // headerHeight. With lastRow 4, images 0 to 4 load and the heights of 0 to 3 are summed.
        numberImages = new Image[i = lastRow + 1];
        headerHeight = 0;
        maxNumberWidth = 0;
        for (int count = 0; count < i; ++count) {
            try {
                numberImages[count] = GameUtil.loadImage("i" + idx + "" + count);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (numberImages[count] == null || count >= lastRow) continue;
            if (maxNumberWidth < numberImages[count].getWidth()) {
                maxNumberWidth = numberImages[count].getWidth();
            }
            headerHeight += numberImages[count].getHeight();
        }
        GameScreen.loadButtons();
        GameScreen.loadIsImages();
    }

    private static void loadButtons() {
        int i;
        String prefix = "idol";
        frontImages = new Image[i = levelSizes.length];
        frontWidths = new int[i];
        frontHeights = new int[i];
        for (int count = 0; count < i; ++count) {
            try {
                frontImages[count] = GameUtil.loadImage(prefix + count);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (frontImages[count] == null) continue;
            frontWidths[count] = frontImages[count].getWidth();
            frontHeights[count] = frontImages[count].getHeight();
            if (idolMaxHeight >= frontHeights[count]) continue;
            idolMaxHeight = frontHeights[count];
        }
    }

    private static void loadShImages() {
        overlayImages = new Image[3];
        String prefix = "sh_id";
        for (int i = 0; i < overlayImages.length; ++i) {
            String path = prefix + i;
            try {
                overlayImages[i] = GameUtil.loadImage(path);
                continue;
            } catch (OutOfMemoryError e) {
                overlayImages = null;
                break;
            }
        }
        // Reset even when the overlays fail to load.
        GameScreen.animFrame = -1;
    }

    private static void computeCursorY() {
        rowHeight = 0;
        int y;
        // Without both header images, the count starts from the middle of the space below
        // headerHeight, e.g. 120 + (320 - 120) / 2 = 220. With them, it starts from the top of the
        // bottom header.
        if (headerImages == null || headerImages[0] == null || headerImages[1] == null) {
            y = headerHeight + (GameScreen.screenHeight - headerHeight >> 1);
        } else {
            y = GameScreen.screenHeight - headerImages[1].getHeight();
        }
        // The first rowCount number images must be loaded, or this throws.
        for (int i = 0; i < rowCount; ++i) {
            y -= numberImages[i].getHeight();
        }
        rowHeight = y;
        // The computed value is kept only in auto play; otherwise it is reset to 0.
        if (!autoPlay) {
            rowHeight = 0;
            System.currentTimeMillis();
        }
    }

    private static void loadIsImages() {
        int i;
        String prefix = "is";
        backImages = new Image[i = levelSizes.length];
        backWidths = new int[i];
        backHeights = new int[i];
        for (int idx = 0; idx < i; ++idx) {
            try {
                backImages[idx] = GameUtil.loadImage(prefix + idx);
            } catch (OutOfMemoryError e) {
                // On running out of memory, backImages becomes null while backWidths and
                // backHeights stay allocated.
                backImages = null;
                return;
            }
            if (backImages[idx] == null) continue;
            // Each "is" image holds two frames side by side, so the stored width is half.
            backWidths[idx] = backImages[idx].getWidth() / 2;
            backHeights[idx] = backImages[idx].getHeight();
            // leftOffset, like idolMaxHeight, hitWidth, hitHeight, dotStep, selpMaxHeight and the
            // star sizes, is never reset here. Repeated loads can only raise it.
            if (leftOffset >= backHeights[idx]) continue;
            leftOffset = backHeights[idx];
        }
    }

    private static void loadIskruImage() {
        try {
            iconImage = GameUtil.loadImage("iskru");
        } catch (OutOfMemoryError e) {
        }
        if (iconImage != null) {
            // The strip holds boardX cells, so boardX must be non-zero before this call.
            iskruCellWidth = iconImage.getWidth() / boardX;
            iskruHeight = iconImage.getHeight();
        }
    }

    private static void loadListImages() {
        String prefix = "lst";
        try {
            listImage = GameUtil.loadImage(prefix + GameUtil.decodeString(pixelOffsets));
        } catch (OutOfMemoryError e) {
        }
        if (listImage == null) {
            try {
                listImage = GameUtil.loadImage(prefix + GameUtil.decodeString(levelCounts));
            } catch (OutOfMemoryError e) {
            }
        }
        buttonImages = new Image[2];
        listWidths = new int[2];
        for (int i = 0; i < buttonImages.length; ++i) {
            try {
                buttonImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
            }
            if (buttonImages[i] == null) continue;
            listWidths[i] = buttonImages[i].getWidth();
        }
        // A sixteenth of the screen width, at least 1, e.g. 240 gives 15.
        listGap = screenWidth >> 4;
        if (listGap < 1) {
            listGap = 1;
        }
    }

    private static void loadMenuImage() {
        // Loaded once; later calls keep the cached image.
        if (backgroundImage != null) {
            return;
        }
        String prefix = "menu";
        try {
            backgroundImage = GameUtil.loadImage(prefix + GameUtil.decodeString(pixelOffsets));
            if (backgroundImage == null) {
                backgroundImage = GameUtil.loadImage(prefix + GameUtil.decodeString(levelCounts));
            }
            try {
                backgroundImage = cloneImage(backgroundImage);
            } catch (OutOfMemoryError outOfMemoryError) {}
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadBackgroundImage() {
        if (backgroundImage2 == null) {
            try {
                backgroundImage2 = GameUtil.loadImage(GameUtil.decodeString(assetKeyCodes));
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * Layout mode follows the icon width: 48 gives 3, 32 gives 0, 24 gives 1, anything else gives
     * 2. Mode 0 and the default case use the same values.
     */
    private static void resetState2() {
        if (iconWidths[1] == 48) {
            layoutMode = 3;
        } else if (iconWidths[1] == 32) {
            layoutMode = 0;
        } else if (iconWidths[1] == 24) {
            layoutMode = 1;
        } else {
            layoutMode = 2;
        }
        switch (layoutMode) {
            case 0: {
                layoutWidthA = 170;
                layoutWidthB = 174;
                alternatePanelWidth = 204;
                layoutYSmall = 208;
                break;
            }
            case 1: {
                layoutWidthA = 126;
                layoutWidthB = 132;
                alternatePanelWidth = 150;
                layoutYSmall = 140;
                break;
            }
            case 2: {
                layoutWidthA = 84;
                layoutWidthB = 84;
                alternatePanelWidth = 104;
                layoutYSmall = 98;
                break;
            }
            case 3: {
                layoutWidthA = 266;
                layoutWidthB = 394;
                // Only mode 3 sets layoutX1 and layoutX2; the other modes leave them as they were.
                layoutX1 = 234;
                layoutX2 = 240;
                alternatePanelWidth = 314;
                layoutYSmall = 394;
                break;
            }
            default: {
                layoutWidthA = 170;
                layoutWidthB = 174;
                alternatePanelWidth = 204;
                layoutYSmall = 208;
                break;
            }
        }
        // Exact screen sizes override the mode values, so these checks must follow the switch.
        if (screenWidth == 640) {
            if (GameScreen.screenHeight == 360) {
                layoutWidthA = 320;
                layoutWidthB = 240;
                alternatePanelWidth = 570;
                layoutYSmall = 222;
            }
            if (GameScreen.screenHeight == 480) {
                layoutWidthA = 330;
                layoutWidthB = 294;
                alternatePanelWidth = 558;
                layoutYSmall = 318;
            }
        }
        if (screenWidth == 320 && GameScreen.screenHeight == 240) {
            alternatePanelWidth = 290;
            layoutYSmall = 140;
        }
        if (screenWidth == 220 && GameScreen.screenHeight == 176) {
            alternatePanelWidth = 190;
            layoutYSmall = 98;
        }
        // Applied last so it sees the final values.
        GameUtil.applyLayout();
    }

    private static void loadPanelImage(boolean loadAlternate, boolean resize, int targetW, int targetH) {
        if (loadAlternate) {
            levelLocked = true;
        } else {
            levelLocked = false;
        }
        String prefix = "p";
        // Picks "p2" for the alternate panel, but "p3" takes precedence whenever isPlayable() is
        // true.
        String name = levelLocked ? prefix + "2" : prefix;
        if (GameScreen.isPlayable()) {
            name = prefix + "3";
        }
        try {
            panelImage = GameUtil.loadImage(name);
        } catch (OutOfMemoryError e) {
            panelImage = null;
            return;
        }
        // Scaling applies only to the normal panel and only when asked.
        if (!loadAlternate && resize) {
            int w = panelImage.getWidth();
            int h = panelImage.getHeight();
            if (w != targetW || h != targetH) {
                try {
                    panelImage = GameUtil.scaleImage(panelImage, 0, 0, w, h, targetW, targetH, 0, true, true);
                } catch (OutOfMemoryError e) {
                    panelImage = null;
                    return;
                }
            }
        }
        // If no panel loads, dialogWidth2 and arrowHeight keep their previous values.
        if (panelImage != null) {
            dialogWidth2 = panelImage.getWidth();
            arrowHeight = panelImage.getHeight();
        }
    }

    private static void loadPolImages() {
        gemImages = new Image[2];
        String prefix = "pol";
        for (int i = 0; i < gemImages.length; ++i) {
            try {
                gemImages[i] = GameUtil.loadImage(prefix + i);
                continue;
            } catch (OutOfMemoryError e) {
                gemImages = null;
                break;
            }
        }
        // If either frame is missing, barEnabled and bonusTarget keep their earlier values.
        if (gemImages == null || gemImages[0] == null || gemImages[1] == null) {
            return;
        }
        barEnabled = true;
        bonusTarget = 30;
        // boxWidth below 30 would give a step of 0 and an endless loop below, hence the floor of
        // 1.
        animStep2 = boxWidth / bonusTarget;
        if (animStep2 < 1) {
            animStep2 = 1;
        }
        // Counts the whole steps that fit strictly inside boxWidth, so the last step never reaches
        // the edge. With boxWidth 90 the step is 3 and the count is 29, not 30.
        int tmpL = 0;
        bonusTarget = 0;
        while (tmpL + animStep2 < boxWidth) {
            tmpL += animStep2;
            ++bonusTarget;
        }
    }

    private static void loadPuImage(boolean load2) {
        String name = "pu";
        if (load2) {
            name = name + "2";
        }
        try {
            bannerImage = GameUtil.loadImage(name);
        } catch (OutOfMemoryError e) {
        }
        if (bannerImage != null) {
            puHeight = bannerImage.getHeight();
        }
    }

    private static void loadSelArrow() {
        String path = "sel_arr";
        try {
            extraImage = GameUtil.loadImage(path);
        } catch (OutOfMemoryError e) {
        }
        if (extraImage != null) {
            // The arrow image holds two frames side by side.
            frameWidth = extraImage.getWidth() >> 1;
            frameHeight = extraImage.getHeight();
        }
    }

    private static void loadSelImages() {
        String prefix = "sel";
        animFrames2 = new Image[4];
        for (int i = 0; i < animFrames2.length; ++i) {
            try {
                animFrames2[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (animFrames2[i] == null) continue;
            if (hitWidth < animFrames2[i].getWidth()) {
                hitWidth = animFrames2[i].getWidth();
            }
            if (hitHeight >= animFrames2[i].getHeight()) continue;
            hitHeight = animFrames2[i].getHeight();
        }
        // Every unit gets seven slots whatever its size, so levelSizes[j] must be at least 7 for
        // each j below unitCount, and unitCount must not exceed levelSizes.length. X values are
        // centred on centerX2; Y values start at hitPadding plus half a cell height and carry no
        // gridY offset.
        selXs = new int[unitCount][];
        selYs = new int[unitCount][];
        // Padding is a quarter of the widest frame. With hitWidth 20 that gives padding 5, so
        // gridWidth is 3 * 25 + 5 = 80.
        hitPadding = hitWidth >> 2;
        gridWidth = 3 * (hitWidth + hitPadding) + hitPadding;
        gridHeight = 3 * (hitHeight + hitPadding) + hitPadding;
        gridX = GameScreen.screenWidth - gridWidth >> 1;
        gridY = GameScreen.screenHeight >> 2;
        // Cells sit in three staggered rows of two, three and two around the centre
        int topY = hitPadding + (hitHeight >> 1);
        // The outer rows sit half a step right of the inner row. With hitWidth 20 and hitPadding
        // 5, outerX is centerX2 - 12 and innerX is centerX2 - 25, and one step is 25.
        int outerX = centerX2 - (hitPadding >> 1) - (hitWidth >> 1);
        int innerX = centerX2 - hitPadding - (hitWidth >> 1) - (hitWidth >> 1);
        for (int j = 0; j < unitCount; ++j) {
            int colCount;
            selXs[j] = new int[colCount = levelSizes[j]];
            selYs[j] = new int[colCount];
            int rowY = topY;
            selXs[j][0] = outerX;
            selYs[j][0] = rowY;
            selXs[j][1] = outerX + (hitWidth + hitPadding);
            selYs[j][1] = rowY;
            rowY += hitHeight + hitPadding;
            selXs[j][2] = innerX;
            selYs[j][2] = rowY;
            selXs[j][3] = innerX + (hitWidth + hitPadding);
            selYs[j][3] = rowY;
            selXs[j][4] = innerX + (hitWidth + hitPadding) + (hitWidth + hitPadding);
            selYs[j][4] = rowY;
            rowY += hitHeight + hitPadding;
            selXs[j][5] = outerX;
            selYs[j][5] = rowY;
            selXs[j][6] = outerX + (hitWidth + hitPadding);
            selYs[j][6] = rowY;
        }
    }

    private static void loadCoinImage() {
        String path = "coin";
        try {
            iconImage2 = GameUtil.loadImage(path);
        } catch (OutOfMemoryError e) {
        }
    }

    private static void layoutButtons() {
        String prefix = "selp";
        animFrames22 = new Image[2];
        for (int i = 0; i < animFrames22.length; ++i) {
            try {
                animFrames22[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
            }
            if (animFrames22[i] == null) continue;
            if (dotStep < animFrames22[i].getWidth()) {
                dotStep = animFrames22[i].getWidth();
            }
            if (selpMaxHeight >= animFrames22[i].getHeight()) continue;
            selpMaxHeight = animFrames22[i].getHeight();
        }
        // Dot spacing equals the tallest "selp" frame.
        dotSpacing = selpMaxHeight;
    }
}
