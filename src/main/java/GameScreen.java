import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static int strandsPerBolt = 4;
   public static int fadeAlpha;
   public static int cellHeight;
   public static int cornerHeight;
   public static int cellWidth;
   public static int cornerWidth;
   private static boolean allLevelsOpen;
   private static boolean debugEnabled;
   private static boolean debugLog;
   public static byte fontIndex = 1;
   public static byte textFontIndex = 0;
   public static int[][] board;
   public static int boardPixelHeight;
   public static int boardRows;
   public static int columnCount;
   public static int boardPixelWidth;
   public static int originX;
   public static int originY;
   // Field indices inside a popup record
   public static byte popupMultiplier = 4;
   public static byte popupTimer = 3;
   public static byte popupValue = 0;
   public static byte popupX = 1;
   public static byte popupY = 2;
   public static boolean hasMmTracks = true;
   public static boolean soundAvailable = true;
   public static boolean pointerSupported = true;
   public static boolean vibrationSupported = true;
   public static final int[] barImagePrefix = new int[]{1818386802};
   public static final int[] spriteDataFile = new int[]{1936680564};
   public static final int[] bgFilePrefix = new int[]{1711276032};
   public static final int[] spritePrefix = new int[]{795017216};
   public static final int[] frameDelaysE = new int[]{795042560};
   public static final int[] optionsListFile = new int[]{795046446, 1886283520};
   public static final int[] imageSuffix = new int[]{778727527};
   public static final int[] splashImageName = new int[]{795638272};
   public static final int[] menuHeaderImageName = new int[]{1852571648};
   public static final int[] startScreenImageName = new int[]{1869742080};
   public static final int[] bottomOverlayName = new int[]{1869766502};
   public static final int[] altImageSuffix = new int[]{779120231};
   public static final int[] textsFile = new int[]{1936684544};
   public static final int[] animTable = new int[]{796161070, 1886283520};
   public static String siteUrl = null;
   public static int cellStride = 10;
   public static int colorCount;
   public static int placedCount;
   private static int mmTrackLength;
   private static int rootTrackLength;
   public static int moveCount;
   public static int levelCap = 7;
   public static int goalsInPlay;
   public static int foundCount;
   public static int unitCount = 3;
   public static int effectDuration = 4;
   public static int iskruCellCount = 4;
   public static int popupFieldCount = 5;
   public static boolean pointerDown = false;
   public static int cursorFrameCount = 4;
   public static int goalsClearedInPass;
   /**
    * Only rows 2 and 10 hold entries; the other nine rows are empty arrays.
    */
   public static int[][] spriteLists = new int[][]{new int[0], new int[0], {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 28, 29, 30, 31, 32, 33, 34, 35, 36, 38}, new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], {2, 21}};
   public static int[] bgTypes;
   public static Image askImage;
   public static boolean boardMoving;
   public static boolean barEnabled;
   public static boolean optionsOpen;
   public static boolean tileSelected;
   public static boolean startMessageShown;
   public static boolean hintShown;
   public static boolean failMessageShown;
   private static boolean exitRequested;
   public static boolean levelStarted;
   public static boolean hintMessageOpen;
   public static boolean statsPanelShown;
   public static boolean messagePanelShown;
   public static boolean sendDialogOpen;
   public static boolean levelLocked;
   public static boolean bonusActive;
   public static boolean gridVisible = false;
   public static boolean quietMode;
   public static boolean noMoves;
   public static boolean menuLocked;
   public static boolean animating;
   public static boolean fastMode;
   public static boolean keepProgress;
   public static boolean frozen;
   public static boolean levelEnded;
   public static boolean pageDotsShown;
   public static boolean idolsShown;
   public static boolean pickerCancelled;
   public static boolean recordLoop;
   public static boolean tutorialPending;
   public static boolean isEventOpen;
   public static boolean touchEnabled;
   public static boolean isOverlayShown;
   public static boolean hasFlashTiles;
   public static boolean levelWon;
   public static boolean flashEnabled = true;
   public static boolean autoPlayLoop;
   public static boolean goalsIntroduced = false;
   public static boolean hintNoticeSeen = false;
   public static boolean newRound;
   public static boolean tierFlashPulsing;
   public static boolean highlight;
   public static boolean retryRequested;
   public static boolean matchScored;
   public static boolean memoryReported = false;
   /**
    * Per-tile records, indexed through board[row][col]. Field 0 is the color: 0 means empty and a
    * negative value means marked for removal. Fields 1 and 2 are the pixel center, 3 and 4 are
    * fixed-point draw offsets, 6 is a flag that selects the alternate sprite set, 7 is the item
    * type, 8 counts the burst frames left and 9 is the burst sprite base.
    */
   public static int[][] cellData;
   public static int[] pendingSwap;
   public static int startDelayStep = 1;
   public static int[][] itemSprites = new int[][]{{31}, {32}, {82, 83, 84, 85}, {86, 87, 88, 89}, {90, 91, 92, 93}};
   public static int[] itemFrameIndexes;
   public static int goalPairBonus = 50;
   public static int itemAnimStep;
   public static int itemAnimTick;
   public static int cursorFrame;
   public static int comboCount;
   public static int hintMoveIndex;
   public static int animFrame;
   public static int animFrames;
   public static int menuTick;
   public static int lightningTimer;
   public static int scoreFlashFrame;
   public static int clockWarnTick;
   public static int flashCounter;
   public static int flashCounterTick;
   public static int struckCount;
   public static int blinkCount;
   public static int blinkCountTick;
   public static int countdownSteps;
   public static int highlightAlpha;
   public static int iskruCell;
   public static int animFrame2;
   public static int animTick;
   public static int animFrameIndex;
   public static int animFrameIndexTick;
   public static int textTick;
   public static int debugIndex;
   public static int comboHeight;
   public static Image fontImage;
   public static int charWidth;
   public static int charSpacing = -2;
   public static Image comboImage;
   private static byte[][] pauseMenuData = new byte[][]{{0, -1, 6, 0, 2, 22, 15, 12, 7, 9}, {2, 11, 1, 1, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20},
           {1, 0, 1}, {1, 31, 1}, {1, 8, 1}, {1, 8, 1}, {0, 6, 2, 0, 4, 10}, {3, 6, 6, 1}, {0, 7, 2, 0, 5, 10},
           {3, 7, 8, 1}, {3, 9, 0, 1}, {1, 21, 1}, {3, 22, 13, 1}, {0, 22, 3, 0, 1, 18, 10}, {1, 23, 1},
           {1, 24, 1}, {1, 25, 1}, {2, 2, 0, 1, 26, 27}, {2, 2, 0, 1, 29, 30}, {1, 27, 1}, {2, 2, 0, 1, 28, 28},
           {0, 5, 2, 0, 3, 10}, {3, 5, 21, 1}};
   public static boolean pauseMenuOpen;
   public static int letterGapWide = -1;
   public static int cufruHeight;
   public static Image cufruImage;
   public static int cufruCellWidth;
   public static int currentLevel;
   public static int bgType;
   public static Image[] cursorImages;
   public static int cursorColIndex;
   public static int cursorLeft;
   public static int cursorRowIndex;
   public static int cursorTop;
   public static int cursorFrameTick;
   public static int menuPadding = 5;
   public static int panelY = 1;
   public static boolean hasHelp = false;
   public static int highlightDirection;
   public static int scoreSprite;
   public static int clockSprite;
   public static boolean bgScanEnabled;
   public static int bombCount = 0;
   public static int[][][] lightningStrands;
   public static int[][] struckCells;
   public static Image backImage;
   public static int flashCount;
   public static int flashAlpha;
   public static Font font;
   public static long freeMemoryBytes;
   public Graphics bufferGraphics;
   private static boolean inPlay;
   public static int difficulty = 1;
   public static boolean compact = false;
   private static int screenHeight;
   private static int screenCenterY;
   public static int goalsCollected;
   public static int[] levelGoals;
   public static long[] timeLimits;
   public static int[][] levelScores;
   public static int currentPoints;
   public static int[] levelRecords;
   public static long timeRemaining;
   public static int[][] moveLog;
   public static int blinkToggle;
   public static int blinkToggleTick;
   public static int hintCost = 50;
   public static int barWidth;
   public static int rowSpacing = 0;
   public static int areaHeight;
   public static int meterFill;
   public static int boxWidth;
   public static int headerWidth;
   public static int boxX;
   public static int boxY;
   public static int goalMeterFlash;
   public static int goalMeterFlashTick;
   public static int scrollMax;
   public static int hudSlideX;
   public static int scrollDir;
   public static int[] minuteDigits;
   public static int[] secondDigits;
   public static int currentTier;
   public static int[] levelSizes = new int[]{7, 7, 7};
   public static Image[] headerImages;
   public static int headerOffset;
   public static int tierStackHeight;
   public static Image[] tierImages;
   public static int panelCenterY;
   public static int slideDir;
   public static boolean sliding;
   public static int slideOffset;
   public static int slideDistance;
   public static int messagePanelPadding;
   public static int messagePanelWidth;
   public static Image[] frontImages;
   public static int[] frontHeights;
   public static int[] frontWidths;
   public static Image[] overlayImages;
   public static int tierDropHeight;
   public static Image[] backImages;
   public static int[] backHeights;
   public static int maxBackHeight;
   public static int[] backWidths;
   public static long timeStep = 1000L;
   public static int maxTierWidth;
   public static int blinkCounter;
   public static int pileBlinkDelay;
   public static int tierFlashAlpha;
   public static int tierFlashPulses;
   public static int tierFlashDirection;
   public static int pileRiseOffset;
   public static int iskruImageHeight;
   public static Image iskruImage;
   public static int iskruCellWidth;
   public static boolean boardDroppingIn;
   public static int lastKey = 0;
   public static int[] keyBuffer = new int[5];
   public static boolean keyConsumed;
   public static boolean keyReleasedFlag;
   public static int[][] flyingGoalTiles;
   public static int readoutBlinkCount;
   public static int readoutBlinkTick;
   public static int soundIndexLimit = 10;
   public static int lastMatch;
   public int[] logoImageName;
   public static long lastBeepTimeRemaining;
   public static int unlockedLevelCount = 1;
   public static int smallStarFrame;
   public static int smallStarFrameTick;
   public Image logoImage;
   private static Image splashImage;
   private static int splashHeight;
   private static int splashWidth;
   public static Image listImage;
   public static Image[] buttonImages;
   public static int[] listWidths;
   public static int listGap;
   public short loadedCount = -1;
   public static int outlineWidth = 1;
   public static int maxItemKind = 5;
   public static int lockLevel = 2;
   public static int[] goalTileLimits;
   public static int maxLevelGoal = 999;
   public static int levelTableSize = 30;
   public static int speedLevel = 6;
   public static int maxScore = 999999;
   public static int stripStepCount;
   public static int[] itemTileLimits;
   public static boolean gameOver3;
   public static Image backgroundImage;
   public static int menuItemMaxWidth;
   private static byte[][] hudData = new byte[][]{{0, -1, 5, 0, 18, 5, 12, 13, 7}, {0, 6, 4, 0, 8, 33, 9, 4},
           {0, 5, 9, 0, 24, 25, 26, 27, 28, 29, 30, 31, 32, 4}, {0, 16, 2, 0, 14, 4}, {3, 1, 0, 1}, {3, 6, 1, 1},
           {3, 5, 2, 1}, {3, 2, 3, 1}, {2, 11, 1, 1, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30},
           {2, 2, 0, 1, 13, 14}, {3, 17, 17, 1}, {1, 4, 1}, {1, 7, 1}, {1, 8, 1}, {1, 16, 1}, {1, 33, 1},
           {3, 18, 17, 1}, {0, 46, 2, 0, 34, 35}, {1, 3, 1}, {0, 3, 2, 0, 10, 16}, {1, 18, 1},
           {2, 2, 0, 1, 17, 18}, {1, 52, 1}, {0, 16, 2, 0, 22, 24}, {3, 1, 1, 1}, {3, 19, 23, 1}, {1, 35, 1},
           {1, 39, 1}, {1, 40, 1}, {1, 15, 1}, {0, 15, 3, 0, 15, 31, 4}, {1, 31, 1}, {2, 2, 0, 1, 42, 43},
           {2, 2, 0, 1, 44, 45}, {1, 47, 1}, {1, 49, 1}, {1, 48, 1}, {2, 2, 0, 1, 50, 51}, {1, 34, 1}, {1, 32, 1},
           {0, 3, 1, 0, 4}, {1, 17, 1}, {1, 18, 1}, {1, 34, 1}};
   public static byte popupDuration = 20;
   public static int[][] effects;
   public static boolean hidden;
   private Random random;
   public static Image menuHeaderImage;
   public static Image[] menuIcons;
   public static boolean stalePress = false;
   public static Image startScreenImage;
   public static Image bottomOverlay;
   public static byte layoutMode;
   public static byte gameState;
   public static boolean touchInProgress = false;
   public static boolean touchStarted = false;
   public static boolean releasePending = false;
   public static int chainMultiplier;
   public static int pointStep;
   public static Image[] stripImages;
   public static int layoutX2;
   public static int layoutX1;
   public static int layoutYSmall;
   public static int alternatePanelWidth;
   public static int panelHeight;
   public static Image panelImage;
   public static int layoutBoxHeight;
   public static int layoutBoxWidth;
   public static int panelWidth;
   public static int panelAlpha = 224;
   public static Image bannerImage;
   public static int puHeight;
   public static int bestScore;
   public static boolean gridInBackImage;
   public static int dialogPadding;
   public static int summaryHeight;
   public static int lineHeight;
   public static int dialogWidth;
   public static int displayScore;
   public static boolean dragEnded = false;
   public String[] buttonLabels;
   public Image backBuffer;
   public int bufferMode;
   public static int selArrowHeight;
   public static Image selArrowImage;
   public static int selArrowWidth;
   public static Image[] levelTileImages;
   public static int hitPadding;
   public static int hitHeight;
   public static int hitWidth;
   public static int[][] selXs;
   public static int[][] selYs;
   public static Image coinImage;
   public static int pickerGap;
   public static int pickerSlot;
   public static int pickerPage;
   public static int dotSpacing;
   public static Image[] pageDotImages;
   public static int selpMaxHeight;
   public static int dotStep;
   public static int dotBaseY;
   public static int gridHeight;
   public static int gridWidth;
   public static int gridX;
   public static int gridY;
   public static int selStarsFrameCount = 4;
   public static Image animImage;
   public static int animHeight;
   public static int animWidth;
   public static Image[] smallStarImages;
   public static int smallStarHeight;
   public static int smallStarWidth;
   public static int idolMaxHeight;
   public static int titleTextHeight;
   public static int titleTop;
   public static int titleImageY;
   public static int arrowMargin;
   public static int blinkTimer;
   public static int selectionBlink;
   public static int pulseTimer;
   public static int scoreTotal;
   public static int prevScoreTotal = 0;
   public static int starTotal;
   public static int prevStarTotal = 0;
   public static int scrollDirection;
   public static int pageWidth;
   public static int scrollDistance;
   public static Image shadowImage;
   private static int continueRecordSize = 10;
   /**
    * This is computed at class initialisation from unitCount, 38 + 3 = 41. It depends on unitCount
    * being declared earlier; otherwise it would read 0 and give 38.
    */
   private static int optionsRecordSize = 38 + unitCount;
   private static long frameDelay = 33L;
   public static int touchOffset;
   public static int footerHeight;
   public static Image[] barImages;
   public static int footerBarWidth;
   public static int[] tileDrawOrder;
   public static boolean soundEnabled;
   public static int soundVolume;
   public static int hideCount = 0;
   public static boolean tutorialSeen = false;
   public static short[] imageHeights;
   public static short[] iconWidths;
   public static short[] spriteOffsetX;
   public static short[] spriteOffsetY;
   public static Image[] spriteImages;
   public static byte[] iconIndices;
   public static short[] spriteX;
   public static short[] spriteY;
   public static Image[] bigStarImages;
   public static int bigStarHeight;
   public static int bigStarWidth;
   public static int[] swapColors = new int[]{0, 0};
   public boolean isDestroyed;
   public static String[][] labels;
   public static long lowTimeThreshold = 30000L;
   public static long nextHighlightTime;
   public boolean hasExtra;
   public boolean hasExtraAlt;
   public static Thread gameThread;
   private static long frameMillis;
   public static long strikeInterval = 15000L;
   private static long updateMillis;
   private static long renderMillis;
   public static long delayMillis = 700L;
   public static long deadline;
   public static long touchDownTime;
   public static long touchUpTime;
   private static long lastFrameTime;
   private static long currentTime;
   private static long startTime;
   private static long updateEndTime;
   private static long renderEndTime;
   private static long frameStartTime;
   public static long totalMemoryBytes;
   public static int strikingTotemId;
   public static Image[] totaImages;
   public static int animStep;
   public static int[] totaHeights;
   public static int[] totaFrameWidths;
   public static int cursorTileX;
   public static int strikeX;
   public static int totaDx;
   public static int cursorTileY;
   public static int strikeY;
   public static int totaDy;
   public static boolean[] dirtyRows;
   public static int totemCount;
   public static Image[] totbImages;
   public static int[] totbHeights;
   public static int totbMaxHeight;
   public static int[] totbFrameWidths;
   public static int totbMaxFrameWidth;
   public static Image[] totmImages;
   public static int[] totmHeights;
   public static int totmMaxHeight;
   public static int[] totmWidths;
   public static int totmMaxWidth;
   public static int[] totemX;
   public static int[] totemY;
   public static int currentEventIndex;
   public static int totbFrame;
   public static int totemSlide;
   public static int totemSlideDir;
   public static int totemSlideMax;
   public static int hudX;
   public static int hudY;
   public int flyDeviceCheck;
   public int hasAlphaCheck;
   public static String[][] tutorialTexts;
   public static boolean[] tipShown;
   public static int pendingEventMask;
   public static int soundIndex;
   public static int[][] itemTipCells;
   public static boolean mediumBuzzPending;
   public static boolean tapBuzzPending;
   public static boolean shortBuzzPending;
   public static boolean longBuzzPending;
   public static boolean vibrateFlag;
   public static int helpWrapWidth;
   private static int screenWidth;
   private static int screenCenterX;
   public static int stripStepWidth;
   public static int touchX;
   public static int pressX;
   public static int messageBottomY;
   public static int touchY;
   public static int pressY;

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
      this.logoImageName = new int[]{1818492928};
      this.hasAlphaCheck = -1;
      this.isDestroyed = true;
      this.bufferMode = -1;
      this.backBuffer = null;
      this.bufferGraphics = null;
      this.hasExtra = true;
      this.hasExtraAlt = true;
      this.random = new Random();
      this.flyDeviceCheck = -1;
      // The thread is created around this screen but not started in the constructor.
      this.gameThread = new Thread(this);
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   private final void runSoundPrompt() {
      if (startScreenImage == null) {
         fadeAlpha = 0;
      }

      gameState = 3;
      this.updateTileImages(3, true);
      // The wrap width leaves one "0" width of margin on each side (<< 1 doubles it). On a
      // 176-pixel screen with a 6-pixel "0", that is 164.
      int textWidth = screenWidth - (GameUtil.fonts[fontIndex].stringWidth("0") << 1);
      GameUtil.lines = GameUtil.resources.wrapText(labels[0][0], GameUtil.fonts[fontIndex], textWidth, true);
      clearFrameFlags();
      // lastKey is cleared so a key still held from the previous screen cannot answer this one
      // straight away.
      lastKey = 0;

      while(gameState == 3) {
         try {
            this.refreshScreen();
            // Both key groups leave the loop, because setSoundEnabled resets gameState.
            switch(lastKey) {
            case -7:
            case -4:
            case KEY_POUND:
            case KEY_NUM6:
               this.setSoundEnabled(false);
               break;
            case -6:
            case -5:
            case -3:
            case KEY_NUM4:
            case KEY_NUM5:
               this.setSoundEnabled(true);
               break;
            default:
               break;
            }

            // Exceptions from a tick are swallowed so the loop keeps polling at about 20 passes
            // per second.
            Thread.sleep(50L);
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
         splashImage = GameUtil.loadImage(GameUtil.decodeString(splashImageName) + GameUtil.decodeString(altImageSuffix));
         splashWidth = splashImage.getWidth();
         splashHeight = splashImage.getHeight();
         // The overlay size is clamped so it never exceeds the screen in either direction.
         splashWidth = splashWidth > screenWidth ? screenWidth : splashWidth;
         splashHeight = splashHeight > screenHeight ? screenHeight : splashHeight;
         // The +10 and -10 offset adjustments bracket loadResources and must stay paired.
         fadeStep(10);
         loadResources();
         fadeStep(-10);
         // The reference is dropped once loading ends so the image can be garbage collected.
         splashImage = null;
         writeRecord((byte)0);
      } catch (java.lang.Exception exception) {
         // Any failure while loading reports the error and requests exit, rather than continuing
         // with partial resources.
         NET_Lizard.onError();
         exitRequested = true;
         return;
      }

   }

   private final void runTitlePrompt() {
      menuTick = 0;
      gameState = 8;
      this.updateTileImages(8, true);
      int textWidth = screenWidth - (GameUtil.fonts[fontIndex].stringWidth("0") << 1);
      String promptText;
      // The message shown depends on touchEnabled, which checkPointerSupport may set.
      if (touchEnabled) {
         promptText = labels[0][12];
      } else {
         promptText = labels[0][9];
      }

      GameUtil.lines = GameUtil.resources.wrapText(promptText, GameUtil.fonts[fontIndex], textWidth, true);
      clearFrameFlags();
      lastKey = 0;

      while(gameState == 8) {
         ++menuTick;
         this.refreshScreen();
         switch(lastKey) {
         case -6:
         case -5:
         case KEY_NUM5:
            // menuTick is set to -1 and one more tick runs, so a final frame is processed before
            // the state changes. The case then falls through to the sleep.
            menuTick = -1;
            this.refreshScreen();
            gameState = 0;
            lastKey = 0;
         default:
            try {
               Thread.sleep(50L);
            } catch (java.lang.Exception exception) {
            }
         }
      }

   }

   /**
    * This returns false at once, without waiting, when there is no temp image. Otherwise it ticks
    * for at least 1000 ms and returns true.
    */
   private final boolean showLogoScreen() {
      gameState = 4;
      loadLogos(true);
      this.updateTileImages(4, true);
      if (startScreenImage != null) {
         fadeStep(10);
         startTime = java.lang.System.currentTimeMillis();

         // The do-while always runs at least one tick, even if the clock does not advance.
         do {
            this.refreshScreen();
            currentTime = java.lang.System.currentTimeMillis();

            try {
               Thread.sleep(50L);
            } catch (java.lang.Exception exception) {
            }
         } while(currentTime - startTime < 1000L);

         return true;
      } else {
         return false;
      }
   }

   private final void checkPointerSupport() {
      // Pointer support is queried only while pointerSupported is still true. Once it reads false, it stays
      // false on later calls.
      if (pointerSupported) {
         pointerSupported = hasPointerEvents();
      }

      if (!pointerSupported) {
         return;
      }

      // touchEnabled is only ever set to true here, never cleared.
      touchEnabled = pointerSupported;
   }

   /**
    * Besides setting the credit flag and count (100 or 0), this sets gameState to 0. That ends any
    * loop waiting on its own state, such as the sound prompt.
    */
   private static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
      if (enabled) {
         soundVolume = 100;
      } else {
         soundVolume = 0;
      }

      // The volume passed is soundVolume, just set to either 0 or 100.
      applyVolume(soundVolume);
      gameState = 0;
   }

   /**
    * This returns true only after storing a value in cellData[cell][7] and counting it in
    * placedCount. The arguments are (col, row), but board is read as [row][col].
    */
   private static boolean tryPlaceItem(int col, int row) {
      int cell = board[row][col];
      int maxValue = currentLevel;
      // The upper bound is currentLevel capped at maxItemKind (5 by default). A bound of 0 or less
      // means nothing can be drawn.
      if (maxValue > maxItemKind) {
         maxValue = maxItemKind;
      }

      if (maxValue <= 0) {
         return false;
      } else {
         do {
            int value = GameUtil.randomRange(1, maxValue);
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
               // The drawn value goes through toItemCode before it is stored, so the stored
               // value can differ from the draw.
               value = toItemCode(value, col, row);
               cellData[cell][7] = value;
               ++placedCount;
               return true;
            }
         } while(true);
      }
   }

   /**
    * The caller must supply at least one non-zero count. This keeps picking random cells until
    * tryPlaceItem reports a placement, so it only returns after a value has been stored.
    */
   private static void placeRandomItem(int[] counts) {
      while(true) {
         int column = GameUtil.randomRange(0, counts.length - 1);

         // skip to the next column that still has cells
         while(counts[column] == 0) {
            ++column;
            if (column >= counts.length) {
               column = 0;
            }
         }

         if (tryPlaceItem(column, GameUtil.randomRange(0, counts[column] - 1))) {
            return;
         }
      }
   }

   private static void markRandomCell() {
      // goalsInPlay goes up before the search, once per call, whichever cell is chosen.
      ++goalsInPlay;

      int cell;
      do {
         int[] spot = randomCellWithoutItem();
         int col = spot[0];
         int row = spot[1];
         cell = board[row][col];
      } while(cellData[cell][6] > 0);

      cellData[cell][6] = cellData[cell][0];
      // This is derived from the value just copied from column 0. A value of 3 gives bombCount 3 +
      // 22 - 1 = 24.
      bombCount = cellData[cell][6] + 22 - 1;
      goalsIntroduced = true;
   }

   private static int computeBonus(int amount) {
      // Nothing is scored, and 0 is returned, while gameState is 5 or the board is frozen.
      if (gameState != 5 && !frozen) {
         amount -= 2;
         // amount is reduced by 2 first. With pointStep 2, amount 5 and chainMultiplier 3, that gives 2
         // * 3 * 3 = 18 points. An amount of 2 scores 0, and smaller amounts give negative points
         // when the other factors are positive.
         int points = pointStep * amount * chainMultiplier;
         addScore(points);
         matchScored = true;
         return points;
      } else {
         return 0;
      }
   }

   /**
    * counts must have at least one non-zero entry. With all zeros the column scan below never
    * ends. The outer loop always returns on its first pass.
    */
   private static void markRefilledCell(int[] counts) {
      int column = GameUtil.randomRange(0, counts.length - 1);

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
         int row = GameUtil.randomRange(0, counts[column] - 1);
         int cell = board[row][column];
         // The cell's column 6 is set from its column 0, whatever column 6 held before.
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

    private static void addPopup(int value, int col, int row, int spanX, int spanY) {
        if (effects == null) {
            effects = new int[10][popupFieldCount];
        }
        int x = col * cellWidth + (cellWidth >> 1);
        int y = row * cellHeight + (cellHeight >> 1);
        // Center the popup over the run that ends before (col, row)
        if (spanX != 0) {
            x = (col - spanX) * cellWidth + (spanX * cellWidth >> 1);
        }
        if (spanY != 0) {
            y = (row - spanY) * cellHeight + (spanY * cellHeight >> 1);
        }
        // The scan starts at the last slot. A slot with value 0 is free, so when all ten are taken
        // the popup is dropped, and a value 0 popup never occupies a slot.
        for (int slot = effects.length - 1; slot >= 0; slot--) {
            if (effects[slot][popupValue] == 0) {
                effects[slot][popupValue] = value;
                effects[slot][popupX] = originX + x;
                effects[slot][popupY] = originY + y;
                effects[slot][popupTimer] = popupDuration;
                effects[slot][popupMultiplier] = chainMultiplier;
                return;
            }
        }
    }

    private static void addCounterPopup(int counter, int value) {
        if (effects == null) {
            effects = new int[10][popupFieldCount];
        }
        int x = 0;
        int y = 0;
        String text = Integer.toString(value);
        if (value > 0) {
            text = new StringBuffer().append("+").append(text).toString();
        }
        switch (counter) {
            case 0:
                // Counters 0 and 1 sit below the board at the screen edges. Counters 2 to 4 index
                // totemX and totemY from 0. Any other counter stays at 0,0.
                x = 1 + (iconWidths[5] >> 1);
                y = originY + boardPixelHeight + (imageHeights[4] >> 1);
                break;
            case 1:
                x = screenWidth - 1 - (iconWidths[4] >> 1);
                y = originY + boardPixelHeight + (imageHeights[4] >> 1);
                break;
            case 2:
            case 3:
            case 4:
                x = totemX[counter - 2];
                y = totemY[counter - 2] - totmHeights[counter - 2];
                break;
            default:
                break;
        }
        if (compact) {
            int centerY = originY + (boardPixelHeight >> 1);
            switch (counter) {
                case 0:
                    x = originX >> 1;
                    y = centerY - imageHeights[4];
                    break;
                case 1:
                    x = originX >> 1;
                    y = centerY + imageHeights[4];
                    break;
                default:
                    break;
            }
        }
        int textWidth;
        if (fontImage != null) {
            textWidth = charWidth * text.length();
        } else {
            textWidth = GameUtil.fonts[0].stringWidth(text);
        }
        // These checks keep the centered text inside the screen. The left check runs last, so text
        // wider than the screen starts at x 0. For example, screenWidth 176, textWidth 30 and x
        // 170 give 161.
        if (x + (textWidth >> 1) > screenWidth) {
            x = screenWidth - (textWidth >> 1);
        }
        if (x - (textWidth >> 1) < 0) {
            x = textWidth >> 1;
        }
        for (int slot = effects.length - 1; slot >= 0; slot--) {
            if (effects[slot][popupValue] == 0) {
                effects[slot][popupValue] = value;
                effects[slot][popupX] = x;
                effects[slot][popupY] = y;
                effects[slot][popupTimer] = popupDuration;
                return;
            }
        }
    }

    private static void addScore(int points) {
        currentPoints += points;
        if (currentPoints > maxScore) {
            currentPoints = maxScore;
        }
    }

    /**
     * (col, row) is the cell just past the run. A horizontal run covers columns col-lengthX to
     * col-1, and a vertical one covers rows row-lengthY to row-1. Only one of the two lengths is
     * nonzero per call.
     */
    private static boolean checkRun(int col, int row, int lengthX, int lengthY, boolean clear) {
        if (lengthX < 3 && lengthY < 3) {
            return false;
        }
        if (clear && gameState != 5 && !frozen) {
            addPopup(computeBonus(lengthX == 0 ? lengthY : lengthX), col, row, lengthX, lengthY);
            playSoundIfEnabled(0);
        }
        // Only positive colors are negated, so a tile in both a row run and a column run is marked
        // once rather than flipped back.
        for (; lengthX > 0 || lengthY > 0; lengthX = lengthX == 0 ? 0 : lengthX - 1, lengthY = lengthY == 0 ? 0 : lengthY - 1) {
            int tile = board[row - lengthY][col - lengthX];
            // A negative color marks the tile for removal
            if (clear && cellData[tile][0] > 0) {
                cellData[tile][0] = -cellData[tile][0];
            }
        }
        return true;
    }

    private static boolean canSpawnSpecials(int[] cleared) {
        if (cleared == null) {
            return false;
        }
        if (gameState != 5 && !frozen) {
            if (placedCount >= itemTileLimits[currentLevel]) {
                return false;
            }
            boolean any = false;
            for (int column = 0; column < cleared.length; column++) {
                if (cleared[column] != 0) {
                    any = true;
                }
            }
            return any;
        }
        return false;
    }

    private static boolean canSpawnBonus(int[] cleared) {
        if (cleared == null) {
            return false;
        }
        if (!spawnAllowed()) {
            return false;
        }
        boolean any = false;
        for (int column = 0; column < cleared.length; column++) {
            if (cleared[column] != 0) {
                any = true;
            }
        }
        return any;
    }

    private static boolean spawnAllowed() {
        if (gameState != 5 && !frozen) {
            if (goalsInPlay < goalTileLimits[currentLevel] && goalsInPlay + goalsCollected < levelGoals[currentLevel]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean tryHintSwap(int col, int row, int dx, int dy) {
        int first = board[row][col];
        int second = board[row + dy][col + dx];
        swapTiles(first, second, false);
        boolean matchAtFirst = findMatchesAt(col, row, false);
        // A match completed at either of the two cells counts.
        boolean found = findMatchesAt(col + dx, row + dy, false) ? true : matchAtFirst;
        if (found) {
            // Hint record: the two cells in fields 0 to 3 and their top-left pixel corners in 4 to
            // 7.
            moveLog[moveCount][0] = col;
            moveLog[moveCount][1] = row;
            moveLog[moveCount][2] = col + dx;
            moveLog[moveCount][3] = row + dy;
            moveLog[moveCount][4] = originX + moveLog[moveCount][0] * cellWidth;
            moveLog[moveCount][5] = originY + moveLog[moveCount][1] * cellHeight;
            moveLog[moveCount][6] = originX + moveLog[moveCount][2] * cellWidth;
            moveLog[moveCount][7] = originY + moveLog[moveCount][3] * cellHeight;
            moveCount++;
        }
        // Swap back: the board is only probed
        swapTiles(first, second, false);
        return found;
    }

    private static void startSwap(int dx, int dy) {
        if (boardMoving) {
            return;
        }
        if (!tileSelected) {
            return;
        }
        // Every swap restarts chainMultiplier at 1. Clearing tileSelected keeps a second swap from starting until
        // it is set again.
        chainMultiplier = 1;
        if (pendingSwap == null) {
            pendingSwap = new int[4];
        }
        pendingSwap[0] = cursorColIndex;
        pendingSwap[1] = cursorRowIndex;
        pendingSwap[2] = cursorColIndex - dx;
        pendingSwap[3] = cursorRowIndex - dy;
        tileSelected = false;
        int first = board[cursorRowIndex][cursorColIndex];
        int second = board[cursorRowIndex - dy][cursorColIndex - dx];
        // Colors before the swap; clearTile compares against them to set lastMatch.
        swapColors[0] = cellData[first][0];
        swapColors[1] = cellData[second][0];
        swapTiles(first, second, true);
    }

    private static void swapTiles(int first, int second, boolean animate) {
        // Tiles of type 32 are never swapped, so for them both swaps in tryHintSwap do nothing.
        // Only fields 0, 6 and 7 move; the centers stay with the record, so board itself never
        // changes.
        if (cellData[first][7] != 32 && cellData[second][7] != 32) {
            int[] saved = new int[cellStride];
            System.arraycopy(cellData[first], 0, saved, 0, cellStride);
            cellData[first][0] = cellData[second][0];
            cellData[first][6] = cellData[second][6];
            cellData[first][7] = cellData[second][7];
            cellData[second][0] = saved[0];
            cellData[second][6] = saved[6];
            cellData[second][7] = saved[7];
            if (animate) {
                // Each record now holds the other's content but keeps its own center. Shifting the
                // offset by the center difference makes drawTiles draw that content where it came
                // from. With centers 40 and 60, first draws at 40+20=60 and second at 60-20=40.
                int dx = cellData[first][1] - cellData[second][1];
                int dy = cellData[first][2] - cellData[second][2];
                cellData[first][3] -= GameUtil.toFixed(dx);
                cellData[first][4] -= GameUtil.toFixed(dy);
                cellData[second][3] += GameUtil.toFixed(dx);
                cellData[second][4] += GameUtil.toFixed(dy);
            }
        }
    }

    private static boolean findMatches(boolean clear) {
        boolean found = false;
        for (int index = 0; index < columnCount; index++) {
            // Each call scans row index and column index. Walking the diagonal therefore covers
            // every row and column when boardRows equals columnCount.
            found = findMatchesAt(index, index, clear) ? true : found;
        }
        return found;
    }

    private static boolean findMatchesAt(int col, int row, boolean clear) {
        boolean found = false;
        int lastColor = -1;
        int runLength = 0;
        int x;
        for (x = 0; x < columnCount; x++) {
            int tile = board[row][x];
            // abs keeps cellData already marked in this pass counting toward runs, so a crossing tile
            // joins both its row run and its column run.
            int color = GameUtil.abs(cellData[tile][0]);
            if (cellData[tile][7] == 31) {
                color = -1;
            } else if (color == lastColor && ++runLength == 1) {
                runLength++;
            }
            if (color == 0) {
                runLength = 0;
            }
            if (color != lastColor) {
                found = checkRun(x, row, runLength, 0, clear) ? true : found;
                runLength = 0;
            }
            lastColor = color;
        }
        // After the loop x equals columnCount, so a run touching the right edge is checked here.
        boolean foundInRow = checkRun(x, row, runLength, 0, clear) ? true : found;
        int lastColumnColor = -1;
        int columnRun = 0;
        int y;
        for (y = 0; y < boardRows; y++) {
            int tile = board[y][col];
            int color = GameUtil.abs(cellData[tile][0]);
            if (cellData[tile][7] == 31) {
                color = -1;
            } else if (color == lastColumnColor && ++columnRun == 1) {
                columnRun++;
            }
            if (color == 0) {
                columnRun = 0;
            }
            if (color != lastColumnColor) {
                foundInRow = checkRun(col, y, 0, columnRun, clear) ? true : foundInRow;
                columnRun = 0;
            }
            lastColumnColor = color;
        }
        return checkRun(col, y, 0, columnRun, clear) ? true : foundInRow;
    }

    private static void updateRecord() {
        if (!levelWon) {
            return;
        }
        levelRecords[currentLevel] = currentPoints;
        int total = sumLevelScores();
        // Records are saved only when the total beats the stored best.
        if (bestScore < total) {
            bestScore = total;
            saveRecords();
            if (recordLoop) {
                // This repeats until RecordSync.status leaves 1 and blocks the calling thread
                // meanwhile.
                do {
                    sendScore();
                } while (RecordSync.status == 1);
            }
            GameUtil.saveRecord("NLJEW2_rec");
        }
    }

    private static boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            // ASCII cases differ by 32. The Cyrillic range U+0410 to U+042F pairs with U+0430 to
            // U+044F in the same way, so U+0411 and U+0431 both give 1. Letters outside these
            // ranges match only themselves.
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            // Cyrillic upper and lower case
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    private static boolean loadSprite(int group, int index) {
        if (spriteImages == null) {
            // There are 40 slots, so an index of 40 or more throws.
            spriteImages = new Image[40];
        }
        String prefix = GameUtil.decodeString(spritePrefix);
        try {
            spriteImages[index] = GameUtil.loadImage(new StringBuffer().append(prefix).append(index).append(GameUtil.decodeString(altImageSuffix)).toString());
            if (debugLog) {
                System.out.println(new StringBuffer().append("spr_f_").append(index).toString());
            }
        } catch (OutOfMemoryError e) {
            return false;
        }
        if (spriteImages[index] != null) {
            return true;
        }
        return false;
    }

    private static void loadSpriteQuietly(int index) {
        if (spriteImages == null) {
            spriteImages = new Image[40];
        }
        String prefix = GameUtil.decodeString(spritePrefix);
        try {
            spriteImages[index] = GameUtil.loadImage(new StringBuffer().append(prefix).append(index).append(GameUtil.decodeString(altImageSuffix)).toString());
            if (debugLog) {
                System.out.println(new StringBuffer().append("spr_n_").append(index).toString());
            }
        } catch (Exception e) {
        }
    }

    private static byte[] removeMenuItem(byte[] menu, int item) {
        int position = -1;
        // Bytes below index 4 are header. The last matching position is used and only one copy is
        // removed. If the item is absent, the same array is returned.
        for (int index = 4; index < menu.length; index++) {
            if (menu[index] == item) {
                position = index;
            }
        }
        if (position == -1) {
            return menu;
        }
        byte[] result = new byte[menu.length - 1];
        System.arraycopy(menu, 0, result, 0, position);
        // Byte 2 holds the item count
        result[2]--;
        // For example, length 7 with the item at 5 gives length 6: bytes 0 to 4 are copied, then
        // byte 6 goes into 5.
        System.arraycopy(menu, position + 1, result, position, result.length - position);
        return result;
    }

    private static void sleepRemaining(long frameTime, long elapsed) {
        // There is no sleep when the frame already ran over, and an interruption is ignored.
        if (elapsed < frameTime) {
            try {
                Thread.sleep(frameTime - elapsed);
            } catch (Exception e) {
            }
        }
    }

    private static boolean processBoard(boolean skipMatching) {
        boolean emptyFound = false;
        if (!skipMatching) {
            clearMatches();
            // chainMultiplier rises only after a matching pass with matchScored set.
            if (matchScored) {
                matchScored = false;
                chainMultiplier++;
            }
        }
        int[] cleared = new int[columnCount];
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < columnCount; col++) {
                int tile = board[row][col];
                // Empty cells still playing a burst (field 8 above 0) are skipped for now. cleared
                // counts the refilled cells per column for the spawn checks.
                if (cellData[tile][0] == 0 && cellData[tile][8] <= 0) {
                    cleared[col]++;
                    emptyFound = true;
                    // While boardMoving is set, startSwap ignores input.
                    boardMoving = true;
                    dropColumn(col, row);
                }
            }
        }
        // canSpawnBonus raises goalsInPlay here, and spawnAllowed sees the new count before the
        // extra cellData.
        if (canSpawnBonus(cleared)) {
            goalsInPlay++;
            markRefilledCell(cleared);
        }
        if (!goalsIntroduced && spawnAllowed()) {
            markRandomCell();
            markRandomCell();
        }
        if (canSpawnSpecials(cleared)) {
            placeRandomItem(cleared);
        }
        return emptyFound;
    }

    private static void clearMatches() {
        goalsClearedInPass = 0;
        if (findMatches(true)) {
            noMoves = false;
        }
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < columnCount; col++) {
                clearTile(col, row);
            }
        }
    }

    private static void resetProgress() {
        bestScore = 0;
        for (int index = 0; index < levelRecords.length; index++) {
            levelRecords[index] = 0;
        }
        goalsIntroduced = false;
        unlockedLevelCount = 1;
        for (int index = 0; index < unitCount; index++) {
            dirtyRows[index] = false;
        }
        tutorialSeen = false;
        for (int index = 0; index < tipShown.length; index++) {
            tipShown[index] = false;
        }
    }

    private static void resetAll() {
        GameUtil.deleteRecord("NLJEW2_con");
        GameUtil.deleteRecord("NLJEW2_rec");
        resetProgress();
        RecordSync.reset();
        hudData[0] = removeMenuItem(hudData[0], 11);
        unlockedLevelCount = 1;
        writeRecord((byte) 0);
    }

    private static void clearTile(int col, int row) {
        int tile = board[row][col];
        if (cellData[tile][0] < 0) {
            // Time bonus
            if (cellData[tile][7] == 33) {
                long bonus = 17000L;
                // The bonus is capped so timeRemaining never goes past the level limit. For example,
                // a limit of 60000 with timeRemaining at 50000 gives a bonus of 10000 and a "+10"
                // popup. A bonus under 1000 gives value 0, which leaves its popup slot reading as
                // free.
                if (timeRemaining + bonus > timeLimits[currentLevel]) {
                    bonus = timeLimits[currentLevel] - timeRemaining;
                }
                addCounterPopup(0, (int) (bonus / 1000L));
                blinkCount = 12;
                timeRemaining += bonus;
            }
            // Bomb: clears the surrounding cellData
            if (cellData[tile][7] == 34) {
                for (int y = row - 1; y <= row + 1; y++) {
                    for (int x = col - 1; x <= col + 1; x++) {
                        // Neighbours are marked before the recursive call, and only positive cellData
                        // are entered, so recursion never revisits a tile and always ends.
                        if ((x != col || y != row) && x >= 0 && x < columnCount && y >= 0 && y < boardRows && cellData[board[y][x]][0] > 0) {
                            cellData[board[y][x]][0] = -GameUtil.abs(cellData[board[y][x]][0]);
                            clearTile(x, y);
                        }
                    }
                }
            }
            // Clears every tile of the same color
            if (cellData[tile][7] == 35) {
                int color = GameUtil.abs(cellData[tile][0]);
                for (int y = 0; y < boardRows; y++) {
                    for (int x = 0; x < columnCount; x++) {
                        if ((x != col || y != row) && color == GameUtil.abs(cellData[board[y][x]][0]) && cellData[board[y][x]][0] > 0) {
                            cellData[board[y][x]][0] = -GameUtil.abs(cellData[board[y][x]][0]);
                            clearTile(x, y);
                        }
                    }
                }
            }
            // A type 32 tile keeps its color because the negation is undone. Its type is then
            // reset to 0 below, so it stays on the board as an ordinary tile.
            if (cellData[tile][7] == 32) {
                cellData[tile][0] = -cellData[tile][0];
            } else {
                int burst = 0;
                if (gameState != 5 && !frozen) {
                    switch (GameUtil.abs(cellData[tile][0]) - 1) {
                        case 0:
                            burst = 0;
                            break;
                        case 1:
                            burst = 4;
                            break;
                        case 2:
                            burst = 5;
                            break;
                        case 3:
                            burst = 3;
                            break;
                        case 4:
                            burst = 2;
                            break;
                        case 5:
                            burst = 1;
                            break;
                        default:
                            break;
                    }
                    // This sets the burst base sprite; drawTiles draws tile[9] + tile[8] - 1.
                    // Color 3 gives burst 5, so with effectDuration 4 the frames are sprites 78 to
                    // 81. Colors above 7 get 0, like color 1. Without scoring, field 8 keeps its
                    // old value.
                    cellData[tile][9] = burst * effectDuration + 58;
                    cellData[tile][8] = effectDuration;
                }
                int color = GameUtil.abs(cellData[tile][0]);
                // Both swap colors are zeroed right after, so only the first tile cleared after a
                // swap can set lastMatch.
                if (swapColors[0] == color || swapColors[1] == color) {
                    lastMatch = color;
                }
                swapColors[0] = 0;
                swapColors[1] = 0;
                cellData[tile][0] = 0;
            }
            if (cellData[tile][6] != 0 && cellData[tile][7] != 32) {
                goalsClearedInPass++;
                // clearMatches resets goalsClearedInPass every pass, so the pair bonus is paid once
                // per pass, on exactly the second flagged tile.
                if (goalsClearedInPass == 2) {
                    addScore(goalPairBonus);
                    addPopup(goalPairBonus, col, row, 0, 0);
                }
                launchGoalItem(tile);
                cellData[tile][6] = 0;
            }
            if (cellData[tile][7] != 0) {
                // Every typed tile cleared lowers placedCount, which canSpawnSpecials compares
                // with the level limit.
                placedCount--;
                cellData[tile][7] = 0;
            }
        }
    }

    /**
     * Dropping these references lets the images and board arrays be collected. tutorialPending
     * goes false with them.
     */
    private static void releaseResources() {
        tutorialPending = false;
        itemTipCells = null;
        effects = null;
        flyingGoalTiles = null;
        board = null;
        cellData = null;
        tileDrawOrder = null;
        pendingSwap = null;
        fontImage = null;
        comboImage = null;
        stripImages = null;
        totmImages = null;
        totbImages = null;
        totaImages = null;
        backImage = null;
        iskruImage = null;
        askImage = null;
        cufruImage = null;
        cursorImages = null;
        panelImage = null;
        bannerImage = null;
    }

    private static void releaseMenuImages() {
        levelTileImages = null;
        pageDotImages = null;
        overlayImages = null;
        selArrowImage = null;
        smallStarImages = null;
        animImage = null;
    }

    private static void drawSelector(Graphics graphics) {
        if (totaDx != 0 || totaDy != 0) {
            // strikingTotemId is 1-based.
            int type = strikingTotemId - 1;
            int centerX = strikeX + GameUtil.fromFixed(totaDx);
            int centerY = strikeY + GameUtil.fromFixed(totaDy);
            int frameOffset = 0;
            // The selector image is a strip of equal-width frames. Shifting it left by
            // animStep widths under a one-frame clip shows only that frame. With width 24 and
            // frame 2, it is drawn at left - 48.
            for (int frame = 0; frame < animStep; frame++) {
                frameOffset += totaFrameWidths[type];
            }
            int left = centerX - (totaFrameWidths[type] >> 1);
            int top = centerY - (totaHeights[type] >> 1);
            graphics.setClip(left, top, totaFrameWidths[type], totaHeights[type]);
            graphics.drawImage(totaImages[type], left - frameOffset, top, Graphics.TOP | Graphics.LEFT);
        }
        if (lightningTimer > 0) {
            drawLightning(graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawHintButton(Graphics graphics) {
        if (!touchEnabled) {
            return;
        }
        if (askImage == null) {
            return;
        }
        // The button is hidden while noMoves is set and blinkToggle is 0.
        if (noMoves && blinkToggle == 0) {
            return;
        }
        int x = 0;
        int bottom = screenHeight;
        switch (layoutMode) {
            case 3:
                if (!compact) {
                    x += 3;
                    bottom -= 10;
                }
                break;
            default:
                break;
        }
        if (!levelEnded && !tutorialPending && !fastMode) {
            graphics.drawImage(askImage, x, bottom, Graphics.BOTTOM | Graphics.LEFT);
            // The shift binds looser than the minus, so this is half the space below the board.
            // For example, screen 320 with the board ending at 260 gives 30.
            int touchHeight = screenHeight - (originY + boardPixelHeight) >> 1;
            int touchWidth = screenCenterX;
            if (compact) {
                touchHeight = screenHeight >> 3;
                touchWidth = originX;
            }
            if (isTappedIn(0, screenHeight - touchHeight, touchWidth, touchHeight)) {
                lastKey = KEY_NUM0;
                shortBuzzPending = true;
            }
        }
    }

    private static void drawTiles(Graphics graphics) {
        if (highlight) {
            return;
        }
        if (tileDrawOrder == null) {
            return;
        }
        int length = tileDrawOrder.length;
        // Clipping to the board hides cellData that slide in from outside it. The clip is reset to
        // the full screen at the end.
        graphics.setClip(originX, originY, boardPixelWidth, boardPixelHeight);
        for (int index = 0; index < length; index++) {
            int[] tile = cellData[tileDrawOrder[index]];
            int x = tile[1] + GameUtil.fromFixed(tile[3]);
            int y = tile[2] + GameUtil.fromFixed(tile[4]);
            // Colors from 1 map to sprites 13 and up, or 22 and up when field 6 is set.
            int sprite = tile[0] - 1;
            if (tile[6] != 0) {
                sprite += 22;
            } else {
                sprite += 13;
            }
            if (tile[0] != 0 && tile[7] != 31) {
                drawSprite(graphics, sprite, x - (iconWidths[sprite] >> 1), y - (imageHeights[sprite] >> 1));
            }
            if (tile[7] != 0) {
                int itemSprite = spriteForItem(tile[7]);
                if (tile[7] == 34) {
                    switch (layoutMode) {
                        case 0:
                            y -= 2;
                            break;
                        case 3:
                            y -= 3;
                            break;
                        default:
                            break;
                    }
                }
                drawSprite(graphics, itemSprite, x - (iconWidths[itemSprite] >> 1), y - (imageHeights[itemSprite] >> 1));
            }
            if (tile[8] != 0) {
                // The burst frame index follows field 8 and is drawn over the tile.
                int burstSprite = tile[9] + tile[8] - 1;
                drawSprite(graphics, burstSprite, x - (iconWidths[burstSprite] >> 1), y - (imageHeights[burstSprite] >> 1));
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Glyphs are cut out of one horizontal strip: 0-9, then '-', '+' and 'x'.
    private static void drawSmallDigits(Graphics graphics, String text, int x, int y, int anchor) {
        if (fontImage == null) {
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int totalWidth = 0;
        // Only glyph widths are summed here, not the spacing.
        for (int index = 0; index < length; index++) {
            totalWidth += charWidth;
        }
        int height = comboHeight;
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= totalWidth >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= totalWidth;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        for (int index = 0; index < length; index++) {
            char ch;
            int glyph;
            switch (ch = text.charAt(index)) {
                case '+':
                    glyph = 11;
                    break;
                case '-':
                    glyph = 10;
                    break;
                case 'X':
                case 'x':
                    glyph = 12;
                    break;
                default:
                    glyph = ch - 48;
                    break;
            }
            int glyphOffset = 0;
            // The glyph's offset in the strip is its index times the width. Example: '3' at width
            // 7 sits at 21, so the strip is drawn 21 pixels left under a one-glyph clip.
            for (int step = 0; step < glyph; step++) {
                glyphOffset += charWidth;
            }
            // The per-glyph clip hides the neighbouring glyphs of the strip. The caller's clip is
            // saved above and restored after the loop, and empty text leaves it unchanged.
            graphics.setClip(x, y, charWidth, comboHeight);
            graphics.drawImage(fontImage, x - glyphOffset, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth + charSpacing;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawBackButton(Graphics graphics) {
        if (!sendDialogOpen && !levelEnded && !failMessageShown) {
            int visible = 1;
            if (flashCounter > 0) {
                // While blinking, the button is hidden on odd timer values.
                visible = flashCounter % 2 == 0 ? 1 : 0;
            }
            int x = screenWidth;
            int y = screenHeight;
            switch (layoutMode) {
                case 3:
                    if (!compact) {
                        x -= 3;
                        y -= 10;
                    }
                    break;
                default:
                    break;
            }
            if (visible != 0) {
                drawSprite(graphics, 10, x - iconWidths[10], y - imageHeights[10]);
            }
            // Shift binds looser than minus, so the tap area's height is half of what the board
            // and panel leave free. Example: 320 - (240 + 40) gives 20.
            int areaHeight = screenHeight - (originY + boardPixelHeight) >> 1;
            int areaWidth = screenCenterX;
            if (compact) {
                areaHeight = screenHeight >> 3;
                areaWidth = originX;
            }
            // The tap area is tested even on blink frames when the button is not drawn.
            if (isTappedIn(screenWidth - areaWidth, screenHeight - areaHeight, areaWidth, areaHeight)) {
                lastKey = -7;
                shortBuzzPending = true;
            }
        }
    }

    // Glyphs are cut out of one horizontal strip: 0-9, then ':' and '/'; '+' is skipped.
    private static void drawLargeDigits(Graphics graphics, String text, int x, int y, int anchor) {
        if (cufruImage == null) {
            // Without the strip, font 0 draws the text with the same anchor.
            GameUtil.fonts[0].drawString(graphics, text, x, y, anchor);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int totalWidth = largeDigitsWidth(text);
        int height = cufruHeight;
        if ((anchor & Graphics.HCENTER) > 0) {
            x -= totalWidth >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            x -= totalWidth;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            y -= height >> 1;
        }
        if ((anchor & Graphics.BOTTOM) > 0) {
            y -= height;
        }
        for (int index = 0; index < length; index++) {
            char ch;
            // A '+' is skipped and takes no space.
            if ((ch = text.charAt(index)) != '+') {
                int glyph;
                if (ch == ':') {
                    glyph = 10;
                } else if (ch == '/') {
                    glyph = 11;
                } else {
                    glyph = ch - 48;
                }
                int glyphOffset = 0;
                for (int step = 0; step < glyph; step++) {
                    glyphOffset += cufruCellWidth;
                }
                graphics.setClip(x, y, cufruCellWidth, cufruHeight);
                graphics.drawImage(cufruImage, x - glyphOffset, y, Graphics.TOP | Graphics.LEFT);
                x += cufruCellWidth + letterGapWide;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawCursor(Graphics graphics) {
        if (boardDroppingIn) {
            return;
        }
        if (!pauseMenuOpen && !levelEnded && !sendDialogOpen && !isOverlayShown && !isEventOpen && !startMessageShown && !hintMessageOpen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int inset = 0;
            if (!tileSelected) {
                // cursorFrame is both the bracket inset and the cursor image index, so it must
                // stay within cursorImages. A static cursor always uses image 0 and no inset.
                inset = cursorFrame;
            }
            if (cursorImages != null) {
                graphics.drawImage(cursorImages[inset], cursorLeft + (cellWidth >> 1), cursorTop + (cellHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            // Without images the cursor is drawn as four corner brackets.
            graphics.setColor(16768512);
            graphics.fillRect(cursorLeft + inset, cursorTop + inset, cornerWidth, 2);
            graphics.fillRect(cursorLeft + inset, cursorTop + inset, 2, cornerHeight);
            graphics.fillRect(cursorLeft + cellWidth - cornerWidth - inset, cursorTop + inset, cornerWidth, 2);
            graphics.fillRect(cursorLeft + cellWidth - 2 - inset, cursorTop + inset, 2, cornerHeight);
            graphics.fillRect(cursorLeft + inset, cursorTop + cellHeight - 2 - inset, cornerWidth, 2);
            graphics.fillRect(cursorLeft + inset, cursorTop + cellHeight - cornerHeight - inset, 2, cornerHeight);
            graphics.fillRect(cursorLeft + cellWidth - cornerWidth - inset, cursorTop + cellHeight - 2 - inset, cornerWidth, 2);
            graphics.fillRect(cursorLeft + cellWidth - 2 - inset, cursorTop + cellHeight - cornerHeight - inset, 2, cornerHeight);
            // A one-pixel dark line inside each two-pixel bracket outlines it.
            graphics.setColor(0);
            graphics.fillRect(cursorLeft + inset + 1, cursorTop + inset + 1, cornerWidth - 1, 1);
            graphics.fillRect(cursorLeft + inset + 1, cursorTop + inset + 1, 1, cornerHeight - 1);
            graphics.fillRect(cursorLeft + cellWidth - cornerWidth - inset, cursorTop + inset + 1, cornerWidth - 1, 1);
            graphics.fillRect(cursorLeft + cellWidth - 2 - inset, cursorTop + inset + 1, 1, cornerHeight - 1);
            graphics.fillRect(cursorLeft + inset + 1, cursorTop + cellHeight - 2 - inset, cornerWidth - 1, 1);
            graphics.fillRect(cursorLeft + inset + 1, cursorTop + cellHeight - cornerHeight - inset, 1, cornerHeight - 1);
            graphics.fillRect(cursorLeft + cellWidth - cornerWidth - inset, cursorTop + cellHeight - 2 - inset, cornerWidth - 1, 1);
            graphics.fillRect(cursorLeft + cellWidth - 2 - inset, cursorTop + cellHeight - cornerHeight - inset, 1, cornerHeight - 1);
            return;
        }
    }

    private static void showWaitFrame() {
        byte savedState = gameState;
        // The wait state is painted at once and restored before sleeping, so later paints use the
        // previous state. The sleep blocks the calling thread for one second, and an interruption
        // just ends it early.
        gameState = 12;
        NET_Lizard.screen.paintImmediately();
        gameState = savedState;
        try {
            Thread.sleep(1000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawTextScreen(Graphics graphics) {
        if (failMessageShown) {
            // A tap anywhere dismisses the text screen as KEY_NUM5 does.
            if (isTappedIn(0, 0, screenWidth, screenHeight)) {
                shortBuzzPending = true;
                lastKey = KEY_NUM5;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawPanel(graphics, GameUtil.boxX, GameUtil.boxY, GameUtil.boxWidth, GameUtil.boxHeight);
            int lineY = GameUtil.textTop;
            for (int line = 0; line < GameUtil.lines.length; line++) {
                // Each line is drawn at its vertical middle, left-aligned.
                GameUtil.fonts[textFontIndex].drawString(graphics, GameUtil.lines[line], GameUtil.textX, lineY + (GameUtil.lineHeights[line] >> 1), Graphics.VCENTER | Graphics.LEFT);
                lineY += GameUtil.lineHeights[line];
            }
            drawSoftKeys(graphics, labels[3][8], null, 13473601);
            return;
        }
    }

    private static void drawLightning(Graphics graphics) {
        if (lightningStrands == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // Every point holds two coordinate pairs; the frame parity picks one.
        int xIndex = 0;
        int yIndex = 1;
        // Even frames use pair 2 and 3, odd frames pair 0 and 1, so the bolt alternates between
        // two shapes.
        if (lightningTimer % 2 == 0) {
            xIndex = 2;
            yIndex = 3;
        }
        for (int path = lightningStrands.length - 1; path >= 0; path--) {
            // Each point is joined to the one before it. A path with a single point draws nothing.
            for (int point = lightningStrands[path].length - 1; point >= 0; point--) {
                if (point - 1 >= 0) {
                    graphics.drawLine(lightningStrands[path][point][xIndex], lightningStrands[path][point][yIndex], lightningStrands[path][point - 1][xIndex], lightningStrands[path][point - 1][yIndex]);
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        if (flyingGoalTiles == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < flyingGoalTiles.length; index++) {
            int[] particle;
            // A type of 0 marks a free slot. Type t uses sprite 40 + t, so type 1 is sprite 41,
            // centred on the particle's position.
            if ((particle = flyingGoalTiles[index])[0] != 0) {
                int x = particle[1] + GameUtil.fromFixed(particle[3]);
                int y = particle[2] + GameUtil.fromFixed(particle[4]);
                int sprite = 41 + particle[0] - 1;
                drawSprite(graphics, sprite, x - (iconWidths[sprite] >> 1), y - (imageHeights[sprite] >> 1));
            }
        }
    }

    public static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int color = 14084;
        switch (bgType) {
            case 0:
                color = 944240;
                break;
            case 1:
                color = 9694191;
                break;
            case 2:
                color = 14457070;
                break;
            case 3:
                color = 1446229;
                break;
            case 4:
                color = 1336998;
                break;
            case 5:
                color = 8607687;
                break;
            default:
                break;
        }
        // The colour fill comes first so any area the image leaves uncovered is still painted.
        // Indices outside 0 to 5 keep the default colour.
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backImage != null) {
            graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawGame(Graphics graphics) {
        // Layers are painted in this order, each over the previous one. The hint lies under the
        // pieces, the board frame and panels cover the cursor, and the back button is on top.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        if (!gridInBackImage) {
            drawGrid(graphics);
        }
        updateBoardEffects();
        drawHint(graphics);
        drawTiles(graphics);
        drawCursor(graphics);
        drawBoardLayer(graphics);
        drawParticles(graphics);
        drawLightning(graphics);
        drawTotems(graphics);
        drawSelector(graphics);
        drawFloatingTexts(graphics);
        drawTextScreen(graphics);
        drawHintButton(graphics);
        drawBackButton(graphics);
        // Tapping the top right corner completes the level when cheats are on.
        if (debugEnabled && touchEnabled && isTappedIn(screenWidth - 20, 0, 20, 20)) {
            goalsCollected = levelGoals[currentLevel];
            currentPoints = levelScores[currentLevel][0];
        }
    }

    private static void drawHint(Graphics graphics) {
        if (!hintShown) {
            return;
        }
        // The hint shows only once its delay reaches 0, filling the two cells of the move at the
        // pixel positions in entries 4 to 7.
        if (blinkToggle == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            int[] move = moveLog[hintMoveIndex];
            graphics.fillRect(move[4], move[5], cellWidth, cellHeight);
            graphics.fillRect(move[6], move[7], cellWidth, cellHeight);
        }
    }

    private static void drawBoardLayer(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int meterFillColor = 3821919;
        drawSideMeter(graphics, meterFillColor);
        // The shadow is drawn only in the standard layout, which uses the top panel instead of the
        // side panel.
        if (!compact) {
            drawMeter(graphics, meterFillColor);
        }
        if (compact) {
            drawInfoPanelCentered(graphics);
            return;
        }
        drawInfoPanelBelow(graphics);
    }

    private static void drawTierScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5227642);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Shift binds looser than minus, so the default base is (screenHeight - tierStackHeight) /
        // 2 + tierStackHeight. Example: 320 and 200 give 260, the bottom of a centred tier area.
        int baseY = drawTierBase(graphics, (screenHeight - tierStackHeight >> 1) + tierStackHeight, true);
        drawPageCounter(graphics);
        int stackHeight = 0;
        int lastTier = currentTier;
        // The current tier is stacked only after it is complete. Until then only the tiers below
        // it are drawn.
        if (!levelWon) {
            lastTier--;
        }
        for (int tier = 0; tier <= lastTier; tier++) {
            // The gap opens under the current tier, so it can drop into place.
            if (tier == currentTier) {
                stackHeight += tierDropHeight;
            }
            if (tier < levelCap && tierImages[tier] != null) {
                graphics.drawImage(tierImages[tier], screenCenterX, baseY - stackHeight, Graphics.BOTTOM | Graphics.HCENTER);
                // tierImages needs levelCap + 1 entries. The extra one is an overlay hung below
                // tier 0.
                if (tier == 0 && tierImages[levelCap] != null && baseY != stackHeight) {
                    graphics.drawImage(tierImages[levelCap], screenCenterX, baseY - stackHeight, Graphics.TOP | Graphics.HCENTER);
                }
                stackHeight += tierImages[tier].getHeight();
            }
        }
        if (overlayImages != null && animFrame >= 0 && overlayImages[animFrame] != null) {
            // This reads tierImages[currentTier], so that image must be loaded whenever animation
            // frames exist.
            graphics.drawImage(overlayImages[animFrame], screenCenterX, baseY - stackHeight + tierImages[currentTier].getHeight(), Graphics.VCENTER | Graphics.HCENTER);
            // The animation advances one frame per paint and plays once. At -1 it stops until
            // reset.
            animFrame++;
            if (animFrame >= overlayImages.length) {
                animFrame = -1;
            }
        }
        drawPileStack(graphics, baseY, lastTier);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawStatsPanel(graphics);
        drawMessagePanel(graphics);
        if (tierFlashAlpha > 7) {
            fillScreenRect(graphics, 0, 0, screenWidth, screenHeight, 16777215, tierFlashAlpha);
        }
        // A tap anywhere closes the result screen as KEY_NUM5 does.
        if (isTappedIn(0, 0, screenWidth, screenHeight)) {
            lastKey = KEY_NUM5;
            tapBuzzPending = true;
        }
    }

    private static int drawTierBase(Graphics graphics, int baseY, boolean shifted) {
        if (headerImages != null && headerImages[0] != null && headerImages[1] != null) {
            // When both base images exist, the baseY argument is ignored and replaced by the top
            // of headerImages[1] measured from the screen bottom. The shift moves only the drawing
            // and never the returned value.
            int drawY = baseY = screenHeight - headerImages[1].getHeight();
            if (shifted) {
                drawY += headerOffset;
            }
            graphics.drawImage(headerImages[0], screenCenterX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
            // Image 0 stands on the base line (anchor bottom) and image 1 hangs below it (anchor
            // top).
            graphics.drawImage(headerImages[1], screenCenterX, drawY, Graphics.TOP | Graphics.HCENTER);
            drawBaseDecoration(graphics);
        }
        return baseY;
    }

    private static void drawMessagePanel(Graphics graphics) {
        if (!messagePanelShown) {
            return;
        }
        int lineHeight = GameUtil.fonts[textFontIndex].getHeight();
        int lineSpacing = GameUtil.fonts[textFontIndex].lineGap;
        int width = messagePanelWidth;
        if (panelImage != null) {
            width = panelWidth;
        }
        int height = GameUtil.textHeight + (messagePanelPadding << 1);
        if (bannerImage != null && lineHeight < bannerImage.getHeight()) {
            bannerImage.getHeight();
        }
        int tierHeight = 0;
        if (tierImages != null && tierImages[currentTier] != null) {
            tierHeight = tierImages[currentTier].getHeight();
        }
        int iconHeight = lineHeight;
        // This indexes spriteImages through iconIndices[4], so both arrays must be set before the panel
        // is shown.
        if (spriteImages[iconIndices[4]] != null && iconHeight < imageHeights[4]) {
            iconHeight = imageHeights[4];
        }
        if (timeRemaining > 0L) {
            // The tier picture and its row are counted only once time has elapsed, matching the
            // drawing below.
            height += tierHeight + iconHeight + (lineSpacing << 1) + lineHeight;
        }
        // slideDistance comes from screenCenterY and the unslid height, so it stays fixed while the panel
        // slides. Example: screenCenterY 160 and height 100 give 210.
        slideDistance = screenCenterY + (height >> 1);
        int left = screenCenterX - (width >> 1);
        int slidY = panelCenterY;
        // A positive direction slides the panel down by the offset, a negative one slides it up,
        // and zero leaves it at panelCenterY.
        if (slideDir > 0) {
            slidY += slideOffset;
        }
        if (slideDir < 0) {
            slidY -= slideOffset;
        }
        int top = slidY - (height >> 1);
        drawPanel(graphics, left, top, width, height);
        int lineY = top + messagePanelPadding;
        if (timeRemaining > 0L) {
            graphics.drawImage(tierImages[currentTier], screenCenterX, lineY, Graphics.TOP | Graphics.HCENTER);
            if (currentTier == 0 && tierImages[levelCap] != null) {
                graphics.drawImage(tierImages[levelCap], screenCenterX, lineY + tierImages[currentTier].getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
            lineY += tierHeight + lineHeight;
        }
        for (int line = 0; line < GameUtil.lineCount; line++) {
            GameUtil.fonts[textFontIndex].drawString(graphics, GameUtil.lines[line], screenCenterX, lineY, Graphics.TOP | Graphics.HCENTER);
            lineY += GameUtil.lineHeights[line];
        }
    }

    private static void drawStatsPanel(Graphics graphics) {
        if (!statsPanelShown) {
            return;
        }
        int lineHeight = GameUtil.fonts[fontIndex].getHeight();
        int margin = GameUtil.fonts[fontIndex].stringWidth("0");
        int gap = lineHeight >> 1;
        if (smallStarImages != null && smallStarImages[1] != null && gap < smallStarHeight + 1) {
            gap = smallStarHeight + 1;
        }
        int height = gap;
        for (int row = 0; row < 5; row++) {
            height += lineHeight + gap;
        }
        if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
            height += bigStarHeight + gap;
        } else if (smallStarImages != null && smallStarImages[0] != null && smallStarImages[1] != null) {
            height += smallStarHeight + gap;
        }
        // Shrink the gaps when the panel does not fit on the screen.
        if (height > screenHeight - (footerHeight << 1)) {
            int freeSpace = screenHeight - (footerHeight << 1) - 5 * lineHeight;
            int extraRows = 0;
            if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
                freeSpace -= bigStarHeight;
                extraRows = 1;
            }
            if ((gap = freeSpace / (5 + extraRows + 1)) < 1) {
                gap = 1;
            }
            height = gap;
            for (int row = 0; row < 5; row++) {
                height += lineHeight + gap;
            }
            if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
                height += bigStarHeight + gap;
            } else if (smallStarImages != null && smallStarImages[0] != null && smallStarImages[1] != null) {
                height += smallStarHeight + gap;
            }
        }
        int width;
        if ((width = screenWidth) > screenHeight) {
            width = screenHeight;
        }
        // A framed panel image sets its own width and drops the side margin. Otherwise the panel
        // is as wide as the shorter screen side.
        if (panelImage != null) {
            width = alternatePanelWidth;
            margin = 0;
        }
        // Shift binds looser than minus, so this is (screenWidth - width) / 2.
        int left = screenWidth - width >> 1;
        slideDistance = screenCenterY + (height >> 1);
        int slidY = panelCenterY;
        if (slideDir > 0) {
            slidY += slideOffset;
        }
        if (slideDir < 0) {
            slidY -= slideOffset;
        }
        int top = slidY - (height >> 1);
        drawPanel(graphics, left, top, width, height);
        int titleY = top + gap + lineHeight;
        GameUtil.fonts[fontIndex].drawString(graphics, labels[12][0], screenCenterX, titleY, Graphics.BOTTOM | Graphics.HCENTER);
        int goalY = titleY + (gap + lineHeight);
        GameUtil.fonts[fontIndex].drawString(graphics, labels[12][1], left + margin, goalY, Graphics.BOTTOM | Graphics.LEFT);
        String goalText = new StringBuffer().append("").append(levelScores[currentLevel][2]).toString();
        GameUtil.fonts[textFontIndex].drawString(graphics, goalText, left + width - margin, goalY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        int goalTextWidth = GameUtil.fonts[textFontIndex].stringWidth(goalText) + 2;
        if (coinImage != null) {
            graphics.drawImage(coinImage, left + width - margin - goalTextWidth, goalY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        // Small stars beside the goal are drawn only when the row gap can hold them. They line up
        // on the right with whichever is wider, the three stars or the goal text.
        if (smallStarImages != null && smallStarImages[1] != null && gap >= smallStarHeight) {
            int right = left + width - margin;
            int starsWidth = 0;
            for (int star = 0; star < 3; star++) {
                starsWidth += smallStarWidth;
            }
            int textWidth = GameUtil.fonts[textFontIndex].stringWidth(goalText);
            int starX;
            if (starsWidth > textWidth) {
                starX = right - starsWidth;
            } else {
                starX = right - textWidth;
            }
            for (int star = 0; star < 3; star++) {
                graphics.drawImage(smallStarImages[1], starX, goalY, Graphics.TOP | Graphics.LEFT);
                starX += smallStarWidth;
            }
        }
        int timeY = goalY + (gap + lineHeight);
        GameUtil.fonts[fontIndex].drawString(graphics, labels[12][2], left + margin, timeY, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.fonts[textFontIndex].drawString(graphics, formatTime(timeLimits[currentLevel] - timeRemaining), left + width - margin, timeY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        int targetY = timeY + (gap + lineHeight);
        String targetText = new StringBuffer().append("").append(levelGoals[currentLevel]).toString();
        GameUtil.fonts[fontIndex].drawString(graphics, labels[12][3], left + margin, targetY, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.fonts[textFontIndex].drawString(graphics, targetText, left + width - margin, targetY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        int targetTextWidth = GameUtil.fonts[textFontIndex].stringWidth(targetText) + 2;
        if (spriteImages[21] != null) {
            graphics.drawImage(spriteImages[21], left + width - margin - targetTextWidth, targetY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        int countY = targetY + (gap + lineHeight);
        String countText = new StringBuffer().append("").append(currentPoints).toString();
        GameUtil.fonts[fontIndex].drawString(graphics, labels[12][4], left + margin, countY, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.fonts[textFontIndex].drawString(graphics, countText, left + width - margin, countY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        int countTextWidth = GameUtil.fonts[textFontIndex].stringWidth(countText) + 2;
        if (coinImage != null) {
            graphics.drawImage(coinImage, left + width - margin - countTextWidth, countY - (lineHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
        }
        if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null || smallStarImages != null && smallStarImages[0] != null && smallStarImages[1] != null) {
            int rowStarHeight;
            int rowStarWidth;
            int useBigStars;
            if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
                rowStarHeight = bigStarHeight;
                rowStarWidth = bigStarWidth;
                useBigStars = 1;
            } else {
                rowStarHeight = smallStarHeight;
                rowStarWidth = smallStarWidth;
                useBigStars = 0;
            }
            // Stars appear one by one, blink, then stay (-1 means fully shown).
            int revealed;
            if ((revealed = countdownSteps >> 2) < 9) {
                countdownSteps++;
            } else {
                revealed = -1;
            }
            int starY = countY + (gap + (rowStarHeight >> 1));
            int earned = starRating(currentLevel);
            int starX = screenCenterX;
            // This runs once, so starX becomes screenCenterX - rowStarWidth. With a centred anchor the three
            // stars are then centred at -w, 0 and +w around screenCenterX.
            for (int step = 2; step > 0; step -= 2) {
                starX -= rowStarWidth;
            }
            // Each reveal step lasts four paints. With revealed 1 and 2 the first one and two
            // stars show, and with 3 all three. From 4 to 8 the row is hidden on even values and
            // shown on odd ones. At 9 the value becomes -1 and all three stay. The timer stops
            // counting at 36.
            for (int star = 0; star < 3 && (revealed < 0 || revealed > star && (revealed < 3 || (revealed & 1) != 0)); star++) {
                int frame = 1;
                if (star < earned) {
                    frame = 0;
                }
                if (useBigStars == 0) {
                    // Earned stars use frame 0 of the big set but frame 1 of the small set.
                    frame = frame == 0 ? 1 : 0;
                }
                if (useBigStars != 0) {
                    graphics.drawImage(bigStarImages[frame], starX, starY, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(smallStarImages[frame], starX, starY, Graphics.VCENTER | Graphics.HCENTER);
                }
                starX += rowStarWidth;
            }
        }
        drawSoftKeys(graphics, labels[0][11], null, 13473601);
    }

    private static void drawPileStack(Graphics graphics, int baseY, int fill) {
        int pileY, activeIndex, pileX, spacing, offset, clipHeight, visible;
        if (statsPanelShown || messagePanelShown) {
            return;
        }
        spacing = GameUtil.fonts[0].stringWidth("0");
        pileY = screenHeight - spacing;
        // If the content above reaches too low, the piles go midway between baseY + maxBackHeight and
        // the screen bottom. The next check keeps them on screen.
        if (baseY > pileY - maxBackHeight - spacing) {
            pileY = baseY + maxBackHeight + ((screenHeight - baseY - maxBackHeight) >> 1);
        }
        if (pileY > screenHeight) {
            pileY = screenHeight - 1;
        }
        pileX = spacing;
        activeIndex = currentChapter();
        // Piles before the active one show their front image, and piles after it show their back
        // image. The active one shows its back, then part of its front.
        for (int i = 0; i < levelSizes.length; i++) {
            if (i < activeIndex) {
                graphics.setClip(pileX, pileY - frontHeights[i], frontWidths[i], frontHeights[i]);
                // pileY is the bottom edge of every pile.
                graphics.drawImage(frontImages[i], pileX, pileY, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                if (i > activeIndex) {
                    offset = 0;
                } else {
                    // The active pile draws its back image moved left by one pile width, so the
                    // clip shows the next backWidths[i]-wide strip of that image instead of the
                    // first.
                    offset = backWidths[i];
                }
                graphics.setClip(pileX, pileY - backHeights[i], backWidths[i], backHeights[i]);
                if (null != backImages && null != backImages[i]) {
                    graphics.drawImage(backImages[i], pileX - offset, pileY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (i == activeIndex) {
                visible = 1;
                // While blinkCounter runs, the active pile's front shows only on even counts.
                if (blinkCounter > 0) {
                    visible = blinkCounter % 2 == 0 ? 1 : 0;
                }
                if (visible == 1) {
                    // reveal the active pile in proportion to progress
                    clipHeight = (frontHeights[i] * (fill + 1)) / levelSizes[i];
                    graphics.setClip(pileX, pileY - clipHeight + pileRiseOffset, frontWidths[i], clipHeight - pileRiseOffset);
                    graphics.drawImage(frontImages[i], pileX, pileY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            pileX += backWidths[i] + spacing;
        }
    }

    private static void drawPageCounter(Graphics graphics) {
        // Turns the global currentLevel into a page and a position on that page. Sizes {10,10,10}
        // with level 23 give page 2 and position 3, shown as 3 and 4/10. A level past the last
        // page leaves page 0, position 0.
        int currentPage = 0, posOnPage = 0, length = levelSizes.length, remaining = currentLevel, digitWidth, midY;
        for (int i = 0; i < length; i++) {
            if (remaining < levelSizes[i]) {
                currentPage = i;
                posOnPage = remaining;
                break;
            }
            remaining -= levelSizes[i];
        }
        digitWidth = GameUtil.fonts[fontIndex].stringWidth("0");
        midY = footerHeight >> 1;
        GameUtil.fonts[fontIndex].drawString(graphics, new StringBuffer().append(labels[7][0]).append(currentPage + 1).toString(), screenCenterX, midY, Graphics.VCENTER | Graphics.HCENTER);
        GameUtil.fonts[fontIndex].drawString(graphics,
                new StringBuffer().append(posOnPage + 1).append("/").append(
                        levelSizes[currentPage]).toString(),
                    screenWidth - digitWidth, midY, Graphics.VCENTER | Graphics.RIGHT);
        drawCounter(graphics, digitWidth, midY);
    }

    private static void drawMeter(Graphics graphics, int fillColor) {
        graphics.setColor(fillColor);
        short meterHeight = imageHeights[6];
        int meterY = boxY + ((areaHeight - meterHeight) >> 1);
        int meterX = boxX + headerWidth - barWidth;
        graphics.fillRect(meterX, meterY, barWidth, meterHeight);
        int leftSprite, rightSprite;
        // Layout 3 swaps the left and right end sprites of the meter.
        switch (layoutMode) {
            case 3:
                leftSprite = 6;
                rightSprite = 7;
                break;
            default:
                leftSprite = 7;
                rightSprite = 6;
                break;
        }
        drawSprite(graphics, leftSprite, meterX, meterY);
        drawSprite(graphics, rightSprite, meterX + barWidth - iconWidths[rightSprite], meterY);
        // The flash overlay shows only on even, non-zero values of goalMeterFlash, so it blinks.
        if (goalMeterFlash > 0 && goalMeterFlash % 2 == 0) {
            graphics.setColor(4521728);
            graphics.fillRect(meterX,
                    meterY,
                    barWidth,
                    meterHeight);
        }
        graphics.setColor(16766720);
        for (int i = 1; i <= outlineWidth; i++) {
            graphics.drawRect(meterX - i,
                    meterY - i,
                    barWidth + (i << 1) - 1,
                    meterHeight + (i << 1) - 1);
        }
        graphics.setColor(1911088);
        // Inset by one pixel so the inner outline stays inside the filled rectangle.
        graphics.drawRect(meterX,
                meterY,
                barWidth - 1,
                meterHeight - 1);
        int visible = 1;
        // The count text hides on even, non-zero values of readoutBlinkCount.
        if (readoutBlinkCount > 0 && readoutBlinkCount % 2 == 0) {
            visible = 0;
        }
        if (visible == 1) {
            drawLargeDigits(graphics,
                    new StringBuffer().append(goalsCollected).append("/").append(
                            levelGoals[currentLevel]).toString(),
                        meterX + (barWidth >> 1),
                        meterY + (meterHeight >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);
        }
        drawSprite(graphics,
                3,
                boxX + boxWidth,
                boxY + (areaHeight >> 1) - (imageHeights[3] >> 1));
    }

    private static void drawSideMeter(Graphics graphics, int fillColor) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(fillColor);
        int meterY = boxY + ((areaHeight - imageHeights[2]) >> 1);
        graphics.fillRect(boxX,
                meterY,
                boxWidth,
                imageHeights[2]);
        int leftSprite, rightSprite;
        // Layout 1 swaps the left and right end sprites of the side meter.
        switch (layoutMode) {
            case 1:
                leftSprite = 9;
                rightSprite = 8;
                break;
            default:
                leftSprite = 8;
                rightSprite = 9;
                break;
        }
        drawSprite(graphics, leftSprite, boxX, meterY);
        drawSprite(graphics, rightSprite, boxX + boxWidth - iconWidths[rightSprite], meterY);
        graphics.setColor(16766720);
        graphics.drawRect(boxX - 1,
                meterY - 1,
                boxWidth + 1,
                imageHeights[2] + 1);
        graphics.setColor(1911088);
        graphics.drawRect(boxX,
                meterY,
                boxWidth - 1,
                imageHeights[2] - 1);
        if (levelEnded && barEnabled) {
            if (animating) {
                drawProgressStrip(graphics, boxX, meterY, boxWidth, imageHeights[2]);
            }
        } else {
            graphics.setClip(boxX, meterY, meterFill, imageHeights[2]);
            short tileWidth = iconWidths[2];
            // The loop runs one tile past meterFill, and the clip trims the partial last tile.
            for (int x = boxX; x < boxX + meterFill + tileWidth; x += tileWidth) {
                drawSprite(graphics, 2, x, meterY);
            }
        }
        graphics.setClip(0,0,screenWidth, screenHeight);
    }

    private static void drawGrid(Graphics graphics) {
        int fillColor = 2175757,
                lineColor = 3756318;
        // A positive direction puts the translucent highlight under the cells. A negative one
        // draws it over them, further down.
        if (highlight && highlightDirection > 0) {
            fillScreenRect(graphics,
                    originX,
                    originY,
                    boardPixelWidth,
                    boardPixelHeight,
                    fillColor,
                    highlightAlpha);
        }
        // With highlight on and highlightDirection == 0, neither the overlay nor the cells are drawn,
        // only the border.
        if (!highlight || highlightDirection < 0) {
            if (gridVisible) {
                fillScreenRect(graphics,
                        originX,
                        originY,
                        boardPixelWidth,
                        boardPixelHeight,
                        fillColor,
                        224);
            }
            for (int rowY = originY, row = 0; row < boardRows; row++, rowY += cellHeight) {
                for (int colX = originX, col = 0; col < columnCount; col++, colX += cellWidth) {
                    if (gridVisible) {
                        graphics.setColor(lineColor);
                        graphics.drawRect(colX,
                                rowY,
                                cellWidth - 1,
                                cellHeight - 1);
                    } else {
                        if (spriteImages[iconIndices[1]] == null) {
                            graphics.setColor(lineColor);
                            graphics.fillRect(colX,
                                    rowY,
                                    cellWidth,
                                    cellHeight);
                            graphics.setColor(fillColor);
                            graphics.fillRect(colX + 1,
                                    rowY + 1,
                                    cellWidth - 2,
                                    cellHeight - 2);
                        } else {
                            drawSprite(graphics, 1, colX, rowY);
                        }
                    }
                }
            }
        }
        if (highlight && highlightDirection < 0) {
            fillScreenRect(graphics,
                    originX,
                    originY,
                    boardPixelWidth,
                    boardPixelHeight,
                    fillColor,
                    highlightAlpha);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(16766720);
        graphics.drawRect(originX - 1,
                originY - 1,
                boardPixelWidth + 1,
                boardPixelHeight + 1);
    }

    public static void drawBackdrop(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(11827487);
        // The solid fill comes first, so the screen is covered even without a background image.
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawFloatingTexts(Graphics graphics) {
        if (effects == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Entries are drawn from last to first, so lower-indexed entries end up on top where they
        // overlap.
        for (int index = effects.length - 1; index >= 0; index--) {
            if (effects[index][popupValue] == 0) {
                continue;
            }
            if (effects[index][popupMultiplier] > 1 && comboImage != null) {
                int x = effects[index][popupX];
                String text = new StringBuffer().append(effects[index][popupMultiplier]).append("x").toString();
                // The shift binds after the addition, so gap is (charWidth + charSpacing) / 2.
                int imageWidth = comboImage.getWidth(), textWidth = smallDigitsWidth(text), gap = charWidth + charSpacing >> 1, totalWidth = imageWidth + gap + textWidth;
                // Clamp the centre so the whole combo badge stays inside the board horizontally.
                // If the badge is wider than the board, the right-edge clamp is applied last and
                // wins.
                if (x - (totalWidth >> 1) < originX) {
                    x = originX + (totalWidth >> 1);
                }
                if (x + (totalWidth >> 1) > originX + boardPixelWidth) {
                    x = originX + boardPixelWidth - (totalWidth >> 1);
                }
                int left = x - (totalWidth >> 1);
                graphics.drawImage(comboImage,
                        left,
                        effects[index][popupY] - popupDuration + effects[index][popupTimer],
                            Graphics.VCENTER | Graphics.LEFT);
                drawSmallDigits(graphics,
                        text,
                        left + (imageWidth + gap),
                        effects[index][popupY] - popupDuration + effects[index][popupTimer],
                            Graphics.VCENTER | Graphics.LEFT);
                continue;
            }
            String text = effects[index][popupValue] > 0
                    ? new StringBuffer().append("+").append(
                    effects[index][popupValue]).toString()
                    : new StringBuffer().append("").append(
                    effects[index][popupValue]).toString();
            if (fontImage != null) {
                drawSmallDigits(graphics,
                        text,
                        effects[index][popupX],
                        effects[index][popupY] - popupDuration + effects[index][popupTimer],
                            Graphics.VCENTER | Graphics.HCENTER);
            } else if (fontIndex == 0 && cufruImage != null) {
                drawLargeDigits(graphics,
                        text,
                        effects[index][popupX],
                        effects[index][popupY] - popupDuration + effects[index][popupTimer],
                            Graphics.VCENTER | Graphics.HCENTER);
            } else {
                GameUtil.fonts[fontIndex].drawString(graphics,
                        text,
                        effects[index][popupX],
                        effects[index][popupY] - popupDuration + effects[index][popupTimer],
                            Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }

    public static void drawLogoBackdrop(Graphics graphics,
            int x,
            int y,
            int width,
            int height,
            int fillColor) {
        // The clip stays set to this area on return. startScreenImage is drawn at the origin, so only its
        // part inside the area appears.
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x,
                y,
                width,
                height);
        if (startScreenImage != null) {
            graphics.drawImage(startScreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // The bottom overlay appears only in game states 4 and 8.
        if (bottomOverlay != null && (gameState == 4 || gameState == 8)) {
            graphics.drawImage(bottomOverlay,
                    screenCenterX,
                    screenHeight,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        int centerX = x + (width >> 1), centerY = y + (height >> 1);
        // Without a panel image, a translucent rectangle is used. The image is centred and not
        // scaled to width and height.
        if (panelImage == null) {
            fillScreenRect(graphics,
                    x,
                    y,
                    width,
                    height,
                    14861418,
                    panelAlpha);
            return;
        }
        graphics.drawImage(panelImage,
                centerX,
                centerY,
                Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void drawProgressStrip(Graphics graphics,
            int x, int y, int width, int height) {
        // animFrames falls by one on each call. Reaching zero ends the animation and starts the
        // delay from now.
        if (animFrames > 0) {
            animFrames--;
        }
        if (animFrames == 0) {
            animating = false;
            animFrames = 0;
            deadline = System.currentTimeMillis() + delayMillis;
        }
        int filled = 0;
        // The filled width is animFrames * stripStepWidth, so the strip shrinks as the countdown runs
        // out.
        for (int i = 0; i < animFrames; i++) {
            filled += stripStepWidth;
        }
        graphics.setClip(x, y, filled, height);
        for (int k = x; k < x + filled; k += stripImages[0].getWidth()) {
            graphics.drawImage(stripImages[0],
                    k,
                    y,
                    Graphics.TOP | Graphics.LEFT);
        }
        int endX = x + filled;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(stripImages[1],
                endX,
                y,
                Graphics.TOP | Graphics.LEFT);
        if (iskruImage != null) {
            int iskruX = endX + stripImages[1].getWidth();
            // The icon overlaps the end cap by 3 pixels.
            iskruX -= 3;
            int iskruOffset = 0;
            // iskruImage is a strip of cells iskruCellWidth wide. Shifting it left by iskruCell
            // cells puts the selected cell under the clip.
            for (int i = 0; i < iskruCell; i++) {
                iskruOffset += iskruCellWidth;
            }
            int iskruDrawWidth = iskruCellWidth;
            // The icon is trimmed so it never draws past the right end of the strip.
            if (iskruX + iskruDrawWidth > x + width) {
                iskruDrawWidth = x + width - iskruX;
            }
            if (iskruDrawWidth > 0) {
                graphics.setClip(iskruX, 0, iskruDrawWidth, screenHeight);
                graphics.drawImage(iskruImage,
                        iskruX - iskruOffset,
                        y + (height >> 1) - (iskruImageHeight >> 1),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMenuText(Graphics graphics) {
        int totalHeight, contentTop,  y, lineHeight, gap , length;
        // A tap anywhere starts the game through KEY_NUM5, as the prompt asks.
        if (isTappedIn(0, 0, screenWidth, screenHeight)) {
            lastKey = KEY_NUM5;
        }
        if (menuTick < 0) {
            return;
        }
        byte fontIdx = fontIndex;
        lineHeight = GameUtil.fonts[fontIdx].getHeight();
        // The block height is gap + n * (lineHeight + gap), with gap half a line. Line height 16
        // with 3 lines gives 8 + 3 * 24 = 80.
        totalHeight = gap = lineHeight >> 1;
        length = GameUtil.lines.length;
        for (int i = 0; i < length; i++) {
            totalHeight += lineHeight + gap;
        }
        contentTop = (screenHeight >> 1) - (totalHeight >> 1);
        fillScreenRect(graphics, 0, contentTop, screenWidth, totalHeight, 16777215, 192);
        // Text shows only once menuTick passes 5, and the tick resets to 0 after 20. The tick is
        // not advanced here.
        if (menuTick > 5) {
            y = contentTop + (gap + (lineHeight >> 1));
            for (int i = 0; i < length; i++) {
                GameUtil.fonts[fontIdx].drawString(graphics,
                        GameUtil.lines[i],
                        screenWidth >> 1,
                        y,
                            Graphics.VCENTER | Graphics.HCENTER);
                y += lineHeight + gap;
            }
        }
        if (menuTick > 20) {
            menuTick = 0;
        }
    }

    public static boolean drawPlate(Graphics graphics, int x, int y, int width, int height) {
        return drawPlateImage(graphics, x, y, width, height, true);
    }

    /**
     * Returns true when the banner image was drawn, and false when the translucent rectangle was
     * used instead.
     */
    private static boolean drawPlateImage(Graphics graphics, int x, int y, int width, int height, boolean useBanner) {
        int left = x - (width >> 1), right = x + (width >> 1), top = y - (height >> 1), bottom = y + (height >> 1);
        if (bannerImage != null && useBanner) {
            graphics.drawImage(bannerImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
            return true;
        }
        fillScreenRect(graphics,
                left,
                top,
                right - left,
                bottom - top,
                    16777215,
                    144);
        return false;
    }

    private static void drawResultDialog(Graphics graphics) {
        String title;
        int dialogX, dialogY, lineH, rowY, scoreY;
        if (levelEnded && !sendDialogOpen) {
            // The tap is checked before the animation early-return, so a tap during the animation
            // is still recorded.
            if (isTappedIn(0, 0, screenWidth, screenHeight)) {
                shortBuzzPending = true;
                lastKey = KEY_NUM5;
            }
            if (animating) {
                return;
            }
            // The shift binds after the subtraction, so this centres the dialog.
            dialogX = screenWidth - dialogWidth >> 1;
            dialogY = screenHeight - summaryHeight >> 1;
            lineH = GameUtil.fonts[textFontIndex].getHeight();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawPanel(graphics, dialogX, dialogY, dialogWidth, summaryHeight);
            rowY = dialogY + (dialogPadding + (lineHeight >> 1));
            if (timeRemaining <= 0L) {
                title = labels[3][1];
            } else {
                title = labels[3][0];
            }
            scoreY = rowY + waveOffset();
            boolean useBanner = true;
            if (compact && layoutMode == 3) {
                useBanner = false;
            }
            drawPlateImage(graphics, screenCenterX, scoreY, dialogWidth, lineH, useBanner);
            GameUtil.fonts[textFontIndex].drawString(graphics, title, screenCenterX, scoreY, Graphics.VCENTER | Graphics.HCENTER);
            if (timeRemaining > 0L) {
                rowY += dialogPadding + lineHeight;
                if (spriteImages[iconIndices[5]] != null) {
                    drawSprite(graphics, 5, dialogX + dialogPadding, rowY - (imageHeights[5] >> 1));
                } else {
                    GameUtil.fonts[textFontIndex].drawString(graphics, labels[3][4], dialogX + dialogPadding, rowY, Graphics.VCENTER | Graphics.LEFT);
                }
                GameUtil.fonts[textFontIndex].drawString(graphics,
                        formatTime(timeLimits[currentLevel] - timeRemaining),
                        dialogX + dialogWidth - dialogPadding,
                        rowY,
                        Graphics.VCENTER | Graphics.RIGHT);
            }
            scoreY = rowY + (dialogPadding + lineHeight);
            if (spriteImages[iconIndices[4]] != null) {
                drawSprite(graphics, scoreSprite, dialogX + dialogPadding, scoreY - (imageHeights[4] >> 1));
            } else {
                GameUtil.fonts[textFontIndex].drawString(graphics, labels[3][5], dialogX + dialogPadding, scoreY, Graphics.VCENTER | Graphics.LEFT);
            }
            // The shown bonus counts up by pointStep per frame and is clamped so it never passes
            // the target. Target 250 with step 100 gives 100, 200, 250.
            if (displayScore < currentPoints) {
                displayScore += pointStep;
                if (displayScore > currentPoints) {
                    displayScore = currentPoints;
                }
            }
            GameUtil.fonts[textFontIndex].drawString(graphics,
                    new StringBuffer().append("").append(displayScore).toString(),
                    dialogX + dialogWidth - dialogPadding, scoreY, Graphics.VCENTER | Graphics.RIGHT);
            drawSoftKeys(graphics, labels[3][8], null, 13473601);
        }
    }

    private static void drawCarousel(Graphics graphics) {
        int shift, shiftAmount, shiftDir, maxShift;
        drawPanel(graphics, gridX, gridY, gridWidth, gridHeight);
        shift = 0;
        if (isHeldIn(0, gridY, screenWidth, gridHeight)) {
            // A new drag offset is taken only once the previous slide has finished (scrollDistance
            // <= 0).
            if (scrollDistance <= 0) {
                shift = pressX - touchX;
            }
            // Dragging is blocked past the first and last page, so pickerPage stays within
            // 0..levelSizes.length - 1.
            if (shift > 0 && pickerPage >= levelSizes.length - 1) {
                shift = 0;
            }
            if (shift < 0 && pickerPage <= 0) {
                shift = 0;
            }
        }
        // a drag over a quarter of the page width flips to the next page
        if (GameUtil.abs(shift) > pageWidth >> 2) {
            // scrollDistance holds the distance still to slide after the drag. With pageWidth 240
            // and a drag of 80, the threshold is 60 and 160 pixels remain.
            scrollDistance = pageWidth - GameUtil.abs(shift);
            if (shift > 0) {
                scrollDirection = -1;
                pickerPage++;
            } else {
                scrollDirection = 1;
                pickerPage--;
            }

            shift = 0;
            pointerDown = false;
        }

        // Drags within screenWidth / 32 pixels either way count as no drag, and the ongoing slide
        // is shown instead. Width 240 gives a dead zone of 7.
        maxShift = screenWidth >> 5;
        if (shift <= maxShift && shift >= -maxShift) {
            shiftAmount = scrollDistance;
            shiftDir = scrollDirection;
        } else {
            shiftAmount = GameUtil.abs(shift);
            if (shift > 0) {
                shiftDir = 1;
            } else {
                shiftDir = -1;
            }
        }

        if (shiftAmount > 0) {
            // The neighbouring page is drawn one page width (pageWidth) away, so both pages move
            // together during a slide.
            if (shiftDir > 0) {
                drawTilePage(graphics, pickerPage, -shiftAmount);
                drawTilePage(graphics, pickerPage + 1, (-shiftAmount) + pageWidth);
            } else {
                drawTilePage(graphics, pickerPage, shiftAmount);
                drawTilePage(graphics, pickerPage - 1, shiftAmount - pageWidth);
            }
        } else {
            drawTilePage(graphics, pickerPage, 0);
        }
    }

    private static void drawTilePage(Graphics graphics, int page, int baseX) {
        int tileImg, locked, x, y, tileX, tileBase = 0;
        int lvlLen = selXs[page].length;
        // tileBase becomes the global index of the page's first level, then rises by one per tile.
        for (int i = 0; i < page; i++) {
            tileBase += levelSizes[i];
        }
        for (int k = 0; k < lvlLen; k++) {
            // Tile positions always come from the current page's layout (pickerPage), even when
            // drawing a neighbouring page.
            tileX = selXs[pickerPage][k];
            y = selYs[pickerPage][k] + gridY;
            x = tileX + baseX;
            if (tileBase >= unlockedLevelCount && !allLevelsOpen) {
                tileImg = 0;
                locked = 1;
            } else {
                tileImg = 1;
                locked = 0;
            }
            // Image indices 2 and 3 are the selected versions of images 0 and 1.
            if (k == pickerSlot && selectionBlink == 0) {
                tileImg += 2;
            }
            graphics.drawImage(levelTileImages[tileImg], x, y, Graphics.VCENTER | Graphics.HCENTER);
            // Taps are accepted only on a page at rest (baseX == 0), so tiles passing by during a
            // slide can't be picked.
            if (baseX == 0 && isTappedIn(x - (hitPadding >> 1), y - (hitPadding >> 1), hitWidth + hitPadding, hitHeight + hitPadding)) {
                lastKey = KEY_NUM5;
                shortBuzzPending = true;
                pickerSlot = k;
            }
            // The level number is drawn only on tiles where locked is 0.
            if (locked == 0) {
                GameUtil.fonts[fontIndex].drawString(graphics, new StringBuffer().append(tileBase + 1).append("").toString(), x, y, Graphics.VCENTER | Graphics.HCENTER);
            }
            int starX = x - smallStarWidth;
            int starY = y + (hitHeight >> 1);
            if (smallStarImages != null && smallStarImages[0] != null && smallStarImages[1] != null) {
                int starCount = starRating(tileBase);
                // Always three rating slots. The first starRating(tileBase) use image 1 and the
                // rest use image 0.
                for (int d = 0; d < 3; d++) {
                    int starImg = 0;
                    if (d < starCount) {
                        starImg = 1;
                    }
                    graphics.drawImage(smallStarImages[starImg], starX, starY, Graphics.VCENTER | Graphics.HCENTER);
                    starX += smallStarWidth;
                }
            }
            tileBase++;
        }
    }

    private static void drawPageDots(Graphics graphics) {
        if (!pageDotsShown) {
            return;
        }
        if (pageDotImages == null || pageDotImages[0] == null || pageDotImages[1] == null) {
            return;
        }
        int dotY = dotBaseY + (dotSpacing >> 1),
                step = dotStep, x = screenCenterX - ((unitCount - 1) * step >> 1), img;
        for (int i = 0; i < unitCount; i++) {
            img = 0;
            if (i == pickerPage) {
                img = 1;
            }
            graphics.drawImage(pageDotImages[img],
                    x,
                    dotY,
                    Graphics.VCENTER | Graphics.HCENTER);
            x += step;
        }
    }

    private static void drawCounter(Graphics graphics, int x, int y) {
        int startX = x;

        if (animImage != null) {
            // The frame advances on every second call and wraps back to 0 at selStarsFrameCount.
            animFrameIndexTick++;
            if (animFrameIndexTick >= 2) {
                animFrameIndexTick = 0;
                animFrameIndex++;
                if (animFrameIndex >= selStarsFrameCount) {
                    animFrameIndex = 0;
                }
            }

            int shift = 0;
            // The shift equals animFrameIndex * animWidth, e.g. 48 for frame 3 of 16 px frames.
            // The strip is drawn that far left so the clip window shows a single frame.
            for (int step = 0; step < animFrameIndex; step++) {
                shift += animWidth;
            }

            graphics.setClip(x, y - (animHeight >> 1), animWidth, animHeight);
            graphics.drawImage(animImage, x - shift, y - (animHeight >> 1), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            x += animWidth;
        } else if (smallStarImages != null && smallStarImages[1] != null) {
            graphics.drawImage(smallStarImages[1], x, y, Graphics.VCENTER | Graphics.LEFT);
            x += smallStarWidth;
        }

        textTick++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textX = x + GameUtil.fonts[fontIndex].stringWidth("0");
        String starsText = "" + starTotal;

        // Before the final value settles, show the previous value, then random digits
        if (gameState != 6) {
            if (textTick < 20) {
                starsText = "" + prevStarTotal;
            } else if (textTick < 40) {
                // The random string has as many digits as the current value has characters, e.g.
                // 1234 gives four.
                int length = starsText.length();
                starsText = "";
                for (int digit = length - 1; digit >= 0; digit--) {
                    starsText = starsText + GameUtil.randomRange(0, 9);
                }
            }
        }

        GameUtil.fonts[fontIndex].drawString(graphics, starsText, textX, y, Graphics.VCENTER | Graphics.LEFT);
        int lineY = y + GameUtil.fonts[fontIndex].getHeight();

        // The && binds first. The second line is drawn when no panel is opening or closed, when
        // there is no panel image, or when the line's lower half stays at least half an arrow
        // height above screenCenterY.
        if (!statsPanelShown && !messagePanelShown || panelImage == null
                || screenCenterY - (panelHeight >> 1) >= lineY + (GameUtil.fonts[fontIndex].getHeight() >> 1)) {
            if (coinImage != null) {
                graphics.drawImage(coinImage, startX, lineY, Graphics.VCENTER | Graphics.LEFT);
            }

            String scoreText = "" + scoreTotal;
            if (gameState != 6) {
                if (textTick < 20) {
                    scoreText = "" + prevScoreTotal;
                } else if (textTick < 40) {
                    int length = scoreText.length();
                    scoreText = "";
                    for (int digit = length - 1; digit >= 0; digit--) {
                        scoreText = scoreText + GameUtil.randomRange(0, 9);
                    }
                }
            }
            GameUtil.fonts[fontIndex].drawString(graphics, scoreText, textX, lineY, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // --------------------------------------------------------------
    // Render page selector and navigation controls
    // --------------------------------------------------------------

    private static void drawPageSelector(Graphics graphics) {
        // The selector is centred at two thirds of the width, e.g. x 160 on a 240 px screen.
        int centerX = screenWidth - (screenWidth / 3);
        int textY = titleTop + (titleTextHeight >> 1);

        if (frontImages != null && idolsShown && frontImages[pickerPage] != null) {
            graphics.drawImage(frontImages[pickerPage], centerX, titleImageY + (idolMaxHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
        } else {
            // Without a front image, the label is centred vertically above gridY.
            textY = gridY >> 1;
        }

        String stageLabel = labels[7][0] + (pickerPage + 1);
        GameUtil.fonts[fontIndex].drawString(graphics, stageLabel, centerX, textY, Graphics.VCENTER | Graphics.HCENTER);

        if (selArrowImage != null) {
            int maxW = 0;
            int textW = GameUtil.fonts[fontIndex].stringWidth(stageLabel);

            if (idolsShown && frontImages != null && frontImages[pickerPage] != null) {
                maxW = frontWidths[pickerPage];
            }
            if (maxW < textW) {
                maxW = textW;
            }

            // The span is the wider of the image and the label, plus one and a half arrow widths.
            // The arrows sit at its edges.
            int spanW = maxW + selArrowWidth + (selArrowWidth >> 1);
            int leftX = centerX - (spanW >> 1) - selArrowWidth;
            int topY = textY - (selArrowHeight >> 1);

            // Keeps the left arrow on screen.
            if (leftX < 0) {
                leftX = 0;
            }

            graphics.setClip(leftX + arrowMargin, topY, selArrowWidth, selArrowHeight);
            // selArrowImage holds two arrow frames of selArrowWidth side by side, and the left arrow
            // shows the first one.
            graphics.drawImage(selArrowImage, leftX + arrowMargin, topY, Graphics.TOP | Graphics.LEFT);

            int rightX = centerX + (spanW >> 1);
            graphics.setClip(rightX - arrowMargin, topY, selArrowWidth, selArrowHeight);
            // Drawing the image one frame width further left shows the second frame in the right
            // arrow's clip.
            graphics.drawImage(selArrowImage, rightX - arrowMargin - selArrowWidth, topY, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // A touch left of centerX in the title band goes back a page, and a touch right of it goes
        // forward. pickerPage stays within 0 to levelSizes.length - 1 because it indexes
        // frontImages and frontWidths.
        if (isTappedIn(0, 0, centerX, titleTop + titleTextHeight)) {
            shortBuzzPending = true;
            if (pickerPage > 0) {
                pickerPage--;
            }
        }

        if (isTappedIn(centerX, 0, screenWidth - centerX, titleTop + titleTextHeight)) {
            shortBuzzPending = true;
            if (pickerPage < levelSizes.length - 1) {
                pickerPage++;
            }
        }
    }

    // --------------------------------------------------------------
    // Render the level picker
    // --------------------------------------------------------------

    private static void drawLevelPicker(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x4FC47A);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawTierBase(graphics, 0, false);
        drawPageSelector(graphics);
        drawCarousel(graphics);
        drawPageDots(graphics);
        drawCounter(graphics, 2, footerHeight >> 1);
        drawSoftKeys(graphics, labels[1][0], labels[1][1], 0xCD9741);
    }

    // --------------------------------------------------------------
    // Draw soft key buttons
    // --------------------------------------------------------------

    public static void drawSoftKeys(Graphics graphics, String leftText, String rightText, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Falls back to font textFontIndex when the selected font has no glyph image.
        byte fontIdx = (GameUtil.fonts[fontIndex].glyphImage != null) ? fontIndex : textFontIndex;
        int barY = screenHeight - footerHeight;

        if (leftText != null) {
            // Button width is the text width plus one line height, which leaves half a line of
            // padding on each side.
            int leftW = GameUtil.fonts[fontIdx].stringWidth(leftText) + GameUtil.fonts[fontIdx].getHeight();
            int offsetY;

            if (!drawButtonStrip(graphics, 0, 0, barY, leftW, footerHeight)) {
                graphics.setColor(color);
                graphics.fillRect(0, barY, leftW, footerHeight);
                offsetY = 0;
            } else {
                // Text sits 2 px lower on a strip than on a flat fill.
                offsetY = 2;
            }

            GameUtil.fonts[fontIdx].drawString(graphics, leftText, leftW >> 1, barY + (footerHeight >> 1) + offsetY, Graphics.VCENTER | Graphics.HCENTER);

            // The touch area uses the strip image width footerBarWidth, not the drawn button width. A
            // touch here is reported as key code -6, and the right button reports -7.
            if (isTappedIn(0, barY, footerBarWidth, footerHeight)) {
                lastKey = -6;
                shortBuzzPending = true;
            }
        }

        if (rightText != null) {
            int rightW = GameUtil.fonts[fontIdx].stringWidth(rightText) + GameUtil.fonts[fontIdx].getHeight();
            int offsetY;

            if (!drawButtonStrip(graphics, 1, screenWidth - rightW, barY, rightW, footerHeight)) {
                graphics.setColor(color);
                graphics.fillRect(screenWidth - rightW, barY, rightW, footerHeight);
                offsetY = 0;
            } else {
                offsetY = 2;
            }

            GameUtil.fonts[fontIdx].drawString(graphics, rightText, screenWidth - (rightW >> 1),
                    barY + (footerHeight >> 1) + offsetY, Graphics.VCENTER | Graphics.HCENTER);

            if (isTappedIn(screenWidth - footerBarWidth, barY, footerBarWidth, footerHeight)) {
                lastKey = -7;
                shortBuzzPending = true;
            }
        }
    }

    // --------------------------------------------------------------
    // Draw sprite by index
    // --------------------------------------------------------------

    public static void drawSprite(Graphics graphics, int spriteIdx, int baseX, int baseY) {
        // Index 0 and a negative image index both mean there is no sprite to draw.
        if (spriteIdx == 0) {
            return;
        }
        if (iconIndices[spriteIdx] < 0) {
            return;
        }
        if (spriteImages[iconIndices[spriteIdx]] == null) {
            return;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        int drawX = baseX + spriteX[spriteIdx];
        int drawY = baseY + spriteY[spriteIdx];
        int spriteW = iconWidths[spriteIdx];
        int spriteH = imageHeights[spriteIdx];

        int cx = drawX;
        int cy = drawY;
        // A sprite wholly outside the screen returns here, before the clip is changed.
        if (drawX >= screenWidth || drawY >= screenHeight || drawX + spriteW < 0 || drawY + spriteH < 0) {
            return;
        }

        // The sprite rectangle is intersected with the caller's clip so drawing never spills past
        // it. The clip is restored at the end even when nothing is left to draw.
        if (cx < clipX) {
            spriteW -= clipX - cx;
            cx = clipX;
        }
        if (cy < clipY) {
            spriteH -= clipY - cy;
            cy = clipY;
        }
        if (cx + spriteW > clipX + clipWidth) {
            spriteW = clipX + clipWidth - cx;
        }
        if (cy + spriteH > clipY + clipHeight) {
            spriteH = clipY + clipHeight - cy;
        }

        if (spriteW > 0 && spriteH > 0) {
            graphics.setClip(cx, cy, spriteW, spriteH);
            // spriteOffsetX/Y give the sprite's position inside the shared image. Subtracting them
            // lines that region up with the clip.
            graphics.drawImage(spriteImages[iconIndices[spriteIdx]],
                    drawX - spriteOffsetX[spriteIdx], drawY - spriteOffsetY[spriteIdx], Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // --------------------------------------------------------------
    // Draw score and info panel
    // --------------------------------------------------------------

    private static void drawInfoPanelBelow(Graphics graphics) {
        if (levelEnded || sendDialogOpen || failMessageShown) {
            return;
        }

        int lineH = GameUtil.fonts[textFontIndex].getHeight();
        int baseY = originY + boardPixelHeight + outlineWidth + panelY;
        int savedPanelY = panelY;

        int blockH = imageHeights[5] + lineH;
        boolean iconsHidden = false;

        // When an icon plus a text line doesn't fit below the board, the block shrinks to half a
        // line and both icons are left out.
        if (baseY + blockH + (lineH >> 1) > screenHeight) {
            blockH = lineH >> 1;
            iconsHidden = true;
        }

        switch (layoutMode) {
            case 3:
                // Layout 3 centres the block in the space between the board and the bottom of the
                // screen.
                baseY += (screenHeight - baseY - blockH) >> 1;
                break;
            default:
                break;
        }

        boolean clampedToBottom = false;
        // Clamps the block so it ends half a footer icon height above the bottom. The right column
        // then also moves left by iconWidths[10].
        if (baseY + blockH + (cufruHeight >> 1) > screenHeight) {
            baseY = screenHeight - blockH - cufruHeight + (cufruHeight >> 1);
            clampedToBottom = true;
        }

        boolean showCursor = true;
        // While blinkCount is positive, the cursor icon shows on even counts only. readoutBlinkCount
        // hides the time the same way on even positive values.
        if (blinkCount > 0) {
            showCursor = (blinkCount % 2 == 0);
        }
        if (showCursor && !iconsHidden) {
            drawSprite(graphics, clockSprite, savedPanelY - hudSlideX, baseY);
        }

        boolean showTime = true;
        if (readoutBlinkCount > 0 && readoutBlinkCount % 2 == 0) {
            showTime = false;
        }
        if (showTime) {
            drawLargeDigits(graphics, formatTime(timeRemaining), savedPanelY - hudSlideX, baseY + blockH, Graphics.VCENTER | Graphics.LEFT);
        }

        int rightEdge = screenWidth - 1;
        if (clampedToBottom) {
            rightEdge -= iconWidths[10];
        }

        if (!iconsHidden) {
            // hudSlideX moves the left column left and the right column right, so a growing hudSlideX
            // slides both off the sides.
            drawSprite(graphics, scoreSprite, rightEdge - iconWidths[4] + hudSlideX, baseY);
        }

        // The score is right-aligned against rightEdge.
        drawLargeDigits(graphics, "" + currentPoints, rightEdge + hudSlideX, baseY + blockH, Graphics.VCENTER | Graphics.RIGHT);
    }

    private static void drawInfoPanelCentered(Graphics graphics) {
        if (levelEnded || sendDialogOpen || failMessageShown) {
            return;
        }

        int lineH = GameUtil.fonts[textFontIndex].getHeight();
        // The column is centred in the space left of the board.
        int centerX = originX >> 1;
        int blockH = imageHeights[5] + lineH;
        int halfBlockH = blockH >> 1;

        int clockIcon = clockSprite;
        boolean showCursor = true;
        int middleY = originY + (boardPixelHeight >> 1);
        // The time sits just above the middle, with the cursor icon one block above it. The bonus
        // icon and score sit just below the middle.
        int rowY = middleY - (halfBlockH >> 1);
        String timeText = formatTime(timeRemaining);

        boolean showTime = true;
        if (readoutBlinkCount > 0 && readoutBlinkCount % 2 == 0) {
            showTime = false;
        }
        if (showTime) {
            drawLargeDigits(graphics, timeText, centerX - hudSlideX, rowY, Graphics.BOTTOM | Graphics.HCENTER);
        }

        int iconY = rowY - blockH;
        if (blinkCount > 0) {
            showCursor = (blinkCount % 2 == 0);
        }
        if (showCursor) {
            drawSprite(graphics, clockIcon, centerX - (iconWidths[clockIcon] >> 1) - hudSlideX,
                    iconY);
        }

        int bonusY = middleY + (halfBlockH >> 1);
        int scoreIcon = scoreSprite;
        drawSprite(graphics, scoreIcon, centerX - (iconWidths[scoreIcon] >> 1) - hudSlideX, bonusY);

        drawLargeDigits(graphics, "" + currentPoints, centerX - hudSlideX, bonusY + blockH, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // --------------------------------------------------------------
    // Draw the totems, the striking one as an animation strip
    // --------------------------------------------------------------

    private static void drawTotems(Graphics graphics) {
        if (totmImages == null) {
            return;
        }
        if (totemCount <= 0) {
            return;
        }

        int offX = 0;
        int offY = 0;
        // totemSlide shifts the entries horizontally in the compact layout and vertically otherwise.
        if (compact) {
            offX = totemSlide;
        } else {
            offY = totemSlide;
        }

        for (int totem = 0; totem < totemCount; totem++) {
            // strikingTotemId is 1-based, with 0 meaning none. The selected entry is skipped here and
            // drawn from its animation strip below.
            if (strikingTotemId == totem + 1 && totbImages != null) {
                continue;
            }
            int px = totemX[totem] + offX;
            int py = totemY[totem] + offY;
            graphics.drawImage(totmImages[totem], px, py, Graphics.BOTTOM | Graphics.HCENTER);
        }

        if (strikingTotemId > 0 && totbImages != null) {
            int totem = strikingTotemId - 1;
            // A shift of totbFrame times the entry's frame width picks the frame.
            int shift = 0;
            for (int step = 0; step < totbFrame; step++) {
                shift += totbFrameWidths[totem];
            }

            // Entries are anchored bottom-centre, so the clip is the w by h box standing on
            // the target point and centred on it.
            int clipLeft = totemX[totem] - (totbFrameWidths[totem] >> 1) + offX;
            int clipTop = totemY[totem] - totbHeights[totem] + offY;

            graphics.setClip(clipLeft, clipTop, totbFrameWidths[totem], totbHeights[totem]);
            graphics.drawImage(totbImages[totem], clipLeft - shift, clipTop, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // --------------------------------------------------------------
    // Refresh once in state 13, then restore the previous state
    // --------------------------------------------------------------

    public static void showLoadingMessage() {
        byte savedState = gameState;
        // Only this one refresh sees state 13. The previous state is put back right after it.
        gameState = 13;
        NET_Lizard.screen.paintImmediately();
        gameState = savedState;
    }

    // --------------------------------------------------------------
    // Draw toast message banner
    // --------------------------------------------------------------

    private static void drawMessage(Graphics graphics, String message) {
        int lineH = GameUtil.fonts[textFontIndex].getHeight() + 6;
        int barTop;
        // This also sets messageBottomY to the banner's bottom edge. The banner sits one pixel above the
        // footer.
        messageBottomY = (barTop = screenHeight - lineH - footerHeight - 1) + lineH;

        fillScreenRect(graphics, 0, barTop, screenWidth, lineH, 0xFFFFFF, 160);
        // The bottom-anchored text leaves 3 px of the banner's 6 px padding above and 3 px below.
        GameUtil.fonts[textFontIndex].drawString(graphics, message, screenCenterX, barTop + GameUtil.fonts[textFontIndex].getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // --------------------------------------------------------------
    // Draw centered text panel
    // --------------------------------------------------------------

    private static void drawConfirmScreen(Graphics graphics) {
        drawBackdrop(graphics);

        int savedHelpX = helpWrapWidth;
        int gap = GameUtil.fonts[textFontIndex].lineGap;
        int lineH = GameUtil.fonts[textFontIndex].getHeight();
        int rowH = lineH + gap;

        // colW, a quarter of the width not taken by helpWrapWidth, is the panel margin on every side.
        int colW = (screenWidth - savedHelpX) >> 2;
        // totalH = lines * rowH - gap, e.g. 3 lines with lineH 12 and gap 2 give 40. With no lines
        // it is -gap.
        int totalH = 0;
        int length = GameUtil.lines.length;
        for (int line = 0; line < length; line++) {
            totalH += rowH;
        }
        totalH -= gap;

        int startX = (screenWidth - savedHelpX) >> 1;
        int startY = (screenHeight - footerHeight - totalH) >> 1;

        drawPanel(graphics, startX - colW, startY - colW, savedHelpX + (colW << 1), totalH + (colW << 1));

        startY += lineH >> 1;
        for (int line = 0; line < length; line++) {
            GameUtil.fonts[textFontIndex].drawString(graphics, GameUtil.lines[line], startX, startY, Graphics.VCENTER | Graphics.LEFT);
            startY += rowH;
        }

        // A touch anywhere is reported as KEY_NUM5.
        if (isTappedIn(0, 0, screenWidth, screenHeight)) {
            lastKey = KEY_NUM5;
            shortBuzzPending = true;
        }

        drawSoftKeys(graphics, labels[0][2], labels[0][3], 0xCD9741);
    }

    // --------------------------------------------------------------
    // Draw a tiled strip; false when its image is missing
    // --------------------------------------------------------------

    private static boolean drawButtonStrip(Graphics graphics, int index, int startX, int y, int width,
                                             int height) {
        if (barImages == null || barImages[index] == null) {
            return false;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        // Tile width is a third of the strip image: left cap, middle, right cap. At a width of two
        // tiles or less no middle copy is drawn, and below that the caps overlap.
        int tileW = footerBarWidth / 3;
        int endX = startX + width;
        int firstX = startX + tileW;
        int lastX = startX + width - tileW;

        // The middle tile is repeated between the two caps, and the last copy is clipped to end at
        // lastX. With footerBarWidth 30 (tileW 10) and width 55, copies start at 10, 20, 30 and 40, and
        // the last one is cut to 5 px.
        for (int middleX = firstX; middleX < lastX; middleX += tileW) {
            if (middleX + tileW >= lastX) {
                graphics.setClip(middleX, y, lastX - middleX, height);
            } else {
                graphics.setClip(middleX, y, tileW, height);
            }
            // The image holds three tiles side by side. Shifting it left by one tile puts the
            // middle tile under the clip.
            graphics.drawImage(barImages[index], middleX - tileW, y, Graphics.TOP | Graphics.LEFT);
        }

        graphics.setClip(startX, y, tileW, height);
        graphics.drawImage(barImages[index], startX, y, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(endX - tileW, y, tileW, height);
        // Shifting the image left by two more tiles puts the third tile, the right cap, under the
        // clip.
        graphics.drawImage(barImages[index], endX - tileW - (tileW << 1), y, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return true;
    }

    // --------------------------------------------------------------
    // Draw full screen flash overlay
    // --------------------------------------------------------------

    private static void drawFlash(Graphics graphics) {
        // Alpha values of 7 or less draw nothing.
        if (flashAlpha > 7) {
            fillScreenRect(graphics, 0, 0, screenWidth, screenHeight, 0xFFFFFF, flashAlpha);
        }

        // Alpha drops by 30 per frame. When it passes 0 it restarts at 255 and one flash is used
        // up, so from 255 the ninth frame ends a flash. Nothing runs unless flashAlpha starts
        // above 0, and the last flash leaves both counters at 0.
        if (flashCount > 0 && flashAlpha > 0) {
            flashAlpha -= 30;
            if (flashAlpha < 0) {
                flashAlpha = 255;
                flashCount--;
                if (flashCount <= 0) {
                    flashCount = 0;
                    flashAlpha = 0;
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Fill rectangle, clipped
    // --------------------------------------------------------------

    public static void fillScreenRect(Graphics graphics, int x, int y, int w, int h, int color, int alpha) {
        // With flashEnabled the fill goes through BaseCanvas.fillArea at the given alpha. Otherwise
        // it is a plain fill, with the caller's clip saved and restored around it.
        if (flashEnabled) {
            BaseCanvas.fillArea(graphics, x, y, w, h, alpha << 24 | color);
            return;
        }

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        graphics.setColor(color);
        graphics.setClip(x, y, w, h);
        graphics.fillRect(x, y, w, h);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // --------------------------------------------------------------
    // Reveal the tiles around a cell
    // --------------------------------------------------------------

    private static void floodReveal(int col, int row) {
        int minCol = col - 1;
        int maxCol = col + 1;
        int minRow = row - 1;
        int maxRow = row + 1;

        // Neighbours outside the board are skipped.
        for (int nearCol = minCol; nearCol <= maxCol; nearCol++) {
            if (nearCol < 0 || nearCol >= columnCount) {
                continue;
            }

            for (int nearRow = minRow; nearRow <= maxRow; nearRow++) {
                if (nearRow < 0 || nearRow >= boardRows) {
                    continue;
                }
                // board holds indices into cellData, row first. A positive [0] marks a cell not
                // yet revealed. Negating it before clearTile means each cell is revealed once
                // even where 3x3 areas overlap, and the centre cell is included.
                if (cellData[board[nearRow][nearCol]][0] > 0) {
                    cellData[board[nearRow][nearCol]][0] = -GameUtil.abs(cellData[board[nearRow][nearCol]][0]);
                    clearTile(nearCol, nearRow);
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Strike every second goal tile with a bolt and record its cell
    // --------------------------------------------------------------

    private static void strikeGoalTiles() {
        int goalsSeen = 0;

        // struckCount ends as the number of hints recorded.
        struckCount = 0;
        lightningTimer = 10;

        if (struckCells == null) {
            // Each cell gives at most one hint, so columnCount * boardRows rows fit the board size
            // at first allocation. The array is then reused across calls.
            struckCells = new int[columnCount * boardRows][4];
        }
        lightningStrands = null;

        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < columnCount; col++) {
                if (cellData[board[row][col]][6] == 0) {
                    continue;
                }

                // goalsSeen counts every cell with a nonzero [6], revealed or not. Only the 1st, 3rd,
                // 5th and so on of these are candidates, and of those only the ones still hidden
                // are used.
                if (goalsSeen % 2 == 0 && cellData[board[row][col]][0] > 0) {
                    struckCells[struckCount][0] = col;
                    struckCells[struckCount][1] = row;
                    // An entry holds the column, the row and the cell centre in pixels, e.g.
                    // originX 10, cellWidth 20 and column 2 give x 60.
                    struckCells[struckCount][2] = originX + col * cellWidth + (cellWidth >> 1);
                    struckCells[struckCount][3] = originY + row * cellHeight + (cellHeight >> 1);

                    addBolt(strikeX, strikeY, struckCells[struckCount][2], struckCells[struckCount][3]);
                    struckCount++;

                    cellData[board[row][col]][0] = -GameUtil.abs(cellData[board[row][col]][0]);
                    clearTile(col, row);
                }
                goalsSeen++;
            }
        }
    }

    // --------------------------------------------------------------
    // Set flags and stop sound
    // --------------------------------------------------------------

    private static void stopGame() {
        gameOver3 = false;
        inPlay = true;
        SoundPlayer.stop();
    }

    // --------------------------------------------------------------
    // Show the Alerts content page, then clear frame flags
    // --------------------------------------------------------------

    private static void showContentPage() {
        Alerts.setArea(0, screenHeight);
        Alerts.setContent(null);
        clearFrameFlags();
        lastKey = 0;
    }

    // --------------------------------------------------------------
    // Open the stored URL; show a message if that fails
    // --------------------------------------------------------------

    private static void openUrl() {
        try {
            // If the request throws, the message names siteUrl. An error while showing that
            // message is dropped.
            NET_Lizard.instance.platformRequest(siteUrl);
        } catch (Exception e1) {
            try {
                Alerts.show(null, Alerts.messages[9][0] + siteUrl);
            } catch (Exception e2) {
            }
        }
    }

    // --------------------------------------------------------------
    // Show the Alerts picture page with its music and images
    // --------------------------------------------------------------

    private static void showPicturePage() {
        playMusic(1);

        // menuLocked stays set while the images are reloaded.
        menuLocked = true;
        loadFrameImage();
        loadPanelImage(true, false, 0, 0);

        if (panelImage != null) {
            // A panel narrower than the screen is loaded again at screen width with the same arrow
            // height.
            if (panelWidth < screenWidth) {
                loadPanelImage(true, true, screenWidth, panelHeight);
            }
        }

        loadPuImage(true);
        Alerts.setArea(0, screenHeight);
        Alerts.setImage(null);

        backImage = null;
        loadPanelImage(false, false, 0, 0);
        loadPuImage(false);

        menuLocked = false;
        clearFrameFlags();
        lastKey = 0;
    }

    // --------------------------------------------------------------
    // Show this canvas and start its thread
    // --------------------------------------------------------------

    public final void startGame() {
        // The canvas is made current before the thread starts. A Thread can be started only once,
        // so a second call throws IllegalThreadStateException.
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        gameThread.start();
    }

    // --------------------------------------------------------------
    // Sum per-level values
    // --------------------------------------------------------------

    private static int sumLevelScores() {
        int sum = 0;
        // Only the first levelTableSize entries are summed.
        for (int level = 0; level < levelTableSize; level++) {
            sum += levelRecords[level];
        }
        return sum;
    }

    private static int sumStars() {
        int sum = 0;
        for (int level = 0; level < levelTableSize; level++) {
            // Sums starRating over the first levelTableSize levels only.
            sum += starRating(level);
        }
        return sum;
    }

    // --------------------------------------------------------------
    // Count sound tracks by incrementing numbered suffix
    // --------------------------------------------------------------

    private static int countTracks(String prefix) {
        int n;
        // Counts consecutive numbered files prefix0, prefix1 and so on in any of four formats,
        // stopping at the first number with none. For example, snd0.mid, snd1.wav and snd3.mp3
        // give 2.
        for (n = 0; GameUtil.resources.resourceSize(new StringBuffer().append(prefix).append(n).append(".mid").toString())
                > 0
                || GameUtil.resources.resourceSize(new StringBuffer().append(prefix).append(n).append(".amr").toString())
                > 0
                || GameUtil.resources.resourceSize(new StringBuffer().append(prefix).append(n).append(".mp3").toString())
                > 0
                || GameUtil.resources.resourceSize(new StringBuffer().append(prefix).append(n).append(".wav").toString())
                > 0; n++) {
        }
        return n;
    }

    // --------------------------------------------------------------
    // Map an item id to its code and record where it appeared
    // --------------------------------------------------------------

    private static int toItemCode(int itemKind, int col, int row) {
        int result = 0;

        // Kinds 1 to 5 map to codes 31 to 35, and other kinds give 0. The position and bit 1 << (itemKind -
        // 1) are recorded only while tipShown[itemKind - 1] is false, but the code is returned either
        // way.
        switch (itemKind) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 31;
                if (!tipShown[0]) {
                    pendingEventMask |= 1;
                    itemTipCells[0][0] = col;
                    itemTipCells[0][1] = row;
                }
                break;
            case 2:
                result = 32;
                if (!tipShown[1]) {
                    pendingEventMask |= 2;
                    itemTipCells[1][0] = col;
                    itemTipCells[1][1] = row;
                }
                break;
            case 3:
                result = 33;
                if (!tipShown[2]) {
                    pendingEventMask |= 4;
                    itemTipCells[2][0] = col;
                    itemTipCells[2][1] = row;
                }
                break;
            case 4:
                result = 34;
                if (!tipShown[3]) {
                    pendingEventMask |= 8;
                    itemTipCells[3][0] = col;
                    itemTipCells[3][1] = row;
                }
                break;
            case 5:
                result = 35;
                if (!tipShown[4]) {
                    pendingEventMask |= 16;
                    itemTipCells[4][0] = col;
                    itemTipCells[4][1] = row;
                }
                break;
            default:
                break;
        }
        return result;
    }

    public static int spriteForItem(int itemCode) {
        int value = 0;
        // Reverses the mapping in toItemCode: code 31 + i returns itemSprites[i] at
        // itemFrameIndexes[i], and other codes give 0.
        switch (itemCode) {
            case 31:
                value = itemSprites[0][itemFrameIndexes[0]];
                break;
            case 32:
                value = itemSprites[1][itemFrameIndexes[1]];
                break;
            case 33:
                value = itemSprites[2][itemFrameIndexes[2]];
                break;
            case 34:
                value = itemSprites[3][itemFrameIndexes[3]];
                break;
            case 35:
                value = itemSprites[4][itemFrameIndexes[4]];
                break;
            default:
                break;
        }
        return value;
    }

   private static int smallDigitsWidth(String text) {
      if (text == null) {
         return 0;
      }
      int length;
      if ((length = text.length()) <= 0) {
         return 0;
      }
      // One spacing fewer than characters. Three characters of width 5 with spacing 1 give 3 * 6 -
      // 1 = 17.
      return length * (charWidth + charSpacing) - charSpacing;
   }

   // width of a string drawn with the bitmap digit font
   private static int largeDigitsWidth(String text) {
      if (text == null) {
         return 0;
      }
      int length;
      if ((length = text.length()) <= 0) {
         return 0;
      }
      int width = 0;
      for (int index = 0; index < length; index++) {
         width += cufruCellWidth + letterGapWide;
      }
      return width - letterGapWide;
   }

   private static int averageScore() {
      int sum = 0;
      for (int index = 0; index < unlockedLevelCount; index++) {
         sum += levelRecords[index];
      }
      // unlockedLevelCount must be at least 1, or this integer division throws ArithmeticException.
      return sum / unlockedLevelCount;
   }

   public static int levelInChapter() {
      int index = currentLevel;
      int chapter = currentChapter();
      for (int c = 0; c < chapter; c++) {
         index -= levelSizes[c];
      }
      // Clamps to the last level of the chapter, which is only reached when currentLevel runs past
      // the total number of levels.
      if (index >= levelSizes[chapter]) {
         index = levelSizes[chapter] - 1;
      }
      return index;
   }

   public static int currentChapter() {
      // Counting from currentLevel + 1 makes a level index equal to a chapter's size fall into the
      // next chapter. With sizes {10, 10}, index 9 gives chapter 0 and index 10 gives chapter 1.
      // An index past all chapters maps to the last chapter.
      int remaining = currentLevel + 1;
      for (int chapter = 0; chapter < levelSizes.length; chapter++) {
         if (remaining <= levelSizes[chapter]) {
            return chapter;
         }
         remaining -= levelSizes[chapter];
      }
      return levelSizes.length - 1;
   }

   public static int chapterSize(int chapter) {
      return levelSizes[chapter];
   }

   // 0..3 stars depending on the score thresholds of the level
   private static int starRating(int level) {
      if (levelRecords[level] >= levelScores[level][2]) {
         return 3;
      }
      if (levelRecords[level] >= levelScores[level][1]) {
         return 2;
      }
      if (levelRecords[level] >= levelScores[level][0]) {
         return 1;
      }
      return 0;
   }

   private static int totalLevels() {
      int length = levelSizes.length;
      int total = 0;
      for (int chapter = 0; chapter < length; chapter++) {
         total += levelSizes[chapter];
      }
      return total;
   }

   // picks random cells until one whose tile kind is 0
   private static int[] randomCellWithoutItem() {
      int col;
      int row;
      int id;
      // Never ends if no cell holds a tile of kind 0, so callers must make sure at least one
      // exists.
      do {
         col = GameUtil.randomRange(0, columnCount - 1);
         row = GameUtil.randomRange(0, boardRows - 1);
         id = board[row][col];
      } while (cellData[id][7] != 0);
      int[] cell = new int[2];
      cell[0] = col;
      cell[1] = row;
      return cell;
   }

   private static int[] randomCell() {
      int col = GameUtil.randomRange(0, columnCount - 1);
      int row = GameUtil.randomRange(0, boardRows - 1);
      int[] cell = new int[2];
      cell[0] = col;
      cell[1] = row;
      return cell;
   }

   private static int selectedLevelIndex() {
      int index = 0;
      for (int chapter = 0; chapter < pickerPage; chapter++) {
         index += levelSizes[chapter];
      }
      return index + pickerSlot;
   }

   // formats milliseconds as mm:ss
   private static String formatTime(long millis) {
      int totalSeconds = (int) (millis / 1000L);
      int seconds = totalSeconds % 60;
      // Hours are dropped. 3725000 ms gives 3725 s, 5 s and (3720 % 3600) / 60 = 2 minutes, so
      // "02:05". The digit arrays are also filled as a side effect for digit drawing.
      int minutes = (totalSeconds - seconds) % 3600 / 60;
      minuteDigits[1] = minutes % 10;
      minuteDigits[0] = minutes / 10;
      secondDigits[1] = seconds % 10;
      secondDigits[0] = seconds / 10;
      StringBuffer buffer = new StringBuffer();
      buffer.append(minuteDigits[0]);
      buffer.append(minuteDigits[1]);
      buffer.append(":");
      buffer.append(secondDigits[0]);
      buffer.append(secondDigits[1]);
      return buffer.toString();
   }

   // small up and down offset that repeats every 8 ticks
   private static int waveOffset() {
      // Yields 0, 1, 2, 1, 0, -1, -2, -1. A negative animTick gives a negative remainder, which
      // falls to the default of 0.
      switch (animTick % 8) {
         case 0:
         case 4:
            return 0;
         case 1:
         case 3:
            return 1;
         case 2:
            return 2;
         case 5:
         case 7:
            return -1;
         case 6:
            return -2;
         default:
            return 0;
      }
   }

   public final void hideNotify() {
      hidden = true;
      hideCount = 1;
      pauseEngine();
      // The timer is stopped only where the platform does not allow running in the background.
      // Overlay 10 and an ended level are left as they are.
      if (inPlay && !levelEnded && gameState != 10) {
         lastFrameTime = 0L;
         if (!Platform.allowsBackground()) {
            pauseMenuOpen = true;
            inPlay = false;
         }
      }
   }

   public static final String statusText() {
      return "";
   }

   public static final int getResult() {
      return bestScore;
   }

   private static void rebuildTiles() {
      cellData = null;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < columnCount; col++) {
            placeObject(col, row);
         }
      }
   }

   private void initScreen() {
      screenWidth = getWidth();
      screenHeight = getHeight();
      screenCenterX = screenWidth >> 1;
      screenCenterY = screenHeight >> 1;
      GameUtil.init(this, screenWidth, screenHeight);
   }

   private static void layoutHeader(boolean counter) {
      int fontHeight = GameUtil.fonts[textFontIndex].getHeight();
      if (!counter) {
         boxY = 0;
         short height = imageHeights[8];
         if (!compact) {
            // In portrait the header is as tall as the taller of sprites 8 and 6, plus a quarter
            // font height above and below. Sprite 20 and font 16 give 28.
            if (height < imageHeights[6]) {
               height = imageHeights[6];
            }
            rowSpacing = fontHeight >> 2;
         } else {
            rowSpacing = 1;
         }
         areaHeight = height + (rowSpacing << 1);
         return;
      }
      boxX = originX;
      headerWidth = boardPixelWidth;
      // Measures the widest counter text, for example "35/35" for maxLevelGoal 35.
      String text = new StringBuffer().append(maxLevelGoal).append("/").append(maxLevelGoal).toString();
      if (cufruImage != null) {
         barWidth = largeDigitsWidth(text);
      } else {
         barWidth = GameUtil.fonts[textFontIndex].stringWidth(text);
      }
      short gap;
      // Falls back to a 3-pixel gap when sprite 3 has no width.
      if ((gap = iconWidths[3]) <= 0) {
         gap = 3;
      }
      boxWidth = headerWidth - gap - barWidth;
      if (compact) {
         boxWidth = headerWidth;
         // Subtraction binds tighter than the shift, so this is (screenWidth - boxWidth) >> 1,
         // which centres the counter across the screen.
         boxX = screenWidth - boxWidth >> 1;
      }
   }

   private static void initLevelTables() {
      pointStep = 5;
      goalTileLimits = new int[levelTableSize];
      for (int level = 0; level < levelTableSize; level++) {
         // Gives 4, 3, 2, 2, ... specials. itemTileLimits below gives 0, 1, 2, 3, 3, ... and
         // levelGoals gives 5, 10, 15, ... capped at maxLevelGoal.
         goalTileLimits[level] = 4 - level;
         if (goalTileLimits[level] < 2) {
            goalTileLimits[level] = 2;
         }
      }
      itemTileLimits = new int[levelTableSize];
      for (int level = 0; level < levelTableSize; level++) {
         itemTileLimits[level] = level;
         if (itemTileLimits[level] > 3) {
            itemTileLimits[level] = 3;
         }
      }
      levelGoals = new int[levelTableSize];
      for (int level = 0; level < levelTableSize; level++) {
         levelGoals[level] = 5 * (level + 1);
         if (levelGoals[level] > maxLevelGoal) {
            levelGoals[level] = maxLevelGoal;
         }
      }
      timeLimits = new long[levelTableSize];
      // formatTime shows this as "03:00". Levels 1 to 4 add 90 s each and later levels add 60 s,
      // so level 4 gets 540999 ms and level 5 gets 600999 ms.
      timeLimits[0] = 180999L;
      for (int level = 1; level < levelTableSize; level++) {
         timeLimits[level] = timeLimits[level - 1];
         if (level < 5) {
            timeLimits[level] += 90000L;
         } else {
            timeLimits[level] += 60000L;
         }
      }
      levelScores = new int[levelTableSize][3];
      int inChapter = 0;
      int chapter = 0;
      for (int level = 0; level < levelTableSize; level++) {
         // Moves to the next chapter once the running count passes the chapter size.
         // levelSizes must cover at least levelTableSize levels, or the chapter index runs off
         // the array.
         if (inChapter >= levelSizes[chapter]) {
            inChapter -= levelSizes[chapter];
            chapter++;
         }
         // Base threshold is 100 per global level, with steps of 100, 300 or 500 per star in
         // chapters 0, 1 and 2. Level 0 needs 100/200/300. Chapters beyond 2 keep all thresholds
         // at 0, so any score there rates three stars.
         switch (chapter) {
            case 0:
               levelScores[level][0] = 100 * (level + 1);
               levelScores[level][1] = levelScores[level][0] + 100;
               levelScores[level][2] = levelScores[level][0] + 200;
               break;
            case 1:
               levelScores[level][0] = 100 * (level + 1);
               levelScores[level][1] = levelScores[level][0] + 300;
               levelScores[level][2] = levelScores[level][0] + 600;
               break;
            case 2:
               levelScores[level][0] = 100 * (level + 1);
               levelScores[level][1] = levelScores[level][0] + 500;
               levelScores[level][2] = levelScores[level][0] + 1000;
               break;
            default:
               break;
         }
         inChapter++;
      }
   }

   private static void setupLevel() {
      // A keepProgress game keeps its saved flyingGoalTiles, time and goal slots.
      if (keepProgress) {
         return;
      }
      // Four rows per special, so 4 specials give 16 rows of 5.
      flyingGoalTiles = new int[goalTileLimits[currentLevel] << 2][5];
      timeRemaining = timeLimits[currentLevel];
      // One slot per chapter index, plus one from the third level of a chapter on. Chapter 1,
      // level 2 gives 2, capped at unitCount.
      totemCount = currentChapter() + (levelInChapter() + 1 >= 3 ? 1 : 0);
      if (totemCount > unitCount) {
         totemCount = unitCount;
      }
   }

   private static void showLoadingBar(int stepCount) {
      updateTileImages(5, true);
      if (backgroundImage == null) {
         loadMenuImage();
      }
      gameState = 5;
      int fontHeight = GameUtil.fonts[0].getHeight();
      int width = screenWidth >> 1;
      // Half the screen width, centred. A 240 screen gives width 120 at x = 60.
      GameUtil.startLoading(stepCount, screenWidth - width >> 1, screenCenterY, width, fontHeight, labels[0][6]);
   }

   private static void layoutBoard() {
      // The board is always square, 7 by 7.
      columnCount = 7;
      boardRows = columnCount;
      boardPixelWidth = columnCount * cellWidth;
      boardPixelHeight = boardRows * cellHeight;
      originX = screenWidth - boardPixelWidth >> 1;
      // This first originY uses the old header height and margin. It is recomputed below once
      // layoutHeader has run.
      originY = boxY + areaHeight;
      // layoutHeader(true) reads originX and boardPixelWidth, so they must be set before this call.
      layoutHeader(false);
      layoutHeader(true);
      // The vertical space left over after header, board and goal icons is split into thirds.
      boxY = (screenHeight - areaHeight - boardPixelHeight - totbMaxHeight) / 3;
      if (boxY < 0) {
         boxY = 0;
      }
      if (screenWidth == 220 && screenHeight == 176) {
         boxY = -4;
      }
      originY = boxY + areaHeight;
      if (screenWidth != 220 || screenHeight != 176) {
         // Halves the gap above the board so the header sits midway in it.
         boxY = originY - areaHeight >> 1;
      }
      board = new int[boardRows][columnCount];
      int id = 0;
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < columnCount; col++) {
            // Row-major ids: id = row * columnCount + col.
            board[row][col] = id++;
         }
      }
      // 6 * 7 * 2 = 84 rows, equal to the count of horizontally plus vertically adjacent pairs on
      // a square board.
      moveLog = new int[(columnCount - 1) * boardRows << 1][8];
   }

   private static void detectSound() {
      mmTrackLength = countTracks("/mm");
      rootTrackLength = countTracks("/");
      hasMmTracks = mmTrackLength != 0;
      // Sound is turned off only when the MIDI record and both probes are all empty.
      if (GameUtil.resources.resourceSize("/mm.mid") <= 0 && rootTrackLength == 0 && mmTrackLength == 0) {
         soundAvailable = false;
         return;
      }
      soundAvailable = true;
   }

   private static void layoutSummary() {
      byte font = textFontIndex;
      int fontHeight;
      dialogPadding = fontHeight = GameUtil.fonts[font].getHeight();
      dialogWidth = 0;
      for (int index = 0; index < labels[3].length; index++) {
         int width = GameUtil.fonts[font].stringWidth(labels[3][index]);
         if (index >= 1) {
            // Every line after the first gets room for a five-digit value.
            width += GameUtil.fonts[font].stringWidth("00000");
         }
         if (dialogWidth < width) {
            dialogWidth = width;
         }
      }
      dialogWidth += dialogPadding << 1;
      lineHeight = fontHeight;
      if (lineHeight < imageHeights[5]) {
         lineHeight = imageHeights[5];
      }
      if (lineHeight < imageHeights[4]) {
         lineHeight = imageHeights[4];
      }
      int lines = 3;
      // Without time left, the summary drops to two rows.
      if (timeRemaining <= 0L) {
         lines = 2;
      }
      summaryHeight = (dialogPadding + lineHeight) * lines + dialogPadding;
   }

   // resolves all matches, then gives each tile a random entry animation
   private static void scatterTiles() {
      // Repeats until processBoard returns false, so the board starts with no pending match.
      while (processBoard(false)) {
      }
      for (int row = 0; row < boardRows; row++) {
         for (int col = 0; col < columnCount; col++) {
            int id = board[row][col];
            // Every tile first starts one board height above its cell, in the fixed-point
            // units of GameUtil.toFixed.
            cellData[id][4] -= GameUtil.toFixed(boardPixelHeight);
         }
      }
      int delay = 0;
      int alternate = 0;
      // Seven entry patterns, 0 to 6. Patterns 3 to 5 replace the vertical start with a horizontal
      // one.
      switch (GameUtil.randomRange(0, 6)) {
         case 0:
            for (int row = boardRows - 1; row >= 0; row--) {
               for (int col = 0; col < columnCount; col++) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
               }
               delay += startDelayStep;
            }
            return;
         case 1:
            for (int col = 0; col < columnCount; col++) {
               for (int row = boardRows - 1; row >= 0; row--) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
               }
               delay += startDelayStep;
            }
            return;
         case 2:
            for (int col = columnCount - 1; col >= 0; col--) {
               for (int row = boardRows - 1; row >= 0; row--) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
               }
               delay += startDelayStep;
            }
            return;
         case 3:
            for (int row = boardRows - 1; row >= 0; row--) {
               for (int col = 0; col < columnCount; col++) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
                  cellData[id][3] = -GameUtil.toFixed(boardPixelWidth);
                  cellData[id][4] = 0;
               }
               delay += startDelayStep;
            }
            return;
         case 4:
            for (int row = boardRows - 1; row >= 0; row--) {
               for (int col = 0; col < columnCount; col++) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
                  cellData[id][3] = GameUtil.toFixed(boardPixelWidth);
                  cellData[id][4] = 0;
               }
               delay += startDelayStep;
            }
            return;
         case 5:
            for (int row = boardRows - 1; row >= 0; row--) {
               // The bottom row is handled first with alternate 1, so it enters from the left and
               // the following rows alternate sides.
               if (++alternate >= 2) {
                  alternate = 0;
               }
               for (int col = 0; col < columnCount; col++) {
                  int id = board[row][col];
                  cellData[id][5] = delay;
                  if (alternate == 0) {
                     cellData[id][3] = GameUtil.toFixed(boardPixelWidth);
                  } else {
                     cellData[id][3] = -GameUtil.toFixed(boardPixelWidth);
                  }
                  cellData[id][4] = 0;
               }
               delay += startDelayStep;
            }
            return;
         case 6:
            // Random offsets with no delays. Delay fields keep whatever value they had.
            for (int row = boardRows - 1; row >= 0; row--) {
               for (int col = 0; col < columnCount; col++) {
                  int id = board[row][col];
                  cellData[id][3] = GameUtil.toFixed(GameUtil.randomRange(-boardPixelWidth, boardPixelWidth));
                  cellData[id][4] = GameUtil.toFixed(GameUtil.randomRange(-boardPixelHeight, boardPixelHeight));
               }
            }
            break;
         default:
            break;
      }
   }

   // checks one background image id per call, starting at step 10
   private static void scanBackgroundStep(int step) {
      if (!bgScanEnabled) {
         return;
      }
      if (step < 10) {
         return;
      }
      // Step 10 must run before higher steps, or bgTypes is still unset. Step n checks image id
      // n - 10, so steps 20 and up check nothing.
      if (step == 10) {
         foundCount = 0;
         bgType = 0;
         bgTypes = new int[10];
      }
      // Caps the loop at one id per call.
      int remaining = 1;
      for (int id = step - 10; id < 10; id++) {
         if (remaining == 0) {
            return;
         }
         boolean found = false;
         byte[] data;
         if ((data = GameUtil.resources.readBytes(new StringBuffer().append(GameUtil.decodeString(bgFilePrefix)).append(id).append(GameUtil.decodeString(imageSuffix)).toString(), -1)) != null
               && data.length > 5) {
            found = true;
         } else {
            byte[] altData;
            if ((altData = GameUtil.resources.readBytes(new StringBuffer().append(GameUtil.decodeString(bgFilePrefix)).append(id).append(GameUtil.decodeString(altImageSuffix)).toString(), -1)) != null
                  && altData.length > 5) {
               found = true;
            }
         }
         if (found) {
            bgTypes[foundCount] = id;
            foundCount++;
         }
         remaining--;
      }
   }

   private static void layoutPanels() {
      if (compact) {
         int boardRight = originX + boardPixelWidth;
         int space = screenWidth - boardRight;
         int iconWidth;
         if (totbImages != null) {
            iconWidth = totbMaxFrameWidth;
         } else {
            iconWidth = totmMaxWidth;
         }
         // Centres the icon in the space beside or below the board. Space 80 and icon 40 give a
         // margin of 20.
         int margin = space - iconWidth >> 1;
         hudX = boardRight + margin + (iconWidth >> 1);
         totemSlideMax = margin + iconWidth;
         // The panel starts fully slid out and moves back in (dir -1). The timer slides the same
         // way.
         totemSlide = totemSlideMax;
         totemSlideDir = -1;
      } else {
         int boardBottom = originY + boardPixelHeight;
         int space = screenHeight - boardBottom;
         int iconHeight;
         if (totbImages != null) {
            iconHeight = totbMaxHeight;
         } else {
            iconHeight = totmMaxHeight;
         }
         int margin = space - iconHeight >> 1;
         hudY = screenHeight - margin;
         totemSlideMax = margin + iconHeight;
         totemSlide = totemSlideMax;
         totemSlideDir = -1;
      }
      if (cufruImage != null) {
         scrollMax = largeDigitsWidth("00:00");
      } else {
         scrollMax = GameUtil.fonts[0].stringWidth("00:00");
      }
      if (scrollMax < iconWidths[5]) {
         scrollMax = iconWidths[5];
      }
      if (scrollMax < iconWidths[4]) {
         scrollMax = iconWidths[4];
      }
      if (compact) {
         // In compact the timer also takes half of the left margin beside the board.
         scrollMax += originX >> 1;
      }
      hudSlideX = scrollMax;
      scrollDir = -1;
      // Must run last, since it reads scrollMax, hudX and hudY.
      layoutGoals();
   }

   // spreads the goal icons evenly along the panel
   private static void layoutGoals() {
      // Sized for all slots. With no goal slots every position stays 0.
      totemX = new int[unitCount];
      totemY = new int[unitCount];
      if (totemCount > 0) {
         if (compact) {
            int used = 0;
            for (int slot = 0; slot < totemCount; slot++) {
               used += totmHeights[slot];
            }
            int gap = (screenHeight - used) / (totemCount + 1);
            int y = gap;
            int x = hudX;
            for (int slot = 0; slot < totemCount; slot++) {
               // In compact totemY is the icon's bottom edge.
               totemY[slot] = y + totmHeights[slot];
               totemX[slot] = x;
               y += gap + totmHeights[slot];
            }
            return;
         }
         int width = screenWidth - (scrollMax << 1);
         int used = 0;
         for (int slot = 0; slot < totemCount; slot++) {
            used += totmWidths[slot];
         }
         // Equal gaps around and between the icons. Width 240 - 2 * 40 = 160 with two 30-wide
         // icons gives gap 33 and centres at 88 and 151.
         int gap = (width - used) / (totemCount + 1);
         int x = scrollMax + gap;
         int y = hudY;
         for (int slot = 0; slot < totemCount; slot++) {
            totemX[slot] = x + (totmWidths[slot] >> 1);
            totemY[slot] = y;
            x += gap + totmWidths[slot];
         }
         return;
      }
   }

   private static void startFade(int flashes) {
      if (flashEnabled) {
         flashCount = flashes;
         // Alpha 255 starts the fade fully covered. With fading off, flash count and alpha are both
         // zeroed.
         flashAlpha = 255;
         return;
      }
      flashCount = 0;
      flashAlpha = 0;
   }

   private static boolean hasPendingSwap() {
      // pendingSwap holds two col/row pairs. A swap is pending only while unlocked and the two cells
      // differ.
      if (!boardMoving && pendingSwap != null && (pendingSwap[0] != pendingSwap[2] || pendingSwap[1] != pendingSwap[3])) {
         return true;
      }
      return false;
   }

   public static boolean isPlaying() {
      switch (layoutMode) {
         case 3:
            // Play input is accepted only in state 3, when nothing is levelLocked, no dialog is open
            // except overlay 6, and no pause is pending.
            if (!levelLocked && (!gameOver3 || gameState == 6) && !pauseMenuOpen) {
               return true;
            }
            break;
         default:
            break;
      }
      return false;
   }

   private final void handleKey() {
      keyConsumed = true;
      switch (lastKey) {
         case -7:
         case KEY_POUND:
            // Returning here, before the end of the method, leaves lastKey set.
            if (noMoves) {
               return;
            }
            if (levelEnded) {
               break;
            }
            scrollDir = 1;
            totemSlideDir = 1;
            lastFrameTime = 0L;
            pauseMenuOpen = true;
            inPlay = false;
            break;
         case -6:
         case -5:
         case KEY_NUM5:
            {
               if (deadline > System.currentTimeMillis()) {
                  break;
               }
               if (levelEnded) {
                  // After a level, the first press skips the end delay, the second finishes the
                  // currentPoints count-up, and the third closes the summary.
                  if (animFrames > 0) {
                     animFrames = 0;
                     break;
                  }
                  if (displayScore < currentPoints) {
                     displayScore = currentPoints;
                     break;
                  }
                  updateRecord();
                  levelEnded = false;
                  if (levelWon) {
                     runTierScreen();
                     currentLevel++;
                  } else {
                     runResultLoop();
                  }
                  loadLevel(false);
                  break;
               }
               hintShown = false;
               if (tileSelected) {
                  tileSelected = false;
                  break;
               }
               int id = board[cursorRowIndex][cursorColIndex];
               // Only a tile of nonzero kind that sits at rest in its cell can be selected.
               if (cellData[id][0] != 0 && cellData[id][3] == 0 && cellData[id][4] == 0 && cellData[id][8] == 0) {
                  tileSelected = true;
               }
               break;
            }
         case -4:
         case KEY_NUM6:
            if (noMoves) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorColIndex++;
            // startSwap is called only when the cursor actually moved. At an edge it is only
            // clamped.
            if (cursorColIndex >= columnCount) {
               cursorColIndex = columnCount - 1;
            } else {
               startSwap(1, 0);
            }
            lastKey = 0;
            return;
         case -3:
         case KEY_NUM4:
            if (noMoves) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorColIndex--;
            if (cursorColIndex < 0) {
               cursorColIndex = 0;
            } else {
               startSwap(-1, 0);
            }
            lastKey = 0;
            return;
         case -2:
         case KEY_NUM8:
            if (noMoves) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorRowIndex++;
            if (cursorRowIndex >= boardRows) {
               cursorRowIndex = boardRows - 1;
            } else {
               startSwap(0, 1);
            }
            lastKey = 0;
            return;
         case -1:
         case KEY_NUM2:
            if (noMoves) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorRowIndex--;
            if (cursorRowIndex < 0) {
               cursorRowIndex = 0;
            } else {
               startSwap(0, -1);
            }
            lastKey = 0;
            return;
         case KEY_STAR:
            // cheat: cycle the kind of the tile under the cursor
            if (debugEnabled) {
               debugIndex++;
               if (debugIndex > maxItemKind) {
                  debugIndex = 0;
               }
               cellData[board[cursorRowIndex][cursorColIndex]][7] = toItemCode(debugIndex, cursorColIndex, cursorRowIndex);
            }
            lastKey = 0;
            return;
         case KEY_NUM0:
            if (!hintShown && moveCount > 0) {
               showHintMessage(true);
               if (currentPoints >= hintCost) {
                  currentPoints -= hintCost;
                  // The floating score shows the cost as a negative amount.
                  addCounterPopup(1, -hintCost);
                  hintMoveIndex = GameUtil.randomRange(0, moveCount - 1);
                  hintShown = true;
               } else {
                  shortBuzzPending = true;
               }
            }
            lastKey = 0;
            return;
         case KEY_NUM1:
            if (debugEnabled) {
               noMoves = true;
            }
            lastKey = 0;
            return;
         case KEY_NUM3:
            // cheat: win the level, skipping while levels are to be skipped
            if (debugEnabled) {
               do {
                  levelWon = true;
                  runTierScreen();
               } while (autoPlayLoop);
               loadLevel(false);
            }
            // Repeats runTierScreen until autoPlayLoop is cleared; runTierScreen must clear it at some
            // point or this loop never ends.
            lastKey = 0;
            return;
         case KEY_NUM7:
            if (debugEnabled) {
               goalsCollected = levelGoals[currentLevel];
               timeRemaining = 0L;
            }
            lastKey = 0;
            return;
         case KEY_NUM9:
            if (debugEnabled) {
               goalsCollected = levelGoals[currentLevel];
               currentPoints = levelScores[currentLevel][0];
            }
            lastKey = 0;
            return;
         default:
            return;
      }
      lastKey = 0;
   }

    public final void keyPressed(int keyCode) {
        try {
            // If mapping throws, the raw key code is used.
            keyCode = BaseCanvas.mapKeyCode(keyCode);
        } catch (Exception e) {
        }
        resumeAfterHide();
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
                // GameUtil.viewOpenTime. The oldest entry shifts out.
                if (crtTime - GameUtil.viewOpenTime > 1000L) {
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
                            if (GameScreen.keyBuffer[i] != KEY_POUND) break;
                            GameUtil.cheatState = 1;
                            break;
                        }
                        case 1: 
                        case 2: 
                        case 3: {
                            if (GameUtil.cheatState != 1) break;
                            switch (GameScreen.keyBuffer[i]) {
                                case KEY_NUM2: {
                                    GameUtil.cheatState = 10;
                                    break;
                                }
                                case KEY_NUM7: {
                                    GameUtil.cheatState = 11;
                                    break;
                                }
                                case KEY_NUM8: {
                                    GameUtil.cheatState = 12;
                                    break;
                                }
                                case KEY_NUM9: {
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
                            if (GameUtil.cheatState < 10 || keyCode != KEY_NUM5) break;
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
        bigStarImages = new Image[2];
        for (int i = 0; i < bigStarImages.length; ++i) {
            try {
                bigStarImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
                // Running out of memory discards the whole star set; a single missing file only
                // leaves its slot null.
                bigStarImages = null;
                break;
            }
            if (bigStarImages[i] == null) continue;
            if (bigStarWidth < bigStarImages[i].getWidth()) {
                bigStarWidth = bigStarImages[i].getWidth();
            }
            if (bigStarHeight < bigStarImages[i].getHeight()) {
                bigStarHeight = bigStarImages[i].getHeight();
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
            cufruImage = GameUtil.loadImage("cufru");
        } catch (OutOfMemoryError e) {
        }
        if (cufruImage != null) {
            // The cufru strip holds 12 equal cells.
            cufruCellWidth = cufruImage.getWidth() / 12;
            cufruHeight = cufruImage.getHeight();
        }
    }

    private static void loadCursorImages() {
        // All four cursor images or none: any gap leaves cursorImages null.
        cursorImages = new Image[4];
        boolean ok = true;
        for (int i = 0; i < cursorImages.length; ++i) {
            try {
                cursorImages[i] = GameUtil.loadImage("cur" + i);
            } catch (OutOfMemoryError e) {
            }
            if (cursorImages[i] != null) continue;
            ok = false;
        }
        if (!ok) {
            cursorImages = null;
        }
    }

    private static void setupLevelScreen() {
        textTick = 0;
        messagePanelPadding = GameUtil.fonts[GameScreen.textFontIndex].stringWidth("0");
        // Row width is the smaller screen side, but a loaded panel width, which persists from
        // earlier loads, takes precedence.
        messagePanelWidth = screenWidth;
        if (messagePanelWidth > screenHeight) {
            messagePanelWidth = screenHeight;
        }
        if (panelWidth != 0) {
            messagePanelWidth = panelWidth;
        }
        int chapterIndex = GameScreen.currentChapter();
        tierFlashPulses = 3;
        if (flashEnabled) {
            tierFlashPulsing = true;
        } else {
            tierFlashPulsing = false;
        }
        newRound = true;
        tierFlashDirection = 1;
        tierFlashAlpha = 0;
        // Needs a non-zero levelSizes[chapterIndex]. If the "is" image for this chapter was missing,
        // backHeights[chapterIndex] is 0 and the offset is 0.
        pileRiseOffset = backHeights[chapterIndex] / levelSizes[chapterIndex];
        statsPanelShown = true;
        messagePanelShown = false;
        String txt;
        // A won level shows a fixed label. With time left, it shows the gap between the level's
        // first score and currentPoints between labels. Otherwise it uses the time-out label.
        txt = levelWon ? labels[5][0] : (GameScreen.timeRemaining > 0L ? labels[5][1] + (levelScores[currentLevel][0] - currentPoints) + labels[5][2] + labels[5][3] : labels[5][1] + labels[5][4] + labels[5][3]);
        GameUtil.textWrapEnabled = true;
        // Leaves one "0" width of margin on each side, e.g. 176 - 2 * 6 = 164.
        GameUtil.textWidth = messagePanelWidth - (messagePanelPadding << 1);
        GameUtil.setText(txt, false);
        GameUtil.layoutText();
        panelCenterY = screenCenterY;
        sliding = false;
        slideOffset = 0;
        slideDir = 0;
        starTotal = GameScreen.sumStars();
        scoreTotal = GameScreen.sumLevelScores();
    }

    private static void loadFrameImage() {
        // With no found icons, there is nothing to pick and backImage is left as it was.
        if (foundCount == 0) {
            return;
        }
        bgType = bgTypes[GameUtil.randomRange(0, foundCount - 1)];
        // menuLocked always forces frame type 2.
        if (menuLocked) {
            bgType = 2;
        }
        String prefix = "f";
        try {
            // Tries the name with one suffix, then with the other. A size mismatch is scaled to
            // the screen; if scaling fails, the unscaled image is kept.
            backImage = GameUtil.loadImage(prefix + bgType + GameUtil.decodeString(imageSuffix));
            if (backImage == null) {
                backImage = GameUtil.loadImage(prefix + bgType + GameUtil.decodeString(altImageSuffix));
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
        // Loads only a glyph image that is not yet present, and never for the font that textFontIndex
        // selects.
        if (GameUtil.fonts[GameScreen.fontIndex].glyphImage == null && GameScreen.textFontIndex != GameScreen.fontIndex) {
            try {
                GameUtil.fonts[GameScreen.fontIndex].glyphImage = GameUtil.loadImage("fnt" + GameScreen.fontIndex);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    private static void loadLevel(boolean resumeSaved) {
        // Clamps to the last table entry before the lock check and before unlockedLevelCount is raised.
        if (currentLevel >= levelTableSize) {
            currentLevel = levelTableSize - 1;
        }
        // A locked level stops the game instead of loading.
        if (hasHelp && currentLevel >= lockLevel) {
            GameScreen.stopGame();
            return;
        }
        // unlockedLevelCount only ever rises, to one past the level being started.
        if (unlockedLevelCount <= currentLevel) {
            unlockedLevelCount = currentLevel + 1;
        }
        GameScreen.writeRecord((byte)0);
        GameScreen.releaseResources();
        GameScreen.resetState(false);
        GameScreen.showLoadingBar(56);
        // In all this method advances the progress by 57 steps. Adding or removing a step call
        // shifts that total.
        for (int progress = 0; progress < 25; ++progress) {
            GameUtil.advanceLoading(1);
        }
        if (resumeSaved) {
            GameScreen.readRecord((byte)3);
        }
        GameScreen.updateTileImages(2, true);
        GameUtil.advanceLoading(1);
        GameScreen.loadFrameImage();
        GameUtil.advanceLoading(1);
        GameScreen.loadPanelImage(false, false, 0, 0);
        // The background and the panel are kept only as a pair. If either is missing, both are
        // dropped, and so is the current font's glyph image unless it is font 0.
        if (backImage == null || panelImage == null) {
            if (GameScreen.fontIndex != 0) {
                GameUtil.fonts[GameScreen.fontIndex].glyphImage = null;
            }
            backImage = null;
            panelImage = null;
        }
        GameUtil.advanceLoading(1);
        GameScreen.loadTotImages();
        GameUtil.advanceLoading(1);
        GameScreen.setupLevel();
        GameUtil.advanceLoading(1);
        GameScreen.layoutBoard();
        GameUtil.advanceLoading(1);
        GameScreen.rebuildTiles();
        GameUtil.advanceLoading(1);
        GameUtil.advanceLoading(1);
        GameUtil.advanceLoading(1);
        GameScreen.loadCursorImages();
        // Centre cell rounds down, e.g. 7 columns gives column 3.
        cursorColIndex = columnCount >> 1;
        cursorRowIndex = boardRows >> 1;
        GameScreen.updateCursor();
        GameUtil.advanceLoading(1);
        GameScreen.loadComboImages();
        GameUtil.advanceLoading(1);
        GameScreen.loadCufruImage();
        GameUtil.advanceLoading(1);
        GameScreen.loadPuImage(false);
        GameScreen.scatterTiles();
        GameScreen.layoutPanels();
        GameUtil.advanceLoading(1);
        GameUtil.advanceLoading(1);
        if (resumeSaved) {
            GameScreen.readRecord((byte)3);
        }
        tutorialPending = !tutorialSeen;
        GameScreen.loadPolImages();
        GameUtil.advanceLoading(1);
        GameScreen.loadAskImage();
        GameUtil.advanceLoading(1);
        GameScreen.loadIskruImage();
        GameUtil.advanceLoading(1);
        for (int i = 0; i < 15; ++i) {
            GameUtil.advanceLoading(1);
        }
        GameUtil.finishLoading();
        GameScreen.resumeEngine();
        // Picks sound 7 plus random(0, 2).
        GameScreen.playSoundIfEnabled(7 + GameUtil.randomRange(0, 2));
        // The state changes before the short pause so the next frame runs as a started level.
        gameState = 2;
        long crtTime = System.currentTimeMillis();
        GameScreen.sleepRemaining(crtTime + 100L, crtTime);
    }

    private static void loadInterfaceImages(int imgIdx) {
        headerImages = new Image[2];
        // Each set holds two images, so set 3 loads "if6" and "if7".
        int idx = imgIdx * 2;
        for (int i = 0; i < headerImages.length; ++i) {
            String name = "if" + (idx + i);
            try {
                headerImages[i] = GameUtil.loadImage(name + GameUtil.decodeString(imageSuffix));
                if (headerImages[i] == null) {
                    headerImages[i] = GameUtil.loadImage(name + GameUtil.decodeString(altImageSuffix));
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
        int imageCount;
        int chapterIndex = GameScreen.currentChapter();
        levelCap = GameScreen.chapterSize(chapterIndex);
        currentTier = GameScreen.levelInChapter();
        // Loads levelCap + 1 images, but only the first levelCap count towards maxTierWidth and
        // tierStackHeight. With levelCap 4, images 0 to 4 load and the heights of 0 to 3 are summed.
        tierImages = new Image[imageCount = levelCap + 1];
        tierStackHeight = 0;
        maxTierWidth = 0;
        for (int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
            try {
                tierImages[imageIndex] = GameUtil.loadImage("i" + chapterIndex + "" + imageIndex);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (tierImages[imageIndex] == null || imageIndex >= levelCap) continue;
            if (maxTierWidth < tierImages[imageIndex].getWidth()) {
                maxTierWidth = tierImages[imageIndex].getWidth();
            }
            tierStackHeight += tierImages[imageIndex].getHeight();
        }
        GameScreen.loadButtons();
        GameScreen.loadIsImages();
    }

    private static void loadButtons() {
        int imageCount;
        String prefix = "idol";
        frontImages = new Image[imageCount = levelSizes.length];
        frontWidths = new int[imageCount];
        frontHeights = new int[imageCount];
        for (int imageIndex = 0; imageIndex < imageCount; ++imageIndex) {
            try {
                frontImages[imageIndex] = GameUtil.loadImage(prefix + imageIndex);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (frontImages[imageIndex] == null) continue;
            frontWidths[imageIndex] = frontImages[imageIndex].getWidth();
            frontHeights[imageIndex] = frontImages[imageIndex].getHeight();
            if (idolMaxHeight >= frontHeights[imageIndex]) continue;
            idolMaxHeight = frontHeights[imageIndex];
        }
    }

    private static void loadShImages() {
        overlayImages = new Image[3];
        String prefix = "sh_id";
        for (int i = 0; i < overlayImages.length; ++i) {
            try {
                overlayImages[i] = GameUtil.loadImage(prefix + i);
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
        tierDropHeight = 0;
        int y;
        // Without both header images, the count starts from the middle of the space below
        // tierStackHeight, e.g. 120 + (320 - 120) / 2 = 220. With them, it starts from the top of the
        // bottom header.
        if (headerImages == null || headerImages[0] == null || headerImages[1] == null) {
            y = tierStackHeight + (GameScreen.screenHeight - tierStackHeight >> 1);
        } else {
            y = GameScreen.screenHeight - headerImages[1].getHeight();
        }
        // The first currentTier number images must be loaded, or this throws.
        for (int i = 0; i < currentTier; ++i) {
            y -= tierImages[i].getHeight();
        }
        tierDropHeight = y;
        // The computed value is kept only for a won level; otherwise it is reset to 0.
        if (!levelWon) {
            tierDropHeight = 0;
        }
    }

    private static void loadIsImages() {
        int imageCount;
        String prefix = "is";
        backImages = new Image[imageCount = levelSizes.length];
        backWidths = new int[imageCount];
        backHeights = new int[imageCount];
        for (int idx = 0; idx < imageCount; ++idx) {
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
            // maxBackHeight, like idolMaxHeight, hitWidth, hitHeight, dotStep, selpMaxHeight and the
            // star sizes, is never reset here. Repeated loads can only raise it.
            if (maxBackHeight >= backHeights[idx]) continue;
            maxBackHeight = backHeights[idx];
        }
    }

    private static void loadIskruImage() {
        try {
            iskruImage = GameUtil.loadImage("iskru");
        } catch (OutOfMemoryError e) {
        }
        if (iskruImage != null) {
            // The strip holds iskruCellCount cells, so iskruCellCount must be non-zero before this call.
            iskruCellWidth = iskruImage.getWidth() / iskruCellCount;
            iskruImageHeight = iskruImage.getHeight();
        }
    }

    private static void loadListImages() {
        String prefix = "lst";
        try {
            listImage = GameUtil.loadImage(prefix + GameUtil.decodeString(imageSuffix));
        } catch (OutOfMemoryError e) {
        }
        if (listImage == null) {
            try {
                listImage = GameUtil.loadImage(prefix + GameUtil.decodeString(altImageSuffix));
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
            backgroundImage = GameUtil.loadImage(prefix + GameUtil.decodeString(imageSuffix));
            if (backgroundImage == null) {
                backgroundImage = GameUtil.loadImage(prefix + GameUtil.decodeString(altImageSuffix));
            }
            try {
                backgroundImage = cloneImage(backgroundImage);
            } catch (OutOfMemoryError outOfMemoryError) {}
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadBackgroundImage() {
        if (menuHeaderImage == null) {
            try {
                menuHeaderImage = GameUtil.loadImage(GameUtil.decodeString(menuHeaderImageName));
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * Layout mode follows the icon width: 48 gives 3, 32 gives 0, 24 gives 1, anything else gives
     * 2. Mode 0 and the default case use the same values.
     */
    private static void chooseLayoutMode() {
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
                layoutBoxWidth = 170;
                layoutBoxHeight = 174;
                alternatePanelWidth = 204;
                layoutYSmall = 208;
                break;
            }
            case 1: {
                layoutBoxWidth = 126;
                layoutBoxHeight = 132;
                alternatePanelWidth = 150;
                layoutYSmall = 140;
                break;
            }
            case 2: {
                layoutBoxWidth = 84;
                layoutBoxHeight = 84;
                alternatePanelWidth = 104;
                layoutYSmall = 98;
                break;
            }
            case 3: {
                layoutBoxWidth = 266;
                layoutBoxHeight = 394;
                // Only mode 3 sets layoutX1 and layoutX2; the other modes leave them as they were.
                layoutX1 = 234;
                layoutX2 = 240;
                alternatePanelWidth = 314;
                layoutYSmall = 394;
                break;
            }
            default: {
                layoutBoxWidth = 170;
                layoutBoxHeight = 174;
                alternatePanelWidth = 204;
                layoutYSmall = 208;
                break;
            }
        }
        // Exact screen sizes override the mode values, so these checks must follow the switch.
        if (screenWidth == 640) {
            if (GameScreen.screenHeight == 360) {
                layoutBoxWidth = 320;
                layoutBoxHeight = 240;
                alternatePanelWidth = 570;
                layoutYSmall = 222;
            }
            if (GameScreen.screenHeight == 480) {
                layoutBoxWidth = 330;
                layoutBoxHeight = 294;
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
        // Picks "p2" for the alternate panel, but "p3" takes precedence whenever isPlaying() is
        // true.
        String name = levelLocked ? prefix + "2" : prefix;
        if (GameScreen.isPlaying()) {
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
        // If no panel loads, panelWidth and panelHeight keep their previous values.
        if (panelImage != null) {
            panelWidth = panelImage.getWidth();
            panelHeight = panelImage.getHeight();
        }
    }

    private static void loadPolImages() {
        stripImages = new Image[2];
        String prefix = "pol";
        for (int i = 0; i < stripImages.length; ++i) {
            try {
                stripImages[i] = GameUtil.loadImage(prefix + i);
                continue;
            } catch (OutOfMemoryError e) {
                stripImages = null;
                break;
            }
        }
        // If either frame is missing, barEnabled and stripStepCount keep their earlier values.
        if (stripImages == null || stripImages[0] == null || stripImages[1] == null) {
            return;
        }
        barEnabled = true;
        stripStepCount = 30;
        // boxWidth below 30 would give a step of 0 and an endless loop below, hence the floor of
        // 1.
        stripStepWidth = boxWidth / stripStepCount;
        if (stripStepWidth < 1) {
            stripStepWidth = 1;
        }
        // Counts the whole steps that fit strictly inside boxWidth, so the last step never reaches
        // the edge. With boxWidth 90 the step is 3 and the count is 29, not 30.
        int filledWidth = 0;
        stripStepCount = 0;
        while (filledWidth + stripStepWidth < boxWidth) {
            filledWidth += stripStepWidth;
            ++stripStepCount;
        }
    }

    private static void loadPuImage(boolean useAlternate) {
        String name = "pu";
        if (useAlternate) {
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
        try {
            selArrowImage = GameUtil.loadImage("sel_arr");
        } catch (OutOfMemoryError e) {
        }
        if (selArrowImage != null) {
            // The arrow image holds two frames side by side.
            selArrowWidth = selArrowImage.getWidth() >> 1;
            selArrowHeight = selArrowImage.getHeight();
        }
    }

    private static void loadSelImages() {
        String prefix = "sel";
        levelTileImages = new Image[4];
        for (int i = 0; i < levelTileImages.length; ++i) {
            try {
                levelTileImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError outOfMemoryError) {
            }
            if (levelTileImages[i] == null) continue;
            if (hitWidth < levelTileImages[i].getWidth()) {
                hitWidth = levelTileImages[i].getWidth();
            }
            if (hitHeight >= levelTileImages[i].getHeight()) continue;
            hitHeight = levelTileImages[i].getHeight();
        }
        // Every unit gets seven slots whatever its size, so levelSizes[j] must be at least 7 for
        // each j below unitCount, and unitCount must not exceed levelSizes.length. X values are
        // centred on screenCenterX; Y values start at hitPadding plus half a cell height and carry no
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
        // 5, outerX is screenCenterX - 12 and innerX is screenCenterX - 25, and one step is 25.
        int outerX = screenCenterX - (hitPadding >> 1) - (hitWidth >> 1);
        int innerX = screenCenterX - hitPadding - (hitWidth >> 1) - (hitWidth >> 1);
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
        try {
            coinImage = GameUtil.loadImage("coin");
        } catch (OutOfMemoryError e) {
        }
    }

    private static void loadSelpImages() {
        String prefix = "selp";
        pageDotImages = new Image[2];
        for (int i = 0; i < pageDotImages.length; ++i) {
            try {
                pageDotImages[i] = GameUtil.loadImage(prefix + i);
            } catch (OutOfMemoryError e) {
            }
            if (pageDotImages[i] == null) continue;
            if (dotStep < pageDotImages[i].getWidth()) {
                dotStep = pageDotImages[i].getWidth();
            }
            if (selpMaxHeight >= pageDotImages[i].getHeight()) continue;
            selpMaxHeight = pageDotImages[i].getHeight();
        }
        // Dot spacing equals the tallest "selp" frame.
        dotSpacing = selpMaxHeight;
    }

	private static void loadSelStars() {
		try {
			animImage = GameUtil.loadImage("sel_stars");
		} catch (OutOfMemoryError e) {}
		if (animImage != null) {
			// selStarsFrameCount must be non-zero here. Each frame is an equal slice of the sheet's width.
			animWidth = animImage.getWidth() / selStarsFrameCount;
			animHeight = animImage.getHeight();
		}
	}

	/**
	 * The widths and heights found are only ever raised, never reset, so they keep the largest
	 * seen.
	 */
	private static void loadSelectorFrames() {
		final String prefix = "sels";
		smallStarImages = new Image[2];
		for (int i = 0; i < smallStarImages.length; i++) {
			try {
				smallStarImages[i] = GameUtil.loadImage(new StringBuffer().append(prefix).append(i).toString());
			} catch (OutOfMemoryError e) {}
			if (smallStarImages[i] != null) {
				if (smallStarWidth < smallStarImages[i].getWidth())
					smallStarWidth = smallStarImages[i].getWidth();
				if (smallStarHeight < smallStarImages[i].getHeight())
					smallStarHeight = smallStarImages[i].getHeight();
			}
		}
	}

	private static void layoutScreen() {
		pageDotsShown = true;
		idolsShown = true;
		loadSelImages();
		loadButtons();
		titleTextHeight = GameUtil.fonts[fontIndex].getHeight() + 4;
		if (bannerImage != null && titleTextHeight < bannerImage.getHeight())
			titleTextHeight = bannerImage.getHeight();
		loadSelpImages();
		// Free vertical space; panels are dropped one by one until it fits.
		int space = screenHeight - footerHeight - idolMaxHeight - titleTextHeight - gridHeight - dotSpacing;
		int divisions = 5;
		if (space < 0) {
			space = screenHeight - footerHeight - idolMaxHeight - titleTextHeight - gridHeight;
			pageDotsShown = false;
			divisions--;
		}
		if (space < 0) {
			space = screenHeight - footerHeight - titleTextHeight - gridHeight - footerHeight;
			idolsShown = false;
			divisions--;
		}
		pickerGap = space / divisions;
		titleImageY = pickerGap;
		if (idolsShown) {
			titleTop = titleImageY + idolMaxHeight + pickerGap;
		} else {
			titleTop = footerHeight + pickerGap;
		}
		gridY = titleTop + titleTextHeight + pickerGap;
		dotBaseY = screenHeight - footerHeight - pickerGap - dotSpacing;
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

	private static void loadBarImages() {
		barImages = new Image[2];
		for (int i = 0; i < barImages.length; i++) {
			try {
				barImages[i] = GameUtil.loadImage(new StringBuffer().append(GameUtil.decodeString(barImagePrefix)).append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
		}
		// Bar width and footer height come from frame 0 only.
		if (barImages != null && barImages[0] != null) {
			footerBarWidth = barImages[0].getWidth();
			footerHeight = barImages[0].getHeight();
		}
	}

	/**
	 * Out-of-memory during logo loading leaves startScreenImage null. A failed title load also leaves
	 * bottomOverlay null.
	 */
	private static void loadLogos(boolean loadTitle) {
		if (startScreenImage == null) {
			try {
				try {
					startScreenImage = GameUtil.createImage(GameUtil.decodeString(startScreenImageName));
				} catch (Exception ex) {}
				try {
					startScreenImage = cloneImage(startScreenImage);
				} catch (OutOfMemoryError e) {}
			} catch (OutOfMemoryError e) {
				startScreenImage = null;
			}
		}
		if (loadTitle)
			try {
				bottomOverlay = GameUtil.loadImage(GameUtil.decodeString(bottomOverlayName));
			} catch (OutOfMemoryError e) {
				bottomOverlay = null;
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
		int[] sprites = spriteLists[spriteFile];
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
					loadSpriteQuietly(ids[i]);
				} else {
					loadSprite(spriteFile, ids[i]);
				}
	}

	private static void loadTileData() {
		int offset = 0;
		// Seven bytes per tile record.
		final byte[] data = GameUtil.resources.readBytes(GameUtil.decodeString(spriteDataFile), -1);
		final int total = data.length / 7;
		spriteOffsetX = new short[total];
		spriteOffsetY = new short[total];
		iconWidths = new short[total];
		imageHeights = new short[total];
		spriteX = new short[total];
		spriteY = new short[total];
		iconIndices = new byte[total];
		for (int i = 0; i < total; i++) {
			spriteOffsetX[i] = (short) (data[offset++] & 0xff);
			spriteOffsetY[i] = (short) (data[offset++] & 0xff);
			iconWidths[i] = (short) (data[offset++] & 0xff);
			imageHeights[i] = (short) (data[offset++] & 0xff);
			spriteX[i] = data[offset++];
			spriteY[i] = data[offset++];
			iconIndices[i] = data[offset++];
		}
	}

	/**
	 * If the text table cannot be read, the game quits and exitRequested is set. Only the widest
	 * string of group 1 is kept, as menuItemMaxWidth.
	 */
	private static void loadTexts() {
		labels = GameUtil.resources.readStrings(GameUtil.decodeString(textsFile));
		if (labels == null) {
			NET_Lizard.quit();
			exitRequested = true;
			return;
		}
		for (int group = 1; group <= 2; group++) {
			int width = 0;
			String[] items = labels[group];
			for (int j = 0; j < items.length; j++) {
				final int w = GameUtil.fonts[textFontIndex].stringWidth(items[j]);
				if (w > width)
					width = w;
			}
			switch (group) {
			case 1:
				menuItemMaxWidth = width;
				break;
			}
		}
	}

	/**
	 * All "totb" frames must load, or totbImages is dropped entirely. A missing "tota" frame only
	 * leaves its size at 0. The sheets hold 3 and 4 frames across respectively.
	 */
	private static void loadTotImages() {
		loadTotmImages();
		totbImages = new Image[unitCount];
		totbFrameWidths = new int[unitCount];
		totbHeights = new int[unitCount];
		for (int i = 0; i < totbImages.length; i++) {
			try {
				totbImages[i] = GameUtil.loadImage(new StringBuffer().append("totb").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (totbImages[i] == null) {
				totbImages = null;
				break;
			}
		}
		if (totbImages != null)
			for (int i = 0; i < totbImages.length; i++)
				if (totbImages[i] != null) {
					totbFrameWidths[i] = totbImages[i].getWidth() / 3;
					totbHeights[i] = totbImages[i].getHeight();
					if (totbMaxHeight < totbHeights[i])
						totbMaxHeight = totbHeights[i];
					if (totbMaxFrameWidth < totbFrameWidths[i])
						totbMaxFrameWidth = totbFrameWidths[i];
				}
		totaImages = new Image[unitCount];
		totaFrameWidths = new int[unitCount];
		totaHeights = new int[unitCount];
		for (int i = 0; i < totaImages.length; i++) {
			try {
				totaImages[i] = GameUtil.loadImage(new StringBuffer().append("tota").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (totaImages[i] != null) {
				totaFrameWidths[i] = totaImages[i].getWidth() / 4;
				totaHeights[i] = totaImages[i].getHeight();
			}
		}
	}

	/**
	 * One missing "totm" image drops the whole set, and no sizes are taken.
	 */
	private static void loadTotmImages() {
		totmImages = new Image[unitCount];
		totmWidths = new int[unitCount];
		totmHeights = new int[unitCount];
		for (int i = 0; i < totmImages.length; i++) {
			try {
				totmImages[i] = GameUtil.loadImage(new StringBuffer().append("totm").append(i)
						.toString());
			} catch (OutOfMemoryError e) {}
			if (totmImages[i] == null) {
				totmImages = null;
				break;
			}
		}
		if (totmImages == null)
			return;
		for (int i = 0; i < totmImages.length; i++)
			if (totmImages[i] != null) {
				totmWidths[i] = totmImages[i].getWidth();
				totmHeights[i] = totmImages[i].getHeight();
				if (totmMaxHeight < totmHeights[i])
					totmMaxHeight = totmHeights[i];
				if (totmMaxWidth < totmWidths[i])
					totmMaxWidth = totmWidths[i];
			}
	}

	private static void loadTutorial() {
		tutorialTexts = GameUtil.resources.readStrings("tut");
	}

	/**
	 * Loading steps selected by op. Any op without a case, including 10 and above, goes to
	 * scanBackgroundStep.
	 */
	private static void runLoadStep(int op) {
		switch (op) {
		case 0:
			loadTileData();
			chooseLayoutMode();
			levelTableSize = totalLevels();
			levelRecords = new int[levelTableSize];
			initLevelTables();
			switch (layoutMode) {
			case 0:
				charSpacing = -2;
				break;
			case 1:
				charSpacing = -2;
				break;
			case 2:
				charSpacing = -2;
				break;
			// Layout 3 starts the move counter at -4; all other layouts start at -2.
			case 3:
				charSpacing = -4;
				break;
			}
			break;
		case 1:
			if (GameController.instance == null)
				GameController.create(NET_Lizard.instance);
			readRecord((byte) 0);
			break;
		case 2:
			int th = GameUtil.fonts[0].getHeight();
			secondDigits = new int[2];
			minuteDigits = new int[2];
			footerBarWidth = screenWidth / 3;
			footerHeight = th + (th >> 1);
			colorCount = 6;
			cellWidth = iconWidths[1];
			cellHeight = imageHeights[1];
			// Corner sizes are a third of a cell: a 30-pixel cell gives 10.
			cornerWidth = cellWidth / 3;
			cornerHeight = cellHeight / 3;
			break;
		case 3:
			loadBarImages();
			break;
		case 4:
			detectSound();
			break;
		case 5:
			byte[] tData = GameUtil.resources.readBytes(new StringBuffer().append("if0")
					.append(GameUtil.decodeString(imageSuffix)).toString(), -1);
			if (tData == null || tData.length <= 5)
				GameUtil.resources.readBytes(new StringBuffer().append("if0")
						.append(GameUtil.decodeString(altImageSuffix)).toString(), -1);
			break;
		case 6:
			break;
		case 7:
			readRecord((byte) 1);
			break;
		case 8:
			applyVolume(soundVolume);
			break;
		case 9:
			GameUtil.loadLanguage();
			loadTutorial();
			break;
		default:
			scanBackgroundStep(op);
			break;
		}
	}

	/**
	 * Order matters here. The fade returns early, the board settles before the dialogs check
	 * boardMoving, and any blocking dialog runs before game-over and play logic.
	 */
	private static void update() {
		if (gameOver3 || pauseMenuOpen)
			return;
		comboCount++;
		if (updateFade())
			return;
		if (!gridInBackImage && backImage != null)
			try {
				drawGrid(backImage.getGraphics());
				gridInBackImage = true;
			} catch (Exception e) {}
		advanceFrame();
		updateBoard();
		nextSpinFrame();
		updateTimers();
		if (boardDroppingIn && boardMoving)
			return;
		boardDroppingIn = false;
		showTutorial();
		showStartMessage();
		showHintMessage(false);
		updateClock();
		rebuildIfNoMoves();
		if (isUpdateOnHold())
			return;
		stepHudSlide();
		updateCursor();
		updateFallingItems();
		updateAnimation();
		updateBar();
		checkNoMoves();
		checkLevelEnd();
		showItemDialog();
		showEventDialog();
		stepStrike();
		decrementTimer();
		tickCounters();
		// totbFrame stays 0 when idle; otherwise it cycles 1, 2, 1, 2.
		if (lightningTimer <= 0 && totaDx == 0 && totaDy == 0) {
			totbFrame = 0;
		} else {
			++totbFrame;
			if (totbFrame > 2)
				totbFrame = 1;
		}
		advanceAnimFrame();
		// These counters step once every 3 ticks. blinkToggle toggles between 0 and 1 at that same
		// rate.
		if (++flashCounterTick >= 3) {
			flashCounterTick = 0;
			--flashCounter;
		}
		if (++blinkCountTick >= 3) {
			blinkCountTick = 0;
			--blinkCount;
		}
		if (goalMeterFlash > 0) {
			++goalMeterFlashTick;
			if (goalMeterFlashTick >= 3) {
				goalMeterFlashTick = 0;
				--goalMeterFlash;
			}
		}
		if (readoutBlinkCount > 0 && flashCounter <= 0) {
			++readoutBlinkTick;
			if (readoutBlinkTick >= 3) {
				readoutBlinkTick = 0;
				--readoutBlinkCount;
			}
		}
		if (++blinkToggleTick >= 3) {
			blinkToggleTick = 0;
			blinkToggle = blinkToggle == 0 ? 1 : 0;
		}
	}

	/**
	 * A flash runs scoreFlashFrame 1..4 and then resets to 0, showing sprites 106..109 and sprite 4 when
	 * idle. A negative nextHighlightTime starts a flash at once. After that, the next flash is
	 * scheduled a random 1000..4000 ms ahead.
	 */
	private static void updateHighlight() {
		if (scoreFlashFrame > 0) {
			++scoreFlashFrame;
			if (scoreFlashFrame > 4)
				scoreFlashFrame = 0;
		}
		if (spriteImages[iconIndices[106]] != null
				&& (nextHighlightTime < 0L || nextHighlightTime < System.currentTimeMillis())) {
			nextHighlightTime = System.currentTimeMillis()
					+ GameUtil.randomRange(1000, 4000);
			scoreFlashFrame = 1;
		}
		if (scoreFlashFrame == 0) {
			scoreSprite = 4;
		} else {
			scoreSprite = 106 + scoreFlashFrame - 1;
		}
	}

	public static void updateBoard() {
		if (hasFlashTiles)
			return;
		boardMoving = false;
		for (int r = 0; r < boardRows; r++)
			for (int c = 0; c < columnCount; c++) {
				final int tileId = board[r][c];
				final int[] cell = cellData[tileId];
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
			if (!findMatchesAt(pendingSwap[0], pendingSwap[1], false))
				if (!findMatchesAt(pendingSwap[2], pendingSwap[3], false)) {
					boardMoving = true;
					swapTiles(board[pendingSwap[1]][pendingSwap[0]],
							board[pendingSwap[3]][pendingSwap[2]], true);
				}
			pendingSwap[0] = (pendingSwap[1] = 0);
			pendingSwap[2] = (pendingSwap[3] = 0);
		}
		processBoard(boardMoving);
	}

	private static void updateAnimation() {
		if (itemTipCells == null)
			itemTipCells = new int[32][2];
		advanceItemFrames();
	}

	/**
	 * itemFrameIndexes is sized from itemSprites on first use. Each entry wraps itemAnimStep by its own table
	 * length. itemAnimStep advances every second call.
	 */
	public static void advanceItemFrames() {
		if (itemFrameIndexes == null) {
			itemFrameIndexes = new int[itemSprites.length];
		}
		for (int i = itemFrameIndexes.length - 1; i >= 0; i--)
			itemFrameIndexes[i] = itemAnimStep % itemSprites[i].length;
		++itemAnimTick;
		if (itemAnimTick >= 2) {
			itemAnimTick = 0;
			++itemAnimStep;
		}
	}

	private static void checkNoMoves() {
		if (noMoves)
			return;
		if (boardMoving)
			return;
		// No-move detection runs only once every cell holds a piece and has no offset, delay or
		// cell[8] flag. It then tries every horizontal neighbour pair, then every vertical one. It
		// stops at the first pair tryHintSwap accepts. When no pair is found, noMoves is set,
		// and that flag also stops this check from running again.
		for (int r = 0; r < boardRows; r++)
			for (int c = 0; c < columnCount; c++) {
				final int tileId = board[r][c];
				if (cellData[tileId][0] == 0 || cellData[tileId][3] != 0
						|| cellData[tileId][4] != 0 || cellData[tileId][5] != 0
						|| cellData[tileId][8] != 0)
					return;
			}
		moveCount = 0;
		for (int r = 0; r < boardRows; r++)
			for (int c = 0; c < columnCount - 1; c++)
				if (tryHintSwap(c, r, 1, 0))
					return;
		for (int c = 0; c < columnCount; c++)
			for (int r = 0; r < boardRows - 1; r++)
				if (tryHintSwap(c, r, 0, 1))
					return;
		noMoves = true;
	}

	/**
	 * cursorFrame advances every 4 ticks and wraps at cursorFrameCount.
	 */
	private static void updateCursor() {
		cursorFrameTick++;
		if (cursorFrameTick >= 4) {
			cursorFrameTick = 0;
			cursorFrame++;
			if (cursorFrame >= cursorFrameCount)
				cursorFrame = 0;
		}
		cursorLeft = originX + cursorColIndex * cellWidth;
		cursorTop = originY + cursorRowIndex * cellHeight;
	}

	/**
	 * This call blocks until the message is dismissed. gameState is held at 11 meanwhile and
	 * restored afterwards. The box is the board inset by half a cell on each side: boardPixelWidth 160
	 * with cellWidth 20 gives w 140 at originX + 10. With a banner image, it is centred on the
	 * screen at the banner size instead.
	 */
	private static void showStartMessage() {
		if (levelEnded)
			return;
		if (boardMoving)
			return;
		if (bombCount == 0)
			return;
		startMessageShown = true;
		lastFrameTime = 0L;
		byte prevState = gameState;
		gameState = 11;
		int w = boardPixelWidth - cellWidth;
		int x = originX + ((boardPixelWidth - w) >> 1);
		int h = boardPixelHeight - cellHeight;
		int y = originY + ((boardPixelHeight - h) >> 1);
		if (panelImage != null) {
			w = panelWidth;
			h = panelHeight;
			x = (screenWidth - w) >> 1;
			y = (screenHeight - h) >> 1;
		}
		deadline = System.currentTimeMillis() + delayMillis;
		GameUtil.showMessage(labels[11][0], x, y, w, h, true, true, true, 256,
				false, true);
		GameUtil.waitForMessage();
		GameUtil.resetInput();
		bombCount = 0;
		startMessageShown = false;
		gameState = prevState;
	}

	private static void decrementTimer() {
		if (lightningTimer > 0)
			--lightningTimer;
	}

	/**
	 * An item has landed when both offsets reach zero. At that point it is cleared, one credit is
	 * added and goalsInPlay drops by one. goalMeterFlash is set to 8; update lowers it every 3 ticks, so
	 * the flash lasts 24 ticks.
	 */
	private static void updateFallingItems() {
		for (int i = 0; i < flyingGoalTiles.length; i++) {
			if (flyingGoalTiles[i][0] != 0) {
				flyingGoalTiles[i][3] -= GameUtil.fraction(flyingGoalTiles[i][3], 2);
				if (flyingGoalTiles[i][3] > -GameUtil.minDelta
						&& flyingGoalTiles[i][3] < GameUtil.minDelta)
					flyingGoalTiles[i][3] = 0;
				flyingGoalTiles[i][4] -= GameUtil.fraction(flyingGoalTiles[i][4], 2);
				if (flyingGoalTiles[i][4] > -GameUtil.minDelta
						&& flyingGoalTiles[i][4] < GameUtil.minDelta)
					flyingGoalTiles[i][4] = 0;
				if (flyingGoalTiles[i][3] == 0 && flyingGoalTiles[i][4] == 0) {
					playSoundIfEnabled(5);
					flyingGoalTiles[i][0] = 0;
					++goalsCollected;
					--goalsInPlay;
					goalMeterFlash = 8;
				}
			}
		}
	}

	/**
	 * With hintRequested, the message shows only while currentPoints is below hintCost. Otherwise it
	 * shows once, the first settled tick on which the cost is reached; hintNoticeSeen blocks repeats.
	 */
	private static void showHintMessage(boolean hintRequested) {
		if (hintRequested) {
			if (currentPoints >= hintCost)
				return;
		} else {
			if (levelEnded)
				return;
			if (boardMoving)
				return;
			if (hintNoticeSeen)
				return;
			if (currentPoints < hintCost)
				return;
			hintNoticeSeen = true;
		}
		hintMessageOpen = true;
		lastFrameTime = 0L;
		byte prevState = gameState;
		gameState = 11;
		int w = boardPixelWidth - cellWidth;
		int x = originX + ((boardPixelWidth - w) >> 1);
		int h = boardPixelHeight - cellHeight;
		int y = originY + ((boardPixelHeight - h) >> 1);
		if (panelImage != null) {
			w = panelWidth;
			h = panelHeight;
			x = (screenWidth - w) >> 1;
			y = (screenHeight - h) >> 1;
		}
		deadline = System.currentTimeMillis() + delayMillis;
		String tips;
		if (hintRequested) {
			tips = new StringBuffer().append(labels[13][0])
					.append(hintCost).append(labels[13][1]).toString();
		} else {
			tips = new StringBuffer()
					.append(labels[13][2]).append("\r\n")
					.append(labels[13][3]).toString();
			if (touchEnabled)
				tips = new StringBuffer().append(tips)
						.append(labels[13][5]).toString();
			else
				tips = new StringBuffer().append(tips)
						.append(labels[13][4]).toString();
		}
		GameUtil.showMessage(tips, x, y, w, h, true, true, true, 256, false, true);
		GameUtil.waitForMessage();
		GameUtil.resetInput();
		hintMessageOpen = false;
		gameState = prevState;
	}

	private static void updateTimers() {
		if (levelEnded)
			return;
		// When time is at or under the limit, the warning sound fires whenever timeRemaining has
		// moved more than 1000 from the last beep. clockWarnTick runs 0..20, and clockWarnTick / 4 gives
		// 0..5. Phase 0 shows sprite 5, and phases 1..5 show sprites 110..114.
		if (timeRemaining <= lowTimeThreshold && spriteImages[iconIndices[110]] != null) {
			if (GameUtil.abs((int) (timeRemaining - lastBeepTimeRemaining)) > 1000) {
				lastBeepTimeRemaining = timeRemaining;
				playSoundIfEnabled(1);
			}
			++clockWarnTick;
			if (clockWarnTick > 20)
				clockWarnTick = 0;
			final int phase = clockWarnTick / 4;
			if (phase == 0) {
				clockSprite = 5;
			} else {
				clockSprite = 110 + phase - 1;
			}
		} else {
			clockWarnTick = 0;
			clockSprite = 5;
		}
		updateHighlight();
	}

	private static void advanceFrame() {
		++iskruCell;
		if (iskruCell >= iskruCellCount)
			iskruCell = 0;
	}

	/**
	 * Progress is scaled to boxWidth. For example, 15 credits of a 60 goal with boxWidth 100
	 * gives 25. Once the bar is full, it is no longer recomputed.
	 */
	private static void updateBar() {
		if (meterFill == boxWidth)
			return;
		meterFill = goalsCollected * boxWidth / levelGoals[currentLevel];
		if (meterFill > boxWidth)
			meterFill = boxWidth;
	}

	/**
	 * Alpha rises by 25 per tick to 255, then falls by 25 until it would go below 0. Going down it
	 * runs 255, 230, ..., 5, then clamps to 0 and the fade ends. While this returns true, update
	 * skips the rest of the frame.
	 */
	private static boolean updateFade() {
		if (highlight) {
			if (highlightDirection > 0) {
				highlightAlpha += 25;
				if (highlightAlpha >= 255) {
					highlightAlpha = 255;
					highlightDirection = -1;
				}
			}
			if (highlightDirection < 0) {
				highlightAlpha -= 25;
				if (highlightAlpha < 0) {
					highlightAlpha = 0;
					highlight = false;
				}
			}
		}
		return highlight;
	}


   private static void startEffect(int index, boolean useDefault) {
      // Nothing plays while hidden, while hideCount is non-zero, or without soundEnabled.
      if (!hidden && hideCount == 0) {
         if (soundEnabled) {
            // The index fallback below is tried only when no player exists yet.
            if (GameController.player == null) {
               showLoadingMessage();
               // fall back to the base entry when the shifted one is missing
               if (GameController.sounds != null && index >= 8 && GameController.sounds[index] == null) {
                  index -= 8;
               }

               GameController.init(NET_Lizard.instance);
            }

            // useDefault replaces index, including any fallback, with soundIndexLimit.
            if (useDefault) {
               index = soundIndexLimit;
            }

            GameController.play(index);
         }

      }
   }

   private static void playMusic(int musicIndex) {
      if (!hidden && hideCount == 0) {
         if (!soundEnabled) {
            return;
         }

         // The player is created and sounds loaded on demand before musicIndex is played looped.
         if (GameController.player == null) {
            GameController.init(NET_Lizard.instance);
            if (GameController.sounds == null) {
               GameController.loadSounds();
            }
         }

         GameController.playLooped(musicIndex);
      }

   }

   public final void pointerDragged(int x, int y) {
      if (!overlayTakesTap(false)) {
         onPointerDrag(x, y);
      }
   }

   // As with keys, the purchase screen and then the alert layer take a tap first: while one is
   // shown the game gets none of it, and the release closes it.
   private static boolean overlayTakesTap(boolean released) {
      return SoundPlayer.handleTap(released) || Alerts.handleTap(released);
   }

   private static void onPointerDrag(int x, int y) {
      // Drag sets only the last flag. Press and release set the first and second flag.
      handleTouch(x, y, false, false, true);
   }

   public final void pointerPressed(int x, int y) {
      if (!overlayTakesTap(false)) {
         onPointerDown(x, y);
      }
   }

   private static void onPointerDown(int x, int y) {
      handleTouch(x, y, true, false, false);
   }

   public final void pointerReleased(int x, int y) {
      if (!overlayTakesTap(true)) {
         onPointerUp(x, y);
      }
   }

   private static void onPointerUp(int x, int y) {
      handleTouch(x, y, false, true, false);
   }

   private static void resetState(boolean keepIntro) {
      // gridInBackImage is reset only when keepIntro is false.
      if (!keepIntro) {
         gridInBackImage = false;
      }

      readoutBlinkCount = 9;
      goalMeterFlash = 0;
      effects = null;
      flashCounter = 10;
      boardDroppingIn = true;
      if (flashEnabled) {
         highlight = true;
      } else {
         highlight = false;
      }

      highlightDirection = 1;
      highlightAlpha = 0;
      itemAnimStep = 0;
      isOverlayShown = false;
      hintShown = false;
      placedCount = 0;
      strikingTotemId = 0;
      hasFlashTiles = false;
      // These values survive while keepProgress is set, which restartLevel uses.
      if (!keepProgress) {
         currentPoints = 0;
         meterFill = 0;
         timeRemaining = 0L;
         lastFrameTime = 0L;
         goalsCollected = 0;
      }

      goalsInPlay = 0;
      tileSelected = false;
      levelStarted = false;
      levelEnded = false;
      noMoves = false;
   }

   private static void resumeAfterHide() {
      if (hideCount >= 2) {
         // A hideCount of 2 or more is reset to 0. The host is resumed only when gameOver3 is set,
         // and exceptions from resume are ignored.
         hideCount = 0;
         try {
            if (gameOver3) {
               NET_Lizard.instance.resume();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   private static void restartLevel() {
      // frozen stays true for the whole rebuild and clears after finishRestart.
      frozen = true;
      // noMoves is copied into keepProgress before resetState clears it. When it was set,
      // currentPoints, meterFill, timeRemaining, lastFrameTime and goalsCollected survive the restart.
      // keepProgress is cleared again once the rebuild is done.
      keepProgress = noMoves;
      showLoadingMessage();
      resetState(true);
      layoutBoard();
      layoutPanels();
      scatterTiles();
      setupLevel();
      finishRestart();
      keepProgress = false;
      frozen = false;
   }

   private static boolean readRecord(byte type) {
      boolean loaded = false;
      switch(type) {
      case 0:
         // These all-false arrays are the defaults when no option record exists. dirtyRows is sized
         // by unitCount, so that must be set first.
         tipShown = new boolean[6];
         dirtyRows = new boolean[unitCount];
         if (GameUtil.openRecord("NLJEW2_opt", optionsRecordSize)) {
            // fields are read back in the reverse order of writeRecord
            hintNoticeSeen = GameUtil.readBoolean();
            goalsIntroduced = GameUtil.readBoolean();
            unlockedLevelCount = GameUtil.readInt(1);
            dirtyRows = GameUtil.readBooleans(unitCount);
            tutorialSeen = GameUtil.readBoolean();
            tipShown = GameUtil.readBooleans(6);
            touchEnabled = GameUtil.readBoolean();
            soundVolume = GameUtil.readInt(1);
            vibrateFlag = GameUtil.readBoolean();
            quietMode = GameUtil.readBoolean();
            foundCount = GameUtil.readInt(1);
            bgTypes = GameUtil.readInts(10);
            GameUtil.closeRecord();
            loaded = true;
         } else {
            // no saved options yet: use defaults and store them
            bgScanEnabled = true;
            if (vibrationSupported) {
               vibrateFlag = true;
            } else {
               vibrateFlag = false;
            }

            quietMode = false;
            soundVolume = GameController.defaultVolume;
            touchEnabled = false;
            bgTypes = new int[10];
            // loaded stays false here even though defaults are saved. unlockedLevelCount, tutorialSeen,
            // dirtyRows, goalsIntroduced and hintNoticeSeen are written with whatever values they hold.
            writeRecord((byte)0);
         }
         break;
      case 1:
         // The best scores that saveRecords wrote, read back in the reverse order; the result is
         // true either way.
         if (GameUtil.openRecord("NLJEW2_rec", (levelTableSize << 1) + 4)) {
            bestScore = (int)GameUtil.readLong(0L);
            levelRecords = GameUtil.readInts(levelTableSize);
            GameUtil.closeRecord();
         }

         loaded = true;
         break;
      case 2:
      case 4:
      case 5:
      default:
         break;
      case 3:
         // With no continuation record this returns false and leaves timeRemaining, goalsCollected,
         // currentLevel and currentPoints unchanged.
         if (GameUtil.recordExists("NLJEW2_con")) {
            GameUtil.openRecord("NLJEW2_con", continueRecordSize);
            timeRemaining = GameUtil.readLong(1L);
            goalsCollected = GameUtil.readInt(1);
            currentLevel = GameUtil.readInt(1);
            currentPoints = GameUtil.readInt(1);
            GameUtil.closeRecord();
            loaded = true;
         }
      }

      return loaded;
   }

   static void writeRecord(byte type) {
      switch(type) {
      case 0:
         GameUtil.startRecord(optionsRecordSize);
         // Each write has a matching read in readRecord case 0 in the opposite order; changing one
         // side alone misreads every field after it.
         GameUtil.writeData(GameUtil.intsToBytes(bgTypes));
         GameUtil.writeData(GameUtil.intToBytes(foundCount));
         GameUtil.writeData(GameUtil.booleanToBytes(quietMode));
         GameUtil.writeData(GameUtil.booleanToBytes(vibrateFlag));
         GameUtil.writeData(GameUtil.intToBytes(soundVolume));
         GameUtil.writeData(GameUtil.booleanToBytes(touchEnabled));
         GameUtil.writeData(GameUtil.booleansToBytes(tipShown));
         GameUtil.writeData(GameUtil.booleanToBytes(tutorialSeen));
         GameUtil.writeData(GameUtil.booleansToBytes(dirtyRows));
         GameUtil.writeData(GameUtil.intToBytes(unlockedLevelCount));
         GameUtil.writeData(GameUtil.booleanToBytes(goalsIntroduced));
         GameUtil.writeData(GameUtil.booleanToBytes(hintNoticeSeen));
         GameUtil.saveRecord("NLJEW2_opt");
         GameUtil.closeRecord();
         break;
      case 1:
         GameUtil.clearRecord("NLJEW2_rec");
         break;
      case 2:
      case 4:
      default:
         break;
      case 3:
         GameUtil.startRecord(continueRecordSize);
         // These four writes must mirror the reads in readRecord case 3, which take timeRemaining,
         // goalsCollected, currentLevel, currentPoints. A new field has to go at the matching end of both
         // methods, or every later value shifts.
         GameUtil.writeData(GameUtil.intToBytes(currentPoints));
         GameUtil.writeData(GameUtil.intToBytes(currentLevel));
         GameUtil.writeData(GameUtil.intToBytes(goalsCollected));
         GameUtil.writeData(GameUtil.longToBytes(timeRemaining));
         GameUtil.saveRecord("NLJEW2_con");
         GameUtil.closeRecord();
      }

   }

   private final boolean drawRotateWarning(Graphics g, int color, TextRenderer font) {
      int width = this.getWidth();
      int height = this.getHeight();
      boolean rotated;
      // the canvas is turned relative to the layout size
      if (Math.abs(getViewWidth() - height) < Math.abs(getViewWidth() - width) && Math.abs(getViewHeight() - width) < Math.abs(getViewHeight() - height)) {
         rotated = true;
      } else {
         rotated = false;
      }

      if (!rotated) {
         return false;
      }

      int viewWidth = getViewWidth();
      int viewHeight = getViewHeight();
      if (this.buttonLabels == null || this.buttonLabels.length <= 0) {
         try {
            // viewWidth * 3 >> 2 is three quarters of the width, e.g. 240 gives 180. The localised
            // text is tried first; the English text is used only if it fails or yields no lines.
            this.buttonLabels = GameUtil.resources.wrapText(GameUtil.resources.getString("rot_scr_err"), font, viewWidth * 3 >> 2, true);
         } catch (Exception e) {
            ;
         }
      }

      if (this.buttonLabels == null || this.buttonLabels.length <= 0) {
         try {
            this.buttonLabels = GameUtil.resources.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, viewWidth * 3 >> 2, true);
         } catch (Exception e) {
            ;
         }
      }

      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(color);
      g.fillRect(0, 0, viewWidth, viewHeight);
      if (this.buttonLabels != null) {
         int lineStep = font.getHeight() * 2;
         // Shift binds looser than subtraction, so this halves the free height. The block counts
         // the last line only down to its baseline. Font height 10, descent 2 and three lines give
         // 20 * 3 - (20 - 8) = 48; on a 320-pixel view y = 136.
         int y = viewHeight - (lineStep * this.buttonLabels.length - (lineStep - (font.getHeight() - font.descent))) >> 1;

         for(int line = 0; line < this.buttonLabels.length; ++line) {
            int x = viewWidth - font.stringWidth(this.buttonLabels[line]) >> 1;
            font.drawString(g, this.buttonLabels[line], x, y, Graphics.TOP | Graphics.LEFT);
            y += lineStep;
         }

         return true;
      }

      // Returns true whenever rotated, even with no text, because the screen was already filled.
      return true;
   }

   public final void run() {
      this.isDestroyed = false;
      exitRequested = false;
      this.initScreen();
      SoundPlayer.init(this, GameUtil.fonts[0]);
      hasHelp = SoundPlayer.checkEnabled(hasHelp);
      if (SoundPlayer.shouldExit()) {
         NET_Lizard.quit();
      } else {
         // siteUrl tries SiteURL, then MIDlet-Info-URL, and stays null if neither is set.
         // Exceptions from getAppProperty are ignored.
         if (siteUrl == null) {
            try {
               siteUrl = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {
               ;
            }
         }

         if (siteUrl == null) {
            try {
               siteUrl = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {
               ;
            }
         }

         Alerts.init(this, GameUtil.fonts[0]);
         this.loadSplashImage();
         if (!exitRequested) {
            this.checkPointerSupport();
            if (this.showLogoScreen()) {
               this.runTitlePrompt();
            }

            if (soundAvailable) {
               this.runSoundPrompt();
            }

            startScreenImage = null;
            bottomOverlay = null;
            showLoadingMessage();
            gameOver3 = true;

            // Each pass shows the start sequence when gameOver3 is set, or the dialog when
            // pauseMenuOpen is set. Frames then run in state 2 until inPlay drops.
            while(!exitRequested) {
               if (gameOver3) {
                  gameState = 1;
                  releaseResources();
                  updateTileImages(1, true);
                  this.runStartSequence();
               } else if (pauseMenuOpen) {
                  gameState = 1;
                  runDialogLoop();
               }

               gameState = 2;

               while(inPlay) {
                  // An interruption while hasHelp is set drops input and returns to the start
                  // sequence.
                  if (hasHelp && SoundPlayer.isInterrupted(gameOver3)) {
                     clearFrameFlags();
                     lastKey = 0;
                     inPlay = false;
                     gameOver3 = true;
                     break;
                  }

                  // While suspended only repaints happen; input and update are skipped.
                  if (SoundPlayer.isSuspended()) {
                     this.repaint();
                     this.serviceRepaints();

                     try {
                        Thread.sleep(7L);
                     } catch (Exception e) {
                        ;
                     }
                  } else {
                     frameStartTime = System.currentTimeMillis();
                     this.handleKey();
                     // lastKey is cleared once handleKey has seen a release, so a released
                     // key acts only once.
                     if (keyReleasedFlag) {
                        lastKey = 0;
                        keyReleasedFlag = false;
                     }

                     if (!inPlay) {
                        break;
                     }

                     if (!SoundPlayer.isBusy()) {
                        update();
                        updateEndTime = System.currentTimeMillis();
                        // updateMillis holds the update time, renderMillis the render time and frameMillis
                        // their sum, all in milliseconds.
                        updateMillis = updateEndTime - frameStartTime;
                        this.refreshScreen();
                        renderEndTime = System.currentTimeMillis();
                        renderMillis = renderEndTime - updateEndTime;
                        frameMillis = renderEndTime - frameStartTime;

                        try {
                           // This 7 ms sleep comes after frameMillis was measured, so a frame takes
                           // at least frameDelay + 7 ms. With frameDelay 40 and 25 ms of work it
                           // sleeps 7 ms, then 15 ms more.
                           Thread.sleep(7L);
                        } catch (Exception e) {
                           ;
                        }

                        // keep at least frameDelay per frame
                        if (frameMillis < frameDelay) {
                           try {
                              Thread.sleep(frameDelay - frameMillis);
                           } catch (Exception e) {
                              ;
                           }

                           frameMillis = frameDelay;
                        }
                     }
                  }
               }
            }

            // The engine is paused before the application quits.
            pauseEngine();
            NET_Lizard.quit();
         }
      }
   }

   private static void runDialogLoop() {
      pauseMenuOpen = true;
      // Row 1 gets soundVolume / 10, e.g. 73 gives 7, or 0 without credits. Row 18, the
      // vibration row, gets the inverse of vibrateFlag, as the main menu's row 9 does.
      pauseMenuData[1][2] = (byte)(soundEnabled ? soundVolume / 10 : 0);
      pauseMenuData[18][2] = (byte)(vibrateFlag ? 0 : 1);
      if (levelStarted) {
         pauseMenuData[0] = removeMenuItem(pauseMenuData[0], 2);
      } else {
         pauseMenuData[0] = insertByte(pauseMenuData[0], 2, new int[]{-1});
      }

      if (!soundAvailable) {
         pauseMenuData[13] = removeMenuItem(pauseMenuData[13], 1);
      }

      if (!vibrationSupported) {
         pauseMenuData[13] = removeMenuItem(pauseMenuData[13], 18);
      }

      // Entry 14 is always removed from row 0, whatever the state.
      pauseMenuData[0] = removeMenuItem(pauseMenuData[0], 14);
      if (layoutMode == 3) {
         loadPanelImage(false, false, 0, 0);
      }

      int lineHeight = GameUtil.fonts[0].getHeight();
      int itemHeight = bannerImage != null ? bannerImage.getHeight() : lineHeight + lineHeight;
      int itemOffset = 0;
      if (touchEnabled) {
         itemOffset = lineHeight - (lineHeight >> 2);
      }

      int menuWidth;
      // The width is menuItemMaxWidth plus menuPadding on each side, clamped to between screenCenterX and
      // screenWidth, then centred on screenCenterX.
      if ((menuWidth = menuItemMaxWidth + (menuPadding << 1)) > screenWidth) {
         menuWidth = screenWidth;
      } else if (menuWidth < screenCenterX) {
         menuWidth = screenCenterX;
      }

      int menuX = screenCenterX - (menuWidth >> 1);
      int pauseBoxHeight = screenCenterY + (screenHeight >> 3);
      // Centres the box in the height above the footer, e.g. (320 - 200 - 20) >> 1 = 50.
      int menuY = screenHeight - pauseBoxHeight - footerHeight >> 1;
      if (panelImage != null) {
         pauseBoxHeight = panelHeight;
         menuY = screenHeight - pauseBoxHeight >> 1;
      }

      GameUtil.openMenu(pauseMenuData, labels[2], menuX, menuY, menuWidth, pauseBoxHeight, itemHeight, itemOffset, true);
      boolean repeat = true;

      while(repeat) {
         byte action = GameUtil.pollMenuAction();
         // repeat is cleared before the switch and nothing sets it again, so this loop runs
         // exactly once. The continue in cases 3 to 5 leaves it without reaching inPlay =
         // true below; case 3 sets that itself.
         repeat = false;
         switch(action) {
         case 3:
            inPlay = true;
            restartLevel();
            continue;
         case 4:
            showLoadingMessage();
            gameOver3 = true;
            inPlay = false;
            // Returning to the menu saves the continuation record. Exiting in case 5 saves options
            // as well.
            writeRecord((byte)3);
            releaseResources();
            continue;
         case 5:
            showLoadingMessage();
            inPlay = false;
            exitRequested = true;
            writeRecord((byte)3);
            writeRecord((byte)0);
            releaseResources();
            continue;
         case 15:
            tutorialPending = true;
            break;
         default:
            break;
         }

         // Any action other than 3, 4 or 5, including 15, resumes play.
         inPlay = true;
      }

      scrollDir = -1;
      totemSlideDir = -1;
      GameUtil.closeMenu();
      pauseMenuOpen = false;
      if (layoutMode == 3) {
         loadPanelImage(false, false, 0, 0);
      }

      lastKey = 0;
   }

   private static void openOptions() {
      optionsOpen = true;
      gameState = 11;
      loadListImages();
      int gap;
      // gap is a quarter of footerHeight, at least 2.
      if ((gap = footerHeight >> 2) < 2) {
         gap = 2;
      }

      int listWidth = screenWidth;
      int listTopY = GameUtil.fonts[fontIndex].getHeight() << 1;
      if (buttonImages != null && buttonImages[1] != null) {
         listTopY = buttonImages[1].getHeight() + gap;
      }

      int listHeight = screenHeight - listTopY - footerHeight - gap;
      loadPanelImage(true, true, listWidth, listHeight);
      GameUtil.openList(GameUtil.toListItems(optionsListFile), 0, listTopY, listWidth, listHeight, true, false, true, 256, true, false);
      GameUtil.runList();
      // These flags are only set here, never cleared.
      if (GameUtil.cheatFlags[0]) {
         allLevelsOpen = true;
      }

      if (GameUtil.cheatFlags[1]) {
         debugLog = true;
      }

      if (GameUtil.cheatFlags[2]) {
         debugEnabled = true;
      }

      GameUtil.closeList();
      listImage = null;
      buttonImages = null;
      loadPanelImage(false, false, 0, 0);
      gameState = 1;
      optionsOpen = false;
   }

   private void runResultLoop() {
      failMessageShown = true;
      int boxWidth;
      // The box takes the shorter screen side, or panelWidth when a panel image is loaded. The
      // text sits one line height inside it on each side.
      if ((boxWidth = screenWidth) > screenHeight) {
         boxWidth = screenHeight;
      }

      if (panelImage != null) {
         boxWidth = panelWidth;
      }

      GameUtil.boxWidth = boxWidth;
      int lineHeight = GameUtil.fonts[textFontIndex].getHeight();
      GameUtil.textWidth = boxWidth - (lineHeight << 1);
      GameUtil.messageShown = true;
      GameUtil.lines = GameUtil.resources.wrapText(labels[5][1] + labels[5][4] + labels[5][3], GameUtil.fonts[textFontIndex], GameUtil.textWidth, true);
      GameUtil.measureMessage();
      GameUtil.textHeight = GameUtil.measuredHeight;
      GameUtil.boxHeight = GameUtil.textHeight + (lineHeight << 1);
      // Shift binds looser than subtraction, so the text is centred on screen.
      GameUtil.textX = screenWidth - GameUtil.textWidth >> 1;
      GameUtil.textY = screenHeight - GameUtil.textHeight >> 1;
      GameUtil.boxX = GameUtil.textX - lineHeight;
      GameUtil.boxY = GameUtil.textY - lineHeight;
      clearFrameFlags();
      lastKey = 0;

      // wait until the message is confirmed
      while(failMessageShown) {
         try {
            this.refreshScreen();
            switch(lastKey) {
            // -5 and -6 are device key codes also taken as confirmation.
            case -6:
            case -5:
            case KEY_NUM5:
               failMessageShown = false;
               lastKey = 0;
               break;
            default:
               break;
            }

            Thread.sleep(50L);
         } catch (Exception e) {
            ;
         }
      }

   }

   private void runTierScreen() {
      showLoadingMessage();
      int nextLevel;
      // nextLevel is clamped to the last table entry, and unlockedLevelCount only grows, to at most
      // levelTableSize. The options record is saved before the screen is built.
      if ((nextLevel = currentLevel + 1) >= levelTableSize) {
         nextLevel = levelTableSize - 1;
      }

      if (unlockedLevelCount <= nextLevel) {
         unlockedLevelCount = nextLevel + 1;
      }

      writeRecord((byte)0);
      // gameState is restored to this value after the loop leaves state 10.
      byte previousState = gameState;
      releaseResources();
      panelImage = null;
      bannerImage = null;
      cufruImage = null;
      cursorImages = null;
      releaseMenuImages();
      updateTileImages(10, true);
      loadFontImage();
      loadNumberImages();
      setupLevelScreen();
      loadInterfaceImages(pickerPage);
      loadPanelImage(true, false, 0, 0);
      loadShImages();
      loadSelStars();
      loadCoinImage();
      computeCursorY();
      loadStarImages();
      loadSelectorFrames();
      countdownSteps = 0;
      gameState = 10;
      int step;
      // step is a sixteenth of the screen height, at least 1; 320 gives 20.
      if ((step = screenHeight >> 4) < 1) {
         step = 1;
      }

      deadline = System.currentTimeMillis() + delayMillis;
      lastKey = 0;

      while(gameState == 10) {
         try {
            ++smallStarFrameTick;
            // smallStarFrame advances every second tick and wraps to 0.
            if (smallStarFrameTick >= 2) {
               smallStarFrameTick = 0;
               ++smallStarFrame;
               if (smallStarFrame >= smallStarImages.length) {
                  smallStarFrame = 0;
               }
            }

            advanceAnimFrame();
            updateHighlight();
            if (!messagePanelShown && !statsPanelShown) {
               if (headerOffset > 0) {
                  --headerOffset;
                  if (tierDropHeight <= 0) {
                     mediumBuzzPending = true;
                  }
               }

               if (tierDropHeight > 0) {
                  tierDropHeight -= step;
                  if (tierDropHeight <= 0) {
                     playSoundIfEnabled(4);
                     tierDropHeight = 0;
                     animFrame = 0;
                     if (headerImages != null && headerImages[0] != null && headerImages[1] != null && headerImages[0].getHeight() + headerImages[1].getHeight() > screenHeight) {
                        headerOffset = headerImages[0].getHeight() + headerImages[1].getHeight() - screenHeight;
                        // The header overflow is capped at 3 steps.
                        if (headerOffset > 3) {
                           headerOffset = 3;
                        }
                     }
                  }
               } else if (pileRiseOffset > 0) {
                  --pileRiseOffset;
               } else {
                  int level = currentChapter();
                  if (currentTier >= levelSizes[level] - 1) {
                     if (tierFlashPulsing) {
                        // pulse the flash alpha up and down tierFlashPulses times
                        if (tierFlashDirection < 0) {
                           // With steps of 50, a rise takes six ticks (250, then 300 clamped to
                           // 255) and a fall takes six (5, then -45 clamped to 0). tierFlashPulses counts
                           // the pulses still to go.
                           tierFlashAlpha -= 50;
                           if (tierFlashAlpha < 0) {
                              tierFlashAlpha = 0;
                              --tierFlashPulses;
                              if (tierFlashPulses > 0) {
                                 tierFlashDirection = 1;
                              } else {
                                 tierFlashDirection = 0;
                                 tierFlashPulsing = false;
                              }
                           }
                        }

                        if (tierFlashDirection > 0) {
                           tierFlashAlpha += 50;
                           if (tierFlashAlpha > 255) {
                              tierFlashAlpha = 255;
                              tierFlashDirection = -1;
                           }
                        }
                     } else {
                        if (newRound) {
                           blinkCounter = 8;
                           newRound = false;
                        }

                        // pileBlinkDelay climbs to 3 and stays there, then blinkCounter drops by one
                        // per tick: 8 ticks after a new round.
                        if (blinkCounter > 0) {
                           ++pileBlinkDelay;
                           if (pileBlinkDelay >= 3) {
                              pileBlinkDelay = 3;
                              --blinkCounter;
                           }
                        }
                     }
                  }
               }
            }

            if (sliding) {
               if (slideOffset > 0) {
                  int scrollAmount;
                  if ((scrollAmount = screenHeight >> 4) < 1) {
                     scrollAmount = 1;
                  }

                  slideOffset -= scrollAmount;
               } else if (statsPanelShown) {
                  sliding = false;
                  statsPanelShown = false;
                  messagePanelShown = true;
                  panelCenterY = screenCenterY;
                  slideOffset = 0;
                  slideDir = 0;
                  // The confirmation delay starts again when the transition ends.
                  deadline = System.currentTimeMillis() + delayMillis;
                  loadPanelImage(false, false, 0, 0);
               } else {
                  sliding = false;
                  messagePanelShown = false;
               }
            }

            this.refreshScreen();
            switch(lastKey) {
            case -6:
            case -5:
            case KEY_NUM5:
               // ignore confirmation until the delay has passed
               if (deadline > System.currentTimeMillis()) {
                  lastKey = 0;
                  break;
               }

               // A press with no transition closed or pending ends the loop with state 0.
               // Otherwise it starts the scroll once, since sliding blocks a second start.
               if (!messagePanelShown && !statsPanelShown) {
                  gameState = 0;
               } else {
                  if (!sliding) {
                     sliding = true;
                     slideOffset = slideDistance;
                     // slideDir picks a random direction, -1 or 1, and panelCenterY starts slideDistance
                     // below or above screenCenterY to match.
                     slideDir = GameUtil.randomRange(0, 1) == 0 ? -1 : 1;
                     if (slideDir < 0) {
                        panelCenterY = screenCenterY + slideDistance;
                     } else {
                        panelCenterY = screenCenterY - slideDistance;
                     }
                  }

                  shortBuzzPending = true;
               }

               lastKey = 0;
               autoPlayLoop = false;
               break;
            case KEY_NUM1:
               // KEY_NUM1 and KEY_NUM3 change currentLevel only when debugEnabled is set, which
               // openOptions does.
               if (debugEnabled) {
                  --currentLevel;
                  if (currentLevel < 0) {
                     currentLevel = 0;
                  }

                  gameState = 0;
                  autoPlayLoop = true;
               }

               lastKey = 0;
               break;
            case KEY_NUM3:
               if (debugEnabled) {
                  ++currentLevel;
                  gameState = 0;
                  autoPlayLoop = true;
               }

               lastKey = 0;
               break;
            default:
               break;
            }

            // Exceptions, including interruptions, are swallowed so polling continues every 50 ms.
            Thread.sleep(50L);
         } catch (Exception e) {
            ;
         }
      }

      // Level images are dropped so they can be collected before the next screen loads.
      headerImages = null;
      tierImages = null;
      frontImages = null;
      backImages = null;
      overlayImages = null;
      smallStarImages = null;
      animImage = null;
      bigStarImages = null;
      gameState = previousState;
   }

   private final void fadeStep(int step) {
      if (flashEnabled) {
         // A positive step fades fadeAlpha down from 255 and a negative one up from 0. The loop ends
         // only once fadeAlpha leaves 0..255, so step must not be zero. With 51 it draws 204, 153,
         // 102, 51, 0 and -51: six ticks.
         if (step > 0) {
            fadeAlpha = 255;
         } else {
            fadeAlpha = 0;
         }

         while(fadeAlpha >= 0 && fadeAlpha <= 255) {
            currentTime = System.currentTimeMillis();
            fadeAlpha -= step;
            this.refreshScreen();
            long now;
            // hold each fade step for at least 50 ms
            if ((now = System.currentTimeMillis()) - currentTime < 50L) {
               try {
                  Thread.sleep(50L - (now - currentTime));
               } catch (Exception e) {
                  ;
               }
            }
         }

      }
   }

    /**
     * Loads the menu assets behind a progress bar, fills in current settings, edits the menu lists
     * to match saved progress and features, then runs the main menu until an action leaves it.
     */
    private void runStartSequence() {
        gameOver3 = true;
        SoundPlayer.setActive(gameOver3);

        lastKey = 0;
        clearFrameFlags();
        releaseResources();

        levelLocked = true;
        gameState = 5;

        // Each advanceLoading call below moves the bar one step; there are eight steps to match
        // the count given here.
        GameUtil.startLoading(8, 0, messageBottomY, screenWidth, 2, labels[0][6]);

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
        loadShadow();

        GameUtil.advanceLoading(1);

        gameState = 1;
        GameUtil.finishLoading();

        levelLocked = false;

        // Current option values shown in the settings menu
        hudData[8][2] = (byte) (soundEnabled ? soundVolume / 10 : 0);
        hudData[9][2] = (byte) (vibrateFlag ? 0 : 1);
        hudData[33][2] = (byte) (quietMode ? 1 : 0);
        hudData[37][2] = (byte) (touchEnabled ? 0 : 1);

        if (!soundAvailable)
            hudData[1] = removeMenuItem(hudData[1], 8);
        if (!vibrationSupported)
            hudData[1] = removeMenuItem(hudData[1], 9);

        // Without support, quiet mode is also forced off, so playSoundIfEnabled does not keep
        // muting sounds.
        if (!hasMmTracks) {
            quietMode = false;
            hudData[1] = removeMenuItem(hudData[1], 33);
        }
        if (hasHelp) {
            int[] mainPredecessors = new int[2];
            mainPredecessors[0] = 18;
            mainPredecessors[1] = 43;
            hudData[0] = insertByte(hudData[0], 27, mainPredecessors);
        } else
            hudData[0] = removeMenuItem(hudData[0], 27);

        if (siteUrl != null) {
            int[] mainPredecessors = new int[3];
            mainPredecessors[0] = 18;
            mainPredecessors[1] = 43;
            mainPredecessors[2] = 27;
            hudData[0] = insertByte(hudData[0], 28, mainPredecessors);
        }

        // Progress counts as existing when the NLJEW2_con record is stored or unlockedLevelCount is above 1;
        // then entry 11 (Continue) appears above entry 18 (New game), which asks first.
        boolean hasProgress = false;
        if (GameUtil.recordExists("NLJEW2_con") || unlockedLevelCount > 1)
            hasProgress = true;

        if (hasProgress) {
            int[] mainPredecessors = new int[1];
            mainPredecessors[0] = -1;
            hudData[0] = insertByte(hudData[0], 11, mainPredecessors);

            int[] settingsPredecessors = new int[4];
            settingsPredecessors[0] = 8;
            settingsPredecessors[1] = 33;
            settingsPredecessors[2] = 9;
            settingsPredecessors[3] = 21;
            // With progress present, the second list gets entry 25, which case 22 removes again.
            hudData[1] = insertByte(hudData[1], 25, settingsPredecessors);
        } else {
            int[] mainPredecessors = new int[1];
            mainPredecessors[0] = -1;
            hudData[0] = insertByte(hudData[0], 18, mainPredecessors);
            
            hudData[0] = removeMenuItem(hudData[0], 11);
        }

        if (hasExtra) {
            int[] mainPredecessors = new int[6];
            mainPredecessors[0] = 11;
            mainPredecessors[1] = 18;
            mainPredecessors[2] = 43;
            mainPredecessors[3] = 27;
            mainPredecessors[4] = 28;
            mainPredecessors[5] = 6;
            if (hasExtraAlt)
                hudData[0] = insertByte(hudData[0], 29, mainPredecessors);
            else
                hudData[0] = insertByte(hudData[0], 15, mainPredecessors);
        }

        int h = GameUtil.fonts[fontIndex].getHeight();
        int entryHeight = (bannerImage != null) ? bannerImage.getHeight() : (h + h);

        int entryGap = 0;
        if (touchEnabled) {
            // Three quarters of the font height, e.g. 16 gives 12; zero when extra items are off.
            entryGap = h - (h >> 2);
        }

        // Menu box is centred with a side margin of a sixth of the width. For a 240-wide screen: x
        // = 80 >> 1 = 40, menuBoxWidth = 160.
        int x = screenWidth / 3 >> 1;
        int menuBoxWidth = screenWidth - (x << 1);
        // Height leaves three footer heights free and centres the rest. For 320 high with footer
        // 20: menuBoxHeight = 260, y = 30. A panel image replaces this with its own height.
        int menuBoxHeight = screenHeight - (footerHeight << 1) - footerHeight;
        int y = screenHeight - menuBoxHeight >> 1;

        if (panelImage != null) {
            menuBoxHeight = panelHeight;
            y = screenHeight - menuBoxHeight >> 1;
        }

        // hudData must be fully edited before this call, since the menu is built from it.
        GameUtil.openMenu(hudData, labels[1], x, y, menuBoxWidth, menuBoxHeight, entryHeight, entryGap, false);

        // Stays in the menu until a handler clears gameOver3; unknown actions leave through the
        // default branch.
        while (gameOver3) {
            byte pickedAction = GameUtil.pollMenuAction();
            switch (pickedAction) {
                case 11: {
                        readRecord((byte) 3);

                        int slotInPage = currentLevel;
                        int continuedLevel = currentLevel;

                        // Split the level number into page and slot
                        for (int j = 0; j < levelSizes.length; j++) {
                            if (slotInPage >= levelSizes[j]) {
                                slotInPage -= levelSizes[j];
                            } else {
                                pickerPage = j;
                                pickerSlot = slotInPage;
                                break;
                            }
                        }

                        runLevelPicker();
                        if (!pickerCancelled) {
                            gameOver3 = false;
                            inPlay = true;
                            currentLevel = selectedLevelIndex();

                            // The flag passed on tells whether the player picked the same level
                            // they continued from.
                            if (currentLevel == continuedLevel)
                                loadLevel(true);
                            else
                                loadLevel(false);
                        }
                    }
                    break;

                case 12:
                    gameState = 11;
                    loadListImages();
                    int helpGap = footerHeight >> 2;
                    if (helpGap < 2)
                        helpGap = 2;

                    int helpWidth = screenWidth;
                    int helpTop = GameUtil.fonts[fontIndex].getHeight() << 1;

                    if (buttonImages != null && buttonImages[1] != null)
                        helpTop = buttonImages[1].getHeight() + helpGap;

                    int helpHeight = (screenHeight - helpTop - footerHeight) - helpGap;

                    loadPanelImage(true, true, helpWidth, helpHeight);

                    String helpName = "h";
                    if (touchEnabled)
                        helpName += "1";

                    GameUtil.openTextView(helpName, 0, helpTop, helpWidth, helpHeight, true, false, true, 256, true, false);

                    GameUtil.runTextView();
                    GameUtil.closeTextView();

                    listImage = null;
                    buttonImages = null;
                    loadPanelImage(false, false, 0, 0);
                    gameState = 1;

                    break;

                case 13:
                    openOptions();
                    break;

                case 14:
                    inPlay = false;
                    gameOver3 = false;
                    exitRequested = true;
                    writeRecord((byte) 0);
                    break;

                case 15:
                case 38:
                    showContentPage();
                    break;

                // Entry 18 starts from level 0. When progress exists confirmNewGame runs first,
                // and cancelling it clears retryRequested so nothing starts.
                case 18:
                    retryRequested = true;
                    if (GameUtil.recordExists("NLJEW2_con") || unlockedLevelCount > 1)
                        confirmNewGame();

                    if (retryRequested) {
                        gameOver3 = false;
                        inPlay = true;
                        currentLevel = 0;
                        loadLevel(false);
                    }
                    break;

                // Undoes the progress branch above: drops entry 25, makes sure entry 18 is there,
                // and rebuilds the menu on page 1 before resetAll.
                case 22:
                    showWaitFrame();
                    hudData[1] = removeMenuItem(hudData[1], 25);

                    int[] mainPredecessors = new int[1];
                    mainPredecessors[0] = -1;
                    hudData[0] = insertByte(hudData[0], 18, mainPredecessors);

                    GameUtil.menuPage = 1;
                    GameUtil.rebuildMenu();
                    resetAll();
                    break;

                case 27:
                    stopGame();
                    break;

                case 28:
                    openUrl();
                    break;

                case 29:
                    showPicturePage();
                    break;

                case 43:
                    runLevelPicker();
                    if (!pickerCancelled) {
                        gameOver3 = false;
                        inPlay = true;
                        loadLevel(false);
                    }
                    break;

                default:
                    inPlay = false;
                    gameOver3 = false;
                    break;
            }
        }

        GameUtil.closeMenu();
    }

    private void loadResources() {
        loadedCount = 0;

        try {
            logoImage = GameUtil.loadImage(GameUtil.decodeString(this.logoImageName));
        } catch (Exception e) {
        }

        int loadPauseTime = 4000;
        long startTime = System.currentTimeMillis();
        long currentTime;
        // Spreads the intro over about 4000 ms across screenWidth/4 frames. For a 240-wide screen:
        // 60 frames, 4000/60 = 66 ms each.
        int stepTime = loadPauseTime / ((screenWidth >> 2) - this.loadedCount);

        while (this.loadedCount < (screenWidth >> 2)) {
            runLoadStep(this.loadedCount);
            refreshScreen();
            try {
                Thread.sleep(7);
            } catch (Exception e) {
            }

            this.loadedCount++;
            currentTime = System.currentTimeMillis();

            // Sleeps only for the part of the frame budget not already spent drawing.
            if (currentTime - startTime < stepTime) {
                try {
                    Thread.sleep(stepTime - (currentTime - startTime));
                } catch (Exception e) {
                }
            }
            startTime = System.currentTimeMillis();
        }

        // Setting the count to the full width marks the intro as finished; the logo is then
        // dropped to free memory.
        this.loadedCount = (short) screenWidth;
        logoImage = null;
    }

    public final void refreshScreen() {
        updateVibration();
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
                    // The next start is the character after this attempt's first.
                    i -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Modal level picker: loops until a cancel or selection key, then restores the main menu
     * images. On return pickerCancelled is true when cancelled and false when a level was chosen.
     */
    private void runLevelPicker() {
        gameState = 6;
        clearFrameFlags();
        backgroundImage = null;
        loadInterfaceImages(pickerPage);
        loadPanelImage(false, false, 0, 0);
        layoutScreen();
        startFade(1);
        pageWidth = screenWidth;
        selectionBlink = 0;
        starTotal = sumStars();
        scoreTotal = sumLevelScores();
        prevStarTotal = starTotal;
        prevScoreTotal = scoreTotal;
        int selecting = 1;
        lastKey = 0;
        while (selecting != 0) {
            try {
                pulseTimer++;
                if (pulseTimer >= 3) {
                    pulseTimer = 0;
                    selectionBlink = selectionBlink == 0 ? 1 : 0;
                }
                if (scrollDistance > 0) {
                    int step;
                    if ((step = screenWidth >> 3) < 1) {
                        step = 1;
                    }
                    scrollDistance -= step;
                }
                blinkTimer++;
                if (blinkTimer >= 3) {
                    blinkTimer = 0;
                    if (arrowMargin == 0) {
                        arrowMargin = 2;
                    } else {
                        arrowMargin = 0;
                    }
                }
                refreshScreen();
                switch (lastKey) {
                    case -7:
                    case KEY_POUND:
                        pickerCancelled = true;
                        selecting = 0;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5:
                        {
                            if (scrollDistance > 0) {
                                lastKey = 0;
                                break;
                            }
                            int chosen = selectedLevelIndex();
                            // Locked level: only give feedback
                            if (chosen >= unlockedLevelCount && !allLevelsOpen) {
                                shortBuzzPending = true;
                                lastKey = 0;
                                break;
                            }
                            pickerCancelled = false;
                            selecting = 0;
                            lastKey = 0;
                            break;
                        }
                    case -4:
                    case KEY_NUM6:
                        if (scrollDistance > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Slots on a page form three rows: {0,1}, {2,3,4}, {5,6}. Moving right
                        // from the row's last slot (1, 4 or 6) turns to the next page and lands on
                        // that row's first slot (0, 2 or 5).
                        switch (pickerSlot) {
                            case 0:
                            case 2:
                            case 3:
                            case 5:
                                pickerSlot++;
                                break;
                            default:
                                pickerPage++;
                                // On the last page the page index is clamped and the slot stays
                                // where it was, so no scroll starts.
                                if (pickerPage >= levelSizes.length) {
                                    pickerPage = levelSizes.length - 1;
                                    break;
                                }
                                startFade(1);
                                loadInterfaceImages(pickerPage);
                                switch (pickerSlot) {
                                    case 1:
                                        pickerSlot = 0;
                                        break;
                                    case 4:
                                        pickerSlot = 2;
                                        break;
                                    case 6:
                                        pickerSlot = 5;
                                        break;
                                    default:
                                        break;
                                }
                                // Starts a slide across the full screen width; it shrinks by
                                // screenWidth/8 per frame (at least 1), so about eight frames.
                                // Keys are ignored until it reaches zero.
                                scrollDistance = pageWidth;
                                scrollDirection = -1;
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -3:
                    case KEY_NUM4:
                        if (scrollDistance > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Mirror of the right move: from a row's first slot (0, 2 or 5) it turns
                        // to the previous page and lands on that row's last slot (1, 4 or 6).
                        switch (pickerSlot) {
                            case 1:
                            case 3:
                            case 4:
                            case 6:
                                pickerSlot--;
                                break;
                            default:
                                pickerPage--;
                                if (pickerPage < 0) {
                                    pickerPage = 0;
                                    break;
                                }
                                startFade(1);
                                loadInterfaceImages(pickerPage);
                                switch (pickerSlot) {
                                    case 0:
                                        pickerSlot = 1;
                                        break;
                                    case 2:
                                        pickerSlot = 4;
                                        break;
                                    case 5:
                                        pickerSlot = 6;
                                        break;
                                    default:
                                        break;
                                }
                                scrollDistance = pageWidth;
                                scrollDirection = 1;
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -2:
                    case KEY_NUM8:
                        if (scrollDistance > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Down follows the row layout: 0→2, 1→3, 2→5, 3 and 4→6; the bottom row
                        // stays put.
                        switch (pickerSlot) {
                            case 0:
                                pickerSlot = 2;
                                break;
                            case 1:
                                pickerSlot = 3;
                                break;
                            case 2:
                                pickerSlot = 5;
                                break;
                            case 3:
                            case 4:
                                pickerSlot = 6;
                                break;
                            default:
                                break;
                        }
                        lastKey = 0;
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (scrollDistance > 0) {
                            lastKey = 0;
                            break;
                        }
                        // Up is the reverse of down: 2→0, 3 and 4→1, 5→2, 6→3; the top row stays
                        // put.
                        switch (pickerSlot) {
                            case 2:
                                pickerSlot = 0;
                                break;
                            case 3:
                            case 4:
                                pickerSlot = 1;
                                break;
                            case 5:
                                pickerSlot = 2;
                                break;
                            case 6:
                                pickerSlot = 3;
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
        headerImages = null;
        releaseMenuImages();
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
        sendDialogOpen = true;

        gameState = 11;

        // Default dialog leaves one "0" width of margin on each side and takes half the screen
        // height, centred; a panel image sets the size instead.
        int dialogX = GameUtil.fonts[0].stringWidth("0");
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
        sendDialogOpen = false;
    }

    /**
     * Resets the slot that board maps to this cell: a random value goes in index 0 and the cell's
     * centre in indexes 1 and 2. cellData and tileDrawOrder are allocated on first use, one entry
     * per board cell.
     */
    private static void placeObject(int col, int row) {
        if (cellData == null)
            cellData = new int[columnCount * boardRows][cellStride];

        if (tileDrawOrder == null)
            tileDrawOrder = new int[columnCount * boardRows];

        int slotIdx = board[row][col];
        int[] slot = cellData[slotIdx];

        for (int i = slot.length - 1; i >= 0; i--) {
            slot[i] = 0;
        }

        cellData[slotIdx][0] = GameUtil.randomRange(1, colorCount);
        cellData[slotIdx][1] = originX + (cellWidth >> 1) + (col * cellWidth);
        cellData[slotIdx][2] = originY + (cellHeight >> 1) + (row * cellHeight);
    }

    /**
     * Appends strandsPerBolt new strands to lightningStrands, copying the existing ones into a larger array.
     * Each strand holds 11 points of two jittered x,y pairs.
     */
    private static void addBolt(int x, int y, int x2, int y2) {
        // One tenth of the span in fixed point, so the 11 points run from the start (j = 0) to the
        // end (j = 10).
        int dx = GameUtil.toFixed(x2 - x) / 10;
        int dy = GameUtil.toFixed(y2 - y) / 10;

        if (lightningStrands != null) {
            int[][][] grownStrands = new int[lightningStrands.length + strandsPerBolt][][];
            int i, j, k;

            for (i = 0; i < lightningStrands.length; i++) {
                grownStrands[i] = new int[lightningStrands[i].length][];

                for (j = 0; j < lightningStrands[i].length; j++) {
                    grownStrands[i][j] = new int[lightningStrands[i][j].length];

                    for (k = 0; k < lightningStrands[i][j].length; k++) {
                        grownStrands[i][j][k] = lightningStrands[i][j][k];
                    }
                }
            }

            lightningStrands = grownStrands;

            i = lightningStrands.length;
            for (j = i - strandsPerBolt; j < i; j++) {
                lightningStrands[j] = new int[11][4];
            }
        } else {
            lightningStrands = new int[strandsPerBolt][11][4];
        }

        int len = lightningStrands.length;
        int shortSide = screenWidth;

        if (shortSide > screenHeight)
            shortSide = screenHeight;

        // Jitter is a 32nd of the shorter screen side, at least 1; a 240x320 screen gives ±7
        // pixels.
        int jitterRange = shortSide >> 5;

        if (jitterRange < 1)
            jitterRange = 1;

        // Each new strand is a jittered line from (x, y) towards (x2, y2)
        for (int idx = len - strandsPerBolt; idx < len; idx++) {

            int[][] strandPoints = lightningStrands[idx];

            int fixedX = GameUtil.toFixed(x);
            int fixedY = GameUtil.toFixed(y);

            for (int j = 0; j < strandPoints.length; j++) {
                strandPoints[j][0] = GameUtil.fromFixed(fixedX) + GameUtil.randomRange(-jitterRange, jitterRange);
                strandPoints[j][1] = GameUtil.fromFixed(fixedY) + GameUtil.randomRange(-jitterRange, jitterRange);
                strandPoints[j][2] = GameUtil.fromFixed(fixedX) + GameUtil.randomRange(-jitterRange, jitterRange);
                strandPoints[j][3] = GameUtil.fromFixed(fixedY) + GameUtil.randomRange(-jitterRange, jitterRange);

                fixedX += dx;
                fixedY += dy;
            }
        }
    }

    /**
     * Uses the first free entry (index 0 equal to 0). When all entries are busy, nothing is fired.
     */
    private static void launchGoalItem(int tileId) {
        for (int i = 0; i < flyingGoalTiles.length; i++) {

            if (flyingGoalTiles[i][0] == 0) {

                flyingGoalTiles[i][0] = cellData[tileId][6];
                flyingGoalTiles[i][1] = boxX + meterFill;
                flyingGoalTiles[i][2] = boxY + (areaHeight >> 1);

                // Velocity is stored as the whole fixed-point distance from the box to the target
                // cell.
                flyingGoalTiles[i][3] = GameUtil.toFixed(cellData[tileId][1] - flyingGoalTiles[i][1]);
                flyingGoalTiles[i][4] = GameUtil.toFixed(cellData[tileId][2] - flyingGoalTiles[i][2]);

                return;
            }
        }
    }

    public static void applyVolume(int newVolume) {
        GameController.requestedVolume = newVolume;
        GameController.applyVolume();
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
    private static void dropColumn(int columnIndex, int fromRow) {
        int slotIdx;
        int prevIdx;
        int startDelay = 0;

        // Shift the column down by one cell and refill the top
        for (int i = fromRow; i >= 0; i--) {
            if (i == 0) {
                placeObject(columnIndex, 0);
                slotIdx = board[0][columnIndex];
            } else {
                slotIdx = board[i][columnIndex];
                prevIdx = board[i - 1][columnIndex];

                System.arraycopy(cellData[prevIdx], 0,
                        cellData[slotIdx],
                        0,
                        cellData[slotIdx].length);

                cellData[slotIdx][2] += cellHeight;
            }

            // Outside levelLocked and pause, each moved cell starts one cell height above its new
            // place. Its start delay grows by startDelayStep per row going up, so the higher cells
            // fall later.
            if (gameState != 5 && !frozen) {
                cellData[slotIdx][4] -= GameUtil.toFixed(cellHeight);
                cellData[slotIdx][5] = startDelay;
            }

            startDelay += startDelayStep;
        }

    }

    public final void showNotify() {
        hidden = false;
        // Moves hideCount from 1 to 2 on the first show after it reached 1; other values are left
        // alone.
        if (hideCount == 1)
            hideCount++;

        try {
            refreshScreen();
        } catch (Exception e) {
        }
    }

    /**
     * Indexes at or above soundIndexLimit are ignored.
     */
    private static void playEffectInRange(int index) {
        if (index >= soundIndexLimit)
            return;

        startEffect(index, false);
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

        playEffectInRange(index);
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
                Image probeImage = Image.createImage(1, 1);
                Graphics probeGraphics = probeImage.getGraphics();
                probeGraphics.setColor(0xffffff);
                probeGraphics.fillRect(0, 0, 1, 1);
                BaseCanvas.drawShade(probeGraphics, 0, 0, 1, 1, 0);

                int[] probePixel = new int[1];
                probeImage.getRGB(probePixel, 0, 1, 0, 0, 1, 1);
                int blueLevel = probePixel[0] & 0xff;

                // A half-transparent shade over white leaves the blue channel in the middle range.
                // Fully opaque or fully ignored drawing falls outside 96..160.
                if (blueLevel > 96 && blueLevel < 160) {
                    hasAlphaCheck = 1;
                }

                if (hasAlphaCheck > 0) {
                    // The display must also report more than two alpha levels.
                    if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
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
     * Result cached in flyDeviceCheck; a negative value means not yet checked. A positive result
     * makes updateVibration skip vibration.
     */
    private boolean checkFlyDevice() {
        if (flyDeviceCheck < 0) {
            flyDeviceCheck = 0;

            if (containsMatch("MIDP2.0_128x160", "Fly", false)) {
                flyDeviceCheck = 1;
            }
        }

        if (flyDeviceCheck > 0) {
            return true;
        }

        return false;
    }

    /**
     * True while the pointer is down (pointerDown) and its latest position lies in the half-open
     * rectangle [ox, ox+w) by [oy, oy+h).
     */
    public static final boolean isPressedIn(int ox, int oy, int w, int h) {
        if (pointerDown) {
            if (touchX >= ox && touchX < ox + w) {
                if (touchY >= oy && touchY < oy + h) {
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
    public static final boolean isTappedIn(int drtx, int drty, int w, int h) {
        if (releasePending) {
            if (pressX >= drtx && pressX < drtx + w) {
                if (pressY >= drty && pressY < drty + h) {
                    if (touchX >= drtx && touchX < drtx + w) {
                        if (touchY >= drty && touchY < drty + h) {
                            if (Math.abs(touchX - pressX) <= 10 && Math.abs(touchY - pressY) <= 10) {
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
     * True while pressed and the press point is inside the rectangle.
     */
    public static final boolean isHeldIn(int keyx, int keyy, int width, int height) {
        if (pointerDown && touchStarted) {
            if (pressX >= keyx && pressX < keyx + width) {
                if (pressY >= keyy && pressY < keyy + height) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A press arriving while no touch is in progress is handled as a new tap, even when reported
     * as a hold.
     */
    private static final void handleTouch(int x, int y, boolean isPress, boolean isRelease, boolean isDrag) {
        if (isPress || isDrag) {
            if (!touchInProgress) isPress = true;
            touchInProgress = true;
            touchX = x;
            touchY = y + touchOffset;

            // Keep the pointer inside the screen by adjusting the offset
            if (touchY < 0) {
                touchOffset += -touchY;
                touchY = y + touchOffset;
            }

            try {
                int maxY = screenHeight - 1;
                if (maxY > 0 && touchY > maxY) {
                    touchOffset -= touchY - maxY;
                    touchY = y + touchOffset;
                }
            } catch (Exception e3) {
            }

            if (isPress) {
                pointerDown = true;
                stalePress = false;
                dragEnded = false;
                touchStarted = true;
            }

            // On a new press the drag point and timer restart at the press point, so isTappedIn
            // measures from here.
            if (isPress) {
                pressX = touchX;
                pressY = touchY;
                touchDownTime = System.currentTimeMillis();
            }

            resumeAfterHide();
        }
        if (isRelease) {
            releasePending = true;
            touchUpTime = System.currentTimeMillis();
            // A release after the menu changed under the finger cancels the press instead of
            // ending a drag.
            if (stalePress) {
                pointerDown = false;
                return;
            }
            dragEnded = true;
        }
    }

    private void updateVibration() {
        if (checkFlyDevice()) {
            return;
        }
        // One buzz per frame: long (130 ms) wins over medium (77 ms), otherwise 36 ms. All
        // requests are cleared even with vibration off so they do not pile up.
        if (shortBuzzPending || tapBuzzPending || mediumBuzzPending || longBuzzPending) {
            int duration = 36;
            if (mediumBuzzPending) {
                duration = 77;
            }
            if (longBuzzPending) {
                duration = 130;
            }
            if (vibrateFlag) {
                try {
                    GameController.vibrate(duration);
                } catch (Exception e) {
                }
            }
            longBuzzPending = false;
            mediumBuzzPending = false;
            tapBuzzPending = false;
            shortBuzzPending = false;
        }
    }

    private void confirmNewGame() {
        gameState = 16;
        clearFrameFlags();
        lastKey = 0;
        // Wrap width is the screen width less four "0" widths.
        helpWrapWidth = screenWidth - (GameUtil.fonts[textFontIndex].stringWidth("0") << 2);
        GameUtil.lines = GameUtil.resources.wrapText(labels[9][0], GameUtil.fonts[textFontIndex], helpWrapWidth, true);
        int waiting = 1;
        while (waiting != 0) {
            try {
                refreshScreen();
                switch (lastKey) {
                    // Cancelling clears retryRequested, so the caller does not start a new game.
                    case -7:
                    case KEY_POUND:
                        retryRequested = false;
                        waiting = 0;
                        lastKey = 0;
                        break;
                    case -6:
                    case -5:
                    case KEY_STAR:
                    case KEY_NUM5:
                        retryRequested = true;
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


   /**
    * Draws the screen of the current gameState, then the flash, the fade and the helper layers
    * on top. Taps are tested inside the drawers (isTappedIn and the others), so a release is used
    * up once this frame has seen it.
    */
   protected final void paint(Graphics g) {
      // Before run() has measured the screen and built the fonts there is nothing to draw.
      if (GameUtil.fonts == null) {
         return;
      }
      if (!this.drawRotateWarning(g, 0xFFFFFF, GameUtil.fonts[0])) {
         switch (gameState) {
         case 14:
            this.drawSplash(g);
            break;
         case 4:
            drawLogoBackdrop(g, 0, 0, screenWidth, screenHeight, 0);
            break;
         case 8:
            drawLogoBackdrop(g, 0, 0, screenWidth, screenHeight, 0);
            drawMenuText(g);
            break;
         case 3:
            drawLogoBackdrop(g, 0, 0, screenWidth, screenHeight, 0);
            drawPrompt(g);
            break;
         case 12:
         case 13:
            // One wait frame over what is on screen. drawMessage also sets messageBottomY, where
            // runStartSequence puts its loading bar.
            drawMessage(g, labels[0][6]);
            break;
         case 1:
            // The pause menu and the page of menu entry 29 show the loaded backImage; the main
            // menu has none and shows the menu backdrop.
            if (backImage != null) {
               drawBackground(g);
            } else {
               drawBackdrop(g);
            }
            if (gameOver3 && menuHeaderImage != null) {
               g.drawImage(menuHeaderImage, screenCenterX, 0, Graphics.TOP | Graphics.HCENTER);
            }
            break;
         case 5:
            drawBackdrop(g);
            break;
         case 6:
            drawLevelPicker(g);
            break;
         case 2:
            drawGame(g);
            drawResultDialog(g);
            break;
         case 11:
            // Lists and text views of the main menu, or a blocking message over the board.
            if (gameOver3) {
               drawBackdrop(g);
               if (listImage != null) {
                  g.drawImage(listImage, 0, 0, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               drawGame(g);
            }
            break;
         case 10:
            drawTierScreen(g);
            break;
         case 16:
            drawConfirmScreen(g);
            break;
         default:
            break;
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         drawFlash(g);
         // fadeStep moves fadeAlpha through 0..255; outside that range there is no fade.
         if (flashEnabled && fadeAlpha > 0 && fadeAlpha <= 255) {
            fillScreenRect(g, 0, 0, screenWidth, screenHeight, 0, fadeAlpha);
         }
         g.setClip(0, 0, screenWidth, screenHeight);
         GameUtil.drawViews(g);
         Alerts.draw(g);
         SoundPlayer.draw(g);
      }
      // handleTouch never clears a release, so without this one tap would act on every frame.
      if (releasePending) {
         releasePending = false;
         pointerDown = false;
         touchStarted = false;
         touchInProgress = false;
      }
   }

   /**
    * State 14, the start-up: the splash (its size clamped to the screen), then, while
    * loadResources runs its steps, the intro logo and a bar that grows 4 pixels a step.
    */
   private final void drawSplash(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (splashImage != null) {
         g.setClip(screenCenterX - (splashWidth >> 1), screenCenterY - (splashHeight >> 1), splashWidth, splashHeight);
         g.drawImage(splashImage, screenCenterX, screenCenterY, Graphics.VCENTER | Graphics.HCENTER);
         g.setClip(0, 0, screenWidth, screenHeight);
      }
      // loadedCount is -1 until loadResources starts, and screenWidth once it has finished.
      if (this.loadedCount >= 0) {
         int barHeight = 3;
         int barWidth = this.loadedCount << 2;
         if (barWidth > screenWidth) {
            barWidth = screenWidth;
         }
         if (this.logoImage != null) {
            g.drawImage(this.logoImage, screenCenterX, screenHeight - barHeight, Graphics.BOTTOM | Graphics.HCENTER);
         }
         g.setColor(0x404040);
         g.fillRect(0, screenHeight - barHeight, barWidth, barHeight);
      }
   }

   /**
    * State 3, the sound question: the wrapped GameUtil.lines on a light band, with yes (-6) and
    * no (-7) soft keys.
    */
   private static void drawPrompt(Graphics g) {
      int lineHeight = GameUtil.fonts[fontIndex].getHeight();
      int gap = lineHeight >> 1;
      int length = GameUtil.lines.length;
      int height = gap;
      for (int line = 0; line < length; line++) {
         height += lineHeight + gap;
      }
      int y = screenCenterY - (height >> 1);
      g.setClip(0, 0, screenWidth, screenHeight);
      fillScreenRect(g, 0, y, screenWidth, height, 0xFFFFFF, 192);
      y += gap + (lineHeight >> 1);
      for (int line = 0; line < length; line++) {
         GameUtil.fonts[fontIndex].drawString(g, GameUtil.lines[line], screenCenterX, y, Graphics.VCENTER | Graphics.HCENTER);
         y += lineHeight + gap;
      }
      drawSoftKeys(g, labels[0][2], labels[0][3], 0xCD9741);
   }

   /**
    * The level clock. It runs only while the level is played: update does not reach it while
    * paused, hidden or before the board has dropped in, and every blocking message, pause and
    * hideNotify sets lastFrameTime to 0 so the time spent there is not counted.
    */
   private static void updateClock() {
      if (levelEnded || pauseMenuOpen) {
         return;
      }
      long now = System.currentTimeMillis();
      if (lastFrameTime != 0L) {
         long played = timeLimits[currentLevel] - timeRemaining;
         timeRemaining -= now - lastFrameTime;
         if (timeRemaining < 0L) {
            timeRemaining = 0L;
         }
         // Each time another strikeInterval (15 s) of the level has been played, the next totem in
         // turn strikes. A time bonus moves the count back, so it does not strike twice.
         if (totemCount > 0 && (timeLimits[currentLevel] - timeRemaining) / strikeInterval > played / strikeInterval) {
            startStrike((int)(played / strikeInterval % totemCount));
         }
      }
      lastFrameTime = now;
   }

   /**
    * Totem totem (0-based) sends its "tota" towards the middle of the board; stepStrike plays it.
    * Only a totem that is on screen, with its strip loaded, strikes, and one at a time.
    */
   private static void startStrike(int totem) {
      if (strikingTotemId != 0 || totmImages == null || totaImages[totem] == null) {
         return;
      }
      strikingTotemId = totem + 1;
      strikeX = originX + (boardPixelWidth >> 1);
      strikeY = originY + (boardPixelHeight >> 1);
      // The flight offsets start at the totem (totemY is its bottom edge) and ease to 0.
      totaDx = GameUtil.toFixed(totemX[totem] - strikeX);
      totaDy = GameUtil.toFixed(totemY[totem] - (totmHeights[totem] >> 1) - strikeY);
      animStep = 0;
   }

   /**
    * No move left (checkNoMoves set noMoves): the board is rebuilt in place.
    * restartLevel keeps the clock, the points and the goal count because noMoves is set.
    */
   private static void rebuildIfNoMoves() {
      if (noMoves && !levelEnded) {
         restartLevel();
      }
   }

   /**
    * True when the rest of this tick must wait: the board has just been rebuilt and is still
    * dropping in (boardDroppingIn), or a pause was asked for (hideNotify) while a blocking message was
    * up.
    */
   private static boolean isUpdateOnHold() {
      return boardDroppingIn || pauseMenuOpen;
   }

   /**
    * Bursts play out: clearTile sets cellData[id][8] to effectDuration, drawTiles shows frame
    * [9] + [8] - 1, and processBoard refills a cell only once its count is down to 0.
    */
   private static void nextSpinFrame() {
      for (int id = cellData.length - 1; id >= 0; id--) {
         if (cellData[id][8] > 0) {
            cellData[id][8]--;
         }
      }
   }

   /**
    * The tutorial, once the board has settled: after a new game (loadLevel sets tutorialPending
    * while tutorialSeen, the "tutorial seen" option, is false) and after pause-menu entry 15.
    * Each string of group 1 of "tut" is one page.
    */
   private static void showTutorial() {
      if (!tutorialPending || levelEnded || boardMoving) {
         return;
      }
      for (int page = 0; page < tutorialTexts[1].length; page++) {
         showTip(tutorialTexts[1][page]);
      }
      tutorialPending = false;
      tutorialSeen = true;
      writeRecord((byte)0);
   }

   /**
    * The tip for a special item the first time it appears: bit i of pendingEventMask
    * (toItemCode) is item code 31 + i, placed at itemTipCells[i]. The text is "tut"
    * group 0, index i. The cursor then stands on the new item.
    */
   private static void showItemDialog() {
      if (pendingEventMask == 0 || levelEnded || boardMoving) {
         return;
      }
      int type = 0;
      while ((pendingEventMask & 1 << type) == 0) {
         type++;
      }
      pendingEventMask &= ~(1 << type);
      tileSelected = false;
      cursorColIndex = itemTipCells[type][0];
      cursorRowIndex = itemTipCells[type][1];
      updateCursor();
      showTip(tutorialTexts[0][type]);
      tipShown[type] = true;
      writeRecord((byte)0);
   }

   /**
    * The tip for the totems, the first time a level has any. tipShown[5] remembers it, after
    * the five item tips; the text is "tut" group 0, index 5.
    */
   private static void showEventDialog() {
      if (totemCount <= 0 || tipShown[5] || levelEnded || boardMoving) {
         return;
      }
      showTip(tutorialTexts[0][5]);
      tipShown[5] = true;
      writeRecord((byte)0);
   }

   /**
    * A blocking message over the board, as showStartMessage shows its own: the clock holds,
    * the cursor hides (isOverlayShown) and gameState is 11 until the message is closed.
    */
   private static void showTip(String text) {
      isOverlayShown = true;
      lastFrameTime = 0L;
      byte prevState = gameState;
      gameState = 11;
      int w = boardPixelWidth - cellWidth;
      int x = originX + ((boardPixelWidth - w) >> 1);
      int h = boardPixelHeight - cellHeight;
      int y = originY + ((boardPixelHeight - h) >> 1);
      if (panelImage != null) {
         w = panelWidth;
         h = panelHeight;
         x = (screenWidth - w) >> 1;
         y = (screenHeight - h) >> 1;
      }
      deadline = System.currentTimeMillis() + delayMillis;
      GameUtil.showMessage(text, x, y, w, h, true, true, true, 256, false, true);
      GameUtil.waitForMessage();
      GameUtil.resetInput();
      isOverlayShown = false;
      gameState = prevState;
   }

   /**
    * Ends the level once: the goal is reached (won, levelWon) or the clock is out (lost). The
    * bar drains (drawProgressStrip counts animFrames down), then drawResultDialog counts
    * displayScore up to currentPoints; handleKey closes it and goes on to the tier screen or the
    * failure box.
    */
   private static void checkLevelEnd() {
      if (levelEnded) {
         return;
      }
      boolean won = goalsCollected >= levelGoals[currentLevel];
      if (!won && timeRemaining > 0L) {
         return;
      }
      levelEnded = true;
      levelWon = won;
      // A totem strike stops with the level.
      strikingTotemId = 0;
      animating = barEnabled;
      animFrames = stripStepCount;
      displayScore = 0;
      // The HUD slides out.
      scrollDir = 1;
      totemSlideDir = 1;
      deadline = System.currentTimeMillis() + delayMillis;
      layoutSummary();
   }

   /**
    * The HUD slide: the clock and score columns by hudSlideX (0 is in, scrollMax is out) and the
    * totems by totemSlide (0 is in, totemSlideMax is out), each towards the side its direction gives.
    */
   private static void stepHudSlide() {
      int step = scrollMax >> 3;
      if (step < 1) {
         step = 1;
      }
      if (scrollDir < 0) {
         hudSlideX -= step;
         if (hudSlideX < 0) {
            hudSlideX = 0;
         }
      } else if (scrollDir > 0) {
         hudSlideX += step;
         if (hudSlideX > scrollMax) {
            hudSlideX = scrollMax;
         }
      }
      step = totemSlideMax >> 3;
      if (step < 1) {
         step = 1;
      }
      if (totemSlideDir < 0) {
         totemSlide -= step;
         if (totemSlide < 0) {
            totemSlide = 0;
         }
      } else if (totemSlideDir > 0) {
         totemSlide += step;
         if (totemSlide > totemSlideMax) {
            totemSlide = totemSlideMax;
         }
      }
   }

   /**
    * The totem strike: the "tota" flies in (totaDx, totaDy ease to 0, frames 0..3), then
    * strikeGoalTiles strikes every second goal tile from (strikeX, strikeY) with bolts that last
    * while lightningTimer runs down, and the totem shows how many it took.
    */
   private static void stepStrike() {
      if (strikingTotemId == 0) {
         return;
      }
      if (totaDx != 0 || totaDy != 0) {
         totaDx -= GameUtil.fraction(totaDx, 2);
         if (totaDx > -GameUtil.minDelta && totaDx < GameUtil.minDelta) {
            totaDx = 0;
         }
         totaDy -= GameUtil.fraction(totaDy, 2);
         if (totaDy > -GameUtil.minDelta && totaDy < GameUtil.minDelta) {
            totaDy = 0;
         }
         if (++animStep >= 4) {
            animStep = 0;
         }
         if (totaDx == 0 && totaDy == 0) {
            strikeGoalTiles();
            // Counters 2 to 4 of addCounterPopup stand at the totems.
            if (struckCount > 0) {
               addCounterPopup(strikingTotemId + 1, struckCount);
            }
         }
         return;
      }
      if (lightningTimer <= 0) {
         lightningStrands = null;
         strikingTotemId = 0;
      }
   }

   /**
    * Score popups rise (drawFloatingTexts lifts them by popupDuration - timer) and expire: a slot
    * with value 0 is free.
    */
   private static void tickCounters() {
      if (effects == null) {
         return;
      }
      for (int slot = effects.length - 1; slot >= 0; slot--) {
         if (effects[slot][popupValue] != 0) {
            effects[slot][popupTimer]--;
            if (effects[slot][popupTimer] <= 0) {
               effects[slot][popupValue] = 0;
            }
         }
      }
   }

   // the frame counter that waveOffset bobs by
   private static void advanceAnimFrame() {
      animTick++;
      if (animTick >= 8) {
         animTick = 0;
      }
   }

   /**
    * Runs before the tiles are drawn. tileDrawOrder gets every tile id in board order, with the
    * tiles that move or burst last so they pass over their neighbours.
    */
   private static void updateBoardEffects() {
      // resetState clears strikingTotemId at a level start or restart; a strike cut short there
      // takes its flight and bolts with it.
      if (strikingTotemId == 0) {
         totaDx = 0;
         totaDy = 0;
         lightningStrands = null;
      }
      // A tap on a tile acts as the keys do: on a neighbour of the selected tile it is the arrow
      // towards it; elsewhere the cursor goes there and fire selects the tile.
      if (gameState == 2 && !levelEnded && isTappedIn(originX, originY, boardPixelWidth, boardPixelHeight)) {
         int dx = (pressX - originX) / cellWidth - cursorColIndex;
         int dy = (pressY - originY) / cellHeight - cursorRowIndex;
         if (tileSelected && dx * dx + dy * dy == 1) {
            lastKey = dx < 0 ? -3 : dx > 0 ? -4 : dy < 0 ? -1 : -2;
         } else {
            cursorColIndex += dx;
            cursorRowIndex += dy;
            tileSelected = false;
            lastKey = -5;
         }
      }
      if (tileDrawOrder == null) {
         return;
      }
      int slot = 0;
      for (int pass = 0; pass < 2; pass++) {
         for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < columnCount; col++) {
               int id = board[row][col];
               int[] cell = cellData[id];
               boolean busy = cell[3] != 0 || cell[4] != 0 || cell[8] != 0;
               if (busy == (pass == 1)) {
                  tileDrawOrder[slot++] = id;
               }
            }
         }
      }
   }

   /**
    * On entering a screen: a press or release from the screen before cannot act here.
    * stalePress makes handleTouch cancel the release of that press, and with no press time
    * isTappedIn cannot take it as a tap.
    */
   private static void clearFrameFlags() {
      pointerDown = false;
      touchStarted = false;
      releasePending = false;
      dragEnded = false;
      touchInProgress = false;
      stalePress = true;
      touchDownTime = 0L;
   }

   /**
    * A copy of the same size, or null for null. An opaque image gets a mutable copy, so that
    * update can draw the grid into backImage; one with transparent pixels keeps its alpha in an
    * immutable copy.
    */
   private static Image cloneImage(Image image) {
      if (image == null) {
         return null;
      }
      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      for (int i = pixels.length - 1; i >= 0; i--) {
         if (pixels[i] >>> 24 != 0xFF) {
            return Image.createRGBImage(pixels, width, height, true);
         }
      }
      Image copy = Image.createImage(width, height);
      copy.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
      return copy;
   }

   /**
    * The best scores into GameUtil's record buffer; updateRecord then saves it as NLJEW2_rec.
    * readRecord case 1 reads it back in the reverse order. Ints take 2 bytes, so the total
    * goes as a long.
    */
   private static void saveRecords() {
      GameUtil.startRecord((levelTableSize << 1) + 4);
      GameUtil.writeData(GameUtil.intsToBytes(levelRecords));
      GameUtil.writeData(GameUtil.longToBytes(bestScore));
   }

   /**
    * The end of restartLevel, still frozen. resetState has zeroed the goal and item counters
    * while the old tiles keep their marks, and a board without a move must change: so the
    * tiles are new, settled and dropped in again. Goal items still flying to the bar stay
    * counted, and the cursor goes back to the middle.
    */
   private static void finishRestart() {
      rebuildTiles();
      scatterTiles();
      moveCount = 0;
      goalsInPlay = 0;
      for (int i = flyingGoalTiles.length - 1; i >= 0; i--) {
         if (flyingGoalTiles[i][0] != 0) {
            goalsInPlay++;
         }
      }
      cursorColIndex = columnCount >> 1;
      cursorRowIndex = boardRows >> 1;
      updateCursor();
   }

   /**
    * The shadow ("shad") under the tower, centred on the line where the two base images meet
    * (drawTierBase). On the tier screen that line shakes by headerOffset.
    */
   private static void drawBaseDecoration(Graphics g) {
      if (shadowImage == null) {
         return;
      }
      int y = screenHeight - headerImages[1].getHeight();
      if (gameState == 10) {
         y += headerOffset;
      }
      g.drawImage(shadowImage, screenCenterX, y, Graphics.VCENTER | Graphics.HCENTER);
   }
}
