import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static int mode;
   public static int cellHeight;
   public static int cellWidth;
   public static int status;
   private static boolean cheatsEnabled;
   public static byte fontIndex;
   public static int[][] cellIds;
   public static int boardHeight;
   public static int rows;
   public static int cols;
   public static int boardWidth;
   public static int boardX;
   public static int boardY;
   public static byte subState;
   public static boolean hasMmResource;
   public static boolean soundEnabled = true;
   public static final int[] namePrefix;
   public static final int[] nameSuffix;
   public static final int[] altNameSuffix;
   public static int rankValue;
   public static int rankLimit;
   private static int mmProbe;
   private static int rootProbe;
   public static int bonusTypeCount;
   public static int comboValue;
   public static int comboLimit;
   public static int foundCount;
   public static int maxGoalSlots;
   public static int shiftX;
   public static int shiftY;
   public static int shiftStep;
   public static boolean shiftActive;
   public static int shiftTarget;
   public static int shiftDelay;
   public static int[][] markGrid;
   public static int[] foundIds;
   public static Image backgroundImage;
   public static boolean swapLocked;
   public static boolean hintShown;
   public static boolean cellSelected;
   public static boolean bonusActive;
   public static boolean busy;
   public static boolean inputLocked;
   public static boolean dropping;
   public static boolean resumed;
   public static boolean levelEnded;
   public static boolean levelWon;
   public static boolean fadeEnabled;
   public static boolean skipLevels;
   public static int[][] tiles;
   public static int[] swapCells;
   public static int dropDelayStep;
   public static int bonusType;
   public static int endDelay;
   public static int moveCount;
   public static int matchCount;
   public static int waveTick;
   public static int cheatTileType;
   public static int charWidth;
   public static int charSpacing;
   public static boolean pauseRequested;
   public static int digitSpacing;
   public static Image digitFont;
   public static int digitWidth;
   public static int levelIndex;
   public static int foundCursor;
   public static int cursorCol;
   public static int cursorRow;
   public static boolean recordScanEnabled;
   public static TextRenderer[] fonts;
   public static int fadeColor;
   public static int fadeAlpha;
   private static boolean timerRunning;
   public static boolean landscape;
   private static int screenHeight;
   private static int halfHeight;
   public static int goalProgress;
   public static int[] goalTargets;
   public static long[] timeLimits;
   public static int[][] scoreThresholds;
   public static int points;
   public static int[] levelScores;
   public static long timeLeft;
   public static int[][] moveList;
   public static int bonusCost;
   public static int counterWidth;
   public static int headerPadding;
   public static int headerHeight;
   public static int counterX;
   public static int headerWidth;
   public static int headerX;
   public static int topMargin;
   public static int timerWidth;
   public static int timerSlide;
   public static int timerSlideDir;
   public static int[] minuteDigits;
   public static int[] secondDigits;
   public static int[] levelsPerChapter;
   public static int keyCode;
   public static boolean keyHandled;
   public static int[][] specials;
   public static int unlockedLevels;
   public static int tileTypeMax;
   public static int[] specialCounts;
   public static int maxGoal;
   public static int levelTotal;
   public static int[] dropLevels;
   public static boolean dialogShown;
   public static Image dialogImage;
   public static boolean wasHidden;
   public static byte gameState;
   public static byte overlayState;
   public static int startDelay;
   public static int result;
   public static int lineHeight;
   public static int panelHeight;
   public static int rowHeight;
   public static int panelWidth;
   public static int displayedPoints;
   public static int selectedLevel;
   public static int selectedChapter;
   public static int pendingRepaint;
   public static short[] spriteHeights;
   public static short[] spriteWidths;
   public static String[][] texts;
   public static long inputBlockedUntil;
   private static long lastTick;
   public static int goalSlots;
   public static Image[] goalIcons;
   public static int goalIconHeight;
   public static int goalIconWidth;
   public static int[] goalHeights;
   public static int goalTextHeight;
   public static int[] goalWidths;
   public static int goalTextWidth;
   public static int[] goalX;
   public static int[] goalY;
   public static int panelSlide;
   public static int panelSlideDir;
   public static int panelSize;
   public static int panelCenterX;
   public static int panelBottomY;
   public static boolean notEnoughPoints;
   private static int screenWidth;
   private static int halfWidth;

   private static int textWidth(String text) {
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
   private static int digitTextWidth(String text) {
      if (text == null) {
         return 0;
      }
      int length;
      if ((length = text.length()) <= 0) {
         return 0;
      }
      int width = 0;
      for (int index = 0; index < length; index++) {
         width += digitWidth + digitSpacing;
      }
      return width - digitSpacing;
   }

   private static int averageScore() {
      int sum = 0;
      for (int index = 0; index < unlockedLevels; index++) {
         sum += levelScores[index];
      }
      // unlockedLevels must be at least 1, or this integer division throws ArithmeticException.
      return sum / unlockedLevels;
   }

   public static int levelInChapter() {
      int index = levelIndex;
      int chapter = currentChapter();
      for (int c = 0; c < chapter; c++) {
         index -= levelsPerChapter[c];
      }
      // Clamps to the last level of the chapter, which is only reached when levelIndex runs past
      // the total number of levels.
      if (index >= levelsPerChapter[chapter]) {
         index = levelsPerChapter[chapter] - 1;
      }
      return index;
   }

   public static int currentChapter() {
      // Counting from levelIndex + 1 makes a level index equal to a chapter's size fall into the
      // next chapter. With sizes {10, 10}, index 9 gives chapter 0 and index 10 gives chapter 1.
      // An index past all chapters maps to the last chapter.
      int remaining = levelIndex + 1;
      for (int chapter = 0; chapter < levelsPerChapter.length; chapter++) {
         if (remaining <= levelsPerChapter[chapter]) {
            return chapter;
         }
         remaining -= levelsPerChapter[chapter];
      }
      return levelsPerChapter.length - 1;
   }

   public static int chapterSize(int chapter) {
      return levelsPerChapter[chapter];
   }

   // 0..3 stars depending on the score thresholds of the level
   private static int starRating(int level) {
      if (levelScores[level] >= scoreThresholds[level][2]) {
         return 3;
      }
      if (levelScores[level] >= scoreThresholds[level][1]) {
         return 2;
      }
      if (levelScores[level] >= scoreThresholds[level][0]) {
         return 1;
      }
      return 0;
   }

   private static int totalLevels() {
      int length = levelsPerChapter.length;
      int total = 0;
      for (int chapter = 0; chapter < length; chapter++) {
         total += levelsPerChapter[chapter];
      }
      return total;
   }

   // picks random cells until one whose tile kind is 0
   private static int[] randomEmptyCell() {
      int col;
      int row;
      int id;
      // Never ends if no cell holds a tile of kind 0, so callers must make sure at least one
      // exists.
      do {
         col = Engine.random(0, cols - 1);
         row = Engine.random(0, rows - 1);
         id = cellIds[row][col];
      } while (tiles[id][7] != 0);
      int[] cell = new int[2];
      cell[0] = col;
      cell[1] = row;
      return cell;
   }

   private static int[] randomCell() {
      int col = Engine.random(0, cols - 1);
      int row = Engine.random(0, rows - 1);
      int[] cell = new int[2];
      cell[0] = col;
      cell[1] = row;
      return cell;
   }

   private static int selectedLevelIndex() {
      int index = 0;
      for (int chapter = 0; chapter < selectedChapter; chapter++) {
         index += levelsPerChapter[chapter];
      }
      return index + selectedLevel;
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
      // Yields 0, 1, 2, 1, 0, -1, -2, -1. A negative waveTick gives a negative remainder, which
      // falls to the default of 0.
      switch (waveTick % 8) {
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
      wasHidden = true;
      pendingRepaint = 1;
      suspendGame();
      // The timer is stopped only where the platform does not allow running in the background.
      // Overlay 10 and an ended level are left as they are.
      if (timerRunning && !levelEnded && overlayState != 10) {
         lastTick = 0L;
         if (!Platform.allowsBackground()) {
            pauseRequested = true;
            timerRunning = false;
         }
      }
   }

   public static final String statusText() {
      return "";
   }

   public static final int getResult() {
      return result;
   }

   private static void rebuildTiles() {
      tiles = null;
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            createTile(col, row);
         }
      }
   }

   private void initScreen() {
      screenWidth = getWidth();
      screenHeight = getHeight();
      halfWidth = screenWidth >> 1;
      halfHeight = screenHeight >> 1;
      Engine.init(this, screenWidth, screenHeight);
      fonts = Engine.fonts;
   }

   private static void layoutHeader(boolean counter) {
      int fontHeight = fonts[fontIndex].getHeight();
      if (!counter) {
         topMargin = 0;
         short height = spriteHeights[8];
         if (!landscape) {
            // In portrait the header is as tall as the taller of sprites 8 and 6, plus a quarter
            // font height above and below. Sprite 20 and font 16 give 28.
            if (height < spriteHeights[6]) {
               height = spriteHeights[6];
            }
            headerPadding = fontHeight >> 2;
         } else {
            headerPadding = 1;
         }
         headerHeight = height + (headerPadding << 1);
         return;
      }
      headerX = boardX;
      headerWidth = boardWidth;
      // Measures the widest counter text, for example "35/35" for maxGoal 35.
      String text = new StringBuffer().append(maxGoal).append("/").append(maxGoal).toString();
      if (digitFont != null) {
         counterWidth = digitTextWidth(text);
      } else {
         counterWidth = Engine.fonts[fontIndex].stringWidth(text);
      }
      short gap;
      // Falls back to a 3-pixel gap when sprite 3 has no width.
      if ((gap = spriteWidths[3]) <= 0) {
         gap = 3;
      }
      counterX = headerWidth - gap - counterWidth;
      if (landscape) {
         counterX = headerWidth;
         // Subtraction binds tighter than the shift, so this is (screenWidth - counterX) >> 1,
         // which centres the counter across the screen.
         headerX = screenWidth - counterX >> 1;
      }
   }

   private static void initLevelTables() {
      startDelay = 5;
      specialCounts = new int[levelTotal];
      for (int level = 0; level < levelTotal; level++) {
         // Gives 4, 3, 2, 2, ... specials. dropLevels below gives 0, 1, 2, 3, 3, ... and
         // goalTargets gives 5, 10, 15, ... capped at maxGoal.
         specialCounts[level] = 4 - level;
         if (specialCounts[level] < 2) {
            specialCounts[level] = 2;
         }
      }
      dropLevels = new int[levelTotal];
      for (int level = 0; level < levelTotal; level++) {
         dropLevels[level] = level;
         if (dropLevels[level] > 3) {
            dropLevels[level] = 3;
         }
      }
      goalTargets = new int[levelTotal];
      for (int level = 0; level < levelTotal; level++) {
         goalTargets[level] = 5 * (level + 1);
         if (goalTargets[level] > maxGoal) {
            goalTargets[level] = maxGoal;
         }
      }
      timeLimits = new long[levelTotal];
      // formatTime shows this as "03:00". Levels 1 to 4 add 90 s each and later levels add 60 s,
      // so level 4 gets 540999 ms and level 5 gets 600999 ms.
      timeLimits[0] = 180999L;
      for (int level = 1; level < levelTotal; level++) {
         timeLimits[level] = timeLimits[level - 1];
         if (level < 5) {
            timeLimits[level] += 90000L;
         } else {
            timeLimits[level] += 60000L;
         }
      }
      scoreThresholds = new int[levelTotal][3];
      int inChapter = 0;
      int chapter = 0;
      for (int level = 0; level < levelTotal; level++) {
         // Moves to the next chapter once the running count passes the chapter size.
         // levelsPerChapter must cover at least levelTotal levels, or the chapter index runs off
         // the array.
         if (inChapter >= levelsPerChapter[chapter]) {
            inChapter -= levelsPerChapter[chapter];
            chapter++;
         }
         // Base threshold is 100 per global level, with steps of 100, 300 or 500 per star in
         // chapters 0, 1 and 2. Level 0 needs 100/200/300. Chapters beyond 2 keep all thresholds
         // at 0, so any score there rates three stars.
         switch (chapter) {
            case 0:
               scoreThresholds[level][0] = 100 * (level + 1);
               scoreThresholds[level][1] = scoreThresholds[level][0] + 100;
               scoreThresholds[level][2] = scoreThresholds[level][0] + 200;
               break;
            case 1:
               scoreThresholds[level][0] = 100 * (level + 1);
               scoreThresholds[level][1] = scoreThresholds[level][0] + 300;
               scoreThresholds[level][2] = scoreThresholds[level][0] + 600;
               break;
            case 2:
               scoreThresholds[level][0] = 100 * (level + 1);
               scoreThresholds[level][1] = scoreThresholds[level][0] + 500;
               scoreThresholds[level][2] = scoreThresholds[level][0] + 1000;
               break;
            default:
               break;
         }
         inChapter++;
      }
   }

   private static void setupLevel() {
      // A resumed game keeps its saved specials, time and goal slots.
      if (resumed) {
         return;
      }
      // Four rows per special, so 4 specials give 16 rows of 5.
      specials = new int[specialCounts[levelIndex] << 2][5];
      timeLeft = timeLimits[levelIndex];
      // One slot per chapter index, plus one from the third level of a chapter on. Chapter 1,
      // level 2 gives 2, capped at maxGoalSlots.
      goalSlots = currentChapter() + (levelInChapter() + 1 >= 3 ? 1 : 0);
      if (goalSlots > maxGoalSlots) {
         goalSlots = maxGoalSlots;
      }
   }

   private static void showDialog(int id) {
      changeState(5, true);
      if (dialogImage == null) {
         loadDialogImage();
      }
      overlayState = 5;
      int fontHeight = fonts[0].getHeight();
      int width = screenWidth >> 1;
      // Half the screen width, centred. A 240 screen gives width 120 at x = 60.
      Engine.showMessage(id, screenWidth - width >> 1, halfHeight, width, fontHeight, texts[0][6]);
   }

   private static void layoutBoard() {
      // The board is always square, 7 by 7.
      cols = 7;
      rows = cols;
      boardWidth = cols * cellWidth;
      boardHeight = rows * cellHeight;
      boardX = screenWidth - boardWidth >> 1;
      // This first boardY uses the old header height and margin. It is recomputed below once
      // layoutHeader has run.
      boardY = topMargin + headerHeight;
      // layoutHeader(true) reads boardX and boardWidth, so they must be set before this call.
      layoutHeader(false);
      layoutHeader(true);
      // The vertical space left over after header, board and goal icons is split into thirds.
      topMargin = (screenHeight - headerHeight - boardHeight - goalIconHeight) / 3;
      if (topMargin < 0) {
         topMargin = 0;
      }
      if (screenWidth == 220 && screenHeight == 176) {
         topMargin = -4;
      }
      boardY = topMargin + headerHeight;
      if (screenWidth != 220 || screenHeight != 176) {
         // Halves the gap above the board so the header sits midway in it.
         topMargin = boardY - headerHeight >> 1;
      }
      cellIds = new int[rows][cols];
      int id = 0;
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            // Row-major ids: id = row * cols + col.
            cellIds[row][col] = id++;
         }
      }
      // 6 * 7 * 2 = 84 rows, equal to the count of horizontally plus vertically adjacent pairs on
      // a square board.
      moveList = new int[(cols - 1) * rows << 1][8];
   }

   private static void detectSound() {
      mmProbe = probeResource("/mm");
      rootProbe = probeResource("/");
      hasMmResource = mmProbe != 0;
      // Sound is turned off only when the MIDI record and both probes are all empty.
      if (Engine.store.size("/mm.mid") <= 0 && rootProbe == 0 && mmProbe == 0) {
         soundEnabled = false;
         return;
      }
      soundEnabled = true;
   }

   private static void layoutSummary() {
      byte font = fontIndex;
      int fontHeight;
      lineHeight = fontHeight = fonts[font].getHeight();
      panelWidth = 0;
      for (int index = 0; index < texts[3].length; index++) {
         int width = fonts[font].stringWidth(texts[3][index]);
         if (index >= 1) {
            // Every line after the first gets room for a five-digit value.
            width += fonts[font].stringWidth("00000");
         }
         if (panelWidth < width) {
            panelWidth = width;
         }
      }
      panelWidth += lineHeight << 1;
      rowHeight = fontHeight;
      if (rowHeight < spriteHeights[5]) {
         rowHeight = spriteHeights[5];
      }
      if (rowHeight < spriteHeights[4]) {
         rowHeight = spriteHeights[4];
      }
      int lines = 3;
      // Without time left, the summary drops to two rows.
      if (timeLeft <= 0L) {
         lines = 2;
      }
      panelHeight = (lineHeight + rowHeight) * lines + lineHeight;
   }

   // resolves all matches, then gives each tile a random entry animation
   private static void scatterTiles() {
      // Repeats until resolveMatches returns false, so the board starts with no pending match.
      while (resolveMatches(false)) {
      }
      for (int row = 0; row < rows; row++) {
         for (int col = 0; col < cols; col++) {
            int id = cellIds[row][col];
            // Every tile first starts one board height above its cell, in Engine fixed-point
            // units.
            tiles[id][4] -= Engine.toFixed(boardHeight);
         }
      }
      int delay = 0;
      int alternate = 0;
      // Seven entry patterns, 0 to 6. Patterns 3 to 5 replace the vertical start with a horizontal
      // one.
      switch (Engine.random(0, 6)) {
         case 0:
            for (int row = rows - 1; row >= 0; row--) {
               for (int col = 0; col < cols; col++) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
               }
               delay += dropDelayStep;
            }
            return;
         case 1:
            for (int col = 0; col < cols; col++) {
               for (int row = rows - 1; row >= 0; row--) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
               }
               delay += dropDelayStep;
            }
            return;
         case 2:
            for (int col = cols - 1; col >= 0; col--) {
               for (int row = rows - 1; row >= 0; row--) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
               }
               delay += dropDelayStep;
            }
            return;
         case 3:
            for (int row = rows - 1; row >= 0; row--) {
               for (int col = 0; col < cols; col++) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
                  tiles[id][3] = -Engine.toFixed(boardWidth);
                  tiles[id][4] = 0;
               }
               delay += dropDelayStep;
            }
            return;
         case 4:
            for (int row = rows - 1; row >= 0; row--) {
               for (int col = 0; col < cols; col++) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
                  tiles[id][3] = Engine.toFixed(boardWidth);
                  tiles[id][4] = 0;
               }
               delay += dropDelayStep;
            }
            return;
         case 5:
            for (int row = rows - 1; row >= 0; row--) {
               // The bottom row is handled first with alternate 1, so it enters from the left and
               // the following rows alternate sides.
               if (++alternate >= 2) {
                  alternate = 0;
               }
               for (int col = 0; col < cols; col++) {
                  int id = cellIds[row][col];
                  tiles[id][5] = delay;
                  if (alternate == 0) {
                     tiles[id][3] = Engine.toFixed(boardWidth);
                  } else {
                     tiles[id][3] = -Engine.toFixed(boardWidth);
                  }
                  tiles[id][4] = 0;
               }
               delay += dropDelayStep;
            }
            return;
         case 6:
            // Random offsets with no delays. Delay fields keep whatever value they had.
            for (int row = rows - 1; row >= 0; row--) {
               for (int col = 0; col < cols; col++) {
                  int id = cellIds[row][col];
                  tiles[id][3] = Engine.toFixed(Engine.random(-boardWidth, boardWidth));
                  tiles[id][4] = Engine.toFixed(Engine.random(-boardHeight, boardHeight));
               }
            }
            break;
         default:
            break;
      }
   }

   // checks one stored record per call, starting at step 10
   private static void scanRecordStep(int step) {
      if (!recordScanEnabled) {
         return;
      }
      if (step < 10) {
         return;
      }
      // Step 10 must run before higher steps, or foundIds is still unset. Step n checks record id
      // n - 10, so steps 20 and up check nothing.
      if (step == 10) {
         foundCount = 0;
         foundCursor = 0;
         foundIds = new int[10];
      }
      // Caps the loop at one record per call.
      int remaining = 1;
      for (int id = (step - 10) * 1; id < 10; id++) {
         if (remaining == 0) {
            return;
         }
         boolean found = false;
         byte[] data;
         if ((data = Engine.store.read(new StringBuffer().append(Engine.decode(namePrefix)).append(id).append(Engine.decode(nameSuffix)).toString(), -1)) != null
               && data.length > 5) {
            found = true;
         } else {
            byte[] altData;
            if ((altData = Engine.store.read(new StringBuffer().append(Engine.decode(namePrefix)).append(id).append(Engine.decode(altNameSuffix)).toString(), -1)) != null
                  && altData.length > 5) {
               found = true;
            }
         }
         if (found) {
            foundIds[foundCount] = id;
            foundCount++;
         }
         remaining--;
      }
   }

   private static void layoutPanels() {
      if (landscape) {
         int boardRight = boardX + boardWidth;
         int space = screenWidth - boardRight;
         int iconWidth;
         if (goalIcons != null) {
            iconWidth = goalIconWidth;
         } else {
            iconWidth = goalTextWidth;
         }
         // Centres the icon in the space beside or below the board. Space 80 and icon 40 give a
         // margin of 20.
         int margin = space - iconWidth >> 1;
         panelCenterX = boardRight + margin + (iconWidth >> 1);
         panelSize = margin + iconWidth;
         // The panel starts fully slid out and moves back in (dir -1). The timer slides the same
         // way.
         panelSlide = panelSize;
         panelSlideDir = -1;
      } else {
         int boardBottom = boardY + boardHeight;
         int space = screenHeight - boardBottom;
         int iconHeight;
         if (goalIcons != null) {
            iconHeight = goalIconHeight;
         } else {
            iconHeight = goalTextHeight;
         }
         int margin = space - iconHeight >> 1;
         panelBottomY = screenHeight - margin;
         panelSize = margin + iconHeight;
         panelSlide = panelSize;
         panelSlideDir = -1;
      }
      if (digitFont != null) {
         timerWidth = digitTextWidth("00:00");
      } else {
         timerWidth = Engine.fonts[0].stringWidth("00:00");
      }
      if (timerWidth < spriteWidths[5]) {
         timerWidth = spriteWidths[5];
      }
      if (timerWidth < spriteWidths[4]) {
         timerWidth = spriteWidths[4];
      }
      if (landscape) {
         // In landscape the timer also takes half of the left margin beside the board.
         timerWidth += boardX >> 1;
      }
      timerSlide = timerWidth;
      timerSlideDir = -1;
      // Must run last, since it reads timerWidth, panelCenterX and panelBottomY.
      layoutGoals();
   }

   // spreads the goal icons evenly along the panel
   private static void layoutGoals() {
      // Sized for all slots. With no goal slots every position stays 0.
      goalX = new int[maxGoalSlots];
      goalY = new int[maxGoalSlots];
      if (goalSlots > 0) {
         if (landscape) {
            int height = screenHeight;
            int used = 0;
            for (int slot = 0; slot < goalSlots; slot++) {
               used += goalHeights[slot];
            }
            int gap = (height - used) / (goalSlots + 1);
            int y = gap;
            int x = panelCenterX;
            for (int slot = 0; slot < goalSlots; slot++) {
               // In landscape goalY is the icon's bottom edge.
               goalY[slot] = y + goalHeights[slot];
               goalX[slot] = x;
               y += gap + goalHeights[slot];
            }
            return;
         }
         int width = screenWidth - (timerWidth << 1);
         int used = 0;
         for (int slot = 0; slot < goalSlots; slot++) {
            used += goalWidths[slot];
         }
         // Equal gaps around and between the icons. Width 240 - 2 * 40 = 160 with two 30-wide
         // icons gives gap 33 and centres at 88 and 151.
         int gap = (width - used) / (goalSlots + 1);
         int x = timerWidth + gap;
         int y = panelBottomY;
         for (int slot = 0; slot < goalSlots; slot++) {
            goalX[slot] = x + (goalWidths[slot] >> 1);
            goalY[slot] = y;
            x += gap + goalWidths[slot];
         }
         return;
      }
   }

   private static void startFade(int color) {
      if (fadeEnabled) {
         fadeColor = color;
         // Alpha 255 starts the fade fully covered. With fading off, colour and alpha are both
         // zeroed.
         fadeAlpha = 255;
         return;
      }
      fadeColor = 0;
      fadeAlpha = 0;
   }

   private static boolean hasPendingSwap() {
      // swapCells holds two col/row pairs. A swap is pending only while unlocked and the two cells
      // differ.
      if (!swapLocked && swapCells != null && (swapCells[0] != swapCells[2] || swapCells[1] != swapCells[3])) {
         return true;
      }
      return false;
   }

   public static boolean isPlaying() {
      switch (gameState) {
         case 3:
            // Play input is accepted only in state 3, when nothing is busy, no dialog is open
            // except overlay 6, and no pause is pending.
            if (!busy && (!dialogShown || overlayState == 6) && !pauseRequested) {
               return true;
            }
            break;
         default:
            break;
      }
      return false;
   }

   private final void handleKey() {
      keyHandled = true;
      // 48 to 57 are the MIDP codes for keys '0' to '9', 35 for '#' and 42 for '*'.
      switch (keyCode) {
         case -7:
         case 35:
            // Returning here, before the end of the method, leaves keyCode set.
            if (inputLocked) {
               return;
            }
            if (levelEnded) {
               break;
            }
            timerSlideDir = 1;
            panelSlideDir = 1;
            lastTick = 0L;
            pauseRequested = true;
            timerRunning = false;
            break;
         case -6:
         case -5:
         case 53:
            {
               if (inputBlockedUntil > System.currentTimeMillis()) {
                  break;
               }
               if (levelEnded) {
                  // After a level, the first press skips the end delay, the second finishes the
                  // points count-up, and the third closes the summary.
                  if (endDelay > 0) {
                     endDelay = 0;
                     break;
                  }
                  if (displayedPoints < points) {
                     displayedPoints = points;
                     break;
                  }
                  closeSummary();
                  levelEnded = false;
                  if (levelWon) {
                     advanceLevel();
                     levelIndex++;
                  } else {
                     retryLevel();
                  }
                  startLevel(false);
                  break;
               }
               bonusActive = false;
               if (cellSelected) {
                  cellSelected = false;
                  break;
               }
               int id = cellIds[cursorRow][cursorCol];
               // Only a tile of nonzero kind that sits at rest in its cell can be selected.
               if (tiles[id][0] != 0 && tiles[id][3] == 0 && tiles[id][4] == 0 && tiles[id][8] == 0) {
                  cellSelected = true;
               }
               break;
            }
         case -4:
         case 54:
            if (inputLocked) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorCol++;
            // moveCursor is called only when the cursor actually moved. At an edge it is only
            // clamped.
            if (cursorCol >= cols) {
               cursorCol = cols - 1;
            } else {
               moveCursor(1, 0);
            }
            keyCode = 0;
            return;
         case -3:
         case 52:
            if (inputLocked) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorCol--;
            if (cursorCol < 0) {
               cursorCol = 0;
            } else {
               moveCursor(-1, 0);
            }
            keyCode = 0;
            return;
         case -2:
         case 56:
            if (inputLocked) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorRow++;
            if (cursorRow >= rows) {
               cursorRow = rows - 1;
            } else {
               moveCursor(0, 1);
            }
            keyCode = 0;
            return;
         case -1:
         case 50:
            if (inputLocked) {
               return;
            }
            if (levelEnded) {
               return;
            }
            cursorRow--;
            if (cursorRow < 0) {
               cursorRow = 0;
            } else {
               moveCursor(0, -1);
            }
            keyCode = 0;
            return;
         case 42:
            // cheat: cycle the kind of the tile under the cursor
            if (cheatsEnabled) {
               cheatTileType++;
               if (cheatTileType > tileTypeMax) {
                  cheatTileType = 0;
               }
               tiles[cellIds[cursorRow][cursorCol]][7] = tileKind(cheatTileType, cursorCol, cursorRow);
            }
            keyCode = 0;
            return;
         case 48:
            if (!bonusActive && bonusTypeCount > 0) {
               markDirty(true);
               if (points >= bonusCost) {
                  points -= bonusCost;
                  // The floating score shows the cost as a negative amount.
                  addFloatingScore(1, -bonusCost);
                  bonusType = Engine.random(0, bonusTypeCount - 1);
                  bonusActive = true;
               } else {
                  notEnoughPoints = true;
               }
            }
            keyCode = 0;
            return;
         case 49:
            if (cheatsEnabled) {
               inputLocked = true;
            }
            keyCode = 0;
            return;
         case 51:
            // cheat: win the level, skipping while levels are to be skipped
            if (cheatsEnabled) {
               do {
                  levelWon = true;
                  advanceLevel();
               } while (skipLevels);
               startLevel(false);
            }
            // Repeats advanceLevel until skipLevels is cleared; advanceLevel must clear it at some
            // point or this loop never ends.
            keyCode = 0;
            return;
         case 55:
            if (cheatsEnabled) {
               goalProgress = goalTargets[levelIndex];
               timeLeft = 0L;
            }
            keyCode = 0;
            return;
         case 57:
            if (cheatsEnabled) {
               goalProgress = goalTargets[levelIndex];
               points = scoreThresholds[levelIndex][0];
            }
            keyCode = 0;
            return;
         default:
            return;
      }
      keyCode = 0;
   }
}
