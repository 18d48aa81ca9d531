import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int phase;
    public static int cellHeight;
    public static int cellWidth;
    public static int frameCounter;
    private static boolean debugLog;
    public static byte screenState;
    public static int[][] grid;
    public static int boardHeight;
    public static int rows;
    public static int columns;
    public static int boardWidth;
    public static int boardX;
    public static int boardY;
    // Field indices inside a popup record
    public static byte popupCombo;
    public static byte popupTimer;
    public static byte popupValue;
    public static byte popupX;
    public static byte popupY;
    public static final int[] encodedTitle;
    public static final int[] encodedPrompt;
    public static final int[] encodedHeading;
    public static final int[] imagePathPrefix;
    public static final int[] encodedNotice;
    public static final int[] encodedMessage;
    public static final int[] encodedLabel;
    public static final int[] encodedHint;
    public static final int[] imagePathSuffix;
    public static final int[] encodedFooter;
    public static int tileFields;
    public static int pendingScore;
    public static int specialCount;
    public static int hintCount;
    public static int spawnCount;
    public static int achievementCount;
    public static int burstFrames;
    public static int popupFields;
    public static int specialMatches;
    public static Image menuButtonImage;
    public static boolean clearing;
    public static boolean canSwap;
    public static boolean noMatchFound;
    public static boolean popupShown;
    public static boolean scoringDisabled;
    public static boolean paused;
    public static boolean submitRecords;
    public static boolean resourcesLoaded;
    public static boolean showMenuButton;
    public static boolean trackRecords;
    public static boolean finished;
    public static boolean hideTiles;
    public static boolean comboPending;
    /**
     * Per-tile records, indexed through grid[row][col]. Field 0 is the color: 0 means empty and a
     * negative value means marked for removal. Fields 1 and 2 are the pixel center, 3 and 4 are
     * fixed-point draw offsets, 6 is a flag that selects the alternate sprite set, 7 is the item
     * type, 8 counts the burst frames left and 9 is the burst sprite base.
     */
    public static int[][] tiles;
    public static int[] lastSwap;
    public static int pairBonus;
    public static int effectTimer;
    public static int timeBonusFlash;
    public static int bonusState;
    public static Image digitFont;
    public static int digitWidth;
    public static Image backgroundImage;
    public static Image frameImage;
    public static int levelIndex;
    public static Image[] iconImages;
    public static int cursorX;
    public static int cursorY;
    public static BitmapFont[] fonts;
    public static Image boardImage;
    public static boolean landscape;
    private static int screenHeight;
    public static int spawnReserve;
    public static int[] spawnLimits;
    public static long[] timeLimits;
    public static int score;
    public static int[] levelScores;
    public static long elapsedTime;
    public static int[][] hints;
    public static int hintTimer;
    public static Image[] overlayImages;
    public static Image cursorImage;
    public static int menuDelay;
    public static int[][] dropOffsets;
    public static int lastMatchedColor;
    public static int currentLevel;
    public static int[] spawnQuotas;
    public static int maxScore;
    public static int[] specialLimits;
    private static byte[][] menuItems;
    public static byte popupDuration;
    public static int[][] popups;
    public static byte layoutType;
    public static byte gameMode;
    public static int combo;
    public static Image[] tileImages;
    public static Image titleImage;
    public static Image logoImage;
    public static int bestScore;
    public static Image splashImage;
    public static Image[] introImages;
    public static Image[] helpImages;
    public static Image creditsBackground;
    public static Image[] creditImages;
    public static int[] drawOrder;
    public static boolean tutorialDone;
    public static short[] spriteHeights;
    public static short[] spriteWidths;
    public static Image[] spriteImages;
    public static int[] swapColors;
    public static int selectorType;
    public static Image[] selectorImages;
    public static int selectorFrame;
    public static int[] selectorHeights;
    public static int[] selectorWidths;
    public static int selectorX;
    public static int selectorOffsetX;
    public static int selectorY;
    public static int selectorOffsetY;
    public static boolean[] achievements;
    public static Image[] effectImages;
    public static Image[] panelImages;
    public static int[] counterHeights;
    public static int[] counterX;
    public static int[] counterY;
    public static boolean[] hintsShown;
    public static int[][] particles;
    public static boolean menuPressed;
    private static int screenWidth;
    private static int sideWidth;

    private static void addPopup(int value, int col, int row, int spanX, int spanY) {
        if (popups == null) {
            popups = new int[10][popupFields];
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
        for (int slot = popups.length - 1; slot >= 0; slot--) {
            if (popups[slot][popupValue] == 0) {
                popups[slot][popupValue] = value;
                popups[slot][popupX] = boardX + x;
                popups[slot][popupY] = boardY + y;
                popups[slot][popupTimer] = popupDuration;
                popups[slot][popupCombo] = combo;
                return;
            }
        }
    }

    private static void addCounterPopup(int counter, int value) {
        if (popups == null) {
            popups = new int[10][popupFields];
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
                // counterX and counterY from 0. Any other counter stays at 0,0.
                x = 1 + (spriteWidths[5] >> 1);
                y = boardY + boardHeight + (spriteHeights[4] >> 1);
                break;
            case 1:
                x = screenWidth - 1 - (spriteWidths[4] >> 1);
                y = boardY + boardHeight + (spriteHeights[4] >> 1);
                break;
            case 2:
            case 3:
            case 4:
                x = counterX[counter - 2];
                y = counterY[counter - 2] - counterHeights[counter - 2];
                break;
            default:
                break;
        }
        if (landscape) {
            int centerY = boardY + (boardHeight >> 1);
            switch (counter) {
                case 0:
                    x = boardX >> 1;
                    y = centerY - spriteHeights[4];
                    break;
                case 1:
                    x = boardX >> 1;
                    y = centerY + spriteHeights[4];
                    break;
                default:
                    break;
            }
        }
        int textWidth;
        if (digitFont != null) {
            textWidth = digitWidth * text.length();
        } else {
            textWidth = fonts[0].stringWidth(text);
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
        for (int slot = popups.length - 1; slot >= 0; slot--) {
            if (popups[slot][popupValue] == 0) {
                popups[slot][popupValue] = value;
                popups[slot][popupX] = x;
                popups[slot][popupY] = y;
                popups[slot][popupTimer] = popupDuration;
                return;
            }
        }
    }

    private static void addScore(int points) {
        score += points;
        if (score > maxScore) {
            score = maxScore;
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
        if (clear && gameMode != 5 && !scoringDisabled) {
            addPopup(runScore(lengthX == 0 ? lengthY : lengthX), col, row, lengthX, lengthY);
            playSound(0);
        }
        // Only positive colors are negated, so a tile in both a row run and a column run is marked
        // once rather than flipped back.
        for (; lengthX > 0 || lengthY > 0; lengthX = lengthX == 0 ? 0 : lengthX - 1, lengthY = lengthY == 0 ? 0 : lengthY - 1) {
            int tile = grid[row - lengthY][col - lengthX];
            // A negative color marks the tile for removal
            if (clear && tiles[tile][0] > 0) {
                tiles[tile][0] = -tiles[tile][0];
            }
        }
        return true;
    }

    private static boolean canSpawnSpecials(int[] cleared) {
        if (cleared == null) {
            return false;
        }
        if (gameMode != 5 && !scoringDisabled) {
            if (specialCount >= specialLimits[levelIndex]) {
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
        if (gameMode != 5 && !scoringDisabled) {
            if (spawnCount < spawnQuotas[levelIndex] && spawnCount + spawnReserve < spawnLimits[levelIndex]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean tryHintSwap(int col, int row, int dx, int dy) {
        int first = grid[row][col];
        int second = grid[row + dy][col + dx];
        swapTiles(first, second, false);
        int pending = 0;
        boolean matchAtFirst = findMatchesAt(col, row, false);
        // A match completed at either of the two cells counts.
        boolean found = findMatchesAt(col + dx, row + dy, false) ? true : matchAtFirst;
        if (found) {
            // Hint record: the two cells in fields 0 to 3 and their top-left pixel corners in 4 to
            // 7.
            hints[hintCount][0] = col;
            hints[hintCount][1] = row;
            hints[hintCount][2] = col + dx;
            hints[hintCount][3] = row + dy;
            hints[hintCount][4] = boardX + hints[hintCount][0] * cellWidth;
            hints[hintCount][5] = boardY + hints[hintCount][1] * cellHeight;
            hints[hintCount][6] = boardX + hints[hintCount][2] * cellWidth;
            hints[hintCount][7] = boardY + hints[hintCount][3] * cellHeight;
            hintCount++;
        }
        // Swap back: the board is only probed
        swapTiles(first, second, false);
        return found;
    }

    private static void startSwap(int dx, int dy) {
        if (clearing) {
            return;
        }
        if (!canSwap) {
            return;
        }
        // Every swap restarts combo at 1. Clearing canSwap keeps a second swap from starting until
        // it is set again.
        combo = 1;
        if (lastSwap == null) {
            lastSwap = new int[4];
        }
        lastSwap[0] = cursorX;
        lastSwap[1] = cursorY;
        lastSwap[2] = cursorX - dx;
        lastSwap[3] = cursorY - dy;
        canSwap = false;
        int first = grid[cursorY][cursorX];
        int second = grid[cursorY - dy][cursorX - dx];
        // Colors before the swap; clearTile compares against them to set lastMatchedColor.
        swapColors[0] = tiles[first][0];
        swapColors[1] = tiles[second][0];
        swapTiles(first, second, true);
    }

    private static void swapTiles(int first, int second, boolean animate) {
        // Tiles of type 32 are never swapped, so for them both swaps in tryHintSwap do nothing.
        // Only fields 0, 6 and 7 move; the centers stay with the record, so grid itself never
        // changes.
        if (tiles[first][7] != 32 && tiles[second][7] != 32) {
            int[] saved = new int[tileFields];
            System.arraycopy(tiles[first], 0, saved, 0, tileFields);
            tiles[first][0] = tiles[second][0];
            tiles[first][6] = tiles[second][6];
            tiles[first][7] = tiles[second][7];
            tiles[second][0] = saved[0];
            tiles[second][6] = saved[6];
            tiles[second][7] = saved[7];
            if (animate) {
                // Each record now holds the other's content but keeps its own center. Shifting the
                // offset by the center difference makes drawTiles draw that content where it came
                // from. With centers 40 and 60, first draws at 40+20=60 and second at 60-20=40.
                int dx = tiles[first][1] - tiles[second][1];
                int dy = tiles[first][2] - tiles[second][2];
                tiles[first][3] -= Utils.toFixed(dx);
                tiles[first][4] -= Utils.toFixed(dy);
                tiles[second][3] += Utils.toFixed(dx);
                tiles[second][4] += Utils.toFixed(dy);
            }
        }
    }

    private static boolean findMatches(boolean clear) {
        boolean found = false;
        for (int index = 0; index < columns; index++) {
            // Each call scans row index and column index. Walking the diagonal therefore covers
            // every row and column when rows equals columns.
            found = findMatchesAt(index, index, clear) ? true : found;
        }
        return found;
    }

    private static boolean findMatchesAt(int col, int row, boolean clear) {
        boolean found = false;
        int lastColor = -1;
        int runLength = 0;
        int x;
        for (x = 0; x < columns; x++) {
            int tile = grid[row][x];
            // abs keeps tiles already marked in this pass counting toward runs, so a crossing tile
            // joins both its row run and its column run.
            int color = Utils.abs(tiles[tile][0]);
            if (tiles[tile][7] == 31) {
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
        // After the loop x equals columns, so a run touching the right edge is checked here.
        boolean foundInRow = checkRun(x, row, runLength, 0, clear) ? true : found;
        int lastColumnColor = -1;
        int columnRun = 0;
        int y;
        for (y = 0; y < rows; y++) {
            int tile = grid[y][col];
            int color = Utils.abs(tiles[tile][0]);
            if (tiles[tile][7] == 31) {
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
        if (!trackRecords) {
            return;
        }
        levelScores[levelIndex] = score;
        int total = totalScore();
        // Records are saved only when the total beats the stored best.
        if (bestScore < total) {
            bestScore = total;
            saveRecords();
            if (submitRecords) {
                // This repeats until RecordSync.status leaves 1 and blocks the calling thread
                // meanwhile.
                do {
                    syncRecords();
                } while (RecordSync.status == 1);
            }
            Utils.saveStore("NLJEW2_rec");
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
        String prefix = Utils.decodeString(imagePathPrefix);
        try {
            spriteImages[index] = Utils.loadImage(new StringBuffer().append(prefix).append(index).append(Utils.decodeString(imagePathSuffix)).toString());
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
        String prefix = Utils.decodeString(imagePathPrefix);
        try {
            spriteImages[index] = Utils.loadImage(new StringBuffer().append(prefix).append(index).append(Utils.decodeString(imagePathSuffix)).toString());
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
            // combo rises only after a matching pass with comboPending set.
            if (comboPending) {
                comboPending = false;
                combo++;
            }
        }
        int[] cleared = new int[columns];
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int tile = grid[row][col];
                // Empty cells still playing a burst (field 8 above 0) are skipped for now. cleared
                // counts the refilled cells per column for the spawn checks.
                if (tiles[tile][0] == 0 && tiles[tile][8] <= 0) {
                    cleared[col]++;
                    emptyFound = true;
                    // While clearing is set, startSwap ignores input.
                    clearing = true;
                    fillCell(col, row);
                }
            }
        }
        // canSpawnBonus raises spawnCount here, and spawnAllowed sees the new count before the
        // extra tiles.
        if (canSpawnBonus(cleared)) {
            spawnCount++;
            spawnBonusTiles(cleared);
        }
        if (!finished && spawnAllowed()) {
            spawnExtraTile();
            spawnExtraTile();
        }
        if (canSpawnSpecials(cleared)) {
            spawnSpecialTiles(cleared);
        }
        return emptyFound;
    }

    private static void clearMatches() {
        specialMatches = 0;
        if (findMatches(true)) {
            noMatchFound = false;
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                clearTile(col, row);
            }
        }
    }

    private static void resetProgress() {
        bestScore = 0;
        int length = levelScores.length;
        for (int index = 0; index < length; index++) {
            levelScores[index] = 0;
        }
        finished = false;
        currentLevel = 1;
        for (int index = 0; index < achievementCount; index++) {
            achievements[index] = false;
        }
        tutorialDone = false;
        int hintsLength = hintsShown.length;
        for (int index = 0; index < hintsLength; index++) {
            hintsShown[index] = false;
        }
    }

    private static void resetAll() {
        Utils.deleteStore("NLJEW2_con");
        Utils.deleteStore("NLJEW2_rec");
        resetProgress();
        RecordSync.reset();
        menuItems[0] = removeMenuItem(menuItems[0], 11);
        currentLevel = 1;
        changeScreen((byte) 0);
    }

    private static void clearTile(int col, int row) {
        int tile = grid[row][col];
        if (tiles[tile][0] < 0) {
            // Time bonus
            if (tiles[tile][7] == 33) {
                long bonus = 17000L;
                // The bonus is capped so elapsedTime never goes past the level limit. For example,
                // a limit of 60000 with elapsedTime at 50000 gives a bonus of 10000 and a "+10"
                // popup. A bonus under 1000 gives value 0, which leaves its popup slot reading as
                // free.
                if (elapsedTime + bonus > timeLimits[levelIndex]) {
                    bonus = timeLimits[levelIndex] - elapsedTime;
                }
                addCounterPopup(0, (int) (bonus / 1000L));
                timeBonusFlash = 12;
                elapsedTime += bonus;
            }
            // Bomb: clears the surrounding tiles
            if (tiles[tile][7] == 34) {
                for (int y = row - 1; y <= row + 1; y++) {
                    for (int x = col - 1; x <= col + 1; x++) {
                        // Neighbours are marked before the recursive call, and only positive tiles
                        // are entered, so recursion never revisits a tile and always ends.
                        if ((x != col || y != row) && x >= 0 && x < columns && y >= 0 && y < rows && tiles[grid[y][x]][0] > 0) {
                            tiles[grid[y][x]][0] = -Utils.abs(tiles[grid[y][x]][0]);
                            clearTile(x, y);
                        }
                    }
                }
            }
            // Clears every tile of the same color
            if (tiles[tile][7] == 35) {
                int color = Utils.abs(tiles[tile][0]);
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < columns; x++) {
                        if ((x != col || y != row) && color == Utils.abs(tiles[grid[y][x]][0]) && tiles[grid[y][x]][0] > 0) {
                            tiles[grid[y][x]][0] = -Utils.abs(tiles[grid[y][x]][0]);
                            clearTile(x, y);
                        }
                    }
                }
            }
            // A type 32 tile keeps its color because the negation is undone. Its type is then
            // reset to 0 below, so it stays on the board as an ordinary tile.
            if (tiles[tile][7] == 32) {
                tiles[tile][0] = -tiles[tile][0];
            } else {
                int burst = 0;
                if (gameMode != 5 && !scoringDisabled) {
                    switch (Utils.abs(tiles[tile][0]) - 1) {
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
                    // Color 3 gives burst 5, so with burstFrames 4 the frames are sprites 78 to
                    // 81. Colors above 7 get 0, like color 1. Without scoring, field 8 keeps its
                    // old value.
                    tiles[tile][9] = burst * burstFrames + 58;
                    tiles[tile][8] = burstFrames;
                }
                int color = Utils.abs(tiles[tile][0]);
                // Both swap colors are zeroed right after, so only the first tile cleared after a
                // swap can set lastMatchedColor.
                if (swapColors[0] == color || swapColors[1] == color) {
                    lastMatchedColor = color;
                }
                swapColors[0] = 0;
                swapColors[1] = 0;
                tiles[tile][0] = 0;
            }
            if (tiles[tile][6] != 0 && tiles[tile][7] != 32) {
                specialMatches++;
                // clearMatches resets specialMatches every pass, so the pair bonus is paid once
                // per pass, on exactly the second flagged tile.
                if (specialMatches == 2) {
                    addScore(pairBonus);
                    addPopup(pairBonus, col, row, 0, 0);
                }
                collectBonus(tile);
                tiles[tile][6] = 0;
            }
            if (tiles[tile][7] != 0) {
                // Every typed tile cleared lowers specialCount, which canSpawnSpecials compares
                // with the level limit.
                specialCount--;
                tiles[tile][7] = 0;
            }
        }
    }

    /**
     * Dropping these references lets the images and board arrays be collected. resourcesLoaded
     * goes false with them.
     */
    private static void releaseResources() {
        resourcesLoaded = false;
        particles = null;
        popups = null;
        dropOffsets = null;
        grid = null;
        tiles = null;
        drawOrder = null;
        lastSwap = null;
        digitFont = null;
        backgroundImage = null;
        tileImages = null;
        panelImages = null;
        effectImages = null;
        selectorImages = null;
        boardImage = null;
        cursorImage = null;
        menuButtonImage = null;
        frameImage = null;
        iconImages = null;
        titleImage = null;
        logoImage = null;
    }

    private static void releaseMenuImages() {
        introImages = null;
        helpImages = null;
        overlayImages = null;
        splashImage = null;
        creditImages = null;
        creditsBackground = null;
    }

    private static void drawSelector(Graphics graphics) {
        if (selectorOffsetX != 0 || selectorOffsetY != 0) {
            // selectorType is 1-based.
            int type = selectorType - 1;
            int centerX = selectorX + Utils.fromFixed(selectorOffsetX);
            int centerY = selectorY + Utils.fromFixed(selectorOffsetY);
            int frameOffset = 0;
            // The selector image is a strip of equal-width frames. Shifting it left by
            // selectorFrame widths under a one-frame clip shows only that frame. With width 24 and
            // frame 2, it is drawn at left - 48. Anchor 20 is TOP|LEFT.
            for (int frame = 0; frame < selectorFrame; frame++) {
                frameOffset += selectorWidths[type];
            }
            int left = centerX - (selectorWidths[type] >> 1);
            int top = centerY - (selectorHeights[type] >> 1);
            graphics.setClip(left, top, selectorWidths[type], selectorHeights[type]);
            graphics.drawImage(selectorImages[type], left - frameOffset, top, 20);
        }
        if (effectTimer > 0) {
            drawEffects(graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMenuButton(Graphics graphics) {
        if (!showMenuButton) {
            return;
        }
        if (menuButtonImage == null) {
            return;
        }
        // The button is hidden while noMatchFound is set and hintTimer is 0.
        if (noMatchFound && hintTimer == 0) {
            return;
        }
        int x = 0;
        int bottom = screenHeight;
        switch (layoutType) {
            case 3:
                if (!landscape) {
                    x += 3;
                    bottom -= 10;
                }
                break;
            default:
                break;
        }
        if (!paused && !resourcesLoaded && !popupShown) {
            // Anchor 36 is BOTTOM|LEFT.
            graphics.drawImage(menuButtonImage, x, bottom, 36);
            // The shift binds looser than the minus, so this is half the space below the board.
            // For example, screen 320 with the board ending at 260 gives 30.
            int touchHeight = screenHeight - (boardY + boardHeight) >> 1;
            int touchWidth = sideWidth;
            if (landscape) {
                touchHeight = screenHeight >> 3;
                touchWidth = boardX;
            }
            if (isTouched(0, screenHeight - touchHeight, touchWidth, touchHeight)) {
                menuDelay = 48;
                menuPressed = true;
            }
        }
    }

    private static void drawTiles(Graphics graphics) {
        if (hideTiles) {
            return;
        }
        if (drawOrder == null) {
            return;
        }
        int length = drawOrder.length;
        // Clipping to the board hides tiles that slide in from outside it. The clip is reset to
        // the full screen at the end.
        graphics.setClip(boardX, boardY, boardWidth, boardHeight);
        for (int index = 0; index < length; index++) {
            int tileIndex = drawOrder[index];
            int[] tile = tiles[tileIndex];
            int x = tile[1] + Utils.fromFixed(tile[3]);
            int y = tile[2] + Utils.fromFixed(tile[4]);
            // Colors from 1 map to sprites 13 and up, or 22 and up when field 6 is set.
            int sprite = tile[0] - 1;
            if (tile[6] != 0) {
                sprite += 22;
            } else {
                sprite += 13;
            }
            if (tile[0] != 0 && tile[7] != 31) {
                drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (spriteHeights[sprite] >> 1));
            }
            if (tile[7] != 0) {
                int itemSprite = itemSprite(tile[7]);
                if (tile[7] == 34) {
                    switch (layoutType) {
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
                drawSprite(graphics, itemSprite, x - (spriteWidths[itemSprite] >> 1), y - (spriteHeights[itemSprite] >> 1));
            }
            if (tile[8] != 0) {
                // The burst frame index follows field 8 and is drawn over the tile.
                int burstSprite = tile[9] + tile[8] - 1;
                drawSprite(graphics, burstSprite, x - (spriteWidths[burstSprite] >> 1), y - (spriteHeights[burstSprite] >> 1));
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
}
