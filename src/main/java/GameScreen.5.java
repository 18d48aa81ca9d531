import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int bonus;
    public static int cellHeight;
    public static int cellWidth;
    public static int frameCount;
    public static byte fontIndex;
    public static byte fieldState;
    public static int[][] board;
    public static int boardPixelHeight;
    public static int rowCount2;
    public static int columnCount;
    public static int originX;
    public static int originY;
    public static byte displayMode;
    public static boolean running = true;
    public static boolean paused;
    public static boolean musicOn = true;
    public static final int[] digitOffsets;
    public static final int[] colorPalette;
    public static final int[] frameDelaysC;
    public static final int[] frameDelaysD;
    public static final int[] frameDelaysE;
    public static final int[] frameDelaysF;
    public static final int[] frameDelays;
    public static final int[] colorTable2;
    public static final int[] levelCounts;
    public static final int[] dirTable;
    public static final int[] animTable;
    public static String versionLabel;
    public static int cellStride;
    public static int unitCount;
    public static boolean gameOver2;
    public static boolean isMenuOpen2;
    public static boolean panelOpening;
    public static boolean closed;
    public static boolean dialogDone;
    public static boolean menuLocked;
    public static boolean hudVisible;
    public static boolean fullscreen;
    public static boolean flashEnabled;
    public static int[][] cellData;
    public static int[][] ammoTable;
    public static int[] ammoIndex;
    public static int blinkPhase;
    public static int cursorRow;
    public static int blinkCount;
    public static int animFrameIndex;
    public static int animTick2;
    public static int textTick;
    public static int footerIconHeight;
    public static int panelY;
    public static int bonusIndex;
    public static int cursorIndex;
    public static int[][][] hints;
    public static int[][] hintCells;
    public static TextRenderer[] fonts;
    public static Image backImage;
    public static int flashCount;
    public static int flashAlpha;
    private static boolean dialogActive;
    public static boolean compact;
    private static int screenHeight;
    private static int bottomY2;
    public static int targetScore;
    public static int[] levelRecords;
    public static long timeRemaining;
    public static int scrollY;
    public static int[] levelSizes;
    public static Image[] frontImages;
    public static int[] frontWidths;
    public static int lastKey;
    public static int blinkPhase2;
    public static int outlineWidth;
    public static int levelTableSize;
    public static boolean gameOver3;
    public static byte layoutMode;
    public static byte gameState;
    public static int arrowHeight;
    public static Image panelImage;
    public static int dialogWidth2;
    public static int frameHeight;
    public static Image extraImage;
    public static int frameWidth;
    public static Image iconImage2;
    public static int bonusCount;
    public static int gridY;
    public static int animFrames3;
    public static Image animImage;
    public static int animHeight;
    public static int animWidth;
    public static Image[] digitImages;
    public static int digitSpacing;
    public static int idolMaxHeight;
    public static int titleTextHeight;
    public static int titleTop;
    public static int titleImageY;
    public static int arrowMargin;
    public static int anchorY;
    public static int anchorYPrev;
    public static int anchorX;
    public static int anchorXPrev;
    public static int footerHeight;
    public static Image[] barImages;
    public static int barWidth2;
    public static short[] imageHeights;
    public static short[] iconWidths;
    public static short[] spriteOffsetX;
    public static short[] spriteOffsetY;
    public static Image[] spriteImages;
    public static byte[] iconIndices;
    public static short[] spriteX;
    public static short[] spriteY;
    public static String[][] labels;
    public static Thread gameThread;
    public static int menuAction;
    public static int cursorX3;
    public static int cursorY;
    public static int eventCount;
    public static Image[] altImages;
    public static int[] selectedHeights;
    public static int[] selectedWidths;
    public static Image[] altImages2;
    public static int[] eventTargetX;
    public static int[] eventTargetY;
    public static int scrollStep2;
    public static int anchorX2;
    public static boolean[] flagCol;
    public static int pendingEventMask;
    public static int[][] moveHistory;
    public static boolean needsRepaint;
    public static int helpX;
    private static int screenWidth;
    private static int centerX2;
    public static int titleY;

    // --------------------------------------------------------------
    // Render animated counters
    // --------------------------------------------------------------

    private static void drawCounter(Graphics graphics, int x, int y) {
        int startX = x;

        if (animImage != null) {
            int pad = 0;
            // The frame advances on every second call and wraps back to 0 at animFrames3.
            animTick2++;
            if (animTick2 >= 2) {
                animTick2 = 0;
                animFrameIndex++;
                if (animFrameIndex >= animFrames3) {
                    animFrameIndex = 0;
                }
            }

            int shift = 0;
            int frameIdx = animFrameIndex;
            // The shift equals animFrameIndex * animWidth, e.g. 48 for frame 3 of 16 px frames.
            // The strip is drawn that far left so the clip window shows a single frame.
            for (int k1 = 0; k1 < frameIdx; k1++) {
                shift += animWidth;
            }

            graphics.setClip(x, y - (animHeight >> 1), animWidth, animHeight);
            graphics.drawImage(animImage, x - shift, y - (animHeight >> 1), 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);

            x += animWidth;
        } else if (digitImages != null && digitImages[1] != null) {
            graphics.drawImage(digitImages[1], x, y, 6);
            x += digitSpacing;
        }

        textTick++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int textX = x + fonts[fontIndex].stringWidth("0");
        String s1 = "" + anchorX;

        // Before the final value settles, show the previous value, then random digits
        if (gameState != 6) {
            if (textTick < 20) {
                s1 = "" + anchorXPrev;
            } else if (textTick < 40) {
                // The random string has as many digits as the current value has characters, e.g.
                // 1234 gives four.
                int length = s1.length();
                s1 = "";
                for (int k2 = length - 1; k2 >= 0; k2--) {
                    s1 = s1 + GameUtil.randomInt(0, 9);
                }
            }
        }

        fonts[fontIndex].drawString(graphics, s1, textX, y, 6);
        int lineY = y + fonts[fontIndex].getHeight();

        // The && binds first. The second line is drawn when no panel is opening or closed, when
        // there is no panel image, or when the line's lower half stays at least half an arrow
        // height above bottomY2.
        if (!panelOpening && !closed || panelImage == null
                || bottomY2 - (arrowHeight >> 1) >= lineY + (fonts[fontIndex].getHeight() >> 1)) {
            if (iconImage2 != null) {
                graphics.drawImage(iconImage2, startX, lineY, 6);
            }

            String s2 = "" + anchorY;
            if (gameState != 6) {
                if (textTick < 20) {
                    s2 = "" + anchorYPrev;
                } else if (textTick < 40) {
                    int length = s2.length();
                    s2 = "";
                    for (int k3 = length - 1; k3 >= 0; k3--) {
                        s2 = s2 + GameUtil.randomInt(0, 9);
                    }
                }
            }
            fonts[fontIndex].drawString(graphics, s2, textX, lineY, 6);
        }
    }

    // --------------------------------------------------------------
    // Render page selector and navigation controls
    // --------------------------------------------------------------

    private static void drawPageSelector(Graphics graphics) {
        // The selector is centred at two thirds of the width, e.g. x 160 on a 240 px screen.
        int centerX = screenWidth - (screenWidth / 3);
        int textY = titleTop + (titleTextHeight >> 1);

        if (frontImages != null && fullscreen && frontImages[bonusCount] != null) {
            graphics.drawImage(frontImages[bonusCount], centerX, titleImageY + (idolMaxHeight >> 1), 3);
        } else {
            // Without a front image, the label is centred vertically above gridY.
            textY = gridY >> 1;
        }

        String s1 = labels[7][0] + (bonusCount + 1);
        fonts[fontIndex].drawString(graphics, s1, centerX, textY, 3);

        if (extraImage != null) {
            int maxW = 0;
            int textW = fonts[fontIndex].stringWidth(s1);

            if (fullscreen && frontImages != null && frontImages[bonusCount] != null) {
                maxW = frontWidths[bonusCount];
            }
            if (maxW < textW) {
                maxW = textW;
            }

            // The span is the wider of the image and the label, plus one and a half arrow widths.
            // The arrows sit at its edges.
            int spanW = maxW + frameWidth + (frameWidth >> 1);
            int leftX = centerX - (spanW >> 1) - frameWidth;
            int topY = textY - (frameHeight >> 1);

            // Keeps the left arrow on screen.
            if (leftX < 0) {
                leftX = 0;
            }

            graphics.setClip(leftX + arrowMargin, topY, frameWidth, frameHeight);
            // extraImage holds two arrow frames of frameWidth side by side, and the left arrow
            // shows the first one.
            graphics.drawImage(extraImage, leftX + arrowMargin, topY, 20);

            int rightX = centerX + (spanW >> 1);
            graphics.setClip(rightX - arrowMargin, topY, frameWidth, frameHeight);
            // Drawing the image one frame width further left shows the second frame in the right
            // arrow's clip.
            graphics.drawImage(extraImage, rightX - arrowMargin - frameWidth, topY, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // A touch left of centerX in the title band goes back a page, and a touch right of it goes
        // forward. bonusCount stays within 0 to levelSizes.length - 1 because it indexes
        // frontImages and frontWidths.
        if (isDragged(0, 0, centerX, titleTop + titleTextHeight)) {
            needsRepaint = true;
            if (bonusCount > 0) {
                bonusCount--;
            }
        }

        if (isDragged(centerX, 0, screenWidth - centerX, titleTop + titleTextHeight)) {
            needsRepaint = true;
            if (bonusCount < levelSizes.length - 1) {
                bonusCount++;
            }
        }
    }

    // --------------------------------------------------------------
    // Render top screen and navigation controls
    // --------------------------------------------------------------

    private static void drawTopScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x4FC47A);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawHeaderBar(graphics, 0, false);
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

        // Falls back to font fieldState when the selected font has no glyph image.
        byte fontIdx = (fonts[fontIndex].fontImage != null) ? fontIndex : fieldState;
        int barY = screenHeight - footerHeight;

        if (leftText != null) {
            // Button width is the text width plus one line height, which leaves half a line of
            // padding on each side.
            int leftW = fonts[fontIdx].stringWidth(leftText) + fonts[fontIdx].getHeight();
            int offsetY;

            if (!drawProgressStrip(graphics, 0, 0, barY, leftW, footerHeight)) {
                graphics.setColor(color);
                graphics.fillRect(0, barY, leftW, footerHeight);
                offsetY = 0;
            } else {
                // Text sits 2 px lower on a strip than on a flat fill.
                offsetY = 2;
            }

            fonts[fontIdx].drawString(graphics, leftText, leftW >> 1, barY + (footerHeight >> 1) + offsetY, 3);

            // The touch area uses the strip image width barWidth2, not the drawn button width. A
            // touch here is reported as key code -6, and the right button reports -7.
            if (isDragged(0, barY, barWidth2, footerHeight)) {
                lastKey = -6;
                needsRepaint = true;
            }
        }

        if (rightText != null) {
            int rightW = fonts[fontIdx].stringWidth(rightText) + fonts[fontIdx].getHeight();
            int offsetY;

            if (!drawProgressStrip(graphics, 1, screenWidth - rightW, barY, rightW, footerHeight)) {
                graphics.setColor(color);
                graphics.fillRect(screenWidth - rightW, barY, rightW, footerHeight);
                offsetY = 0;
            } else {
                offsetY = 2;
            }

            fonts[fontIdx].drawString(graphics, rightText, screenWidth - (rightW >> 1),
                    barY + (footerHeight >> 1) + offsetY, 3);

            if (isDragged(screenWidth - barWidth2, barY, barWidth2, footerHeight)) {
                lastKey = -7;
                needsRepaint = true;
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
                    drawX - spriteOffsetX[spriteIdx], drawY - spriteOffsetY[spriteIdx], 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // --------------------------------------------------------------
    // Draw score and info panel
    // --------------------------------------------------------------

    private static void drawInfoPanel2(Graphics graphics) {
        if (hudVisible || dialogDone || gameOver2) {
            return;
        }

        int lineH = fonts[fieldState].getHeight();
        int baseY = originY + boardPixelHeight + outlineWidth + panelY;
        int savedPanelY = panelY;

        int blockH = imageHeights[5] + lineH;
        int savedCursorIndex = cursorIndex;
        boolean flipped = false;

        // When an icon plus a text line doesn't fit below the board, the block shrinks to half a
        // line and both icons are left out.
        if (baseY + blockH + (lineH >> 1) > screenHeight) {
            blockH = lineH >> 1;
            flipped = true;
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

        boolean flippedBottom = false;
        // Clamps the block so it ends half a footer icon height above the bottom. The right column
        // then also moves left by iconWidths[10].
        if (baseY + blockH + (footerIconHeight >> 1) > screenHeight) {
            baseY = screenHeight - blockH - footerIconHeight + (footerIconHeight >> 1);
            flippedBottom = true;
        }

        boolean showCursor = true;
        // While blinkCount is positive, the cursor icon shows on even counts only. blinkPhase2
        // hides the time the same way on even positive values.
        if (blinkCount > 0) {
            showCursor = (blinkCount % 2 == 0);
        }
        if (showCursor && !flipped) {
            drawSprite(graphics, savedCursorIndex, savedPanelY - scrollY, baseY);
        }

        boolean showTime = true;
        if (blinkPhase2 > 0 && blinkPhase2 % 2 == 0) {
            showTime = false;
        }
        if (showTime) {
            drawSmallText(graphics, formatTime(timeRemaining), savedPanelY - scrollY, baseY + blockH, 6);
        }

        int rightEdge = screenWidth - 1;
        if (flippedBottom) {
            rightEdge -= iconWidths[10];
        }

        int savedBonusIndex = bonusIndex;
        if (!flipped) {
            // scrollY moves the left column left and the right column right, so a growing scrollY
            // slides both off the sides.
            drawSprite(graphics, savedBonusIndex, rightEdge - iconWidths[4] + scrollY, baseY);
        }

        // Anchor 10 (VCENTER|RIGHT) right-aligns the score against rightEdge.
        drawSmallText(graphics, "" + targetScore, rightEdge + scrollY, baseY + blockH, 10);
    }

    private static void drawInfoPanelCentered(Graphics graphics) {
        if (hudVisible || dialogDone || gameOver2) {
            return;
        }

        int lineH = GameUtil.textFonts[fieldState].getHeight();
        // The column is centred in the space left of the board.
        int centerX = originX >> 1;
        int blockH = imageHeights[5] + lineH;
        int halfBlockH = blockH >> 1;

        int savedCursorIndex = cursorIndex;
        boolean showCursor = true;
        int middleY = originY + (boardPixelHeight >> 1);
        // The time sits just above the middle, with the cursor icon one block above it. The bonus
        // icon and score sit just below the middle. Anchor 33 is BOTTOM|HCENTER.
        int rowY = middleY - (halfBlockH >> 1);
        String timeText = formatTime(timeRemaining);

        boolean showTime = true;
        if (blinkPhase2 > 0 && blinkPhase2 % 2 == 0) {
            showTime = false;
        }
        if (showTime) {
            drawSmallText(graphics, timeText, centerX - scrollY, rowY, 33);
        }

        int iconY = rowY - blockH;
        if (blinkCount > 0) {
            showCursor = (blinkCount % 2 == 0);
        }
        if (showCursor) {
            drawSprite(graphics, savedCursorIndex, centerX - (iconWidths[savedCursorIndex] >> 1) - scrollY,
                    iconY);
        }

        int bonusY = middleY + (halfBlockH >> 1);
        int savedBonusIndex = bonusIndex;
        drawSprite(graphics, savedBonusIndex, centerX - (iconWidths[savedBonusIndex] >> 1) - scrollY, bonusY);

        drawSmallText(graphics, "" + targetScore, centerX - scrollY, bonusY + blockH, 33);
    }

    // --------------------------------------------------------------
    // Draw event images, the selected one as an animation strip
    // --------------------------------------------------------------

    private static void drawSprites(Graphics graphics) {
        if (altImages2 == null) {
            return;
        }
        if (eventCount <= 0) {
            return;
        }

        int offX = 0;
        int offY = 0;
        // anchorX2 shifts the entries horizontally in the compact layout and vertically otherwise.
        if (compact) {
            offX = anchorX2;
        } else {
            offY = anchorX2;
        }

        for (int k4 = 0; k4 < eventCount; k4++) {
            // menuAction is 1-based, with 0 meaning none. The selected entry is skipped here and
            // drawn from its animation strip below.
            if (menuAction == k4 + 1 && altImages != null) {
                continue;
            }
            int px = eventTargetX[k4] + offX;
            int py = eventTargetY[k4] + offY;
            graphics.drawImage(altImages2[k4], px, py, 33);
        }

        if (menuAction > 0 && altImages != null) {
            int k5 = menuAction - 1;
            // A shift of scrollStep2 times the entry's frame width picks the frame.
            int shift = 0;
            for (int k6 = 0; k6 < scrollStep2; k6++) {
                shift += selectedWidths[k5];
            }

            // Entries are anchored bottom-centre (33), so the clip is the w by h box standing on
            // the target point and centred on it.
            int clipLeft = eventTargetX[k5] - (selectedWidths[k5] >> 1) + offX;
            int clipTop = eventTargetY[k5] - selectedHeights[k5] + offY;

            graphics.setClip(clipLeft, clipTop, selectedWidths[k5], selectedHeights[k5]);
            graphics.drawImage(altImages[k5], clipLeft - shift, clipTop, 20);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // --------------------------------------------------------------
    // Refresh once in state 13, then restore the previous state
    // --------------------------------------------------------------

    public static void goToMenu() {
        byte savedState = gameState;
        // Only this one refresh sees state 13. The previous state is put back right after it.
        gameState = 13;
        NET_Lizard.controller.refresh();
        gameState = savedState;
    }

    // --------------------------------------------------------------
    // Draw toast message banner
    // --------------------------------------------------------------

    private static void drawMessage(Graphics graphics, String message) {
        int lineH = fonts[fieldState].getHeight() + 6;
        int barTop;
        // This also sets titleY to the banner's bottom edge. The banner sits one pixel above the
        // footer.
        titleY = (barTop = screenHeight - lineH - footerHeight - 1) + lineH;

        fillScreenRect(graphics, 0, barTop, screenWidth, lineH, 0xFFFFFF, 160);
        // The bottom-anchored text leaves 3 px of the banner's 6 px padding above and 3 px below.
        fonts[fieldState].drawString(graphics, message, centerX2, barTop + fonts[fieldState].getHeight() + 3, 33);
    }

    // --------------------------------------------------------------
    // Draw centered text panel
    // --------------------------------------------------------------

    private static void drawResultScreen(Graphics graphics) {
        drawBackdrop(graphics);

        int savedHelpX = helpX;
        int gap = GameUtil.textFonts[fieldState].lineGap;
        int lineH = GameUtil.textFonts[fieldState].getHeight();
        int rowH = lineH + gap;

        // colW, a quarter of the width not taken by helpX, is the panel margin on every side.
        int colW = (screenWidth - savedHelpX) >> 2;
        // totalH = lines * rowH - gap, e.g. 3 lines with lineH 12 and gap 2 give 40. With no lines
        // it is -gap.
        int totalH = 0;
        int length = GameUtil.lines.length;
        for (int k4 = 0; k4 < length; k4++) {
            totalH += rowH;
        }
        totalH -= gap;

        int startX = (screenWidth - savedHelpX) >> 1;
        int startY = (screenHeight - footerHeight - totalH) >> 1;

        drawPanel(graphics, startX - colW, startY - colW, savedHelpX + (colW << 1), totalH + (colW << 1));

        startY += lineH >> 1;
        for (int k8 = 0; k8 < length; k8++) {
            GameUtil.textFonts[fieldState].drawString(graphics, GameUtil.lines[k8], startX, startY, 6);
            startY += rowH;
        }

        // A touch anywhere is reported as key code 53, the value of Canvas.KEY_NUM5.
        if (isDragged(0, 0, screenWidth, screenHeight)) {
            lastKey = 53;
            needsRepaint = true;
        }

        drawSoftKeys(graphics, labels[0][2], labels[0][3], 0xCD9741);
    }

    // --------------------------------------------------------------
    // Draw a tiled strip; false when its image is missing
    // --------------------------------------------------------------

    private static boolean drawProgressStrip(Graphics graphics, int index, int startX, int y, int width,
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
        int tileW = barWidth2 / 3;
        int endX = startX + width;
        int firstX = startX + tileW;
        int lastX = startX + width - tileW;

        // The middle tile is repeated between the two caps, and the last copy is clipped to end at
        // lastX. With barWidth2 30 (tileW 10) and width 55, copies start at 10, 20, 30 and 40, and
        // the last one is cut to 5 px.
        for (int k10 = firstX; k10 < lastX; k10 += tileW) {
            if (k10 + tileW >= lastX) {
                graphics.setClip(k10, y, lastX - k10, height);
            } else {
                graphics.setClip(k10, y, tileW, height);
            }
            // The image holds three tiles side by side. Shifting it left by one tile puts the
            // middle tile under the clip.
            graphics.drawImage(barImages[index], k10 - tileW, y, 20);
        }

        graphics.setClip(startX, y, tileW, height);
        graphics.drawImage(barImages[index], startX, y, 20);

        graphics.setClip(endX - tileW, y, tileW, height);
        // Shifting the image left by two more tiles puts the third tile, the right cap, under the
        // clip.
        graphics.drawImage(barImages[index], endX - tileW - (tileW << 1), y, 20);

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
        // With flashEnabled the fill goes through BaseCanvas.fillArea. Otherwise it is a plain
        // fill, with the caller's clip saved and restored around it.
        if (flashEnabled) {
            BaseCanvas.fillArea(graphics, x, y, w, h, color);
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
        for (int c7 = minCol; c7 <= maxCol; c7++) {
            if (c7 < 0 || c7 >= columnCount) {
                continue;
            }

            for (int r8 = minRow; r8 <= maxRow; r8++) {
                if (r8 < 0 || r8 >= rowCount2) {
                    continue;
                }
                // board holds indices into cellData, row first. A positive [0] marks a cell not
                // yet revealed. Negating it before explodeTile means each cell is revealed once
                // even where 3x3 areas overlap, and the centre cell is included.
                if (cellData[board[r8][c7]][0] > 0) {
                    cellData[board[r8][c7]][0] = -GameUtil.abs(cellData[board[r8][c7]][0]);
                    explodeTile(c7, r8);
                }
            }
        }
    }

    // --------------------------------------------------------------
    // Reveal every second marked tile and record it as a hint cell
    // --------------------------------------------------------------

    private static void computeHints() {
        int shown = 0;

        // cursorRow ends as the number of hints recorded.
        cursorRow = 0;
        blinkPhase = 10;

        if (hintCells == null) {
            // Each cell gives at most one hint, so columnCount * rowCount2 rows fit the board size
            // at first allocation. The array is then reused across calls.
            hintCells = new int[columnCount * rowCount2][4];
        }
        hints = null;

        for (int r2 = 0; r2 < rowCount2; r2++) {
            for (int c3 = 0; c3 < columnCount; c3++) {
                if (cellData[board[r2][c3]][6] == 0) {
                    continue;
                }

                // shown counts every cell with a nonzero [6], revealed or not. Only the 1st, 3rd,
                // 5th and so on of these are candidates, and of those only the ones still hidden
                // are used.
                if (shown % 2 == 0 && cellData[board[r2][c3]][0] > 0) {
                    hintCells[cursorRow][0] = c3;
                    hintCells[cursorRow][1] = r2;
                    // An entry holds the column, the row and the cell centre in pixels, e.g.
                    // originX 10, cellWidth 20 and column 2 give x 60.
                    hintCells[cursorRow][2] = originX + c3 * cellWidth + (cellWidth >> 1);
                    hintCells[cursorRow][3] = originY + r2 * cellHeight + (cellHeight >> 1);

                    drawRect(cursorX3, cursorY, hintCells[cursorRow][2], hintCells[cursorRow][3]);
                    cursorRow++;

                    cellData[board[r2][c3]][0] = -GameUtil.abs(cellData[board[r2][c3]][0]);
                    explodeTile(c3, r2);
                }
                shown++;
            }
        }
    }

    // --------------------------------------------------------------
    // Set flags and stop sound
    // --------------------------------------------------------------

    private static void stopGame() {
        gameOver3 = false;
        dialogActive = true;
        SoundPlayer.stop();
    }

    // --------------------------------------------------------------
    // Clear alert state and frame flags
    // --------------------------------------------------------------

    private static void resetLevel() {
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
            // If the request throws, the message names versionLabel. An error while showing that
            // message is dropped.
            NET_Lizard.midlet.platformRequest(versionLabel);
        } catch (Exception e1) {
            try {
                Alerts.show(null, Alerts.messages[9][0] + versionLabel);
            } catch (Exception e2) {
            }
        }
    }

    // --------------------------------------------------------------
    // Rebuild panel images and reset frame state
    // --------------------------------------------------------------

    private static void nextLevel() {
        clearCells(1);

        // menuLocked stays set while the images are reloaded.
        menuLocked = true;
        loadFrameImage();
        loadPanelImage(true, false, 0, 0);

        if (panelImage != null) {
            int dialogW = dialogWidth2;
            int arrowH = arrowHeight;
            // A panel narrower than the screen is loaded again at screen width with the same arrow
            // height.
            if (dialogW < screenWidth) {
                loadPanelImage(true, true, screenWidth, arrowH);
            }
        }

        loadPuImage(true);
        Alerts.setArea(0, screenHeight);
        Alerts.setImage((Image) null);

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
        Display.getDisplay(NET_Lizard.midlet).setCurrent(this);
        gameThread.start();
    }

    // --------------------------------------------------------------
    // Sum per-level values
    // --------------------------------------------------------------

    private static int totalTime() {
        int sum = 0;
        // Only the first levelTableSize entries are summed.
        for (int k2 = 0; k2 < levelTableSize; k2++) {
            sum += levelRecords[k2];
        }
        return sum;
    }

    private static int totalSpent() {
        int sum = 0;
        for (int k2 = 0; k2 < levelTableSize; k2++) {
            // Sums getRating over the first levelTableSize levels only.
            sum += getRating(k2);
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
        for (n = 0; GameUtil.storage.resourceSize(new StringBuffer().append(prefix).append(n).append(".mid").toString())
                > 0
                || GameUtil.storage.resourceSize(new StringBuffer().append(prefix).append(n).append(".amr").toString())
                > 0
                || GameUtil.storage.resourceSize(new StringBuffer().append(prefix).append(n).append(".mp3").toString())
                > 0
                || GameUtil.storage.resourceSize(new StringBuffer().append(prefix).append(n).append(".wav").toString())
                > 0; n++) {
        }
        return n;
    }

    // --------------------------------------------------------------
    // Map an item id to its code and record where it appeared
    // --------------------------------------------------------------

    private static int unlockAchievement(int id, int x, int y) {
        int result = 0;

        // Ids 1 to 5 map to codes 31 to 35, and other ids give 0. The position and bit 1 << (id -
        // 1) are recorded only while flagCol[id - 1] is false, but the code is returned either
        // way.
        switch (id) {
            case 0:
                result = 0;
                break;
            case 1:
                result = 31;
                if (!flagCol[0]) {
                    pendingEventMask |= 1;
                    moveHistory[0][0] = x;
                    moveHistory[0][1] = y;
                }
                break;
            case 2:
                result = 32;
                if (!flagCol[1]) {
                    pendingEventMask |= 2;
                    moveHistory[1][0] = x;
                    moveHistory[1][1] = y;
                }
                break;
            case 3:
                result = 33;
                if (!flagCol[2]) {
                    pendingEventMask |= 4;
                    moveHistory[2][0] = x;
                    moveHistory[2][1] = y;
                }
                break;
            case 4:
                result = 34;
                if (!flagCol[3]) {
                    pendingEventMask |= 8;
                    moveHistory[3][0] = x;
                    moveHistory[3][1] = y;
                }
                break;
            case 5:
                result = 35;
                if (!flagCol[4]) {
                    pendingEventMask |= 16;
                    moveHistory[4][0] = x;
                    moveHistory[4][1] = y;
                }
                break;
            default:
                break;
        }
        return result;
    }

    public static int getAchievementValue(int id) {
        int value = 0;
        // Reverses the mapping in unlockAchievement: code 31 + i returns ammoTable[i] at
        // ammoIndex[i], and other codes give 0.
        switch (id) {
            case 31:
                value = ammoTable[0][ammoIndex[0]];
                break;
            case 32:
                value = ammoTable[1][ammoIndex[1]];
                break;
            case 33:
                value = ammoTable[2][ammoIndex[2]];
                break;
            case 34:
                value = ammoTable[3][ammoIndex[3]];
                break;
            case 35:
                value = ammoTable[4][ammoIndex[4]];
                break;
            default:
                break;
        }
        return value;
    }
}
