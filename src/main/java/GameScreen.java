import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static int extraSlots = 4;
   public static int bonus;
   public static int cellHeight;
   public static int cornerHeight;
   public static int cellWidth;
   public static int frameCount;
   private static boolean levelFailed;
   private static boolean debugEnabled;
   private static boolean debugLog;
   public static byte fontIndex = 1;
   public static byte fieldState = 0;
   public static int[][] board;
   public static int boardPixelHeight;
   public static int rowCount2;
   public static int columnCount;
   public static int boardPixelWidth;
   public static int originX;
   public static int originY;
   public static byte countField = 4;
   public static byte displayMode = 3;
   public static byte cursorState = 0;
   public static byte currentState = 1;
   public static byte effectY = 2;
   public static boolean dirty = true;
   public static boolean running = true;
   public static boolean paused = true;
   public static boolean musicOn = true;
   public static final int[] digitOffsets = new int[]{1818386802};
   public static final int[] colorPalette = new int[]{1936680564};
   public static final int[] frameDelaysC = new int[]{1711276032};
   public static final int[] frameDelaysD = new int[]{795017216};
   public static final int[] frameDelaysE = new int[]{795042560};
   public static final int[] frameDelaysF = new int[]{795046446, 1886283520};
   public static final int[] pixelOffsets = new int[]{778727527};
   public static final int[] colorTable = new int[]{795638272};
   public static final int[] assetKeyCodes = new int[]{1852571648};
   public static final int[] frameDelays = new int[]{1869742080};
   public static final int[] colorTable2 = new int[]{1869766502};
   public static final int[] levelCounts = new int[]{779120231};
   public static final int[] dirTable = new int[]{1936684544};
   public static final int[] animTable = new int[]{796161070, 1886283520};
   public static String versionLabel = null;
   public static int cellStride = 10;
   public static int cursorX;
   public static int placedCount;
   private static int mmTrackLength;
   private static int rootTrackLength;
   public static int itemCount;
   public static int levelCap = 7;
   public static int score;
   public static int foundCount;
   public static int unitCount = 3;
   public static int effectDuration = 4;
   public static int boardX = 4;
   public static int cursorX2 = 5;
   public static boolean needsRestart = false;
   public static int bonusScore = 4;
   public static int boardY;
   /**
    * Only rows 2 and 10 hold entries; the other nine rows are empty arrays.
    */
   public static int[][] tileMap = new int[][]{new int[0], new int[0], {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {2, 21}};
   public static int[] iconIndexes;
   public static Image askImage;
   public static boolean isMenuOpen;
   public static boolean barEnabled;
   public static boolean isGameOver;
   public static boolean hasCursor;
   public static boolean hasSave;
   public static boolean bonusUsed;
   public static boolean gameOver2;
   private static boolean exitRequested;
   public static boolean levelStarted;
   public static boolean isMenuOpen2;
   public static boolean flagAn;
   public static boolean closed;
   public static boolean dialogDone;
   public static boolean levelLocked;
   public static boolean bonusActive;
   public static boolean gridVisible = false;
   public static boolean dialogOpen;
   public static boolean musicDisabled;
   public static boolean menuLocked;
   public static boolean animating;
   public static boolean fastMode;
   public static boolean menuOpen;
   public static boolean frozen;
   public static boolean hudVisible;
   public static boolean confirmShown;
   public static boolean fullscreen;
   public static boolean gameOver;
   public static boolean recordLoop;
   public static boolean boardReady;
   public static boolean isEventOpen;
   public static boolean hasExtraItems;
   public static boolean isOverlayShown;
   public static boolean hasFlashTiles;
   public static boolean autoPlay;
   public static boolean flashEnabled = true;
   public static boolean autoPlayLoop;
   public static boolean spawnPending = false;
   public static boolean resetPending = false;
   public static boolean newRound;
   public static boolean resetOnStart;
   public static boolean highlight;
   public static boolean retryRequested;
   public static boolean tickPending;
   public static boolean memoryReported = false;
   public static int[][] cellData;
   public static int[] dirtyRect;
   public static int rowStride = 1;
   public static int[][] ammoTable = new int[][]{{31}, {32}, {82, 83, 84, 85}, {86, 87, 88, 89}, {90, 91, 92, 93}};
   public static int[] ammoIndex;
   public static int bombRadius = 50;
   public static int levelIndex;
   public static int elapsedBase;
   public static int cursorFrame;
   public static int comboCount;
   public static int activeSlot;
   public static int animFrame;
   public static int animFrames;
   public static int menuTick;
   public static int blinkPhase;
   public static int pickCount;
   public static int spareCounter;
   public static int flashCounter;
   public static int cursorCol;
   public static int cursorRow;
   public static int blinkCount;
   public static int loadFrame;
   public static int countdownSteps;
   public static int highlightAlpha;
   public static int scrollSteps;
   public static int animFrame2;
   public static int animTick;
   public static int animFrameIndex;
   public static int animTick2;
   public static int textTick;
   public static int debugIndex;
   public static int comboHeight;
   public static Image fontImage;
   public static int charWidth;
   public static int charSpacing = -2;
   public static Image comboImage;
   private static byte[][] tileTable = new byte[][]{{0, -1, 6, 0, 2, 22, 15, 12, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
           {1, 0, 1}, {1, 31, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
           {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1},
           {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28},
           {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}};
   public static boolean isCursorShown;
   public static int letterGapWide = -1;
   public static int cufruHeight;
   public static Image smallFontImage;
   public static int cufruCellWidth;
   public static int currentLevel;
   public static int bgType;
   public static Image[] borderImages;
   public static int centerX;
   public static int borderX;
   public static int centerY;
   public static int borderY;
   public static int extraOffset;
   public static int stepSize = 5;
   public static int panelY = 1;
   public static boolean hasHelp = false;
   public static int moveDirection;
   public static int bonusIndex;
   public static int cursorIndex;
   public static boolean recordScanEnabled;
   public static int bombCount = 0;
   public static int[][][] hints;
   public static int[][] hintCells;
   public static TextRenderer[] fonts;
   public static Image backImage;
   public static int flashCount;
   public static int flashAlpha;
   public static Font font;
   public static long freeMemoryBytes;
   public Graphics bufferGraphics;
   private static boolean dialogActive;
   public static int difficulty = 1;
   public static boolean compact = false;
   private static int screenHeight;
   private static int bottomY2;
   public static int colorSeed;
   public static int[] levelGoals;
   public static long[] timeLimits;
   public static int[][] levelScores;
   public static int targetScore;
   public static int[] levelRecords;
   public static long timeRemaining;
   public static int[][] moveLog;
   public static int bonusTimer;
   public static int comboTimer;
   public static int bonusCost = 50;
   public static int barWidth;
   public static int rowSpacing = 0;
   public static int areaHeight;
   public static int cellHeight2;
   public static int boxWidth;
   public static int bottomY;
   public static int boxX;
   public static int boxY;
   public static int flashCounter2;
   public static int pressCount;
   public static int scrollMax;
   public static int scrollY;
   public static int scrollDir;
   public static int[] minuteDigits;
   public static int[] secondDigits;
   public static int rowCount;
   public static int[] levelSizes = new int[]{7, 7, 7};
   public static Image[] headerImages;
   public static int headerOffset;
   public static int headerHeight;
   public static Image[] numberImages;
   public static int listTop;
   public static int idleCount;
   public static boolean canSelect;
   public static int scrollStep;
   public static int contentY;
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
   public static long timeStep = 1000L;
   public static int maxNumberWidth;
   public static int blinkCounter;
   public static int phaseA;
   public static int phaseB;
   public static int phaseC;
   public static int revealOffset;
   public static int iskruHeight;
   public static int iconOffset;
   public static Image iconImage;
   public static int iskruCellWidth;
   public static boolean isHidden;
   public static int lastKey = 0;
   public static int[] keyBuffer = new int[5];
   public static boolean keyConsumed;
   public static boolean keyReleasedFlag;
   public static int[][] animGrid;
   public static int blinkPhase2;
   public static int blinkPhase3;
   public static int spawnLimit = 10;
   public static int lastMatch;
   public int[] cachedData;
   public static long lastUpdateTime;
   public static int minLevel = 1;
   public static int totalSteps;
   public static int lastStep;
   public Image logoImage;
   private static Image overlayImage;
   private static int overlayHeight;
   private static int overlayWidth;
   public static Image listImage;
   public static Image[] buttonImages;
   public static int[] listWidths;
   public static int listGap;
   public short loadedCount = -1;
   public static int outlineWidth = 1;
   public static int debugLimit = 5;
   public static int lockLevel = 2;
   public static int[] minLevelSteps;
   public static int maxLevelPoints = 999;
   public static int levelTableSize = 30;
   public static int speedLevel = 6;
   public static int maxProgress = 999999;
   public static int bonusTarget;
   public static int[] levelIndexTable;
   public static boolean gameOver3;
   public static Image backgroundImage;
   public static int menuCursorY;
   private static byte[][] hudData = new byte[][]{{0, -1, 5, 0, 18, 5, 12, 13, 7}, {0, 6, 3, 0, 8, 9, 4},
           {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1},
           {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
           {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1},
           {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35}, {1, 3, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1},
           {2, 2, 0, 1, 17, 18}, {1, 52, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
           {1, 39, 1}, {1, 40, 1}, {1, 15, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 31, 1}, {2, 2, 0, 1, 42, 43},
           {2, 2, 0, 1, 44, 45}, {1, 47, 1}, {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1},
           {0, 3, 1, 0, 4}, {1, 17, 1}, {1, 18, 1}, {1, 34, 1}};
   public static byte effectSource = 20;
   public static int[][] effects;
   public static boolean hidden;
   private java.util.Random random;
   public static Image backgroundImage2;
   public static Image[] menuIcons;
   public static boolean menuDirty = false;
   public static Image tempImage;
   public static Image bottomOverlay;
   public static byte layoutMode;
   public static byte gameState;
   public static boolean hasPendingTick = false;
   public static boolean isShaking = false;
   public static boolean isClosing = false;
   public static int moveSerial;
   public static int levelStep;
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
   public static int panelStyle = 224;
   public static Image bannerImage;
   public static int puHeight;
   public static int bestScore;
   public static boolean isIntroDone;
   public static int dialogPadding;
   public static int bigWidth;
   public static int lineHeight;
   public static int dialogWidth;
   public static int displayScore;
   public static boolean dragEnded = false;
   public String[] buttonLabels;
   public Image backBuffer;
   public int bufferMode;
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
   public static int bonusX;
   public static int bonusHeight;
   public static int bonusCount;
   public static int dotSpacing;
   public static Image[] animFrames22;
   public static int selpMaxHeight;
   public static int dotStep;
   public static int dotBaseY;
   public static int gridHeight;
   public static int gridWidth;
   public static int gridX;
   public static int gridY;
   public static int animFrames3 = 4;
   public static Image animImage;
   public static int animHeight;
   public static int animWidth;
   public static Image[] digitImages;
   public static int digitHeight;
   public static int digitSpacing;
   public static int idolMaxHeight;
   public static int titleTextHeight;
   public static int titleTop;
   public static int titleImageY;
   public static int arrowMargin;
   public static int blinkTimer;
   public static int lockState;
   public static int pulseTimer;
   public static int anchorY;
   public static int anchorYPrev = 0;
   public static int anchorX;
   public static int anchorXPrev = 0;
   public static int scrollDirection;
   public static int slideDelay;
   public static int scrollDistance;
   public static Image itemImage;
   private static int slotLimit = 10;
   /**
    * This is computed at class initialisation from unitCount, 38 + 3 = 41. It depends on unitCount
    * being declared earlier; otherwise it would read 0 and give 38.
    */
   private static int slotStart = 38 + unitCount;
   private static long frameDelay = 33L;
   public static int touchOffset;
   public static int footerHeight;
   public static Image[] barImages;
   public static int barWidth2;
   public static int[] activeSlots;
   public static boolean hasCredits;
   public static int creditCount;
   public static int hideCount = 0;
   public static boolean bigScreen = false;
   public static short[] imageHeights;
   public static short[] iconWidths;
   public static short[] spriteOffsetX;
   public static short[] spriteOffsetY;
   public static Image[] spriteImages;
   public static byte[] iconIndices;
   public static short[] spriteX;
   public static short[] spriteY;
   public static Image[] altDigitImages;
   public static int altDigitHeight;
   public static int altDigitSpacing;
   public static int[] pendingTypes = new int[]{0, 0};
   public boolean isDestroyed;
   public static String[][] labels;
   public static long idleTimeout = 30000L;
   public static long pauseDuration;
   public boolean hasExtra;
   public boolean hasExtraAlt;
   public static java.lang.Thread gameThread;
   private static long lastSpawnTime;
   public static long hintDelay = 15000L;
   private static long pauseStart;
   private static long pauseEnd;
   public static long delayMillis = 700L;
   public static long deadline;
   public static long touchDownTime;
   public static long touchUpTime;
   private static long lastFrameTime;
   private static long currentTime;
   private static long startTime;
   private static long endTime;
   private static long elapsedTime;
   private static long accumulated;
   public static long totalMemoryBytes;
   public static int menuAction;
   public static Image[] tabImages;
   public static int animStep;
   public static int[] tabHeights;
   public static int[] tabWidths;
   public static int cursorTileX;
   public static int cursorX3;
   public static int tabDx;
   public static int cursorTileY;
   public static int cursorY;
   public static int tabDy;
   public static boolean[] dirtyRows;
   public static int eventCount;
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
   public static int[] eventTargetX;
   public static int[] eventTargetY;
   public static int currentEventIndex;
   public static int scrollStep2;
   public static int anchorX2;
   public static int anchorDir;
   public static int anchorY2;
   public static int hudX;
   public static int hudY;
   public int hasAlphaSupport;
   public int hasAlphaCheck;
   public static String[][] itemNames;
   public static boolean[] flagCol;
   public static int pendingEventMask;
   public static int soundIndex;
   public static int[][] moveHistory;
   public static boolean isGameEnded;
   public static boolean pendingDialogC;
   public static boolean needsRepaint;
   public static boolean pendingDialogE;
   public static boolean vibrateFlag;
   public static int helpX;
   private static int screenWidth;
   private static int centerX2;
   public static int animStep2;
   public static int dragStartX;
   public static int dragEndX;
   public static int titleY;
   public static int touchStartY;
   public static int touchOriginY;

   static {
      (new int[1])[0] = 796160768;
      (new int[1])[0] = 794914304;
      (new int[1])[0] = 1836409088;
      (new int[1])[0] = 2003398144;
      (new int[1])[0] = 796157952;
      (new int[1])[0] = 795344896;
      int[] spareCode = {795356784, 1852243968};
      (new int[1])[0] = 1668638208;
      (new int[1])[0] = 1936486144;
      (new int[1])[0] = 1795162112;
      (new int[1])[0] = 1986134016;
      int[] extraCode = {796143662, 1886283520};
      (new int[1])[0] = 1912602624;
      (new int[1])[0] = 778922340;
      (new int[1])[0] = 778136946;
      int[] backupCode = {794914350, 1886283520};
      int[] altCode = {796225070, 1886283520};
      (new int[1])[0] = 1818588672;
      int[] longCode = {1852142687, 1818851937, 1919156224};
      (new int[1])[0] = 1818652526;
   }

   public GameScreen() {
      this.cachedData = new int[]{1818492928};
      this.hasAlphaCheck = -1;
      this.isDestroyed = true;
      this.bufferMode = -1;
      this.backBuffer = null;
      this.bufferGraphics = null;
      this.hasExtra = true;
      this.hasExtraAlt = true;
      this.random = new java.util.Random();
      this.hasAlphaSupport = -1;
      // The thread is created around this screen but not started in the constructor.
      this.gameThread = new java.lang.Thread(this);
      // 0, 0 and 8 are the MIDP Font constants for the system face, plain style and small size.
      this.font = Font.getFont(0, 0, 8);
   }

   private final void runLoadingLoop() {
      if (tempImage == null) {
         bonus = 0;
      }

      gameState = 3;
      this.updateTileImages(3, true);
      // The wrap width leaves one "0" width of margin on each side (<< 1 doubles it). On a
      // 176-pixel screen with a 6-pixel "0", that is 164.
      int textWidth = screenWidth - (GameUtil.fontRenderers[fontIndex].stringWidth("0") << 1);
      GameUtil.wrappedLines = GameUtil.textWrapper.wrap(labels[0][0], GameUtil.fontRenderers[fontIndex], textWidth, true);
      clearFrameFlags();
      // lastKey is cleared so a key still held from the previous screen cannot answer this one
      // straight away.
      lastKey = 0;

      while(gameState == 3) {
         try {
            this.tick2();
            // Both key groups leave the loop, because setPaused resets gameState. 35, 52, 53 and
            // 54 are the Canvas key codes for '#', '4', '5' and '6'.
            switch(lastKey) {
            case -7:
            case -4:
            case 35:
            case 54:
               this.setPaused(false);
               break;
            case -6:
            case -5:
            case -3:
            case 52:
            case 53:
               this.setPaused(true);
               break;
            default:
               break;
            }

            // Exceptions from a tick are swallowed so the loop keeps polling at about 20 passes
            // per second.
            java.lang.Thread.sleep(50L);
         } catch (java.lang.Exception exception) {
         }
      }

   }

   private final void loadSplashImage() {
      if (flashEnabled) {
         try {
            // Alpha support is probed only while flashing is still enabled. Any exception from the
            // probe turns flashing off.
            flashEnabled = this.checkAlphaSupport();
         } catch (java.lang.Exception exception) {
            flashEnabled = false;
         }
      }

      loadTexts();
      // If loading the texts asked to exit, no images are loaded.
      if (exitRequested) {
         return;
      }

      gameState = 14;

      try {
         overlayImage = GameUtil.loadImage(GameUtil.decodeString(colorTable) + GameUtil.decodeString(levelCounts));
         overlayWidth = overlayImage.getWidth();
         overlayHeight = overlayImage.getHeight();
         // The overlay size is clamped so it never exceeds the screen in either direction.
         overlayWidth = overlayWidth > screenWidth ? screenWidth : overlayWidth;
         overlayHeight = overlayHeight > screenHeight ? screenHeight : overlayHeight;
         // The +10 and -10 offset adjustments bracket loadResources and must stay paired.
         adjustOffset(10);
         loadResources();
         adjustOffset(-10);
         // The reference is dropped once loading ends so the image can be garbage collected.
         overlayImage = null;
         setLoadState((byte)0);
      } catch (java.lang.Exception exception) {
         // Any failure while loading reports the error and requests exit, rather than continuing
         // with partial resources.
         NET_Lizard.onError();
         exitRequested = true;
         return;
      }

   }

   private final void runMenuLoop() {
      menuTick = 0;
      gameState = 8;
      this.updateTileImages(8, true);
      int textWidth = screenWidth - (GameUtil.fontRenderers[fontIndex].stringWidth("0") << 1);
      String normalMessage;
      // The message shown depends on hasExtraItems, which checkPointerSupport may set.
      if (hasExtraItems) {
         normalMessage = labels[0][12];
      } else {
         normalMessage = labels[0][9];
      }

      GameUtil.wrappedLines = GameUtil.textWrapper.wrap(normalMessage, GameUtil.fontRenderers[fontIndex], textWidth, true);
      clearFrameFlags();
      lastKey = 0;

      while(gameState == 8) {
         ++menuTick;
         this.tick2();
         switch(lastKey) {
         case -6:
         case -5:
         case 53:
            // menuTick is set to -1 and one more tick runs, so a final frame is processed before
            // the state changes. The case then falls through to the sleep.
            menuTick = -1;
            this.tick2();
            gameState = 0;
            lastKey = 0;
         default:
            try {
               java.lang.Thread.sleep(50L);
            } catch (java.lang.Exception exception) {
            }
         }
      }

   }

   /**
    * This returns false at once, without waiting, when there is no temp image. Otherwise it ticks
    * for at least 1000 ms and returns true.
    */
   private final boolean runPauseScreen() {
      gameState = 4;
      loadLogos(true);
      this.updateTileImages(4, true);
      if (tempImage != null) {
         adjustOffset(10);
         startTime = java.lang.System.currentTimeMillis();

         // The do-while always runs at least one tick, even if the clock does not advance.
         do {
            this.tick2();
            currentTime = java.lang.System.currentTimeMillis();

            try {
               java.lang.Thread.sleep(50L);
            } catch (java.lang.Exception exception) {
            }
         } while(currentTime - startTime < 1000L);

         return true;
      } else {
         return false;
      }
   }

   private final void checkPointerSupport() {
      // Pointer support is queried only while paused is still true. Once it reads false, it stays
      // false on later calls.
      if (paused) {
         paused = hasPointerEvents();
      }

      if (!paused) {
         return;
      }

      // hasExtraItems is only ever set to true here, never cleared.
      hasExtraItems = paused;
   }

   /**
    * Besides setting the credit flag and count (100 or 0), this sets gameState to 0. That ends any
    * loop waiting on its own state, such as the loading loop.
    */
   private static void setPaused(boolean enabled) {
      hasCredits = enabled;
      if (enabled) {
         creditCount = 100;
      } else {
         creditCount = 0;
      }

      // The sound index passed is the credit count just set, either 0 or 100.
      playSound(creditCount);
      gameState = 0;
   }

   /**
    * This returns true only after storing a value in cellData[cell][7] and counting it in
    * placedCount. The arguments are (col, row), but board is read as [row][col].
    */
   private static boolean isSameColor(int col, int row) {
      int cell = board[row][col];
      int maxValue = currentLevel;
      // The upper bound is currentLevel capped at debugLimit (5 by default). A bound of 0 or less
      // means nothing can be drawn.
      if (maxValue > debugLimit) {
         maxValue = debugLimit;
      }

      if (maxValue <= 0) {
         return false;
      } else {
         do {
            int value = GameUtil.randomInt(1, maxValue);
            int retry;
            // a cell already marked in column 6 must not draw the value 1
            if (cellData[cell][6] != 0 && value == 1) {
               retry = 1;
               // If 1 is the only value allowed and it is excluded, redrawing could never succeed,
               // so this gives up instead of looping.
               if (maxValue <= 1) {
                  return false;
               }
            } else {
               retry = 0;
            }

            if (retry == 0) {
               // The drawn value goes through unlockAchievement before it is stored, so the stored
               // value can differ from the draw.
               value = unlockAchievement(value, col, row);
               cellData[cell][7] = value;
               ++placedCount;
               return true;
            }
         } while(true);
      }
   }

   /**
    * The caller must supply at least one non-zero count. This keeps picking random cells until
    * isSameColor reports a placement, so it only returns after a value has been stored.
    */
   private static void placeRandomTile(int[] counts) {
      while(true) {
         int column = GameUtil.randomInt(0, counts.length - 1);

         // skip to the next column that still has cells
         while(counts[column] == 0) {
            ++column;
            if (column >= counts.length) {
               column = 0;
            }
         }

         if (isSameColor(column, GameUtil.randomInt(0, counts[column] - 1))) {
            return;
         }
      }
   }

   private static void selectNextCell() {
      // score goes up before the search, once per call, whichever cell is chosen.
      ++score;

      int cell;
      do {
         int[] spot = pickRandomSpot();
         int col = spot[0];
         int row = spot[1];
         cell = board[row][col];
      } while(cellData[cell][6] > 0);

      cellData[cell][6] = cellData[cell][0];
      // This is derived from the value just copied from column 0. A value of 3 gives bombCount 3 +
      // 22 - 1 = 24.
      bombCount = cellData[cell][6] + 22 - 1;
      spawnPending = true;
   }

   private static int computeBonus(int amount) {
      // Nothing is scored, and 0 is returned, while gameState is 5 or the board is frozen.
      if (gameState != 5 && !frozen) {
         amount -= 2;
         // amount is reduced by 2 first. With levelStep 2, amount 5 and moveSerial 3, that gives 2
         // * 3 * 3 = 18 points. An amount of 2 scores 0, and smaller amounts give negative points
         // when the other factors are positive.
         int points = levelStep * amount * moveSerial;
         addProgress(points);
         tickPending = true;
         return points;
      } else {
         return 0;
      }
   }

   /**
    * counts must have at least one non-zero entry. With all zeros the column scan below never
    * ends. The outer loop always returns on its first pass.
    */
   private static void resetRandomCell(int[] counts) {
      int column = GameUtil.randomInt(0, counts.length - 1);

      while(true) {
         // The scan starts at a random column and wraps past the last one back to 0, so every
         // column with cells can be reached.
         while(counts[column] == 0) {
            ++column;
            if (column >= counts.length) {
               column = 0;
            }
         }

         // The row is drawn below counts[column], and board is indexed [row][column].
         int row = GameUtil.randomInt(0, counts[column] - 1);
         int cell = board[row][column];
         // The cell's column 6 is reset from its column 0, whatever column 6 held before.
         cellData[cell][6] = cellData[cell][0];
         return;
      }
   }

   // Adds value after the header (4 bytes) unless already present, placing it behind the
   // last of the given predecessors; byte 2 holds the entry count.
   private static byte[] insertByte(byte[] data, int value, int[] predecessors) {
      // The duplicate scan starts at index 4, so header bytes never count as a match. Data shorter
      // than 4 bytes is returned as is only when it holds the value; otherwise the copy below
      // fails, because insertAt is never below 4.
      for(int index = 4; index < data.length; ++index) {
         if (data[index] == value) {
            return data;
         }
      }

      int insertAt = 4;
      // A first predecessor of -1 means no ordering constraint, so the value goes straight after
      // the header. predecessors must hold at least one element, since index 0 is read
      // unconditionally.
      if (predecessors[0] != -1) {
         // insertAt ends up just past the right-most occurrence of any predecessor. If none is
         // present it stays at 4. Example: body {5, 9} after the header, value 7, predecessors {5}
         // gives insertAt 5 and body {5, 7, 9}.
         for(int i = 0; i < predecessors.length; ++i) {
            for(int index = 4; index < data.length; ++index) {
               if (data[index] == predecessors[i] && insertAt < index + 1) {
                  insertAt = index + 1;
               }
            }
         }
      }

      byte[] result = new byte[data.length + 1];
      // This copies the header and everything before the insertion point, including the old count
      // at index 2.
      System.arraycopy(data, 0, result, 0, insertAt);
      // The count is bumped only after the copy, because copying bytes 0..insertAt would overwrite
      // an earlier change. The byte cast wraps 127 to -128.
      result[2] = (byte)(result[2] + 1);
      result[insertAt] = (byte)value;
      // This shifts the remaining tail one slot right, so the result is exactly one byte longer
      // than data.
      System.arraycopy(data, insertAt, result, insertAt + 1, data.length - insertAt);
      return result;
   }
}
