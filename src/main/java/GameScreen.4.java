import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int
            score,
            cellHeight,
            cellWidth,
            frameCount,
            boardPixelHeight,
            rowCount2,
            columnCount,
            boardPixelWidth,
            originX,
            originY,
            bonus,
            unitCount,
            animFrames,
            menuTick,
            highlightAlpha,
            scrollSteps,
            charWidth,
            charSpacing,
            currentLevel,
            moveDirection,
            bonusIndex,
            colorSeed,
            targetScore,
            barWidth,
            areaHeight,
            fillWidth,
            boxWidth,
            bottomY,
            boxX,
            boxY,
            flashCounter2,
            leftOffset,
            blinkCounter,
            revealOffset,
            iskruHeight,
            iskruCellWidth,
            lastKey,
            blinkPhase2,
            minLevel,
            outlineWidth,
            levelStep,
            panelStyle,
            dialogPadding,
            bigWidth,
            lineHeight,
            dialogWidth,
            displayScore,
            hitPadding,
            hitHeight,
            hitWidth,
            bonusHeight,
            bonusCount,
            dotSpacing,
            dotStep,
            dotBaseY,
            gridHeight,
            gridWidth,
            gridX,
            gridY,
            digitSpacing,
            lockState,
            scrollDirection,
            slideDelay,
            scrollDistance,
            footerHeight,
            animStep2,
            dragStartX,
            dragEndX,
            levelGoals[],
            levelSizes[],
            frontHeights[],
            frontWidths[],
            backHeights[],
            backWidths[],
            board[][],
            effects[][],
            selXs[][],
            selYs[][];
    private static int screenHeight,
            screenWidth,
            centerX2;
    public static short imageHeights[],
            iconWidths[];
    public static byte fontIndex,
            fieldState,
            countField,
            displayMode,
            cursorState,
            currentState,
            effectY,
            effectSource,
            layoutMode,
            gameState;
    public static byte iconIndices[];
    public static boolean paused,
            running = true,
            complete,
            needsRestart,
            barEnabled,
            pileHidden,
            closed,
            dialogDone,
            gridVisible,
            animating,
            hudVisible,
            confirmShown,
            highlight,
            compact,
            needsRepaint;
    public static long timeLimits[],
            timeRemaining,
            delayMillis,
            deadline;
    public static String labels[][];
    public static Image
            iconImage,
            backgroundImage,
            tempImage,
            bottomOverlay,
            frontImages[],
            backImages[],
            panelImage,
            gemImages[],
            spriteImages[],
            bannerImage,
            digitImages[],
            comboImage,
            fontImage,
            smallFontImage,
            animFrames2[],
            animFrames22[];
    private static boolean levelFailed;
    public static TextRenderer fonts[];

    private static void drawPileStack(Graphics graphics, int baseY, int fill) {
        int pileY, activeIndex, pileX, spacing, offset, clipHeight, visible;
        if (pileHidden || closed) {
            return;
        }
        spacing = Common.fonts[0].stringWidth("0");
        pileY = screenHeight - spacing;
        // If the content above reaches too low, the piles go midway between baseY + leftOffset and
        // the screen bottom. The next check keeps them on screen.
        if (baseY > pileY - leftOffset - spacing) {
            pileY = baseY + leftOffset + ((screenHeight - baseY - leftOffset) >> 1);
        }
        if (pileY > screenHeight) {
            pileY = screenHeight - 1;
        }
        pileX = spacing;
        activeIndex = getLevelIndex();
        // Piles before the active one show their front image, and piles after it show their back
        // image. The active one shows its back, then part of its front.
        for (int i = 0; i < levelSizes.length; i++) {
            if (i < activeIndex) {
                graphics.setClip(pileX, pileY - frontHeights[i], frontWidths[i], frontHeights[i]);
                // Anchor 36 is BOTTOM | LEFT, so pileY is the bottom edge of every pile.
                graphics.drawImage(frontImages[i], pileX, pileY, 36);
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
                    graphics.drawImage(backImages[i], pileX - offset, pileY, 36);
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
                    graphics.setClip(pileX, pileY - clipHeight + revealOffset, frontWidths[i], clipHeight - revealOffset);
                    graphics.drawImage(frontImages[i], pileX, pileY, 36);
                }
            }
            pileX += backWidths[i] + spacing;
        }
    }

    private static void drawPageCounter(Graphics graphics) {
        // Turns the global currentLevel into a page and a position on that page. Sizes {10,10,10}
        // with level 23 give page 2 and position 3, shown as 3 and 4/10. A level past the last
        // page leaves page 0, position 0.
        int currentPage = 0, posInLevel = 0, length = levelSizes.length, remaining = currentLevel, digitWidth, midY;
        for (int i = 0; i < length; i++) {
            if (remaining < levelSizes[i]) {
                currentPage = i;
                posInLevel = remaining;
                break;
            }
            remaining -= levelSizes[i];
        }
        digitWidth = Common.fonts[fontIndex].stringWidth("0");
        midY = footerHeight >> 1;
        fonts[fontIndex].drawString(graphics, new StringBuffer().append(labels[7][0]).append(currentPage + 1).toString(), centerX2, midY, 3);
        fonts[fontIndex].drawString(graphics,
                new StringBuffer().append(posInLevel + 1).append("/").append(
                        levelSizes[currentPage]).toString(),
                    screenWidth - digitWidth, midY, 10);
        drawCounter(graphics, digitWidth, midY);
    }

    private static void drawMeter(Graphics graphics, int fillColor) {
        graphics.setColor(fillColor);
        short y = imageHeights[6];
        int meterY = boxY + ((areaHeight - y) >> 1);
        int meterX = boxX + bottomY - barWidth;
        graphics.fillRect(meterX, meterY, barWidth, y);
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
        // The flash overlay shows only on even, non-zero values of flashCounter2, so it blinks.
        if (flashCounter2 > 0 && flashCounter2 % 2 == 0) {
            graphics.setColor(4521728);
            graphics.fillRect(meterX,
                    meterY,
                    barWidth,
                    y);
        }
        graphics.setColor(16766720);
        for (int i = 1; i <= outlineWidth; i++) {
            graphics.drawRect(meterX - i,
                    meterY - i,
                    barWidth + i,
                    y + i);
        }
        graphics.setColor(1911088);
        // Inset by one pixel so the inner outline stays inside the filled rectangle.
        graphics.drawRect(meterX,
                meterY,
                barWidth - 1,
                y - 1);
        int visible = 1;
        // The count text hides on even, non-zero values of blinkPhase2.
        if (blinkPhase2 > 0 && blinkPhase2 % 2 == 0) {
            visible = 0;
        }
        if (visible == 1) {
            drawSmallText(graphics,
                    new StringBuffer().append(colorSeed).append("/").append(
                            levelGoals[currentLevel]).toString(),
                        meterX + (barWidth >> 1),
                        meterY + (y >> 1),
                        3);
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
        if (hudVisible && barEnabled) {
            if (animating) {
                drawProgressStrip(graphics, boxX, meterY, boxWidth, imageHeights[2]);
            }
        } else {
            graphics.setClip(boxX, meterY, fillWidth, imageHeights[2]);
            short tileWidth = iconWidths[2];
            // The loop runs one tile past fillWidth, and the clip trims the partial last tile.
            for (int x = boxX; x < boxX + fillWidth + tileWidth; x += tileWidth) {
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
        if (highlight && moveDirection > 0) {
            fillScreenRect(graphics,
                    originX,
                    originY,
                    boardPixelWidth,
                    boardPixelHeight,
                    fillColor,
                    highlightAlpha);
        }
        // With highlight on and moveDirection == 0, neither the overlay nor the cells are drawn,
        // only the border.
        if (!highlight || moveDirection < 0) {
            if (gridVisible) {
                fillScreenRect(graphics,
                        originX,
                        originY,
                        boardPixelWidth,
                        boardPixelHeight,
                        fillColor,
                        224);
            }
            for (int rowY = originY, row = 0; row < rowCount2; row++, rowY += cellHeight) {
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
        if (highlight && moveDirection < 0) {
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
            graphics.drawImage(backgroundImage, 0, 0, 20);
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
            if (effects[index][cursorState] == 0) {
                continue;
            }
            if (effects[index][countField] > 1 && comboImage != null) {
                int x = effects[index][currentState];
                String text = new StringBuffer().append(effects[index][countField]).append("x").toString();
                // The shift binds after the addition, so gap is (charWidth + charSpacing) / 2.
                int imageWidth = comboImage.getWidth(), textWidth = measureNarrowText(text), gap = charWidth + charSpacing >> 1, totalWidth = imageWidth + gap + textWidth;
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
                        effects[index][effectY] - effectSource + effects[index][displayMode],
                            6);
                drawAlignedText(graphics,
                        text,
                        left + (imageWidth + gap),
                        effects[index][effectY] - effectSource + effects[index][displayMode],
                            6);
                continue;
            }
            String text = effects[index][cursorState] > 0
                    ? new StringBuffer().append("+").append(
                    effects[index][cursorState]).toString()
                    : new StringBuffer().append("").append(
                    effects[index][cursorState]).toString();
            if (fontImage != null) {
                drawAlignedText(graphics,
                        text,
                        effects[index][currentState],
                        effects[index][effectY] - effectSource + effects[index][displayMode],
                            3);
            } else if (fontIndex == 0 && smallFontImage != null) {
                drawSmallText(graphics,
                        text,
                        effects[index][currentState],
                        effects[index][effectY] - effectSource + effects[index][displayMode],
                            3);
            } else {
                fonts[fontIndex].drawString(graphics,
                        text,
                        effects[index][currentState],
                        effects[index][effectY] - effectSource + effects[index][displayMode],
                            3);
            }
        }
    }

    public static void fillArea(Graphics graphics,
            int x,
            int y,
            int width,
            int height,
            int fillColor) {
        // The clip stays set to this area on return. tempImage is drawn at the origin, so only its
        // part inside the area appears.
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x,
                y,
                width,
                height);
        if (tempImage != null) {
            graphics.drawImage(tempImage, 0, 0, 20);
        }
        // The bottom overlay appears only in game states 4 and 8.
        if (bottomOverlay != null && (gameState == 4 || gameState == 8)) {
            graphics.drawImage(bottomOverlay,
                    centerX2,
                    screenHeight,
                    33);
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
                    panelStyle);
            return;
        }
        graphics.drawImage(panelImage,
                centerX,
                centerY,
                3);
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
        // The filled width is animFrames * animStep2, so the strip shrinks as the countdown runs
        // out.
        for (int i = 0; i < animFrames; i++) {
            filled += animStep2;
        }
        graphics.setClip(x, y, filled, height);
        for (int k = x; k < x + filled; k += gemImages[0].getWidth()) {
            graphics.drawImage(gemImages[0],
                    k,
                    y,
                    20);
        }
        int endX = x + filled;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(gemImages[1],
                endX,
                y,
                20);
        if (iconImage != null) {
            int iskruX = endX + gemImages[1].getWidth();
            // The icon overlaps the end cap by 3 pixels.
            iskruX -= 3;
            int iskruOffset = 0;
            // iconImage is a strip of cells iskruCellWidth wide. Shifting it left by scrollSteps
            // cells puts the selected cell under the clip.
            for (int i = 0; i < scrollSteps; i++) {
                iskruOffset += iskruCellWidth;
            }
            int iskruDrawWidth = iskruCellWidth;
            // The icon is trimmed so it never draws past the right end of the strip.
            if (iskruX + iskruDrawWidth > x + width) {
                iskruDrawWidth = x + width - iskruX;
            }
            if (iskruDrawWidth > 0) {
                graphics.setClip(iskruX, 0, iskruDrawWidth, screenHeight);
                graphics.drawImage(iconImage,
                        iskruX - iskruOffset,
                        y + (height >> 1) - (iskruHeight >> 1),
                        20);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawMenuText(Graphics graphics) {
        int totalHeight, contentTop,  y, lineHeight, gap , length;
        if (menuTick < 0) {
            return;
        }
        byte fontIdx = fontIndex;
        lineHeight = fonts[fontIdx].getHeight();
        // The block height is gap + n * (lineHeight + gap), with gap half a line. Line height 16
        // with 3 lines gives 8 + 3 * 24 = 80.
        totalHeight = gap = lineHeight >> 1;
        length = Common.textLines.length;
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
                Common.fonts[fontIdx].drawString(graphics,
                        Common.textLines[i],
                        screenWidth >> 1,
                        y,
                            3);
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
            graphics.drawImage(bannerImage, x, y, 3);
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
        if (hudVisible && !dialogDone) {
            // The tap is checked before the animation early-return, so a tap during the animation
            // is still recorded. 53 is the key code of Canvas.KEY_NUM5.
            if (isTappedIn(0, 0, screenWidth, screenHeight)) {
                needsRepaint = true;
                lastKey = 53;
            }
            if (animating) {
                return;
            }
            // The shift binds after the subtraction, so this centres the dialog.
            dialogX = screenWidth - dialogWidth >> 1;
            dialogY = screenHeight - bigWidth >> 1;
            lineH = fonts[fieldState].getHeight();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawPanel(graphics, dialogX, dialogY, dialogWidth, bigWidth);
            rowY = dialogY + (dialogPadding + (lineHeight >> 1));
            if (timeRemaining <= 0L) {
                title = labels[3][1];
            } else {
                title = labels[3][0];
            }
            scoreY = rowY + getAnimOffset();
            boolean useBanner = true;
            if (compact && layoutMode == 3) {
                useBanner = false;
            }
            drawPlateImage(graphics, centerX2, scoreY, dialogWidth, lineH, useBanner);
            fonts[fieldState].drawString(graphics, title, centerX2, scoreY, 3);
            if (timeRemaining > 0L) {
                rowY += dialogPadding + lineHeight;
                if (spriteImages[iconIndices[5]] != null) {
                    drawSprite(graphics, 5, dialogX + dialogPadding, rowY - (imageHeights[5] >> 1));
                } else {
                    fonts[fieldState].drawString(graphics, labels[3][4], dialogX + dialogPadding, rowY, 6);
                }
                fonts[fieldState].drawString(graphics,
                        formatTime(timeLimits[currentLevel] - timeRemaining),
                        dialogX + dialogWidth - dialogPadding,
                        rowY,
                        10);
            }
            scoreY = rowY + (dialogPadding + lineHeight);
            if (spriteImages[iconIndices[4]] != null) {
                drawSprite(graphics, bonusIndex, dialogX + dialogPadding, scoreY - (imageHeights[4] >> 1));
            } else {
                fonts[fieldState].drawString(graphics, labels[3][5], dialogX + dialogPadding, scoreY, 6);
            }
            // The shown score counts up by levelStep per frame and is clamped so it never passes
            // the target. Target 250 with step 100 gives 100, 200, 250.
            if (displayScore < targetScore) {
                displayScore += levelStep;
                if (displayScore > targetScore) {
                    displayScore = targetScore;
                }
            }
            fonts[fieldState].drawString(graphics,
                    new StringBuffer().append("").append(displayScore).toString(),
                    dialogX + dialogWidth - dialogPadding, scoreY, 10);
            drawSoftKeys(graphics, labels[3][8], null, 13473601);
        }
    }

    private static void drawCarousel(Graphics graphics) {
        int shift, spare1 = 0, spare2 = 0,shiftAmount, shiftDir, maxShift;
        drawPanel(graphics, gridX, gridY, gridWidth, gridHeight);
        shift = 0;
        if (isPressedIn(0, gridY, screenWidth, gridHeight)) {
            // A new drag offset is taken only once the previous slide has finished (scrollDistance
            // <= 0).
            if (scrollDistance <= 0) {
                shift = dragEndX - dragStartX;
            }
            // Dragging is blocked past the first and last page, so bonusCount stays within
            // 0..levelSizes.length - 1.
            if (shift > 0 && bonusCount >= levelSizes.length - 1) {
                shift = 0;
            }
            if (shift < 0 && bonusCount <= 0) {
                shift = 0;
            }
        }
        // a drag over a quarter of the page width flips to the next page
        if (Common.abs(shift) > slideDelay >> 2) {
            // scrollDistance holds the distance still to slide after the drag. With slideDelay 240
            // and a drag of 80, the threshold is 60 and 160 pixels remain.
            scrollDistance = slideDelay - Common.abs(shift);
            if (shift > 0) {
                scrollDirection = -1;
                bonusCount++;
            } else {
                scrollDirection = 1;
                bonusCount--;
            }

            shift = 0;
            needsRestart = false;
        }

        // Drags within screenWidth / 32 pixels either way count as no drag, and the ongoing slide
        // is shown instead. Width 240 gives a dead zone of 7.
        maxShift = screenWidth >> 5;
        if (shift <= maxShift && shift >= -maxShift) {
            shiftAmount = scrollDistance;
            shiftDir = scrollDirection;
        } else {
            shiftAmount = Common.abs(shift);
            if (shift > 0) {
                shiftDir = 1;
            } else {
                shiftDir = -1;
            }
        }

        if (shiftAmount > 0) {
            // The neighbouring page is drawn one page width (slideDelay) away, so both pages move
            // together during a slide.
            if (shiftDir > 0) {
                drawTileRow(graphics, bonusCount, -shiftAmount);
                drawTileRow(graphics, bonusCount + 1, (-shiftAmount) + slideDelay);
            } else {
                drawTileRow(graphics, bonusCount, shiftAmount);
                drawTileRow(graphics, bonusCount - 1, shiftAmount - slideDelay);
            }
        } else {
            drawTileRow(graphics, bonusCount, 0);
        }
    }

    private static void drawTileRow(Graphics graphics, int page, int baseX) {
        int tileImg, locked, x, y, tileX, tileBase = 0;
        int lvlLen = selXs[page].length;
        // tileBase becomes the global index of the page's first level, then rises by one per tile.
        for (int i = 0; i < page; i++) {
            tileBase += levelSizes[i];
        }
        for (int k = 0; k < lvlLen; k++) {
            // Tile positions always come from the current page's layout (bonusCount), even when
            // drawing a neighbouring page.
            tileX = selXs[bonusCount][k];
            y = selYs[bonusCount][k] + gridY;
            x = tileX + baseX;
            if (tileBase >= minLevel && !levelFailed) {
                tileImg = 0;
                locked = 1;
            } else {
                tileImg = 1;
                locked = 0;
            }
            // Image indices 2 and 3 are the selected versions of images 0 and 1.
            if (k == bonusHeight && lockState == 0) {
                tileImg += 2;
            }
            graphics.drawImage(animFrames2[tileImg], x, y, 3);
            // Taps are accepted only on a page at rest (baseX == 0), so tiles passing by during a
            // slide can't be picked.
            if (baseX == 0 && isTappedIn(x - (hitPadding >> 1), y - (hitPadding >> 1), hitWidth + hitPadding, hitHeight + hitPadding)) {
                lastKey = 53;
                needsRepaint = true;
                bonusHeight = k;
            }
            // The level number is drawn only on tiles where locked is 0.
            if (locked == 0) {
                fonts[fontIndex].drawString(graphics, new StringBuffer().append(tileBase + 1).append("").toString(), x, y, 3);
            }
            int digitX = x - digitSpacing;
            int digitY = y + (hitHeight >> 1);
            if (digitImages != null && digitImages[0] != null && digitImages[1] != null) {
                int digitCount = getRating(tileBase);
                // Always three rating slots. The first getRating(tileBase) use image 1 and the
                // rest use image 0.
                for (int d = 0; d < 3; d++) {
                    int digitImg = 0;
                    if (d < digitCount) {
                        digitImg = 1;
                    }
                    graphics.drawImage(digitImages[digitImg], digitX, digitY, 3);
                    digitX += digitSpacing;
                }
            }
            tileBase++;
        }
    }

    private static void drawPageDots(Graphics graphics) {
        if (!confirmShown) {
            return;
        }
        if (animFrames22 == null || animFrames22[0] == null || animFrames22[1] == null) {
            return;
        }
        int dotY = dotBaseY + (dotSpacing >> 1),
                step = dotStep, x = centerX2 - ((unitCount - 1) >> 1) * step, img;
        for (int i = 0; i < unitCount; i++) {
            img = 0;
            if (i == bonusCount) {
                img = 1;
            }
            graphics.drawImage(animFrames22[img],
                    x,
                    dotY,
                    3);
            x += step;
        }
    }
}
