import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
   public static int bonus;
   public static int frameCount;
   private static boolean levelFailed;
   private static boolean debugEnabled;
   private static boolean debugLog;
   public static byte fontIndex;
   public static byte fieldState;
   public static int[][] board;
   public static int columnCount;
   public static int boardPixelWidth;
   public static int originY;
   public static byte countField;
   public static byte displayMode;
   public static byte cursorState;
   public static byte effectY;
   public static boolean dirty;
   public static boolean running = true;
   public static boolean paused;
   public static boolean musicOn = true;
   public static final int[] frameDelaysF;
   public static final int[] pixelOffsets;
   public static String versionLabel;
   public static int cursorX;
   public static int placedCount;
   public static int score;
   public static int foundCount;
   public static int unitCount;
   public static int effectDuration;
   public static int boardX;
   public static int cursorX2;
   public static boolean needsRestart;
   public static int boardY;
   public static int[][] tileMap;
   public static int[] iconIndexes;
   public static Image askImage;
   public static boolean isMenuOpen;
   public static boolean barEnabled;
   public static boolean isGameOver;
   public static boolean hasCursor;
   public static boolean bonusUsed;
   public static boolean isGameEnded;
   private static boolean exitRequested;
   public static boolean levelStarted;
   public static boolean transitionPending;
   public static boolean closed;
   public static boolean levelLocked;
   public static boolean bonusActive;
   public static boolean dialogOpen;
   public static boolean musicDisabled;
   public static boolean menuOpen;
   public static boolean frozen;
   public static boolean hudVisible;
   public static boolean confirmShown;
   public static boolean gameOver;
   public static boolean recordLoop;
   public static boolean boardReady;
   public static boolean hasExtraItems;
   public static boolean isOverlayShown;
   public static boolean hasFlashTiles;
   public static boolean flashEnabled;
   public static boolean autoPlayLoop;
   public static boolean spawnPending;
   public static boolean roundFlag;
   public static boolean newRound;
   public static boolean resetOnStart;
   public static boolean highlight;
   public static int levelIndex;
   public static int animFrame;
   public static int blinkPhase;
   public static int pickCount;
   public static int pendingCount;
   public static int flashCounter;
   public static int cursorCol;
   public static int cursorRow;
   public static int blinkCount;
   public static int countdownSteps;
   public static int highlightAlpha;
   public static int scrollSteps;
   private static byte[][] tileData;
   public static boolean isCursorShown;
   public static Image smallFontImage;
   public static int currentLevel;
   public static Image[] borderImages;
   public static int contentWidth;
   public static boolean hasHelp;
   public static int moveDirection;
   public static boolean recordScanEnabled;
   public static BitmapFont[] panels;
   private static boolean dialogActive;
   private static int screenHeight;
   private static int bottomY2;
   public static int colorSeed;
   public static int targetScore;
   public static long timeRemaining;
   public static int cellHeight2;
   public static int flashCounter2;
   public static int scrollDir;
   public static int rowCount;
   public static int[] levelSizes;
   public static Image[] headerImages;
   public static int headerOffset;
   public static Image[] numberImages;
   public static int listTop;
   public static int idleCount;
   public static boolean canSelect;
   public static int scrollStep;
   public static int contentY;
   public static Image[] frontImages;
   public static Image[] overlayImages;
   public static int rowHeight;
   public static Image[] backImages;
   public static int blinkCounter;
   public static int shakeCount;
   public static int flashAlpha2;
   public static int phaseB;
   public static int phaseC;
   public static int revealOffset;
   public static boolean isHidden;
   public static int lastKey;
   public static boolean keyReleasedFlag;
   public static int blinkPhase2;
   public static int spawnLimit;
   public static int minLevel;
   public static int frameIndex;
   public static int frameTick;
   public static Image listImage;
   public static Image[] buttonImages;
   public static int levelTableSize;
   public static boolean gameOver3;
   public static int panelWidth;
   public static int[][] effects;
   public static boolean hidden;
   public static Image tempImage;
   public static Image bottomOverlay;
   public static byte layoutMode;
   public static byte gameState;
   public static int arrowHeight;
   public static Image panelImage;
   public static int dialogWidth2;
   public static Image bannerImage;
   public static boolean isIntroDone;
   public String[] messageLines;
   public static int bonusCount;
   public static Image animImage;
   public static Image[] digitImages;
   private static int conRecordId;
   private static int optRecordId;
   private static long frameDelay;
   public static int footerHeight;
   public static boolean hasCredits;
   public static int creditCount;
   public static int hideCount;
   public static boolean bigScreen;
   public static Image[] altDigitImages;
   public boolean isDestroyed;
   public static String[][] labels;
   private static long frameTime;
   private static long memUsed;
   private static long memPeak;
   public static long delayMillis;
   public static long deadline;
   private static long lastFrameTime;
   private static long currentTime;
   private static long updateEnd;
   private static long renderEnd;
   private static long frameStart;
   public static int menuAction;
   public static boolean[] flagRow;
   public static int anchorDir;
   public static boolean[] flagCol;
   public static boolean gameOver2;
   public static boolean needsRepaint;
   public static boolean vibrateFlag;
   private static int screenWidth;
   private static int centerX2;

   private static void chooseLevel(int index, boolean useDefault) {
      // Nothing plays while hidden, while hideCount is non-zero, or without hasCredits.
      if (!hidden && hideCount == 0) {
         if (hasCredits) {
            // The index fallback below is tried only when no player exists yet.
            if (GameController.player == null) {
               goToMenu();
               // fall back to the base entry when the shifted one is missing
               if (GameController.sounds != null && index >= 8 && GameController.sounds[index] == null) {
                  index -= 8;
               }

               GameController.init(NET_Lizard.host);
            }

            // useDefault replaces index, including any fallback, with spawnLimit.
            if (useDefault) {
               index = spawnLimit;
            }

            GameController.play(index);
         }

      }
   }

   private static void setScore(int value) {
      if (!hidden && hideCount == 0) {
         if (!hasCredits) {
            return;
         }

         // The player is created and sounds loaded on demand before value is played looped.
         if (GameController.player == null) {
            GameController.init(NET_Lizard.host);
            if (GameController.sounds == null) {
               GameController.loadSounds();
            }
         }

         GameController.playLooped(value);
      }

   }

   public final void pointerDragged(int x, int y) {
      drawRow(x, y);
   }

   private static void drawRow(int x, int y) {
      // Drag sets only the last flag. Press and release set the first and second flag.
      handleTouch(x, y, false, false, true);
   }

   public final void pointerPressed(int x, int y) {
      onPointerDown(x, y);
   }

   private static void onPointerDown(int x, int y) {
      handleTouch(x, y, true, false, false);
   }

   public final void pointerReleased(int x, int y) {
      onPointerUp(x, y);
   }

   private static void onPointerUp(int x, int y) {
      handleTouch(x, y, false, true, false);
   }

   private static void resetState(boolean keepIntro) {
      // isIntroDone is reset only when keepIntro is false.
      if (!keepIntro) {
         isIntroDone = false;
      }

      blinkPhase2 = 9;
      flashCounter2 = 0;
      effects = (int[][])null;
      flashCounter = 10;
      isHidden = true;
      if (flashEnabled) {
         highlight = true;
      } else {
         highlight = false;
      }

      moveDirection = 1;
      highlightAlpha = 0;
      levelIndex = 0;
      isOverlayShown = false;
      bonusUsed = false;
      placedCount = 0;
      menuAction = 0;
      hasFlashTiles = false;
      // These values survive while menuOpen is set, which restartLevel uses.
      if (!menuOpen) {
         targetScore = 0;
         cellHeight2 = 0;
         timeRemaining = 0L;
         lastFrameTime = 0L;
         colorSeed = 0;
      }

      score = 0;
      hasCursor = false;
      levelStarted = false;
      hudVisible = false;
      musicDisabled = false;
   }

   private static void clearInput() {
      if (hideCount >= 2) {
         // A hideCount of 2 or more is reset to 0. The host is resumed only when gameOver3 is set,
         // and exceptions from resume are ignored.
         hideCount = 0;
         boolean showMenu = gameOver3;

         try {
            if (showMenu) {
               NET_Lizard.host.resume();
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   private static void restartLevel() {
      // frozen stays true for the whole rebuild and clears after finishRestart.
      frozen = true;
      // musicDisabled is copied into menuOpen before resetState clears it. When it was set,
      // targetScore, cellHeight2, timeRemaining, lastFrameTime and colorSeed survive the restart.
      // menuOpen is cleared again once the rebuild is done.
      menuOpen = musicDisabled;
      goToMenu();
      resetState(true);
      layoutBoard();
      layoutHudLines();
      shuffleBoard();
      prepareLevel();
      finishRestart();
      menuOpen = false;
      frozen = false;
   }

   private static boolean readRecord(byte type) {
      boolean loaded = false;
      switch(type) {
      case 0:
         // These all-false arrays are the defaults when no option record exists. flagRow is sized
         // by unitCount, so that must be set first.
         flagCol = new boolean[6];
         flagRow = new boolean[unitCount];
         if (GameUtil.openRecord("NLJEW2_opt", optRecordId)) {
            // fields are read back in the reverse order of writeRecord
            roundFlag = GameUtil.readBoolean();
            spawnPending = GameUtil.readBoolean();
            minLevel = GameUtil.readInt(1);
            flagRow = GameUtil.readBooleans(unitCount);
            bigScreen = GameUtil.readBoolean();
            flagCol = GameUtil.readBooleans(6);
            hasExtraItems = GameUtil.readBoolean();
            creditCount = GameUtil.readInt(1);
            vibrateFlag = GameUtil.readBoolean();
            dialogOpen = GameUtil.readBoolean();
            foundCount = GameUtil.readInt(1);
            iconIndexes = GameUtil.readInts(10);
            GameUtil.closeRecord();
            loaded = true;
         } else {
            // no saved options yet: use defaults and store them
            recordScanEnabled = true;
            if (musicOn) {
               vibrateFlag = true;
            } else {
               vibrateFlag = false;
            }

            dialogOpen = false;
            creditCount = GameController.defaultVolume;
            hasExtraItems = false;
            iconIndexes = new int[10];
            // loaded stays false here even though defaults are saved. minLevel, bigScreen,
            // flagRow, spawnPending and roundFlag are written with whatever values they hold.
            writeRecord((byte)0);
         }
         break;
      case 1:
         // The record is deleted if present, and the result is true either way.
         if (GameUtil.recordExists("NLJEW2_rec")) {
            GameUtil.deleteRecord("NLJEW2_rec");
         }

         loaded = true;
         break;
      case 2:
      case 4:
      case 5:
      default:
         break;
      case 3:
         // With no continuation record this returns false and leaves timeRemaining, colorSeed,
         // currentLevel and targetScore unchanged.
         if (GameUtil.recordExists("NLJEW2_con")) {
            GameUtil.openRecord("NLJEW2_con", conRecordId);
            timeRemaining = GameUtil.readLong(1L);
            colorSeed = GameUtil.readInt(1);
            currentLevel = GameUtil.readInt(1);
            targetScore = GameUtil.readInt(1);
            GameUtil.closeRecord();
            loaded = true;
         }
      }

      return loaded;
   }

   private static void writeRecord(byte type) {
      switch(type) {
      case 0:
         GameUtil.startRecord(optRecordId);
         // Each write has a matching read in readRecord case 0 in the opposite order; changing one
         // side alone misreads every field after it.
         GameUtil.writeData(GameUtil.intsToBytes(iconIndexes));
         GameUtil.writeData(GameUtil.intToBytes(foundCount));
         GameUtil.writeData(GameUtil.booleanToBytes(dialogOpen));
         GameUtil.writeData(GameUtil.booleanToBytes(vibrateFlag));
         GameUtil.writeData(GameUtil.intToBytes(creditCount));
         GameUtil.writeData(GameUtil.booleanToBytes(hasExtraItems));
         GameUtil.writeData(GameUtil.booleansToBytes(flagCol));
         GameUtil.writeData(GameUtil.booleanToBytes(bigScreen));
         GameUtil.writeData(GameUtil.booleansToBytes(flagRow));
         GameUtil.writeData(GameUtil.intToBytes(minLevel));
         GameUtil.writeData(GameUtil.booleanToBytes(spawnPending));
         GameUtil.writeData(GameUtil.booleanToBytes(roundFlag));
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
         GameUtil.startRecord(conRecordId);
         // These four writes must mirror the reads in readRecord case 3, which take timeRemaining,
         // colorSeed, currentLevel, targetScore. A new field has to go at the matching end of both
         // methods, or every later value shifts.
         GameUtil.writeData(GameUtil.intToBytes(targetScore));
         GameUtil.writeData(GameUtil.intToBytes(currentLevel));
         GameUtil.writeData(GameUtil.intToBytes(colorSeed));
         GameUtil.writeData(GameUtil.longToBytes(timeRemaining));
         GameUtil.saveRecord("NLJEW2_con");
         GameUtil.closeRecord();
      }

   }

   private final boolean drawRotateWarning(Graphics g, int color, BitmapFont font) {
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
      if (this.messageLines == null || this.messageLines.length <= 0) {
         try {
            // viewWidth * 3 >> 2 is three quarters of the width, e.g. 240 gives 180. The localised
            // text is tried first; the English text is used only if it fails or yields no lines.
            this.messageLines = GameUtil.text.wrapText(GameUtil.text.getString("rot_scr_err"), font, viewWidth * 3 >> 2, true);
         } catch (Exception e) {
            ;
         }
      }

      if (this.messageLines == null || this.messageLines.length <= 0) {
         try {
            this.messageLines = GameUtil.text.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.", font, viewWidth * 3 >> 2, true);
         } catch (Exception e) {
            ;
         }
      }

      g.setClip(0, 0, viewWidth, viewHeight);
      g.setColor(color);
      g.fillRect(0, 0, viewWidth, viewHeight);
      if (this.messageLines != null) {
         int lineStep = font.getHeight() * 2;
         // Shift binds looser than subtraction, so this halves the free height. The block counts
         // the last line only down to its baseline. Font height 10, descent 2 and three lines give
         // 20 * 3 - (20 - 8) = 48; on a 320-pixel view y = 136.
         int y = viewHeight - (lineStep * this.messageLines.length - (lineStep - (font.getHeight() - font.descent))) >> 1;

         for(int line = 0; line < this.messageLines.length; ++line) {
            int x = viewWidth - font.stringWidth(this.messageLines[line]) >> 1;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            font.drawString(g, this.messageLines[line], x, y, 20);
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
      this.setupScreen();
      SoundPlayer.init(this, GameUtil.fonts[0]);
      hasHelp = SoundPlayer.checkEnabled(hasHelp);
      if (SoundPlayer.shouldExit()) {
         NET_Lizard.quit();
      } else {
         // versionLabel tries SiteURL, then MIDlet-Info-URL, and stays null if neither is set.
         // Exceptions from getAppProperty are ignored.
         if (versionLabel == null) {
            try {
               versionLabel = NET_Lizard.instance.getAppProperty("SiteURL");
            } catch (Exception e) {
               ;
            }
         }

         if (versionLabel == null) {
            try {
               versionLabel = NET_Lizard.instance.getAppProperty("MIDlet-Info-URL");
            } catch (Exception e) {
               ;
            }
         }

         Alerts.init(this, GameUtil.fonts[0]);
         this.loadSplashImage();
         if (!exitRequested) {
            this.checkPointerSupport();
            if (this.runPauseScreen()) {
               this.runMenuLoop();
            }

            if (running) {
               this.runLoadingLoop();
            }

            tempImage = null;
            bottomOverlay = null;
            goToMenu();
            gameOver3 = true;

            // Each pass shows the start sequence when gameOver3 is set, or the dialog when
            // isCursorShown is set. Frames then run in state 2 until dialogActive drops.
            while(!exitRequested) {
               if (gameOver3) {
                  gameState = 1;
                  releaseBoardImages();
                  updateTileImages(1, true);
                  this.runStartSequence();
               } else if (isCursorShown) {
                  gameState = 1;
                  runDialogLoop();
               }

               gameState = 2;

               while(dialogActive) {
                  // An interruption while hasHelp is set drops input and returns to the start
                  // sequence.
                  if (hasHelp && SoundPlayer.isInterrupted(gameOver3)) {
                     clearFrameFlags();
                     lastKey = 0;
                     dialogActive = false;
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
                     frameStart = System.currentTimeMillis();
                     this.handleKeyAction();
                     // lastKey is cleared once handleKeyAction has seen a release, so a released
                     // key acts only once.
                     if (keyReleasedFlag) {
                        lastKey = 0;
                        keyReleasedFlag = false;
                     }

                     if (!dialogActive) {
                        break;
                     }

                     if (!SoundPlayer.isBusy()) {
                        update();
                        updateEnd = System.currentTimeMillis();
                        // memUsed holds the update time, memPeak the render time and frameTime
                        // their sum, all in milliseconds.
                        memUsed = updateEnd - frameStart;
                        this.tick2();
                        renderEnd = System.currentTimeMillis();
                        memPeak = renderEnd - updateEnd;
                        frameTime = renderEnd - frameStart;

                        try {
                           // This 7 ms sleep comes after frameTime was measured, so a frame takes
                           // at least frameDelay + 7 ms. With frameDelay 40 and 25 ms of work it
                           // sleeps 7 ms, then 15 ms more.
                           Thread.sleep(7L);
                        } catch (Exception e) {
                           ;
                        }

                        // keep at least frameDelay per frame
                        if (frameTime < frameDelay) {
                           try {
                              Thread.sleep(frameDelay - frameTime);
                           } catch (Exception e) {
                              ;
                           }

                           frameTime = frameDelay;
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
      isCursorShown = true;
      // Row 1 gets creditCount / 10, e.g. 73 gives 7, or 0 without credits. Row 18 gets the
      // inverse of hasExtraItems.
      tileData[1][2] = (byte)(hasCredits ? creditCount / 10 : 0);
      tileData[18][2] = (byte)(hasExtraItems ? 0 : 1);
      if (levelStarted) {
         tileData[0] = removeByteValue(tileData[0], 2);
      } else {
         int[] values = new int[]{-1};
         tileData[0] = insertByte(tileData[0], 2, values);
      }

      if (!running) {
         tileData[13] = removeByteValue(tileData[13], 1);
      }

      if (!musicOn) {
         tileData[13] = removeByteValue(tileData[13], 18);
      }

      // Entry 14 is always removed from row 0, whatever the state.
      tileData[0] = removeByteValue(tileData[0], 14);
      if (layoutMode == 3) {
         loadPanelImage(false, false, 0, 0);
      }

      int lineHeight = panels[0].getHeight();
      int itemHeight = bannerImage != null ? bannerImage.getHeight() : lineHeight + lineHeight;
      int itemOffset = 0;
      if (hasExtraItems) {
         itemOffset = lineHeight - (lineHeight >> 2);
      }

      int menuWidth;
      // The width is panelWidth plus contentWidth on each side, clamped to between centerX2 and
      // screenWidth, then centred on centerX2.
      if ((menuWidth = panelWidth + (contentWidth << 1)) > screenWidth) {
         menuWidth = screenWidth;
      } else if (menuWidth < centerX2) {
         menuWidth = centerX2;
      }

      int menuX = centerX2 - (menuWidth >> 1);
      int topHeight = bottomY2 + (screenHeight >> 3);
      // This halves the height left after the top and footer, e.g. (320 - 100 - 20) >> 1 = 100.
      int menuY = screenHeight - topHeight - footerHeight >> 1;
      if (panelImage != null) {
         topHeight = arrowHeight;
         menuY = screenHeight - topHeight >> 1;
      }

      GameUtil.openMenu(tileData, labels[2], menuX, menuY, menuWidth, topHeight, itemHeight, itemOffset, true);
      boolean repeat = true;

      while(repeat) {
         byte action = GameUtil.nextMenuAction();
         // repeat is cleared before the switch and nothing sets it again, so this loop runs
         // exactly once. The continue in cases 3 to 5 leaves it without reaching dialogActive =
         // true below; case 3 sets that itself.
         repeat = false;
         switch(action) {
         case 3:
            dialogActive = true;
            restartLevel();
            continue;
         case 4:
            goToMenu();
            gameOver3 = true;
            dialogActive = false;
            // Returning to the menu saves the continuation record. Exiting in case 5 saves options
            // as well.
            writeRecord((byte)3);
            releaseBoardImages();
            continue;
         case 5:
            goToMenu();
            dialogActive = false;
            exitRequested = true;
            writeRecord((byte)3);
            writeRecord((byte)0);
            releaseBoardImages();
            continue;
         case 15:
            boardReady = true;
            break;
         default:
            break;
         }

         // Any action other than 3, 4 or 5, including 15, resumes play.
         dialogActive = true;
      }

      scrollDir = -1;
      anchorDir = -1;
      GameUtil.closeMenu();
      isCursorShown = false;
      if (layoutMode == 3) {
         loadPanelImage(false, false, 0, 0);
      }

      lastKey = 0;
   }

   private static void openOptions() {
      isGameOver = true;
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
      GameUtil.openList(GameUtil.toListItems(frameDelaysF), 0, listTopY, listWidth, listHeight, true, false, true, 256, true, false);
      GameUtil.runList();
      // These flags are only set here, never cleared.
      if (GameUtil.listChecks[0]) {
         levelFailed = true;
      }

      if (GameUtil.listChecks[1]) {
         debugLog = true;
      }

      if (GameUtil.listChecks[2]) {
         debugEnabled = true;
      }

      GameUtil.closeList();
      listImage = null;
      buttonImages = null;
      loadPanelImage(false, false, 0, 0);
      gameState = 1;
      isGameOver = false;
   }

   private void runResultLoop() {
      isGameEnded = true;
      int boxWidth;
      // The box takes the shorter screen side, or dialogWidth2 when a panel image is loaded. The
      // text sits one line height inside it on each side.
      if ((boxWidth = screenWidth) > screenHeight) {
         boxWidth = screenHeight;
      }

      if (panelImage != null) {
         boxWidth = dialogWidth2;
      }

      GameUtil.boxWidth = boxWidth;
      int lineHeight = GameUtil.fonts[fieldState].getHeight();
      GameUtil.textWidth = boxWidth - (lineHeight << 1);
      GameUtil.messageShown = true;
      GameUtil.msgLines = GameUtil.text.wrapText(labels[5][1] + labels[5][4] + labels[5][3], GameUtil.fonts[fieldState], GameUtil.textWidth, true);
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
      while(isGameEnded) {
         try {
            this.tick2();
            switch(lastKey) {
            // 53 is Canvas.KEY_NUM5; -5 and -6 are device key codes also taken as confirmation.
            case -6:
            case -5:
            case 53:
               isGameEnded = false;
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

   private void runGameLoop() {
      goToMenu();
      int nextLevel;
      // nextLevel is clamped to the last table entry, and minLevel only grows, to at most
      // levelTableSize. The options record is saved before the screen is built.
      if ((nextLevel = currentLevel + 1) >= levelTableSize) {
         nextLevel = levelTableSize - 1;
      }

      if (minLevel <= nextLevel) {
         minLevel = nextLevel + 1;
      }

      writeRecord((byte)0);
      // gameState is restored to this value after the loop leaves state 10.
      byte previousState = gameState;
      releaseBoardImages();
      panelImage = null;
      bannerImage = null;
      smallFontImage = null;
      borderImages = null;
      clearBoardState();
      updateTileImages(10, true);
      setupLevelScreen();
      loadFontImage();
      loadNumberImages();
      loadInterfaceImages(bonusCount);
      loadPanelImage(true, false, 0, 0);
      loadShImages();
      loadSelStars();
      loadCoinImage();
      computeCursorY();
      loadStarImages();
      GameUtil.loadSelectorFrames();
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
            ++frameTick;
            // selectorFrames advance every second tick and wrap to 0.
            if (frameTick >= 2) {
               frameTick = 0;
               ++frameIndex;
               if (frameIndex >= GameUtil.selectorFrames.length) {
                  frameIndex = 0;
               }
            }

            advanceAnimFrame();
            updateHighlight();
            if (!closed && !transitionPending) {
               if (headerOffset > 0) {
                  --headerOffset;
                  if (rowHeight <= 0) {
                     gameOver2 = true;
                  }
               }

               if (rowHeight > 0) {
                  rowHeight -= step;
                  if (rowHeight <= 0) {
                     playSoundIfEnabled(4);
                     rowHeight = 0;
                     System.currentTimeMillis();
                     animFrame = 0;
                     if (headerImages != null && headerImages[0] != null && headerImages[1] != null && headerImages[0].getHeight() + headerImages[1].getHeight() > screenHeight) {
                        headerOffset = headerImages[0].getHeight() + headerImages[1].getHeight() - screenHeight;
                        // The header overflow is capped at 3 steps.
                        if (headerOffset > 3) {
                           headerOffset = 3;
                        }
                     }
                  }
               } else if (revealOffset > 0) {
                  --revealOffset;
               } else {
                  int level = getLevelIndex();
                  if (rowCount >= levelSizes[level] - 1) {
                     if (resetOnStart) {
                        // pulse the flash alpha up and down phaseB times
                        if (phaseC < 0) {
                           // With steps of 50, a rise takes six ticks (250, then 300 clamped to
                           // 255) and a fall takes six (5, then -45 clamped to 0). phaseB counts
                           // the pulses still to go.
                           flashAlpha2 -= 50;
                           if (flashAlpha2 < 0) {
                              flashAlpha2 = 0;
                              --phaseB;
                              if (phaseB > 0) {
                                 phaseC = 1;
                              } else {
                                 phaseC = 0;
                                 resetOnStart = false;
                              }
                           }
                        }

                        if (phaseC > 0) {
                           flashAlpha2 += 50;
                           if (flashAlpha2 > 255) {
                              flashAlpha2 = 255;
                              phaseC = -1;
                           }
                        }
                     } else {
                        if (newRound) {
                           blinkCounter = 8;
                           newRound = false;
                        }

                        // shakeCount climbs to 3 and stays there, then blinkCounter drops by one
                        // per tick: 8 ticks after a new round.
                        if (blinkCounter > 0) {
                           ++shakeCount;
                           if (shakeCount >= 3) {
                              shakeCount = 3;
                              --blinkCounter;
                           }
                        }
                     }
                  }
               }
            }

            if (canSelect) {
               if (scrollStep > 0) {
                  int scrollAmount;
                  if ((scrollAmount = screenHeight >> 4) < 1) {
                     scrollAmount = 1;
                  }

                  scrollStep -= scrollAmount;
               } else if (transitionPending) {
                  canSelect = false;
                  transitionPending = false;
                  closed = true;
                  listTop = bottomY2;
                  scrollStep = 0;
                  idleCount = 0;
                  // The confirmation delay starts again when the transition ends.
                  deadline = System.currentTimeMillis() + delayMillis;
                  loadPanelImage(false, false, 0, 0);
               } else {
                  canSelect = false;
                  closed = false;
               }
            }

            this.tick2();
            switch(lastKey) {
            case -6:
            case -5:
            case 53:
               // ignore confirmation until the delay has passed
               if (deadline > System.currentTimeMillis()) {
                  lastKey = 0;
                  break;
               }

               // A press with no transition closed or pending ends the loop with state 0.
               // Otherwise it starts the scroll once, since canSelect blocks a second start.
               if (!closed && !transitionPending) {
                  gameState = 0;
               } else {
                  if (!canSelect) {
                     canSelect = true;
                     scrollStep = contentY;
                     // idleCount picks a random direction, -1 or 1, and listTop starts contentY
                     // below or above bottomY2 to match.
                     idleCount = GameUtil.randomInt(0, 1) == 0 ? -1 : 1;
                     if (idleCount < 0) {
                        listTop = bottomY2 + contentY;
                     } else {
                        listTop = bottomY2 - contentY;
                     }
                  }

                  needsRepaint = true;
               }

               lastKey = 0;
               autoPlayLoop = false;
               break;
            case 49:
               // Keys 49 and 51 are KEY_NUM1 and KEY_NUM3. They change currentLevel only when
               // debugEnabled is set, which openOptions does.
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
            case 51:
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
      numberImages = null;
      frontImages = null;
      backImages = null;
      overlayImages = null;
      digitImages = null;
      animImage = null;
      altDigitImages = null;
      gameState = previousState;
   }

   private final void fadeStep(int step) {
      if (flashEnabled) {
         // A positive step fades bonus down from 255 and a negative one up from 0. The loop ends
         // only once bonus leaves 0..255, so step must not be zero. With 51 it draws 204, 153,
         // 102, 51, 0 and -51: six ticks.
         if (step > 0) {
            bonus = 255;
         } else {
            bonus = 0;
         }

         while(bonus >= 0 && bonus <= 255) {
            currentTime = System.currentTimeMillis();
            bonus -= step;
            this.tick2();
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
}
