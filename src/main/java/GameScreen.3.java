import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int frameCount;
    public static int cellHeight;
    public static int cornerHeight;
    public static int cellWidth;
    public static int cornerWidth;
    private static boolean cheatsEnabled;
    public static byte titleFont;
    public static byte mainFont;
    public static int[][] board;
    public static int panelHeight;
    public static int boardColumns;
    public static int boardRows;
    public static int boardX;
    public static int sidePanelWidth;
    public static int boardHeight;
    public static byte gameMode;
    public static byte difficulty;
    public static byte menuSelection;
    public static byte soundVolume;
    public static boolean paused;
    public static final int[] pieceColors;
    public static final int[] comboScores;
    public static final int[] levelColumns;
    public static final int[] levelRows;
    public static final int[] timeBonuses;
    public static int bestScore;
    public static int tierCount;
    public static int comboCount;
    public static int moveCount;
    public static int bonusScore;
    public static int lastScore;
    public static Image logoImage;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean cursorStatic;
    public static boolean swapAnimating;
    public static boolean hintEnabled;
    public static boolean textScreenShown;
    public static boolean pauseShown;
    public static boolean statsShown;
    public static boolean messageShown;
    public static boolean levelEndShown;
    public static boolean gameOverShown;
    public static boolean menuShown;
    public static boolean debugMode;
    public static boolean dialogShown;
    public static boolean tierComplete;
    public static int[] effectTimers;
    public static int cursorFrame;
    public static int hintIndex;
    public static int tierAnimFrame;
    public static int lightningFrame;
    public static int backBlinkTimer;
    public static int starAnimTimer;
    public static int smallDigitHeight;
    public static Image smallDigitsImage;
    public static int smallDigitWidth;
    public static int smallDigitSpacing;
    public static boolean cursorHidden;
    public static int largeDigitSpacing;
    public static int largeDigitHeight;
    public static Image largeDigitsImage;
    public static int largeDigitWidth;
    public static int levelIndex;
    public static int backgroundIndex;
    public static Image[] cursorImages;
    public static int cursorX;
    public static int cursorY;
    public static int[][][] lightningPaths;
    public static BitmapFont[] panelFonts;
    public static Image backgroundImage;
    public static boolean altLayout;
    private static int screenHeight;
    private static int centerY;
    public static int score;
    public static int[] levelTargetScores;
    public static long[] levelTimeLimits;
    public static int[][] levelGoals;
    public static int goalCount;
    public static long elapsedTime;
    public static int[][] hintMoves;
    public static int hintDelay;
    public static int currentTier;
    public static Image[] baseImages;
    public static int baseOffset;
    public static int tierAreaHeight;
    public static Image[] tierImages;
    public static int panelY;
    public static int panelSlideDirection;
    public static int panelSlideOffset;
    public static int panelBottom;
    public static int panelPadding;
    public static int panelWidth;
    public static Image[] tierAnimFrames;
    public static int tierGap;
    public static int fadeLevel;
    public static boolean cursorSuppressed;
    public static int pendingKey;
    public static int[][] particles;
    public static byte screenMode;
    public static byte drawState;
    public static int statsImageWidth;
    public static Image panelImage;
    public static int messageImageWidth;
    public static Image panelHeaderImage;
    public static boolean boardBackgroundHidden;
    public static Image coinIcon;
    public static Image[] starImages;
    public static int starHeight;
    public static int starWidth;
    public static int panelMargin;
    public static short[] spriteHeights;
    public static short[] spriteWidths;
    public static Image[] icons;
    public static byte[] iconIndices;
    public static Image[] bigStarImages;
    public static int bigStarHeight;
    public static int bigStarWidth;
    public static String[][] texts;
    public static boolean resultClosed;
    public static boolean softKeyPressed;
    private static int screenWidth;
    private static int centerX;

    // Glyphs are cut out of one horizontal strip: 0-9, then '-', '+' and 'x'.
    private static void drawSmallDigits(Graphics graphics, String text, int x, int y, int anchor) {
        if (smallDigitsImage == null) {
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
            totalWidth += smallDigitWidth;
        }
        int height = smallDigitHeight;
        // Anchor bits match the Graphics constants: 1 centres horizontally, 8 aligns right, 2
        // centres vertically and 0x20 aligns bottom.
        if ((anchor & 1) > 0) {
            x -= totalWidth >> 1;
        }
        if ((anchor & 8) > 0) {
            x -= totalWidth;
        }
        if ((anchor & 2) > 0) {
            y -= height >> 1;
        }
        if ((anchor & 0x20) > 0) {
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
                glyphOffset += smallDigitWidth;
            }
            // The per-glyph clip hides the neighbouring glyphs of the strip. The caller's clip is
            // saved above and restored after the loop, and empty text leaves it unchanged.
            graphics.setClip(x, y, smallDigitWidth, smallDigitHeight);
            graphics.drawImage(smallDigitsImage, x - glyphOffset, y, 20);
            x += smallDigitWidth + smallDigitSpacing;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawBackButton(Graphics graphics) {
        if (!levelEndShown && !gameOverShown && !textScreenShown) {
            int visible = 1;
            if (backBlinkTimer > 0) {
                // While blinking, the button is hidden on odd timer values.
                visible = backBlinkTimer % 2 == 0 ? 1 : 0;
            }
            int x = screenWidth;
            int y = screenHeight;
            switch (screenMode) {
                case 3:
                    if (!altLayout) {
                        x -= 3;
                        y -= 10;
                    }
                    break;
                default:
                    break;
            }
            if (visible != 0) {
                drawSprite(graphics, 10, x - spriteWidths[10], y - spriteHeights[10]);
            }
            // Shift binds looser than minus, so the tap area's height is half of what the board
            // and panel leave free. Example: 320 - (240 + 40) gives 20.
            int areaHeight = screenHeight - (boardHeight + panelHeight) >> 1;
            int areaWidth = centerX;
            if (altLayout) {
                areaHeight = screenHeight >> 3;
                areaWidth = sidePanelWidth;
            }
            // The tap area is tested even on blink frames when the button is not drawn.
            if (isPointerIn(screenWidth - areaWidth, screenHeight - areaHeight, areaWidth, areaHeight)) {
                pendingKey = -7;
                softKeyPressed = true;
            }
        }
    }

    // Glyphs are cut out of one horizontal strip: 0-9, then ':' and '/'; '+' is skipped.
    private static void drawLargeDigits(Graphics graphics, String text, int x, int y, int anchor) {
        if (largeDigitsImage == null) {
            // Without the strip, font 0 draws the text with the same anchor.
            TextLayout.fonts[0].drawString(graphics, text, x, y, anchor);
            return;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int length = text.length();
        int totalWidth = largeDigitsWidth(text);
        int height = largeDigitHeight;
        if ((anchor & 1) > 0) {
            x -= totalWidth >> 1;
        }
        if ((anchor & 8) > 0) {
            x -= totalWidth;
        }
        if ((anchor & 2) > 0) {
            y -= height >> 1;
        }
        if ((anchor & 0x20) > 0) {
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
                    glyphOffset += largeDigitWidth;
                }
                graphics.setClip(x, y, largeDigitWidth, largeDigitHeight);
                graphics.drawImage(largeDigitsImage, x - glyphOffset, y, 20);
                x += largeDigitWidth + largeDigitSpacing;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawCursor(Graphics graphics) {
        if (cursorSuppressed) {
            return;
        }
        if (!cursorHidden && !gameOverShown && !levelEndShown && !dialogShown && !menuShown && !swapAnimating && !pauseShown) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int inset = 0;
            if (!cursorStatic) {
                // cursorFrame is both the bracket inset and the cursor image index, so it must
                // stay within cursorImages. A static cursor always uses image 0 and no inset.
                inset = cursorFrame;
            }
            if (cursorImages != null) {
                graphics.drawImage(cursorImages[inset], cursorX + (cellWidth >> 1), cursorY + (cellHeight >> 1), 3);
                return;
            }
            // Without images the cursor is drawn as four corner brackets.
            graphics.setColor(16768512);
            graphics.fillRect(cursorX + inset, cursorY + inset, cornerWidth, 2);
            graphics.fillRect(cursorX + inset, cursorY + inset, 2, cornerHeight);
            graphics.fillRect(cursorX + cellWidth - cornerWidth - inset, cursorY + inset, cornerWidth, 2);
            graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + inset, 2, cornerHeight);
            graphics.fillRect(cursorX + inset, cursorY + cellHeight - 2 - inset, cornerWidth, 2);
            graphics.fillRect(cursorX + inset, cursorY + cellHeight - cornerHeight - inset, 2, cornerHeight);
            graphics.fillRect(cursorX + cellWidth - cornerWidth - inset, cursorY + cellHeight - 2 - inset, cornerWidth, 2);
            graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + cellHeight - cornerHeight - inset, 2, cornerHeight);
            // A one-pixel dark line inside each two-pixel bracket outlines it.
            graphics.setColor(0);
            graphics.fillRect(cursorX + inset + 1, cursorY + inset + 1, cornerWidth - 1, 1);
            graphics.fillRect(cursorX + inset + 1, cursorY + inset + 1, 1, cornerHeight - 1);
            graphics.fillRect(cursorX + cellWidth - cornerWidth - inset, cursorY + inset + 1, cornerWidth - 1, 1);
            graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + inset + 1, 1, cornerHeight - 1);
            graphics.fillRect(cursorX + inset + 1, cursorY + cellHeight - 2 - inset, cornerWidth - 1, 1);
            graphics.fillRect(cursorX + inset + 1, cursorY + cellHeight - cornerHeight - inset, 1, cornerHeight - 1);
            graphics.fillRect(cursorX + cellWidth - cornerWidth - inset, cursorY + cellHeight - 2 - inset, cornerWidth - 1, 1);
            graphics.fillRect(cursorX + cellWidth - 2 - inset, cursorY + cellHeight - cornerHeight - inset, 1, cornerHeight - 1);
            return;
        }
    }

    private static void showWaitFrame() {
        byte savedState = drawState;
        // The wait state is painted at once and restored before sleeping, so later paints use the
        // previous state. The sleep blocks the calling thread for one second, and an interruption
        // just ends it early.
        drawState = 12;
        NET_Lizard.screen.paintImmediately();
        drawState = savedState;
        try {
            Thread.sleep(1000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawTextScreen(Graphics graphics) {
        if (textScreenShown) {
            // A tap anywhere dismisses the text screen with key code 53.
            if (isPointerIn(0, 0, screenWidth, screenHeight)) {
                softKeyPressed = true;
                pendingKey = 53;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawPanel(graphics, TextLayout.boxX, TextLayout.boxY, TextLayout.boxWidth, TextLayout.boxHeight);
            int lineY = TextLayout.textTop;
            int length = TextLayout.lines.length;
            for (int line = 0; line < length; line++) {
                // Each line is drawn at its vertical middle with a left-aligned, vertically
                // centred anchor (6).
                TextLayout.fonts[mainFont].drawString(graphics, TextLayout.lines[line], TextLayout.textX, lineY + (TextLayout.lineHeights[line] >> 1), 6);
                lineY += TextLayout.lineHeights[line];
            }
            drawSoftKeys(graphics, texts[3][8], null, 13473601);
            return;
        }
    }

    private static void drawLightning(Graphics graphics) {
        if (lightningPaths == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // Every point holds two coordinate pairs; the frame parity picks one.
        int xIndex = 0;
        int yIndex = 1;
        // Even frames use pair 2 and 3, odd frames pair 0 and 1, so the bolt alternates between
        // two shapes.
        if (lightningFrame % 2 == 0) {
            xIndex = 2;
            yIndex = 3;
        }
        for (int path = lightningPaths.length - 1; path >= 0; path--) {
            // Each point is joined to the one before it. A path with a single point draws nothing.
            for (int point = lightningPaths[path].length - 1; point >= 0; point--) {
                if (point - 1 >= 0) {
                    graphics.drawLine(lightningPaths[path][point][xIndex], lightningPaths[path][point][yIndex], lightningPaths[path][point - 1][xIndex], lightningPaths[path][point - 1][yIndex]);
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        if (particles == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for (int index = 0; index < particles.length; index++) {
            int[] particle;
            // A type of 0 marks a free slot. Type t uses sprite 40 + t, so type 1 is sprite 41,
            // centred on the particle's position.
            if ((particle = particles[index])[0] != 0) {
                int x = particle[1] + TextLayout.jitter(particle[3]);
                int y = particle[2] + TextLayout.jitter(particle[4]);
                int sprite = 41 + particle[0] - 1;
                drawSprite(graphics, sprite, x - (spriteWidths[sprite] >> 1), y - (spriteHeights[sprite] >> 1));
            }
        }
    }

    public static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int color = 14084;
        switch (backgroundIndex) {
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
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        }
    }

    public static void drawGame(Graphics graphics) {
        // Layers are painted in this order, each over the previous one. The hint lies under the
        // pieces, the board frame and panels cover the cursor, and the back button is on top.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(graphics);
        if (!boardBackgroundHidden) {
            drawBoardBackground(graphics);
        }
        updateBoardEffects();
        drawHint(graphics);
        drawPieces(graphics);
        drawCursor(graphics);
        drawBoardLayer(graphics);
        drawParticles(graphics);
        drawEffects(graphics);
        drawPopups(graphics);
        drawScorePopups(graphics);
        drawFloatingTexts(graphics);
        drawTextScreen(graphics);
        drawMenuOverlay(graphics);
        drawBackButton(graphics);
        // Tapping the top right corner completes the level when cheats are on.
        if (cheatsEnabled && debugMode && isPointerIn(screenWidth - 20, 0, 20, 20)) {
            score = levelTargetScores[levelIndex];
            goalCount = levelGoals[levelIndex][0];
        }
    }

    private static void drawHint(Graphics graphics) {
        if (!hintEnabled) {
            return;
        }
        // The hint shows only once its delay reaches 0, filling the two cells of the move at the
        // pixel positions in entries 4 to 7.
        if (hintDelay == 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);
            int[] move = hintMoves[hintIndex];
            graphics.fillRect(move[4], move[5], cellWidth, cellHeight);
            graphics.fillRect(move[6], move[7], cellWidth, cellHeight);
        }
    }

    private static void drawBoardLayer(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int frameColor = 3821919;
        drawBoardFrame(graphics, frameColor);
        // The shadow is drawn only in the standard layout, which uses the top panel instead of the
        // side panel.
        if (!altLayout) {
            drawBoardShadow(graphics, frameColor);
        }
        if (altLayout) {
            drawSidePanel(graphics);
            return;
        }
        drawTopPanel(graphics);
    }

    private static void drawTierScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(5227642);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Shift binds looser than minus, so the default base is (screenHeight - tierAreaHeight) /
        // 2 + tierAreaHeight. Example: 320 and 200 give 260, the bottom of a centred tier area.
        int baseY = drawTierBase(graphics, (screenHeight - tierAreaHeight >> 1) + tierAreaHeight, true);
        drawTierBackdrop(graphics);
        int stackHeight = 0;
        int lastTier = currentTier;
        // The current tier is stacked only after it is complete. Until then only the tiers below
        // it are drawn.
        if (!tierComplete) {
            lastTier--;
        }
        for (int tier = 0; tier <= lastTier; tier++) {
            // The gap opens under the current tier, so it can drop into place.
            if (tier == currentTier) {
                stackHeight += tierGap;
            }
            if (tier < tierCount && tierImages[tier] != null) {
                graphics.drawImage(tierImages[tier], centerX, baseY - stackHeight, 33);
                // tierImages needs tierCount + 1 entries. The extra one is an overlay hung below
                // tier 0.
                if (tier == 0 && tierImages[tierCount] != null && baseY != stackHeight) {
                    graphics.drawImage(tierImages[tierCount], centerX, baseY - stackHeight, 17);
                }
                stackHeight += tierImages[tier].getHeight();
            }
        }
        if (tierAnimFrames != null && tierAnimFrame >= 0 && tierAnimFrames[tierAnimFrame] != null) {
            // This reads tierImages[currentTier], so that image must be loaded whenever animation
            // frames exist.
            graphics.drawImage(tierAnimFrames[tierAnimFrame], centerX, baseY - stackHeight + tierImages[currentTier].getHeight(), 3);
            // The animation advances one frame per paint and plays once. At -1 it stops until
            // reset.
            tierAnimFrame++;
            if (tierAnimFrame >= tierAnimFrames.length) {
                tierAnimFrame = -1;
            }
        }
        drawTierMarkers(graphics, baseY, lastTier);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawStatsPanel(graphics);
        drawMessagePanel(graphics);
        if (fadeLevel > 7) {
            fillTranslucent(graphics, 0, 0, screenWidth, screenHeight, 16777215, fadeLevel);
        }
        // A tap anywhere closes the result screen through key code 53, the MIDP code for the 5
        // key.
        if (isPointerIn(0, 0, screenWidth, screenHeight)) {
            pendingKey = 53;
            resultClosed = true;
        }
    }

    private static int drawTierBase(Graphics graphics, int baseY, boolean shifted) {
        if (baseImages != null && baseImages[0] != null && baseImages[1] != null) {
            // When both base images exist, the baseY argument is ignored and replaced by the top
            // of baseImages[1] measured from the screen bottom. The shift moves only the drawing
            // and never the returned value.
            int drawY = baseY = screenHeight - baseImages[1].getHeight();
            if (shifted) {
                drawY += baseOffset;
            }
            graphics.drawImage(baseImages[0], centerX, drawY, 33);
            // Image 0 stands on the base line (anchor bottom) and image 1 hangs below it (anchor
            // top).
            graphics.drawImage(baseImages[1], centerX, drawY, 17);
            drawBaseDecoration(graphics);
        }
        return baseY;
    }

    private static void drawMessagePanel(Graphics graphics) {
        if (!messageShown) {
            return;
        }
        int lineHeight = panelFonts[mainFont].getHeight();
        int lineSpacing = panelFonts[mainFont].lineSpacing;
        int width = panelWidth;
        if (panelImage != null) {
            width = messageImageWidth;
        }
        int height = TextLayout.textHeight + (panelPadding << 1);
        if (panelHeaderImage != null && lineHeight < panelHeaderImage.getHeight()) {
            panelHeaderImage.getHeight();
        }
        int tierHeight = 0;
        if (tierImages != null && tierImages[currentTier] != null) {
            tierHeight = tierImages[currentTier].getHeight();
        }
        int iconHeight = lineHeight;
        // This indexes icons through iconIndices[4], so both arrays must be set before the panel
        // is shown.
        if (icons[iconIndices[4]] != null && iconHeight < spriteHeights[4]) {
            iconHeight = spriteHeights[4];
        }
        if (elapsedTime > 0L) {
            // The tier picture and its row are counted only once time has elapsed, matching the
            // drawing below.
            height += tierHeight + iconHeight + (lineSpacing << 1) + lineHeight;
        }
        // panelBottom comes from centerY and the unslid height, so it stays fixed while the panel
        // slides. Example: centerY 160 and height 100 give 210.
        panelBottom = centerY + (height >> 1);
        int left = centerX - (width >> 1);
        int slidY = panelY;
        // A positive direction slides the panel down by the offset, a negative one slides it up,
        // and zero leaves it at panelY.
        if (panelSlideDirection > 0) {
            slidY += panelSlideOffset;
        }
        if (panelSlideDirection < 0) {
            slidY -= panelSlideOffset;
        }
        int top = slidY - (height >> 1);
        drawPanel(graphics, left, top, width, height);
        int lineY = top + panelPadding;
        if (elapsedTime > 0L) {
            graphics.drawImage(tierImages[currentTier], centerX, lineY, 17);
            if (currentTier == 0 && tierImages[tierCount] != null) {
                graphics.drawImage(tierImages[tierCount], centerX, lineY + tierImages[currentTier].getHeight(), 17);
            }
            lineY += tierHeight + lineHeight;
        }
        for (int line = 0; line < TextLayout.lineCount; line++) {
            panelFonts[mainFont].drawString(graphics, TextLayout.lines[line], centerX, lineY, 17);
            lineY += TextLayout.lineHeights[line];
        }
    }

    private static void drawStatsPanel(Graphics graphics) {
        if (!statsShown) {
            return;
        }
        int lineHeight = panelFonts[titleFont].getHeight();
        int margin = TextLayout.fonts[titleFont].stringWidth("0");
        int gap = lineHeight >> 1;
        if (starImages != null && starImages[1] != null && gap < starHeight + 1) {
            gap = starHeight + 1;
        }
        int height = gap;
        for (int row = 0; row < 5; row++) {
            height += lineHeight + gap;
        }
        if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
            height += bigStarHeight + gap;
        } else if (starImages != null && starImages[0] != null && starImages[1] != null) {
            height += starHeight + gap;
        }
        // Shrink the gaps when the panel does not fit on the screen.
        if (height > screenHeight - (panelMargin << 1)) {
            int freeSpace = screenHeight - (panelMargin << 1) - 5 * lineHeight;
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
            } else if (starImages != null && starImages[0] != null && starImages[1] != null) {
                height += starHeight + gap;
            }
        }
        int width;
        if ((width = screenWidth) > screenHeight) {
            width = screenHeight;
        }
        // A framed panel image sets its own width and drops the side margin. Otherwise the panel
        // is as wide as the shorter screen side.
        if (panelImage != null) {
            width = statsImageWidth;
            margin = 0;
        }
        // Shift binds looser than minus, so this is (screenWidth - width) / 2.
        int left = screenWidth - width >> 1;
        panelBottom = centerY + (height >> 1);
        int slidY = panelY;
        if (panelSlideDirection > 0) {
            slidY += panelSlideOffset;
        }
        if (panelSlideDirection < 0) {
            slidY -= panelSlideOffset;
        }
        int top = slidY - (height >> 1);
        drawPanel(graphics, left, top, width, height);
        int titleY = top + gap + lineHeight;
        TextLayout.fonts[titleFont].drawString(graphics, texts[12][0], centerX, titleY, 33);
        int goalY = titleY + (gap + lineHeight);
        panelFonts[titleFont].drawString(graphics, texts[12][1], left + margin, goalY, 36);
        String goalText = new StringBuffer().append("").append(levelGoals[levelIndex][2]).toString();
        panelFonts[mainFont].drawString(graphics, goalText, left + width - margin, goalY - (lineHeight >> 1), 10);
        int goalTextWidth = panelFonts[mainFont].stringWidth(goalText) + 2;
        if (coinIcon != null) {
            graphics.drawImage(coinIcon, left + width - margin - goalTextWidth, goalY - (lineHeight >> 1), 10);
        }
        // Small stars beside the goal are drawn only when the row gap can hold them. They line up
        // on the right with whichever is wider, the three stars or the goal text.
        if (starImages != null && starImages[1] != null && gap >= starHeight) {
            int right = left + width - margin;
            int starsWidth = 0;
            for (int star = 0; star < 3; star++) {
                starsWidth += starWidth;
            }
            int textWidth = TextLayout.fonts[mainFont].stringWidth(goalText);
            int starX;
            if (starsWidth > textWidth) {
                starX = right - starsWidth;
            } else {
                starX = right - textWidth;
            }
            for (int star = 0; star < 3; star++) {
                graphics.drawImage(starImages[1], starX, goalY, 20);
                starX += starWidth;
            }
        }
        int timeY = goalY + (gap + lineHeight);
        TextLayout.fonts[titleFont].drawString(graphics, texts[12][2], left + margin, timeY, 36);
        TextLayout.fonts[mainFont].drawString(graphics, formatTime(levelTimeLimits[levelIndex] - elapsedTime), left + width - margin, timeY - (lineHeight >> 1), 10);
        int targetY = timeY + (gap + lineHeight);
        String targetText = new StringBuffer().append("").append(levelTargetScores[levelIndex]).toString();
        TextLayout.fonts[titleFont].drawString(graphics, texts[12][3], left + margin, targetY, 36);
        TextLayout.fonts[mainFont].drawString(graphics, targetText, left + width - margin, targetY - (lineHeight >> 1), 10);
        int targetTextWidth = panelFonts[mainFont].stringWidth(targetText) + 2;
        if (icons[21] != null) {
            graphics.drawImage(icons[21], left + width - margin - targetTextWidth, targetY - (lineHeight >> 1), 10);
        }
        int countY = targetY + (gap + lineHeight);
        String countText = new StringBuffer().append("").append(goalCount).toString();
        TextLayout.fonts[titleFont].drawString(graphics, texts[12][4], left + margin, countY, 36);
        TextLayout.fonts[mainFont].drawString(graphics, countText, left + width - margin, countY - (lineHeight >> 1), 10);
        int countTextWidth = panelFonts[mainFont].stringWidth(countText) + 2;
        if (coinIcon != null) {
            graphics.drawImage(coinIcon, left + width - margin - countTextWidth, countY - (lineHeight >> 1), 10);
        }
        if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null || starImages != null && starImages[0] != null && starImages[1] != null) {
            int rowStarHeight;
            int rowStarWidth;
            int useBigStars;
            if (bigStarImages != null && bigStarImages[0] != null && bigStarImages[1] != null) {
                rowStarHeight = bigStarHeight;
                rowStarWidth = bigStarWidth;
                useBigStars = 1;
            } else {
                rowStarHeight = starHeight;
                rowStarWidth = starWidth;
                useBigStars = 0;
            }
            // Stars appear one by one, blink, then stay (-1 means fully shown).
            int revealed;
            if ((revealed = starAnimTimer >> 2) < 9) {
                starAnimTimer++;
            } else {
                revealed = -1;
            }
            int starY = countY + (gap + (rowStarHeight >> 1));
            int earned = starsForLevel(levelIndex);
            int starX = centerX;
            // This runs once, so starX becomes centerX - rowStarWidth. With anchor 3 the three
            // stars are then centred at -w, 0 and +w around centerX.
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
                    graphics.drawImage(bigStarImages[frame], starX, starY, 3);
                } else {
                    graphics.drawImage(starImages[frame], starX, starY, 3);
                }
                starX += rowStarWidth;
            }
        }
        drawSoftKeys(graphics, texts[0][11], null, 13473601);
    }
}
