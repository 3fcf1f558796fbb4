/*
 * Static routines that load game data into the shared GameView fields, draw sprites and HUD
 * widgets, and run the menu, shop and results screens. Binary tables are read in one pass through
 * DataReader: open a resource, seek a block, read fields in file order, then close.
 * Software-scaled sprites are written into the shared GameView.rowBuffer and copied to the screen
 * in one GameLogic.drawRgbTranslated call. Each screen handler advances an integer screenMode as
 * screenTimer passes a per-mode delay, and saves progress through GameLogic.saveOrLoadRecords. The
 * translation and clip helpers keep GameView.scrollOffset and scrollOffsetY matching the Graphics
 * translation, so every screen-space rectangle must pass through setClipRect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no instance state; every member is static and works on GameView, Actor and GameLogic
 * fields.
 */
final class TrackRenderer {

    /**
     * Checks keyDown entries 1 to 14 and skips index 0. A negative entry is the same press test
     * the input handlers below use, so this is true while any of those keys reports a press.
     */
    static final boolean anyInputHeld() {
        int i = 1;
        while (i < 15) {
            if (GameView.keyDown[i] < 0) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Reads block 5 of resource "/0" into the shop tables. Four stat multipliers come first, then
     * five part categories. Each category holds a text id, a part count and its parts. Part 0
     * carries only an id, so its price and four stats stay 0. Each later part has a packed id, a
     * price word and a packed stat short. The count is cast to a byte, so it must be 1 to 127: 0
     * fails on partIds[t][0] and larger values turn negative.
     */
    static void loadTrackTable() throws Exception {
        DataReader.open("/0");
        DataReader.seekBlock(5);
        // Each multiplier byte is scaled by ten; computeTotals later divides by 10000, so a stored
        // byte of 5 becomes 50 and means 50/10000 of a stat point per unit.
        GameView.multipliers = new int[4];
        for (int i = 0; i < 4; i++) {
            GameView.multipliers[i] = DataReader.readByte() * 10;
        }
        GameView.categoryTextIds = new int[5];
        GameView.partCounts = new byte[5];
        GameView.partIds = new int[5][];
        GameView.partPrices = new int[5][];
        GameView.partStats = new byte[5][][];
        for (int t = 0; t < 5; t++) {
            GameView.categoryTextIds[t] = DataReader.readShort();
            GameView.partCounts[t] = (byte) DataReader.readByte();
            GameView.partIds[t] = new int[GameView.partCounts[t]];
            GameView.partStats[t] = new byte[GameView.partCounts[t]][4];
            GameView.partPrices[t] = new int[GameView.partCounts[t]];
            // Part 0 is the stock part: it has no price word and no stat short in the file, which
            // keeps the stream aligned for the loop that starts at 1.
            GameView.partIds[t][0] = DataReader.readShort();
            for (int p = 1; p < GameView.partCounts[t]; p++) {
                // The low 12 bits of this short are the part's text id and the bits above are one
                // sign flag per stat; for example 0x3005 gives id 5 and flags 3, so stats 0 and 1
                // come out negative.
                int packed = DataReader.readShort();
                GameView.partIds[t][p] = packed & 0xFFF;
                GameView.partPrices[t][p] = DataReader.readWord();
                int signBits = packed >> 12;
                int statPacked = DataReader.readShort();
                for (int s = 0; s < 4; s++) {
                    // Each stat is an unsigned nibble of statPacked, stat s taken from bits 4s to
                    // 4s+3; 0x2143 gives 3, 4, 1, 2 for stats 0 to 3 before the sign flags are
                    // applied.
                    GameView.partStats[t][p][s] = (byte) (statPacked >> s * 4 & 0xF);
                    if (((signBits >> s) & 1) != 0) {
                        GameView.partStats[t][p][s] = (byte) -GameView.partStats[t][p][s];
                    }
                }
            }
        }
        DataReader.close();
    }

    /**
     * Drops every reference loadTrackTable created. Until that loader runs again, computeTotals,
     * completionPercent and the shop drawing code would dereference null.
     */
    static void releaseTrackTable() {
        GameView.multipliers = null;
        GameView.categoryTextIds = null;
        GameView.partCounts = null;
        GameView.partIds = null;
        GameView.partPrices = null;
        GameView.partStats = null;
    }

    /**
     * Chooses one of three text ids from column 3 of the level's levelInfo row. Values under 30,
     * and the value 999, give 34; 30 to 49 give 35; 50 and above give 36. A value of 45 gives 35.
     * drawRacerRow prints the result with drawTextId.
     */
    private static int pickIconId(int level) {
        if (GameView.levelInfo[level][3] >= 30 && GameView.levelInfo[level][3] != 999) {
            if (GameView.levelInfo[level][3] < 50) {
                return 35;
            }
            return 36;
        }
        return 34;
    }

    /**
     * Sums each stat over the five categories at the part each category selects. The result
     * becomes a 4096-based fixed-point value. selection must hold at least five valid part
     * indices, one per category.
     */
    private static void computeTotals(int[] totals, byte[] selection) {
        for (int s = 0; s < 4; s++) {
            totals[s] = 0;
        }
        for (int t = 0; t < 5; t++) {
            for (int s = 0; s < 4; s++) {
                totals[s] += GameView.partStats[t][selection[t]][s];
            }
        }
        for (int s = 0; s < 4; s++) {
            // Fixed-point scaling: for a sum of 7 and a multiplier of 50, 7*50 = 350, shifted left
            // 12 gives 1433600, and dividing by 10000 gives 143, about 0.035 in 4096 units.
            totals[s] = (totals[s] * GameView.multipliers[s] << 12) / 10000;
        }
    }

    /**
     * Builds the best reachable total for each stat, one category at a time, with the same scaling
     * as computeTotals.
     */
    private static void computeMaxTotals(int[] totals) {
        for (int s = 0; s < 4; s++) {
            totals[s] = 0;
        }
        for (int s = 0; s < 4; s++) {
            for (int t = 0; t < 5; t++) {
                // max starts at 0 rather than at part 0's value, so a category whose parts all
                // lower a stat adds 0 to that stat instead of a negative number.
                int max = 0;
                for (int p = 0; p < GameView.partCounts[t]; p++) {
                    max = Math.max(max, GameView.partStats[t][p][s]);
                }
                totals[s] += max;
            }
        }
        for (int s = 0; s < 4; s++) {
            totals[s] = (totals[s] * GameView.multipliers[s] << 12) / 10000;
        }
    }

    /**
     * Commits the previewed parts. partSel is copied into savedSel, the current list scroll
     * position is stored in presets for the category in selection[2], and the records are written.
     * The only callers run while selection[2] is a real category, 0 to 4.
     */
    private static void saveSelection() {
        for (int i = 0; i < 5; i++) {
            GameView.savedSel[i] = GameView.partSel[i];
        }
        // Keeps the 4-row list window per category, so returning to a category reopens the list at
        // the same scroll position.
        GameView.presets[GameView.selection[2]] = (byte) GameView.presetIndex;
        GameLogic.saveOrLoadRecords(true);
    }

    /**
     * Undoes any preview by copying the committed parts back over partSel; the shop calls it
     * before changing category or leaving the tuning screen.
     */
    private static void restoreSelection() {
        for (int i = 0; i < 5; i++) {
            GameView.partSel[i] = GameView.savedSel[i];
        }
    }

    /**
     * Ownership is one int of bit flags per category, with bit n set when part n is owned; row 2,
     * bit 3 tests mask 8 of ownedBits[2]. Part indices above 31 cannot be represented.
     */
    static boolean isBitSet(int row, int bit) {
        if ((GameView.ownedBits[row] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    static void setBit(int row, int bit) {
        GameView.ownedBits[row] |= 1 << bit;
    }

    /**
     * A part is purchasable when its price is at most the current cash and is not 1. Part 0 has
     * price 0, so it passes whenever cash is not negative.
     */
    private static boolean canBuy(int row, int col) {
        if (GameView.partPrices[row][col] <= GameView.cash && GameView.partPrices[row][col] != 1) {
            return true;
        }
        return false;
    }

    /**
     * A price of exactly 1 marks a part that cannot be bought and only counts once its ownership
     * bit is set. Such a part is drawn with the locked label in drawPartList.
     */
    private static boolean isLocked(int row, int col) {
        if (GameView.partPrices[row][col] == 1 && !isBitSet(row, col)) {
            return true;
        }
        return false;
    }

    /**
     * Picks one prescaled frame of a sprite by size and draws it with its per-frame offset. Return
     * value is the frame index used.
     */
    static int drawFrame(int spriteId, int scale, int x, int y, int transform) {
        Image[] images;
        int length = (images = GameView.spriteFrames[spriteId]).length;
        if (scale > 4096) {
            scale = 4096;
        }
        int frame;
        // scale is 4096-based: with 4 frames, scale 4096 gives (16384-1)>>12 = 3, 2048 gives
        // 8191>>12 = 1 and 1024 gives 0. scale must be at least 1, since 0 yields frame -1.
        int offsetIndex = (frame = length * scale - 1 >> 12) << 1;
        byte[] sizes = GameView.spriteSizes[spriteId];
        // spriteSizes holds a signed x and y offset per frame, stored in pairs, so frame f reads
        // entries 2f and 2f+1.
        int dx = x + sizes[offsetIndex];
        int dy = y + sizes[offsetIndex + 1];
        Image image = images[frame];
        GameView.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.frameTable[transform], dx, dy, 0);
        return frame;
    }

    /**
     * Releases the palette-indexed pixel tables and the row cache. drawSpriteStrip and
     * drawSpriteScaled need them again, so both must be reallocated, as loadTrack or load phase 6
     * does, before those draw again.
     */
    private static void clearCaches() {
        GameView.pixelData = null;
        GameView.paletteTable = null;
        GameView.paletteIndex = (byte[][]) null;
        GameView.cacheRows = null;
        GameView.cacheCount = 0;
    }

    /**
     * Draws a sprite scaled uniformly by scale, 4096-based, with nearest-neighbour sampling. The
     * clipped result is written into rowBuffer and copied out in one call. y is the bottom edge of
     * the sprite. flags bit 1 mirrors left to right and bit 2 flips top to bottom. The screen is
     * taken as 176 by 220 pixels.
     */
    static void drawSpriteStrip(int spriteId, int scale, int x, int y, int flags, int paletteId) {
        int[] palette = null;
        byte[] pixels = null;
        int[] raw = null;
        // Sprite 39 is stored as ready ARGB ints in rawPixels; every other sprite stores one byte
        // per pixel that indexes the palette chosen by paletteIndex[spriteId][paletteId].
        if (spriteId != 39) {
            palette = GameView.paletteTable[GameView.paletteIndex[spriteId][paletteId]];
            pixels = GameView.pixelData[spriteId];
        } else {
            raw = GameView.rawPixels[spriteId];
        }
        // The first three spriteSizes bytes hold width and height, read unsigned so sizes up to
        // 255 work, and a signed horizontal anchor offset.
        int srcW = GameView.spriteSizes[spriteId][0] & 0xFF;
        int srcH = GameView.spriteSizes[spriteId][1] & 0xFF;
        byte anchor = GameView.spriteSizes[spriteId][2];
        int skipL = 0;
        int skipT = 0;
        int skipR = 0;
        int skipB = 0;
        // For a 40-pixel-wide source at scale 2048 the output is 40*2048>>12 = 20 pixels; anything
        // that scales below one pixel in either direction draws nothing.
        int dstW = srcW * scale >> 12;
        int dstH = srcH * scale >> 12;
        if (dstW == 0) {
            return;
        }
        if (dstH == 0) {
            return;
        }
        // The anchor shifts with the same scale, and the shift is arithmetic: an anchor of -10 at
        // scale 2048 gives -20480>>12 = -5.
        int anchorOff = anchor * scale >> 12;
        int colStart;
        int colStep;
        int dstX;
        // Unmirrored case: columns past x 176 are cut on the right. When the left edge is off
        // screen, the cut count goes in skipL and x is moved so the first visible column lands at
        // screen x 0. Example: x=-8, anchorOff=-5, dstW=20 gives skipL 13 and dstX 0.
        if ((flags & 1) == 0) {
            if (x + dstW + anchorOff > 176) {
                skipR = x + dstW + anchorOff - 176;
            }
            if (x + anchorOff < 0) {
                skipL = -(x + anchorOff);
                x = -anchorOff;
            }
            colStart = 0;
            colStep = 1;
            dstX = x + anchorOff;
        } else {
            if (x - anchorOff > 176) {
                skipL = x - anchorOff - 176;
            }
            if (x - dstW - anchorOff < 0) {
                skipR = -(x - dstW - anchorOff);
                x += skipR;
            }
            colStart = dstW - 1 - skipL - skipR;
            colStep = -1;
            dstX = x - (anchorOff + dstW);
        }
        int rowStart;
        int rowStep;
        int dstY;
        // Unflipped rows are clipped against the bottom at 220 and the top at 0. When the top is
        // cut, y becomes dstH so dstY lands on 0. The flipped branch does no vertical clipping.
        if ((flags & 2) == 0) {
            if (y > 220) {
                skipB = y - 220;
            }
            if (y - dstH < 0) {
                skipT = -(y - dstH);
                y = dstH;
            }
            rowStart = 0;
            rowStep = 1;
            dstY = y - dstH;
        } else {
            rowStart = dstH - 1;
            rowStep = -1;
            dstY = y - dstH;
        }
        // Nothing is drawn when the visible area reaches 9000 pixels, the same limit
        // drawSpriteScaled checks before it writes rowBuffer.
        if ((dstW - skipL - skipR) * (dstH - skipT - skipB) >= 9000) {
            return;
        }
        if (dstW - skipL - skipR <= 0 || dstH - skipT - skipB <= 0) {
            return;
        }
        // stepX is source columns per output pixel in 20.12 fixed point; 40 source pixels into 20
        // output pixels gives 8192, two source pixels per step. The vertical step reuses it,
        // keeping the aspect ratio.
        int stepX = (srcW << 12) / dstW;
        int srcXStart = skipL * stepX;
        int stepY = stepX;
        int posY = skipT * stepY;
        // Buffer rows are as wide as the visible part only. With a vertical flip the first source
        // row is written to the last buffer row, and rowStride is then negative.
        int dstPos = colStart + rowStart * (dstW - skipL - skipR);
        int rowStride = rowStep * (dstW - skipL - skipR);
        int hiddenRows = 0;
        for (int row = skipT; row < dstH - skipB; row++) {
            int srcRow = posY >> 12;
            int srcX = srcXStart;
            int rowOffset = srcRow * srcW;
            int lineStart = dstPos;
            // A sampled row index past the source height can come from rounding at the bottom.
            // Such rows are skipped and counted, and the copied height shrinks by that count.
            if (srcRow >= 0 && srcRow < srcH) {
                for (int col = skipL; col < dstW - skipR; col++) {
                    int srcCol;
                    // Column indices are clamped into the source width, so rounding at either end
                    // repeats the edge pixel instead of reading outside the row.
                    if ((srcCol = srcX >> 12) < 0) {
                        srcCol = 0;
                    }
                    if (srcCol >= srcW) {
                        srcCol = srcW - 1;
                    }
                    if (spriteId != 39) {
                        GameView.rowBuffer[dstPos] = palette[pixels[srcCol + rowOffset] & 0xFF];
                    } else {
                        GameView.rowBuffer[dstPos] = raw[srcCol + rowOffset];
                    }
                    dstPos += colStep;
                    srcX += stepX;
                }
            } else if (srcRow >= 0) {
                hiddenRows++;
            }
            // Each buffer row restarts from its own start plus the stride, so the column direction
            // from colStep never carries into the next row.
            dstPos = lineStart + rowStride;
            posY += stepY;
        }
        // Copies the visible rectangle at its clipped top-left corner. Scanline length equals the
        // visible width because that is how the rows were packed. The last argument asks for alpha
        // processing.
        GameLogic.drawRgbTranslated(GameView.graphics, GameView.rowBuffer, 0, dstW - skipL - skipR, dstX, dstY, dstW - skipL - skipR, dstH - skipT - skipB - hiddenRows, true);
    }

    /**
     * Draws a sprite or tile as a trapezoid whose top edge spans topLeft to topRight at topY and
     * whose bottom edge spans bottomLeft to bottomRight at bottomY. Every screen row stretches one
     * source row across the interpolated edges. flags bit 1 mirrors left to right and bit 2 flips
     * top to bottom.
     */
    static void drawSpriteScaled(int spriteId, int bottomLeft, int bottomY, int topLeft, int topY, int topRight, int bottomRight, int flags, int paletteId) {
        int[] palette = null;
        byte[] pixels = null;
        int[] raw = null;
        int srcW;
        int srcH;
        if (spriteId < 0) {
            // A negative id picks a cached 64 by 16 ARGB tile from two decimal digits: -23 gives
            // -23%10 = -3 and -23/10 = -2, so cachedTiles[2][1].
            raw = GameView.cachedTiles[-(spriteId % 10 + 1)][-(spriteId / 10 + 1)];
            srcW = 64;
            srcH = 16;
        } else {
            palette = GameView.paletteTable[GameView.paletteIndex[spriteId][paletteId]];
            pixels = GameView.pixelData[spriteId];
            srcW = GameView.spriteSizes[spriteId][0] & 0xFF;
            srcH = GameView.spriteSizes[spriteId][1] & 0xFF;
        }
        if (bottomY - topY == 0) {
            return;
        }
        int skippedRows = 0;
        // skippedRows sums the rows above the screen and the rows from 220 down. It sizes both the
        // buffer clear and the 9000-pixel limit.
        if (topY < 0) {
            skippedRows = -topY;
        }
        if (bottomY >= 220) {
            skippedRows += bottomY - 220 + 1;
        }
        // The buffer covers the widest extent of both edges, clamped to columns 0 to 176; span is
        // its row width and must be positive for anything to draw.
        int left = Math.min(bottomLeft, topLeft) < 0 ? 0 : Math.min(bottomLeft, topLeft);
        int right = Math.max(topRight, bottomRight) > 176 ? 176 : Math.max(topRight, bottomRight);
        int span = right - left;
        int rows;
        if (((rows = bottomY - topY) - skippedRows) * span < 9000 && span > 0 && rows > 0) {
            // Every pixel is zeroed first, so pixels outside the trapezoid stay zero in the copy,
            // which is drawn with alpha processing on.
            for (int i = 0; i < (rows - skippedRows) * span; i++) {
                GameView.rowBuffer[i] = 0;
            }
            // Edges are walked in 20.12 fixed point. A top-left of 10 and a bottom-left of 0 over
            // 20 rows give a leftStep of (-10<<12)/20 = -2048, half a pixel left per row.
            int leftFx = topLeft << 12;
            int rightFx = topRight << 12;
            int leftStep = (bottomLeft - topLeft << 12) / rows;
            int rightStep = (bottomRight - topRight << 12) / rows;
            // srcStep is source rows per screen row; with the flip bit the walk starts on the last
            // source row and steps upward.
            int srcStep = (srcH << 12) / rows;
            int srcRow = 0;
            int srcAcc = 0;
            if ((flags & 2) != 0) {
                srcRow = srcH - 1;
                srcAcc = srcH - 1 << 12;
                srcStep = -srcStep;
            }
            // A top above the screen is handled by advancing both edges and the source accumulator
            // by the hidden rows, then starting at screen row 0.
            if (topY < 0) {
                leftFx -= leftStep * topY;
                rightFx -= rightStep * topY;
                srcRow = (srcAcc -= srcStep * topY) >> 12;
                rows += topY;
                topY = 0;
            }
            // A bottom at or past row 220 is cut so the last row drawn is 219, since the loop
            // stops before bottomY.
            if (bottomY >= 220) {
                rows -= bottomY - 220 + 1;
                bottomY = 219;
            }
            // The loop also stops once the edges are less than a pixel apart, which keeps the
            // division for stepW away from zero.
            for (int line = topY; line < bottomY && rightFx - leftFx >> 12 != 0; line++) {
                // stepW is source columns per screen pixel for this row's width; a 64-wide tile
                // over a 32-pixel row steps 8192, two texels per pixel.
                int stepW = (srcW << 12) / (rightFx - leftFx >> 12);
                if (srcRow >= srcH) {
                    srcRow = srcH - 1;
                }
                if (srcRow < 0) {
                    srcRow = 0;
                }
                int dst;
                int startFx;
                int pos;
                // When the left edge is on screen, writing starts at its column, taken relative to
                // the buffer's left edge. Otherwise writing starts at the buffer row's start, and
                // pos skips the source columns that fall left of the screen.
                if (leftFx >> 12 > 0) {
                    dst = (leftFx >> 12) - left + (line - topY) * span;
                    startFx = leftFx;
                    if ((flags & 1) != 0) {
                        pos = srcW << 12;
                        stepW = -stepW;
                    } else {
                        pos = 0;
                    }
                } else {
                    // stepW times the hidden width, both 20.12 values, is shifted right 12 to give
                    // a 20.12 source position; mirrored rows count that skip back from the right
                    // end.
                    dst = (line - topY) * span;
                    startFx = 0;
                    if ((flags & 1) != 0) {
                        pos = (srcW << 12) - (stepW * -leftFx >> 12);
                        stepW = -stepW;
                    } else {
                        pos = stepW * -leftFx >> 12;
                    }
                }
                // Writing stops at the right edge or at screen column 176, whichever comes first;
                // pos is clamped so rounding never reads outside the source row.
                for (int col = startFx >> 12; col < rightFx >> 12 && col < 176; col++) {
                    if (pos >> 12 >= srcW) {
                        pos = srcW - 1 << 12;
                    }
                    if (pos >> 12 < 0) {
                        pos = 0;
                    }
                    if (spriteId >= 0) {
                        GameView.rowBuffer[dst] = palette[pixels[(pos >> 12) + srcRow * srcW] & 0xFF];
                    } else {
                        GameView.rowBuffer[dst] = raw[(pos >> 12) + srcRow * srcW];
                    }
                    dst++;
                    pos += stepW;
                }
                leftFx += leftStep;
                rightFx += rightStep;
                // The source row comes from its own accumulator rather than from the screen row,
                // so a flipped walk and a top cut stay in step.
                srcRow = (srcAcc += srcStep) >> 12;
            }
            if (bottomY - topY <= 0) {
                return;
            }
            // The copy uses the clipped top and row count, at the buffer's left column, with alpha
            // processing, like drawSpriteStrip.
            GameLogic.drawRgbTranslated(GameView.graphics, GameView.rowBuffer, 0, span, left, topY, span, rows, true);
        }
    }

    /**
     * Fills the part of the rectangle inside the current Graphics clip. Nothing is drawn when
     * there is no overlap. A rectangle that only touches the clip's left or top edge passes the
     * test.
     */
    static void fillClipped(int x, int y, int w, int h) {
        int clipX;
        int right = (clipX = GameView.graphics.getClipX()) + GameView.graphics.getClipWidth();
        int clipY;
        int bottom = (clipY = GameView.graphics.getClipY()) + GameView.graphics.getClipHeight();
        // Example with clip columns 0 to 176: x=-10 and w=30 overlap, become x=0 and w=20, and the
        // right edge needs no cut.
        if (x < right && x + w >= clipX && y < bottom && y + h >= clipY) {
            if (x < clipX) {
                int d = clipX - x;
                x += d;
                w -= d;
            }
            if (x + w >= right) {
                w -= x + w - right;
            }
            if (y < clipY) {
                int d = clipY - y;
                y += d;
                h -= d;
            }
            if (y + h >= bottom) {
                h -= y + h - bottom;
            }
            GameView.graphics.fillRect(x, y, w, h);
            return;
        }
    }

    /**
     * Skips the fill only when all three corners lie past the same screen edge, right of 176,
     * below 220, above 0 or left of 0; anything else goes to fillTriangle, whose output the
     * Graphics clip limits.
     */
    static void drawTriangleSafe(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((x1 > 176 && x2 > 176 && x3 > 176) || (y1 > 220 && y2 > 220 && y3 > 220) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 < 0 && x2 < 0 && x3 < 0)) {
            return;
        }
        GameView.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Splits a triangle at the left and right screen borders before handing it to
     * GameLogic.drawThickLine. When every x is already between 0 and 175, the six coordinates go
     * through unchanged. Vertical extent is never clipped here.
     */
    static void fillTriangleClip(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < 176 && x2 < 176 && x3 < 176) {
            GameLogic.drawThickLine(x1, y1, x2, y2, x3, y3);
            return;
        }
        int slopeLeftMid = 0;
        int slopeLeftRight = 0;
        int slopeMidRight = 0;
        int midX = 0;
        int rightX = 0;
        int leftY = 0;
        int midY = 0;
        int rightY = 0;
        int leftX;
        // Sorts the corners by x into left, middle and right; on ties x1 wins over x2 and x2 over
        // x3, and the middle and right are then ordered with x2 before x3 where equal.
        if (x1 < x2) {
            leftX = x1;
        } else {
            leftX = x2;
        }
        if (x3 < leftX) {
            leftX = x3;
        }
        if (leftX == x1) {
            leftY = y1;
            if (x2 < x3) {
                midX = x2;
                midY = y2;
                rightX = x3;
                rightY = y3;
            } else {
                midX = x3;
                midY = y3;
                rightX = x2;
                rightY = y2;
            }
        } else if (leftX == x2) {
            leftY = y2;
            if (x1 < x3) {
                midX = x1;
                midY = y1;
                rightX = x3;
                rightY = y3;
            } else {
                midX = x3;
                midY = y3;
                rightX = x1;
                rightY = y1;
            }
        } else if (leftX == x3) {
            leftY = y3;
            if (x1 < x2) {
                midX = x1;
                midY = y1;
                rightX = x2;
                rightY = y2;
            } else {
                midX = x2;
                midY = y2;
                rightX = x1;
                rightY = y1;
            }
        }
        // If any two corners share an x, a single slope is assigned 0 and the others keep their
        // initial 0, so all three slopes are zero. The border points below then take the y values
        // of the corners they start from.
        if (midX == leftX) {
            slopeLeftMid = 0;
        } else if (leftX == rightX) {
            slopeLeftRight = 0;
        } else if (midX == rightX) {
            slopeMidRight = 0;
        } else {
            // Each slope is minus dy/dx of its edge with 10 fractional bits. For left (-10,0) and
            // right (10,20), slopeLeftRight = (20<<10)/-20 = -1024.
            slopeLeftMid = (leftY - midY << 10) / (midX - leftX);
            slopeLeftRight = (rightY - leftY << 10) / (leftX - rightX);
            slopeMidRight = (rightY - midY << 10) / (midX - rightX);
        }
        int cutYLeftRight;
        int cutYLeftMid;
        int cutYMidRight;
        // When the right corner is on screen, the cut points are computed at x 0; otherwise at x
        // 175. Continuing the example, cutYLeftRight = (-1024*10>>10)+20 = 10, the y of that edge
        // at x 0.
        if (rightX < 176) {
            cutYLeftRight = (slopeLeftRight * rightX >> 10) + rightY;
            cutYLeftMid = (slopeLeftMid * midX >> 10) + midY;
            cutYMidRight = (slopeMidRight * rightX >> 10) + rightY;
        } else {
            cutYLeftRight = rightY - (slopeLeftRight * (175 - rightX) >> 10);
            cutYLeftMid = midY - (slopeLeftMid * (175 - midX) >> 10);
            cutYMidRight = midY - (slopeMidRight * (175 - midX) >> 10);
        }
        // Only the left corner is off screen: the visible part is a four-sided shape with corners
        // (0,cutYLeftRight), (0,cutYLeftMid), mid and right, drawn as two triangles.
        if (leftX < 0 && midX >= 0 && rightX >= 0) {
            GameLogic.drawThickLine(0, cutYLeftRight, midX, midY, rightX, rightY);
            GameLogic.drawThickLine(0, cutYLeftRight, 0, cutYLeftMid, midX, midY);
            return;
        }
        // Left and middle are off screen, so a single triangle remains with corners
        // (0,cutYLeftRight), (0,cutYMidRight) and the right corner.
        if (leftX < 0 && midX < 0 && rightX >= 0) {
            GameLogic.drawThickLine(0, cutYLeftRight, 0, cutYMidRight, rightX, rightY);
            return;
        }
        // Only the right corner is past column 175: the shape left, mid, (175,cutYMidRight),
        // (175,cutYLeftRight) is drawn as two triangles. When all corners lie on one side, none of
        // these cases match and nothing is drawn.
        if (leftX < 176 && midX < 176 && rightX >= 176) {
            GameLogic.drawThickLine(leftX, leftY, midX, midY, 175, cutYMidRight);
            GameLogic.drawThickLine(leftX, leftY, 175, cutYLeftRight, 175, cutYMidRight);
            return;
        }
        if (leftX < 176 && midX >= 176 && rightX >= 176) {
            GameLogic.drawThickLine(leftX, leftY, 175, cutYLeftRight, 175, cutYLeftMid);
        }
    }

    /**
     * Uses the same all-corners-past-one-edge test as drawTriangleSafe, then draws the three edges
     * as lines.
     */
    static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
        if ((x1 > 176 && x2 > 176 && x3 > 176) || (y1 > 220 && y2 > 220 && y3 > 220) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 < 0 && x2 < 0 && x3 < 0)) {
            return;
        }
        GameView.graphics.drawLine(x1, y1, x2, y2);
        GameView.graphics.drawLine(x2, y2, x3, y3);
        GameView.graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Formats value right-aligned into numberBuffer and leaves the text between numStart and
     * numEnd, digits written from the last byte leftwards. kind is a text id: 51 and 85 are placed
     * before the digits, other non-negative ids after a space. 85 and negative kinds insert
     * thousands commas. decimalAt inserts a point after that many digits.
     */
    static final void formatNumber(int value, int kind, int decimalAt) {
        int digits = 0;
        int sign = 0;
        if (value < 0) {
            value = -value;
            sign = 1;
        }
        // pos always points at the next free byte moving left, so every write below is followed by
        // a decrement and the result ends at the buffer's last byte.
        int pos = GameView.numberBuffer.length - 1;
        // The trailing text is placed first because it fills the right end; a space byte (ASCII
        // 32) separates it from the digits.
        if (kind >= 0 && (kind != 51 && kind != 85)) {
            byte[] suffix;
            int len = (suffix = DataReader.readBytes(kind)).length;
            int start = pos - len;
            System.arraycopy(suffix, 0, GameView.numberBuffer, start + 1, len);
            pos = start - 1;
            GameView.numberBuffer[start] = 32;
        }
        // Example: 1234567 with kind -1 writes 7,6,5 then a comma, 4,3,2, a comma and 1, giving
        // 1,234,567. With decimalAt 1, 25 gives 2.5 and 5 gives .5, since the point is written
        // before the loop sees value reach 0.
        do {
            digits++;
            GameView.numberBuffer[pos--] = (byte) (value % 10 + 48);
            value /= 10;
            // The bytes 46, 44 and 45 are the ASCII codes for point, comma and minus, and 48 plus
            // a digit is that digit's ASCII code.
            if (decimalAt == digits) {
                GameView.numberBuffer[pos--] = 46;
            }
            // A comma goes in only when digits remain, so 123 gets none and 1000 gets exactly one.
            if (value > 0 && (kind == 85 || kind < 0) && digits % 3 == 0) {
                GameView.numberBuffer[pos--] = 44;
            }
        } while (pos >= 0 && value > 0);
        // For kinds 51 and 85 the text is copied immediately left of the digits and before any
        // minus sign.
        if (kind == 51 || kind == 85) {
            byte[] suffix;
            int len = (suffix = DataReader.readBytes(kind)).length;
            pos -= len;
            System.arraycopy(suffix, 0, GameView.numberBuffer, pos + 1, len);
        }
        // The loop and the sign stop at the buffer's first byte, so numbers too long for
        // numberBuffer are cut on the left rather than overflowing.
        if (sign != 0 && pos >= 0) {
            GameView.numberBuffer[pos--] = 45;
        }
        GameView.numStart = pos + 1;
        GameView.numEnd = GameView.numberBuffer.length;
    }

    /**
     * Returns a copy of text in which every break position chosen by GameLogic.wrapText is
     * replaced by a newline byte (10). The original array is not changed. width and mode go to
     * wrapText in that order; callers in this class pass 0 or 1 first and 117 to 164 second.
     */
    static final byte[] wrapBytes(byte[] text, int width, int mode) {
        int i = 0;
        int length;
        byte[] result = new byte[length = text.length];
        System.arraycopy(text, 0, result, 0, length);
        int next;
        // Each scan resumes one byte after the previous break. Scanning the original rather than
        // result means inserted newlines never affect later break choices.
        for (; i < length; i = next + 1) {
            if ((next = GameLogic.wrapText(text, width, i, mode)) == i) {
                next = length;
            }
            // When wrapText makes no progress the loop is forced to end, which also stops an
            // endless loop when a word cannot fit.
            if (next < length) {
                result[next] = 10;
            }
        }
        return result;
    }

    /**
     * Looks up the text bytes by id through DataReader.readBytes and draws them like drawText.
     */
    static final void drawTextId(int id, int font, int x, int y, int anchor) {
        drawText(DataReader.readBytes(id), font, x, y, anchor);
    }

    /**
     * Each char is narrowed to a byte, which keeps only its low 8 bits, so only characters below
     * 256 reach the font unchanged.
     */
    static final void drawString(String text, int font, int x, int y, int anchor) {
        byte[] bytes = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            bytes[i] = (byte) text.charAt(i);
        }
        drawText(bytes, font, x, y, anchor);
    }

    /**
     * font indexes GameView.menuSprites, which must already hold the loaded font sprite.
     */
    static final void drawText(byte[] text, int font, int x, int y, int anchor) {
        GameView.menuSprites[font].drawText(GameView.graphics, text, x, y, anchor);
    }

    /**
     * Same as drawText but through the font sprite's shadowed text routine.
     */
    static final void drawTextShadow(byte[] text, int font, int x, int y, int anchor) {
        GameView.menuSprites[font].drawTextShadow(GameView.graphics, text, x, y, anchor);
    }

    /**
     * Reads resource "/1" into per-level tables for five levels. Each level's block number comes
     * from column 0 of its levelInfo row. An entry holds eleven stat fields, 32 text bytes and one
     * trailing byte that is read and dropped.
     */
    static final void loadLevelStats() throws Exception {
        GameView.levelText = new byte[5][][];
        GameView.levelStats = new int[5][][];
        DataReader.open("/1");
        for (int t = 0; t < 5; t++) {
            // Fields are read in file order into columns 0,7,6,5,1,2,3,4,8,9,10. Column 0 selects
            // the event kind that updateRaceFlow switches on, column 3 the prize base, and columns
            // 8 to 10 the waveform colour.
            DataReader.seekBlock(GameView.levelInfo[t][0]);
            int count = DataReader.readByte();
            GameView.levelText[t] = new byte[count][32];
            GameView.levelStats[t] = new int[count][11];
            for (int i = 0; i < count; i++) {
                GameView.levelStats[t][i][0] = DataReader.readByte();
                GameView.levelStats[t][i][7] = DataReader.readShort();
                GameView.levelStats[t][i][6] = DataReader.readShort();
                GameView.levelStats[t][i][5] = DataReader.readShort();
                GameView.levelStats[t][i][1] = DataReader.readByte();
                GameView.levelStats[t][i][2] = DataReader.readShort();
                GameView.levelStats[t][i][3] = DataReader.readByte();
                GameView.levelStats[t][i][4] = DataReader.readByte();
                GameView.levelStats[t][i][8] = DataReader.readByte();
                GameView.levelStats[t][i][9] = DataReader.readByte();
                GameView.levelStats[t][i][10] = DataReader.readByte();
                // The 32 bytes are stored raw; drawWaveform reads them as the shape of the
                // rotating outline, not as text.
                DataReader.readInto(GameView.levelText[t][i], 0, 32);
                DataReader.readByte();
            }
        }
        DataReader.close();
    }

    /**
     * Reads block track of resource "/1" into the per-race GameView fields. The block starts with
     * count 48-byte records; laps picks the one whose markers byte and cfgInt[11] are used. Track
     * colours, stripes, walls, objects, shapes, stencils and markers follow. One chosen segment
     * table and the sprite slot tables come last. Any exception is printed and ends the load,
     * leaving later fields with their earlier values.
     */
    static final void loadTrack(int track, int laps) {
        GameView.cfgInt = new int[12];
        try {
            DataReader.open("/1");
            DataReader.seekBlock(track);
            int count = DataReader.readByte();
            // Skipped records plus the 7 skipped, 1 read, 39 skipped and 1 read inside the chosen
            // record add up to the 48 bytes each skipped record takes, so the reader lands right
            // after that record.
            for (int i = 0; i < laps; i++) {
                DataReader.skipValue(48);
            }
            DataReader.skipValue(7);
            int markers = DataReader.readByte();
            DataReader.skipValue(39);
            GameView.cfgInt[11] = DataReader.readByte();
            // Skips the records after the chosen one, count-laps-1 of them; laps must be below
            // count for this to line up.
            for (int i = 0; i < count - laps - 1; i++) {
                DataReader.skipValue(48);
            }
            GameView.cfgInt[0] = DataReader.readByte();
            GameView.cfgInt[1] = DataReader.readByte();
            GameView.skySprite = DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            // The stored byte is shifted up by 14 to give baseY; resetRaceState later aims
            // baseYTarget 20 below it.
            GameView.baseY = -14 + DataReader.readByte();
            GameView.skyTop = DataReader.readByte();
            GameView.skyMid = DataReader.readByte();
            DataReader.readByte();
            // Colours are assembled as opaque RGB from three bytes. Red needs no mask because any
            // sign bits it carries fall into the alpha byte, which is already all ones.
            GameView.skyColor = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            GameView.groundColor = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.roadColor = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.roadSpan = DataReader.readShort();
            GameView.bandColors = new int[3];
            GameView.bandFlags = new boolean[3];
            GameView.bandColors[0] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.bandFlags[0] = DataReader.readByte() == 1;
            GameView.cfgInt[2] = DataReader.readByte();
            GameView.cfgInt[3] = DataReader.readByte();
            GameView.bandColors[1] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.bandFlags[1] = DataReader.readByte() == 1;
            GameView.cfgInt[4] = DataReader.readByte();
            GameView.cfgInt[5] = DataReader.readByte();
            GameView.bandColors[2] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.bandFlags[2] = DataReader.readByte() == 1;
            GameView.cfgInt[6] = DataReader.readByte();
            GameView.cfgInt[7] = DataReader.readByte();
            GameView.optionCount = 0;
            // optionCount counts the three bands whose two config bytes are both something other
            // than 255, so it ends between 0 and 3.
            if (GameView.cfgInt[2] != 255 && GameView.cfgInt[3] != 255) {
                GameView.optionCount++;
            }
            if (GameView.cfgInt[4] != 255 && GameView.cfgInt[5] != 255) {
                GameView.optionCount++;
            }
            if (GameView.cfgInt[6] != 255 && GameView.cfgInt[7] != 255) {
                GameView.optionCount++;
            }
            GameView.cfgInt[8] = DataReader.readShort();
            GameView.cfgInt[9] = DataReader.readShort();
            GameView.cfgInt[10] = DataReader.readShort();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            GameView.trackLength = DataReader.readShort();
            GameView.trackWidth = DataReader.readShort();
            GameView.lineColor = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.lineColor2 = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            byte flagsByte;
            // The stripe byte packs the stripe count in bits 4 to 6 and an on/off mask in bits 0
            // to 3.
            GameView.stripeCount = (byte) (((flagsByte = (byte) DataReader.readByte()) & 0x70) >> 4);
            GameView.stripeMask = (byte) (flagsByte & 0xF);
            DataReader.readByte();
            // stripeLen divides twice the track length among the stripes. A stripe count of 0
            // throws ArithmeticException here, and the catch then ends the load.
            GameView.stripeLen = GameView.trackLength * 2 / GameView.stripeCount;
            GameView.stripeOn = 0;
            // stripeOn counts set mask bits among the first stripeCount: byte 0x35 gives count 3
            // and mask 5, so stripes 0 and 2 are on and stripeOn is 2.
            for (int i = 0; i < GameView.stripeCount; i++) {
                if ((GameView.stripeMask >> i & 1) == 1) {
                    GameView.stripeOn++;
                }
            }
            GameView.menuBaseY = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.menuBaseY = 0;
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            GameView.startSlot = DataReader.readByte();
            // A stored 255 means no start slot and is turned into -1.
            if (GameView.startSlot == 255) {
                GameView.startSlot = -1;
            }
            GameView.colorA = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.colorB = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.colorC = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.colorD = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.colorE = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
            GameView.jumpOffset = DataReader.readShort();
            GameView.jumpLength = DataReader.readShort();
            GameView.jumpHeight = DataReader.readShort();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            DataReader.readByte();
            GameView.trackRows = DataReader.readShort();
            GameView.trackPixels = DataReader.readShort();
            GameView.gateCount = DataReader.readByte();
            GameView.gateStart = DataReader.readByte();
            GameView.gateEnd = DataReader.readByte();
            GameView.wallCount = DataReader.readByte();
            // With no walls the three wall arrays are set to null rather than left from a previous
            // track.
            if (GameView.wallCount != 0) {
                GameView.wallColors = new int[GameView.wallCount];
                GameView.wallX = new short[GameView.wallCount];
                GameView.wallY = new short[GameView.wallCount];
                for (int i = 0; i < GameView.wallCount; i++) {
                    GameView.wallColors[i] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
                    GameView.wallX[i] = (short) DataReader.readShort();
                    GameView.wallY[i] = (short) DataReader.readShort();
                }
            } else {
                GameView.wallColors = null;
                GameView.wallX = null;
                GameView.wallY = null;
            }
            // tileSize is fixed at 64 here and also sizes the sprite slot tables below.
            int objCount = DataReader.readShort();
            GameView.tileSize = 64;
            if (objCount > 0) {
                GameView.objX = new int[objCount];
                GameView.objY = new int[objCount];
                GameView.objA = new short[objCount][];
                GameView.objB = new short[objCount][];
                GameView.objFlags = new byte[objCount];
                for (int i = 0; i < objCount; i++) {
                    int raw1;
                    // In each object's four bytes, 255 means absent and becomes -1.
                    int o1 = (raw1 = DataReader.readByte()) == 255 ? -1 : raw1;
                    int raw2;
                    int o2 = (raw2 = DataReader.readByte()) == 255 ? -1 : raw2;
                    int raw3;
                    int o3 = (raw3 = DataReader.readByte()) == 255 ? -1 : raw3;
                    int raw4;
                    int o4 = (raw4 = DataReader.readByte()) == 255 ? -1 : raw4;
                    // objA exists only when both of the first two bytes are present and objB only
                    // when both of the last two are; objB gets a third slot that starts at 0.
                    // Otherwise the entry stays null.
                    if (o1 >= 0 && o2 >= 0) {
                        GameView.objA[i] = new short[2];
                        GameView.objA[i][0] = (short) o1;
                        GameView.objA[i][1] = (short) o2;
                    }
                    if (o3 >= 0 && o4 >= 0) {
                        GameView.objB[i] = new short[3];
                        GameView.objB[i][0] = (short) o3;
                        GameView.objB[i][1] = (short) o4;
                        GameView.objB[i][2] = 0;
                    }
                    GameView.objX[i] = DataReader.readShort();
                    GameView.objY[i] = DataReader.readShort();
                    GameView.objFlags[i] = (byte) DataReader.readByte();
                }
            }
            int shapeTotal;
            // Each listed tile id is marked in tileUsed, apart from ids 250 to 252, which
            // markTileUsed ignores.
            if ((shapeTotal = DataReader.readByte()) > 0) {
                for (int i = 0; i < shapeTotal; i++) {
                    markTileUsed(DataReader.readByte());
                }
            }
            // Each shape may first carry a point list: pointCount*2 row and column values and
            // pointCount extra values. Its command list follows.
            GameView.shapeCount = DataReader.readShort();
            if (GameView.shapeCount > 0) {
                GameView.shapeLen = new short[GameView.shapeCount];
                GameView.shapeData = new short[GameView.shapeCount][][];
                GameView.shapeRow = new short[GameView.shapeCount][];
                GameView.shapeCol = new short[GameView.shapeCount][];
                GameView.shapeExtra = new short[GameView.shapeCount][];
                for (int i = 0; i < GameView.shapeCount; i++) {
                    int pointCount;
                    if ((pointCount = DataReader.readByte()) > 0) {
                        GameView.shapeRow[i] = new short[pointCount * 2];
                        GameView.shapeCol[i] = new short[pointCount * 2];
                        GameView.shapeExtra[i] = new short[pointCount];
                        for (int j = 0; j < GameView.shapeRow[i].length; j++) {
                            GameView.shapeRow[i][j] = (short) DataReader.readShort();
                        }
                        for (int j = 0; j < GameView.shapeCol[i].length; j++) {
                            GameView.shapeCol[i][j] = (short) DataReader.readShort();
                        }
                        for (int j = 0; j < GameView.shapeExtra[i].length; j++) {
                            GameView.shapeExtra[i][j] = (short) DataReader.readShort();
                        }
                    }
                    // shapeLen commands follow, each starting with a kind byte that fixes how many
                    // values come after it and their width.
                    GameView.shapeLen[i] = (short) DataReader.readShort();
                    GameView.shapeData[i] = new short[GameView.shapeLen[i]][];
                    // stride is per shape and starts at 0. A kind 8 command sets it, and later
                    // kind 4 and kind 5 commands in the same shape read stride groups of six
                    // shorts or three bytes.
                    short stride = 0;
                    for (int j = 0; j < GameView.shapeLen[i]; j++) {
                        byte kind;
                        if ((kind = (byte) DataReader.readByte()) == 0) {
                            GameView.shapeData[i][j] = new short[4];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readByte();
                            GameView.shapeData[i][j][2] = (short) DataReader.readByte();
                            GameView.shapeData[i][j][3] = (short) DataReader.readByte();
                        } else if (kind == 1) {
                            GameView.shapeData[i][j] = new short[5];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][2] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                        } else if (kind == 2) {
                            // Kind 2 reads seven shorts but keeps eleven slots, so slots 8 to 10
                            // stay 0 for later use.
                            GameView.shapeData[i][j] = new short[11];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][2] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][5] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][6] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][7] = (short) DataReader.readShort();
                        } else if (kind == 4) {
                            GameView.shapeData[i][j] = new short[stride * 6 + 2];
                            GameView.shapeData[i][j][0] = kind;
                            for (int k = 0; k < stride; k++) {
                                GameView.shapeData[i][j][1 + k * 6] = (short) DataReader.readShort();
                                GameView.shapeData[i][j][2 + k * 6] = (short) DataReader.readShort();
                                GameView.shapeData[i][j][3 + k * 6] = (short) DataReader.readShort();
                                GameView.shapeData[i][j][4 + k * 6] = (short) DataReader.readShort();
                                GameView.shapeData[i][j][5 + k * 6] = (short) DataReader.readShort();
                                GameView.shapeData[i][j][6 + k * 6] = (short) DataReader.readShort();
                            }
                        } else if (kind == 13) {
                            GameView.shapeData[i][j] = new short[6];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][2] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][5] = (short) DataReader.readShort();
                        } else if (kind == 14 || kind == 15) {
                            GameView.shapeData[i][j] = new short[10];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][2] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][5] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][6] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][7] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][8] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][9] = (short) DataReader.readShort();
                        } else if (kind == 12) {
                            GameView.shapeData[i][j] = new short[2];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                        } else if (kind == 5) {
                            // A kind 5 before any kind 8 in the shape has stride 0 and reads no
                            // values, leaving a two-slot entry holding only the kind.
                            GameView.shapeData[i][j] = new short[stride * 3 + 2];
                            GameView.shapeData[i][j][0] = kind;
                            for (int k = 0; k < stride; k++) {
                                GameView.shapeData[i][j][1 + k * 3] = (short) DataReader.readByte();
                                GameView.shapeData[i][j][2 + k * 3] = (short) DataReader.readByte();
                                GameView.shapeData[i][j][3 + k * 3] = (short) DataReader.readByte();
                            }
                        } else if (kind == 8) {
                            // Kind 8 reads the stride and one more byte into slot 4; slots 2 and 3
                            // stay 0.
                            GameView.shapeData[i][j] = new short[5];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readByte();
                            stride = GameView.shapeData[i][j][1];
                            GameView.shapeData[i][j][4] = (short) DataReader.readByte();
                        } else if (kind == 9) {
                            GameView.shapeData[i][j] = new short[2];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readByte();
                        } else if (kind == 6) {
                            // Kinds 6 and 7 fill slots 1, 3, 4 and 6 and leave 2 and 5 at 0. A
                            // kind not listed leaves its command entry null and reads nothing
                            // after the kind byte.
                            GameView.shapeData[i][j] = new short[7];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][6] = (short) DataReader.readShort();
                        } else if (kind == 7) {
                            GameView.shapeData[i][j] = new short[7];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][6] = (short) DataReader.readShort();
                        } else if (kind == 10) {
                            GameView.shapeData[i][j] = new short[2];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readByte();
                        } else if (kind == 3) {
                            GameView.shapeData[i][j] = new short[5];
                            GameView.shapeData[i][j][0] = kind;
                            GameView.shapeData[i][j][1] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][2] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][3] = (short) DataReader.readShort();
                            GameView.shapeData[i][j][4] = (short) DataReader.readShort();
                        }
                    }
                }
            }
            // stencilFlags stays local: it only feeds the segment mask pass below, and stays null
            // when there are no stencils.
            GameView.stencilCount = DataReader.readShort();
            byte[] stencilFlags = null;
            if (GameView.stencilCount > 0) {
                GameView.stencilTop = new int[GameView.stencilCount][2];
                GameView.stencilMid = new int[GameView.stencilCount][2];
                GameView.stencilBot = new int[GameView.stencilCount][2];
                GameView.stencilPos = new int[GameView.stencilCount][2];
                GameView.stencilColor = new int[GameView.stencilCount];
                GameView.stencilRadius = new int[GameView.stencilCount];
                GameView.stencilExtra = new int[GameView.stencilCount][];
                stencilFlags = new byte[GameView.stencilCount];
                for (int i = 0; i < GameView.stencilCount; i++) {
                    GameView.stencilPos[i][0] = DataReader.readByte();
                    // Position bytes arrive as 0 to 255 and are made signed: 250 becomes -6.
                    if (GameView.stencilPos[i][0] > 127) {
                        GameView.stencilPos[i][0] -= 256;
                    }
                    GameView.stencilPos[i][1] = DataReader.readByte();
                    if (GameView.stencilPos[i][1] > 127) {
                        GameView.stencilPos[i][1] -= 256;
                    }
                    for (int j = 0; j < 2; j++) {
                        GameView.stencilMid[i][j] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
                    }
                    for (int j = 0; j < 2; j++) {
                        GameView.stencilBot[i][j] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
                    }
                    for (int j = 0; j < 2; j++) {
                        GameView.stencilTop[i][j] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
                    }
                    GameView.stencilColor[i] = 0xFF000000 | DataReader.readByte() << 16 | (DataReader.readByte() & 0xFF) << 8 | DataReader.readByte() & 0xFF;
                    GameView.stencilRadius[i] = DataReader.readShort();
                    stencilFlags[i] = (byte) DataReader.readByte();
                    int extraCount = DataReader.readByte();
                    // Index 0 of each extra list stores its own length, so a list of n values
                    // takes n+1 slots.
                    GameView.stencilExtra[i] = new int[extraCount + 1];
                    GameView.stencilExtra[i][0] = extraCount;
                    for (int j = 1; j <= extraCount; j++) {
                        GameView.stencilExtra[i][j] = DataReader.readShort();
                    }
                }
            }
            GameView.markerCount = DataReader.readShort();
            if (GameView.markerCount > 0) {
                GameView.markerKind = new byte[GameView.markerCount];
                GameView.markerPos = new short[GameView.markerCount];
                for (int i = 0; i < GameView.markerCount; i++) {
                    GameView.markerKind[i] = (byte) DataReader.readByte();
                    GameView.markerPos[i] = (short) DataReader.readShort();
                }
            }
            // markers, read from the chosen record, says how many segment tables to skip; each
            // skipped table is a count followed by count 9-byte entries.
            DataReader.readByte();
            for (int i = 0; i < markers; i++) {
                GameView.segCount = DataReader.readShort();
                DataReader.skipValue(GameView.segCount * 9);
            }
            // The segment table after the skipped ones is loaded; segCount is reused, so it ends
            // with this table's size.
            GameView.segCount = DataReader.readShort();
            GameView.segAngle = new int[GameView.segCount];
            GameView.segCurve = new int[GameView.segCount];
            GameView.segFlags = new byte[GameView.segCount];
            GameView.segShade = new byte[GameView.segCount];
            GameView.segMask = new byte[GameView.segCount];
            for (int i = 0; i < GameView.segCount; i++) {
                int code;
                int angle;
                // Bits 11 to 15 of the code are a signed 5-bit angle. It is scaled by 2048/360: 15
                // gives 30720/360 = 85 and -16 gives -32768/360 = -91, truncating toward zero.
                if ((angle = (code = DataReader.readShort()) >> 11 & 0x1F) > 15) {
                    angle -= 32;
                }
                GameView.segAngle[i] = (angle << 11) / 360;
                int curve;
                if ((curve = code >> 6 & 0x1F) > 15) {
                    curve -= 32;
                }
                // Bits 6 to 10 are a signed 5-bit curve with the same scaling doubled; the largest
                // code, 15, gives 85*2 = 170, the value resetRaceState checks near the start.
                GameView.segCurve[i] = (curve << 11) / 360 * 2;
                // The low six bits of the code are kept as segment flags.
                GameView.segFlags[i] = (byte) (code & 0x3F);
                GameView.segShade[i] = (byte) DataReader.readByte();
            }
            GameView.segSpriteX = new short[GameView.segCount];
            GameView.segSpriteY = new short[GameView.segCount];
            for (int i = 0; i < GameView.segCount; i++) {
                GameView.segSpriteX[i] = (short) DataReader.readShort();
                GameView.segSpriteY[i] = (short) DataReader.readShort();
            }
            GameView.segCode = new int[GameView.segCount];
            int runIndex = 0;
            int runLeft = 0;
            int runCount = 0;
            int runFlag = 0;
            int runMode = 0;
            for (int i = 0; i < GameView.segCount; i++) {
                // The low four bits of segCode pick a stencil, so they must index a loaded
                // stencil; with segments but no stencils stencilFlags is null here.
                GameView.segCode[i] = DataReader.readShort();
                byte stencilByte;
                if ((stencilByte = stencilFlags[GameView.segCode[i] & 0xF]) != 0) {
                    // Bit 4 starts a run using the stencil byte. The low nibble goes to runLeft,
                    // bits 4 and 5 to runCount and bits 6 and 7 to runMode. Masking after the
                    // shift keeps sign extension out: 0xD3 gives 3, 1 and 3.
                    if ((GameView.segCode[i] & 16) == 16) {
                        runIndex = 0;
                        runLeft = stencilByte & 0xF;
                        runCount = stencilByte >> 4 & 3;
                        if ((runMode = stencilByte >> 6 & 3) == 2) {
                            runFlag = 1;
                        } else {
                            runFlag = 0;
                        }
                    }
                    // segMask sets bit 7 on every stencilled segment, bit 0 from runFlag and bits
                    // 1 to 4 from runLeft. Bit 6 marks the second segment of a cycle and bit 5 the
                    // third. Segments whose stencil byte is 0 keep a mask of 0.
                    GameView.segMask[i] = (byte) runFlag;
                    GameView.segMask[i] |= 0xFFFFFF80;
                    if (runIndex == 0) {
                        GameView.segMask[i] |= (byte) (runLeft & 0xF) << 1;
                    } else if (runIndex == 1) {
                        GameView.segMask[i] |= (byte) (runLeft & 0xF) << 1;
                        GameView.segMask[i] |= 64;
                    } else if (runIndex == 2) {
                        GameView.segMask[i] |= (byte) (runLeft & 0xF) << 1;
                        GameView.segMask[i] |= 32;
                    }
                    // A cycle is 3+runCount segments. In mode 3 runFlag flips each cycle: with
                    // byte 0xD3 the masks run 0x86, 0xC6, 0xA6, 0x86, then 0x87 and so on.
                    if ((runIndex = (runIndex + 1) % (3 + runCount)) == 0 && runMode == 3) {
                        runFlag = runFlag + 1 & 1;
                    }
                }
            }
            int frameTotal;
            // There are 55 fixed sprite slots plus one per object and tileSize more; palette and
            // pixel tables are sized to match so sprite ids index all of them.
            GameView.spriteFrames = new Image[frameTotal = 55 + objCount + GameView.tileSize][];
            GameView.spriteSizes = new byte[frameTotal][];
            GameView.pixelData = new byte[frameTotal][];
            GameView.paletteTable = new int[frameTotal][];
            GameView.paletteIndex = new byte[frameTotal][];
            GameView.cacheRows = new byte[23][];
            GameView.staleRows = new byte[0][];
            GameView.cacheCount = 0;
            GameView.tierCost = new int[5];
            GameView.tierCost[0] = 280;
            GameView.tierCost[1] = 280;
            GameView.tierCost[2] = 260;
            GameView.tierCost[3] = 250;
            GameView.tierCost[4] = 250;
            GameView.tierBonus = new int[5];
            GameView.tierBonus[0] = 128;
            GameView.tierBonus[1] = 128;
            GameView.tierBonus[2] = 128;
            GameView.tierBonus[3] = 128;
            GameView.tierBonus[4] = 128;
            GameView.tierDelay = new int[5];
            GameView.tierDelay[0] = 0;
            GameView.tierDelay[1] = 0;
            GameView.tierDelay[2] = 10;
            GameView.tierDelay[3] = 20;
            GameView.tierDelay[4] = 20;
            DataReader.close();
        } catch (Exception e) {
            // Errors are only printed; callers get no signal, and fields not reached keep their
            // previous contents.
            e.printStackTrace();
        }
    }

    /**
     * Collects garbage before the thumbnail because drawing fills rowBuffer rows up to 454 pixels
     * wide.
     */
    static final void renderTrackPreview(int slot) throws Exception {
        System.gc();
        drawTrackThumb(GameView.cachedTiles[0][slot], 22, 460, GameView.cfgInt[8], slot);
    }

    /**
     * Draws one corner of the track preview into the off-screen buffer. Widths run from startW to
     * endW in steps of 8: 22, 30 and so on up to 454, 55 rows in all. Each row is two pixels tall
     * and shows half of its width.
     */
    private static void drawTrackThumb(int[] palette, int startW, int endW, int step, int slot) {
        int row = 0;
        Graphics bufferGraphics = GameView.buffer.getGraphics();
        int width = GameView.buffer.getWidth();
        int height = GameView.buffer.getHeight();
        for (int w = startW; w <= endW; w += 8) {
            // Picks a phase from 0 to 15 for GameLogic.fillGradient. With w 22 and step 100:
            // 256000/22 = 11636, times 15 is 174540, /100 is 1745, and 1745 % 16 = 1. step must
            // not be 0.
            int fine = 256000 / w * 15 / step % 16;
            GameLogic.fillGradient(palette, GameView.rowBuffer, w, fine, 2, 0, 0);
            // Slot 0 builds down from the top-left corner; any other slot builds up from the
            // bottom-right corner, right-aligned.
            if (slot == 0) {
                GameLogic.drawRgbTranslated(bufferGraphics, GameView.rowBuffer, 0, w, 0, row * 2, w >> 1, 2, false);
            } else {
                GameLogic.drawRgbTranslated(bufferGraphics, GameView.rowBuffer, 0, w, width - (w >> 1), height - row * 2 - 2, w >> 1, 2, false);
            }
            // rowHeights keeps each row's width and needs at least 55 entries.
            GameView.rowHeights[row] = w;
            row++;
        }
    }

    static void markUnlocked(int i) {
        GameView.unlocked[i] = true;
    }

    static void clearSlot(int slot) {
        GameView.sprites[slot] = null;
    }

    /**
     * Ids 250 to 252 are ignored; every other id must be inside tileUsed.
     */
    private static void markTileUsed(int tileId) {
        if (tileId >= 250 && tileId <= 252) {
            return;
        }
        GameView.tileUsed[tileId] = true;
    }

    /**
     * Clears sprite slots 0 to 22 except slot 5. The first exception, such as a shorter sprites
     * array, ends the loop at that slot and is swallowed; garbage collection runs either way.
     */
    private static void clearAllCaches() {
        try {
            for (int i = 0; i < 23; i++) {
                if (i != 5) {
                    clearSlot(i);
                }
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Graphics.translate adds to the current translation, so only the difference from the stored
     * offsets is applied. The stored values then track the absolute translation: moving from (0,0)
     * to (0,-20) translates by -20, and back by +20.
     */
    static void setViewOffset(int offX, int offY) {
        // Outside scrolling mode the vertical offset is forced to 0 whatever the caller asks.
        if (!GameView.scrolling) {
            offY = 0;
        }
        GameView.graphics.translate(offX - GameView.scrollOffset, offY - GameView.scrollOffsetY);
        GameView.scrollOffset = offX;
        GameView.scrollOffsetY = offY;
    }

    /**
     * Takes a rectangle in screen coordinates and removes the current translation, because
     * Graphics.setClip works in translated coordinates.
     */
    static void setClipRect(int x, int y, int w, int h) {
        GameView.graphics.setClip(x - GameView.scrollOffset, y - GameView.scrollOffsetY, w, h);
    }

    /**
     * Repaints the 176×46 HUD strip at the top. drawFlags bits select parts to redraw, and 0xFF
     * means everything. Bits: 1 lap counter, 2 position, 4 race time, 8 speed, 32 timer bar, 64
     * score, 128 points.
     */
    static final void paintScreen() throws Exception {
        // States 38 and 42 and forced redraws set loadingFlag, so the bottom bar is blanked and
        // redrawn later in this call.
        if (GameView.previousState == 38 || GameView.previousState == 42 || GameView.forceRedraw) {
            GameView.loadingFlag = true;
        }
        // In a steady state only the changed widgets are flagged by GameLogic.updateHudFlags; any
        // state change, fade or requested redraw marks every widget.
        if (GameView.state == GameView.previousState && GameView.fadeDir == 0 && !GameView.needRedraw && !GameView.forceRedraw) {
            GameLogic.updateHudFlags();
        } else {
            GameView.drawFlags |= 0xFF;
        }
        GameView.menuSprites[0].palette = 1;
        setViewOffset(0, 0);
        setClipRect(0, 0, 176, 46);
        GameLogic.setScrollBounds(0, 0, 176, 46);
        // Once the fade reaches its 3276 cap outside scrolling mode the whole HUD is just black.
        if (GameView.fadeDir == 0 && GameView.fadeValue >= 3276 && !GameView.scrolling) {
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, 0, 176, 46);
        } else {
            // During a fade the top fadeBottom rows are hidden. In scrolling mode the HUD is
            // redrawn shifted up by fadeBottom; otherwise the clip starts below those rows.
            if (GameView.fadeBottom != 0) {
                GameView.graphics.setColor(0);
                if (GameView.scrolling) {
                    GameView.graphics.fillRect(0, 0, 176, 46);
                    GameView.drawFlags |= 0xFF;
                    setViewOffset(0, -GameView.fadeBottom);
                } else {
                    setClipRect(0, GameView.fadeBottom, 176, 46 - GameView.fadeBottom);
                    GameLogic.setScrollBounds(0, GameView.fadeBottom, 176, 46 - GameView.fadeBottom);
                }
            }
            GameLogic.clipToScroll(0, 0, 176, 46);
            // The HUD background frame is drawn only on a full redraw; partial redraws rely on
            // each widget erasing its own area.
            if ((GameView.drawFlags & 0xFF) == 255) {
                GameView.trackSprite.draw(GameView.graphics, 0, 0, 0, 0);
            }
            // Mode 4 replaces the race widgets with a points panel; modes 2 and 3 drop the lap
            // counter and only mode 2 shows the score.
            if (GameView.gameMode != 4) {
                drawTimerBar();
                drawRaceTime();
                drawPositionInfo();
                if (GameView.gameMode == 2) {
                    drawScoreInfo();
                }
                if (GameView.gameMode != 3 && GameView.gameMode != 2) {
                    drawLapCounter();
                }
            } else {
                GameView.menuSprites[0].palette = 0;
                if ((GameView.drawFlags & 0xFF) == 255) {
                    // After a bonus event with action 2 the points are printed as a raw sum;
                    // otherwise they are divided by 10 and printed through GameLogic.measureText
                    // with id 51.
                    if (GameView.fromBonus && GameView.actionValues[0] == 2) {
                        drawTextId(144, 0, 73, 5, 1);
                    } else {
                        drawTextId(143, 0, 73, 5, 1);
                    }
                }
                if ((GameView.drawFlags & 128) != 0) {
                    GameLogic.drawClipped(31, 20, 84, 11);
                    if (GameView.fromBonus && GameView.actionValues[0] == 2) {
                        drawString(new StringBuffer().append("").append(GameView.timePoints + GameView.bonusPoints).toString(), 0, 73, 20, 1);
                    } else {
                        GameLogic.measureText((GameView.timePoints + GameView.bonusPoints) / 10, 51, 0, 0, 73, 20, 1);
                    }
                }
            }
            drawSpeedInfo();
            // The translation is reset before the fade bars so they are placed in screen
            // coordinates.
            setViewOffset(0, 0);
            if (GameView.fadeBottom != 0) {
                setClipRect(0, 0, 176, 220);
                GameView.graphics.setColor(0);
                if (GameView.scrolling) {
                    // In scrolling mode a fadeTop-high black strip is drawn upward from row 196;
                    // otherwise the top fadeBottom rows are blacked out.
                    GameView.graphics.fillRect(0, 196 - GameView.fadeTop, 176, GameView.fadeTop + 0);
                } else {
                    GameView.graphics.fillRect(0, 0, 176, GameView.fadeBottom);
                }
            }
        }
        // Blanks rows 196 to 219 and redraws the bottom bar except in states 42 and 39; the flag
        // is cleared so this happens once per request.
        if (GameView.loadingFlag) {
            GameView.graphics.setColor(0);
            setClipRect(0, 196, 176, 24);
            GameView.graphics.fillRect(0, 196, 176, 24);
            if (GameView.state != 42 && GameView.state != 39) {
                GameLogic.drawBottomBar();
            }
            GameView.loadingFlag = false;
        }
        GameLogic.updateRaceTimer();
        GameLogic.updateTextPhase();
        GameLogic.drawTextPhase();
        updateScroll();
        GameLogic.drawHintBox();
        // previousState is updated last because the next call compares against it to choose
        // between partial and full repaint.
        GameView.previousState = GameView.state;
        GameLogic.acknowledgeHud();
    }

    /**
     * The bar is 112 pixels for 49152 units: a bestPosition of 24576 fills 56 pixels.
     */
    private static void drawTimerBar() {
        if ((GameView.drawFlags & 32) != 0) {
            // The erase width uses the larger of bestTime and bestPosition, so a bar that shrank
            // since the last frame has its old length covered.
            int maxW = 112 * Math.max(GameView.bestTime, Actor.bestPosition) / 49152;
            int curW = 112 * Actor.bestPosition / 49152;
            // Unless the whole HUD is being repainted, the background frame is clipped to the old
            // bar area; the filled frame is then clipped to the current length.
            if ((GameView.drawFlags & 0xFF) != 255) {
                GameLogic.clipToScroll(15, 33, maxW, 5);
            }
            GameView.trackSprite.draw(GameView.graphics, 1, 0, 0, 0);
            GameLogic.clipToScroll(15, 33, curW, 5);
            GameView.trackSprite.draw(GameView.graphics, 8, 0, 0, 0);
            GameLogic.clipToScroll(0, 0, 176, 46);
        }
    }

    /**
     * The unit sprite is frame 3 for metric and frame 2 otherwise.
     */
    static void drawSpeedInfo() {
        if ((GameView.drawFlags & 0xFF) == 255) {
            GameView.trackSprite.draw(GameView.graphics, 9, 0, 0, 0);
            GameView.trackSprite.draw(GameView.graphics, GameView.metricUnits ? 3 : 2, 162, 9, 17);
        }
        if ((GameView.drawFlags & 8) != 0) {
            GameLogic.clipToScroll(140, 16, 24, 11);
            GameView.trackSprite.draw(GameView.graphics, 9, 0, 0, 0);
            GameView.menuSprites[0].palette = 0;
            // The shown speed is clamped to 0 to 500 before it is printed right-aligned at x 164.
            drawText(new StringBuffer().append("").append(Math.min(Math.max(GameLogic.displaySpeed(GameView.player.score), 0), 500)).toString().getBytes(), 0, 164, 16, 24);
        }
    }

    private static void drawLapCounter() {
        if ((GameView.drawFlags & 0xFF) == 255) {
            GameView.menuSprites[0].palette = 0;
            // The "/N" part is static, with N = opponentCount+1, so it is drawn only on full
            // repaints; bit 1 redraws the number in front of it.
            drawText(new StringBuffer().append("/").append(GameView.opponentCount + 1).toString().getBytes(), 0, 24, 7, 0);
        }
        if ((GameView.drawFlags & 1) != 0) {
            GameLogic.drawClipped(11, 7, 13, 22);
            GameView.menuSprites[2].palette = 0;
            // Prints placing+1 in font 2 after erasing its 13 by 22 area.
            drawText(new StringBuffer().append(GameView.placing + 1).append("").toString().getBytes(), 2, 24, 7, 8);
        }
    }

    private static void drawPositionInfo() {
        GameView.menuSprites[0].palette = 0;
        if ((GameView.drawFlags & 0xFF) == 255) {
            drawTextId(58, 0, 47, 7, 0);
        }
        if ((GameView.drawFlags & 2) != 0) {
            GameLogic.drawClipped(49, 18, 25, 11);
            // The shown number is lapNumber clamped to 1 to maxRacers, printed as "n/max".
            int min = Math.min(Math.max(GameView.player.lapNumber, 1), GameView.maxRacers);
            drawText(new StringBuffer().append(min).append("/").append(GameView.maxRacers).toString().getBytes(), 0, 49, 18, 0);
        }
    }

    /**
     * Bit 64 reprints finishCount after erasing an 18 by 11 area.
     */
    private static void drawScoreInfo() {
        GameView.menuSprites[0].palette = 0;
        if ((GameView.drawFlags & 0xFF) == 255) {
            GameView.trackSprite.draw(GameView.graphics, 6, 12, 7, 0);
        }
        if ((GameView.drawFlags & 64) != 0) {
            GameLogic.drawClipped(31, 18, 18, 11);
            drawText(new String(new StringBuffer().append(GameView.finishCount).append("").toString()).getBytes(), 0, 31, 18, 0);
        }
    }

    /**
     * Bit 4 reprints the race time formatted by GameLogic.formatTime.
     */
    private static void drawRaceTime() {
        GameView.menuSprites[0].palette = 1;
        if ((GameView.drawFlags & 0xFF) == 255) {
            drawTextId(54, 0, 88, 7, 0);
        }
        if ((GameView.drawFlags & 4) != 0) {
            GameLogic.drawClipped(88, 18, 37, 11);
            drawText(GameLogic.formatTime(GameView.raceMillis), 0, 88, 18, 0);
        }
    }

    /**
     * Moves the banner in 4096-based steps: +1638 per call while bannerSpeed is positive and 1170
     * per unit of speed while negative. At 16384 or more it turns back with speed -1; below 4096
     * it stops with bannerState -1.
     */
    static void updateScroll() {
        if (GameView.bannerState >= 0) {
            // Starting at 4096 with speed 1, 8 calls reach 17200 and reverse it, and 12 more at
            // -1170 reach 3160 and stop it. A banner still below 4096 after its first step is
            // stopped at once.
            if (GameView.bannerSpeed > 0) {
                GameView.bannerOffset += GameView.bannerSpeed * 1638;
            } else {
                GameView.bannerOffset += GameView.bannerSpeed * 1170;
            }
            if (GameView.bannerOffset >= 16384) {
                GameView.bannerSpeed = -1;
                return;
            }
            if (GameView.bannerOffset < 4096) {
                GameView.bannerState = -1;
            }
        }
    }

    static void resetRaceState() throws Exception {
        // Resets every per-race field before a race. The camera and player come first, then
        // per-mode opponent counts, delays and order, then AI opponents, then timers, fades and
        // the HUD.
        GameLogic.prepareRace();
        GameView.cameraScale = 128;
        GameView.cameraHeight = 1080;
        GameView.cameraTilt = 0;
        GameView.flagOne = false;
        GameView.flagTwo = false;
        GameView.flagThree = false;
        GameView.raceMillis = 0L;
        GameView.lapStart = 0L;
        GameView.lapMillis = 0L;
        GameView.bestDistance = 0L;
        GameView.lapTimes = new long[3];
        GameView.lapIndex = 0;
        GameView.timePoints = 0;
        GameView.bonusPoints = 0;
        GameView.hasSpecial = false;
        GameView.specialCount = 0;
        Actor.bestPosition = 0;
        GameView.trickCount = 0;
        GameView.comboCount = 0;
        GameView.extraPoints = 0;
        GameView.idleMillis = 0L;
        // The loop body runs once and only touches enemies[0].
        for (int i = 0; i < 1; i++) {
            GameView.enemies[0].active = false;
            GameView.enemies[0].targetId = -1;
        }
        // The player starts on segment segCount-5, counted from the end of the segment table.
        GameView.player.place(0, GameView.segCount - 10 + 5, 1023, 0);
        GameView.player.maxEnergy = 200;
        GameView.player.energy = GameView.player.maxEnergy;
        GameView.player.animStep = 61;
        GameView.player.refreshStats();
        Actor.lastRacerId = -1;
        if (GameView.gameMode == 1) {
            GameView.player.xPos = 150;
        }
        int startSeg = GameView.player.trackPos;
        // hasSpecial is set when any of the 9 segments from the start, wrapping past the end, has
        // curve 170, the value loadTrack gives the largest curve code.
        for (int i = 0; i <= 8; i++) {
            if (GameView.segCurve[(startSeg + i) % GameView.segCount] == 170) {
                GameView.hasSpecial = true;
            }
        }
        GameView.player.stepA = 0;
        GameView.player.stepB = 0;
        GameView.player.stepC = 0;
        GameView.player.active = true;
        GameView.player.setLimit(30);
        Actor.focusRacer = -1;
        GameView.yawOffset = 0;
        GameView.yawTarget = 0;
        GameView.trackSegment = GameView.player.trackPos;
        // Segments are 1024 units long. A start position below 640 moves back one segment: startX
        // 300 gives -340, stored as 684 on the previous segment, and segment -1 wraps to the last.
        GameView.segmentOffset = GameView.player.startX - 640;
        GameView.cameraY = GameView.player.xPos;
        GameView.tiltSpeed = 0;
        GameView.tiltAccel = 0;
        GameView.segmentStart = GameView.trackSegment;
        GameView.segmentBias = 0;
        GameView.trackBias = 0;
        GameView.segmentEndA = 0;
        GameView.segmentEndB = 0;
        if (GameView.segmentOffset < 0) {
            GameView.segmentOffset += 1024;
            GameView.trackSegment--;
            if (GameView.trackSegment < 0) {
                GameView.trackSegment += GameView.segCount;
            }
        }
        GameView.trackStepB = 0;
        GameView.trackStepA = 0;
        GameView.horizonY = 132;
        GameView.timerLimit = 8;
        GameView.timerStep = 0;
        GameView.transitionStep = 0;
        GameView.transitionTarget = 0;
        GameView.transitionDone = false;
        GameView.finishCount = 0;
        GameView.pickedBonus = 0;
        GameView.bonusTaken = false;
        // Defaults before the per-mode overrides: 7 opponents, 4 of them rivals, the player placed
        // last at 7 and 3 racers shown in the position widget.
        GameView.opponentCount = 7;
        GameView.rivalCount = 4;
        GameView.placing = GameView.opponentCount;
        GameView.aiEnabled = true;
        GameView.raceStarted = false;
        GameView.trackMode = true;
        GameView.maxRacers = 3;
        GameView.orderCount = 0;
        for (int i = 0; i < GameView.opponentCount; i++) {
            GameView.startDelays[i] = -1L;
            GameView.raceOrder[i] = i;
        }
        if (GameView.gameMode == 0) {
            GameView.placing = 4;
        } else if (GameView.gameMode == 2) {
            GameView.maxRacers = 4;
            // Swaps every entry of raceOrder with a random other entry. The XOR swap would zero an
            // entry swapped with itself, so pick is drawn again until it differs from i. That
            // needs opponentCount of at least 2.
            for (int i = 0; i < GameView.opponentCount; i++) {
                int pick;
                for (pick = DataReader.randomRange(0, GameView.opponentCount - 1); pick == i; pick = DataReader.randomRange(0, GameView.opponentCount - 1)) {
                }
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
                GameView.raceOrder[pick] ^= GameView.raceOrder[i];
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
            }
        } else if (GameView.gameMode == 1) {
            GameView.placing = 1;
            GameView.maxRacers = 2;
            GameView.opponentCount = 1;
            GameView.rivalCount = 1;
            GameView.pickedBonus = GameView.startChoice;
        } else if (GameView.gameMode == 3) {
            GameView.raceStarted = true;
            GameView.aiEnabled = false;
            // difficultyBias is 100*difficulty/5, so difficulty 10 adds 200 to the divisor and
            // shortens the first delay.
            int difficultyBias = 100 * GameView.difficulty / 5;
            // The first delay is segCount*2,000,000/(8500+bias): 400 segments at difficulty 10
            // gives 800,000,000/8700 = 91954. The int product stays in range only up to 1073
            // segments.
            GameView.startDelays[0] = GameView.segCount * 1000 * 1000 * 2 / (8500 + difficultyBias);
            for (int i = 1; i < GameView.opponentCount; i++) {
                // Each later opponent follows the previous one by a random gap of at least 1000.
                GameView.startDelays[i] = GameView.startDelays[i - 1] + Math.max(1000, DataReader.randomRange(0, 1000) + 1800 - difficultyBias);
            }
            for (int i = 0; i < GameView.opponentCount; i++) {
                int pick;
                for (pick = DataReader.randomRange(0, GameView.opponentCount - 1); pick == i; pick = DataReader.randomRange(0, GameView.opponentCount - 1)) {
                }
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
                GameView.raceOrder[pick] ^= GameView.raceOrder[i];
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
            }
            // 4645/1024 is integer division giving 4, so lapOffset is 24 and the player starts 28
            // segments before the end.
            long lapOffset = 4645L / 1024L * 6L;
            GameView.player.trackPos = (int) (GameView.segCount - lapOffset - 4L);
            GameView.opponents[0].place(0, 0, 0, 0);
            GameView.opponents[0].active = true;
            GameView.opponents[0].finished = false;
            GameView.opponents[0].seat = 0;
            GameView.opponents[0].xPos = 0;
            GameView.opponents[0].bonusScore = 0;
            GameView.opponents[0].ready = false;
        } else if (GameView.gameMode == 4) {
            GameView.maxRacers = 2;
            GameView.trackMode = false;
            GameView.aiEnabled = false;
            // From a bonus event the delays are running sums of small random steps, assigned from
            // the last opponent backwards so earlier indices wait longest.
            if (GameView.fromBonus) {
                int sum = 0;
                for (int i = 0; i < GameView.opponentCount; i++) {
                    sum += DataReader.randomRange(1, 3);
                    GameView.startDelays[GameView.opponentCount - i - 1] = sum;
                }
            } else {
                // Otherwise the first delay grows with difficulty and each following opponent
                // starts earlier by a random amount.
                GameView.startDelays[0] = 220 * GameView.difficulty + DataReader.randomRange(0, 3000);
                for (int i = 1; i < GameView.opponentCount; i++) {
                    GameView.startDelays[i] = GameView.startDelays[i - 1] - DataReader.randomRange(300, 1500);
                }
            }
            for (int i = 0; i < GameView.opponentCount; i++) {
                int pick;
                for (pick = DataReader.randomRange(0, GameView.opponentCount - 1); pick == i; pick = DataReader.randomRange(0, GameView.opponentCount - 1)) {
                }
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
                GameView.raceOrder[pick] ^= GameView.raceOrder[i];
                GameView.raceOrder[i] ^= GameView.raceOrder[pick];
            }
        }
        // Places each AI opponent by its index relative to placing and rivalCount. Mode 1 uses the
        // single rival at the player's start. Indices below placing-rivalCount start ahead. The
        // next rivalCount indices start near the end, finished and spread across the track. The
        // rest are ghosts near the end.
        if (GameView.aiEnabled && !GameView.aiOff) {
            GameView.racerCount = 0;
            for (int i = 0; i < GameView.opponentCount; i++) {
                if (GameView.gameMode == 1) {
                    GameView.opponents[i].place(0, GameView.segCount - 10 + 5, 1023, 0);
                    GameView.opponents[i].finished = true;
                    GameView.opponents[i].ghost = false;
                    GameView.opponents[i].xPos = -150;
                } else if (i < GameView.placing - GameView.rivalCount) {
                    GameView.opponents[i].place(1, DataReader.randomRange(1, 10) + 5, 0, 0);
                    GameView.opponents[i].finished = false;
                    GameView.opponents[i].ghost = false;
                    GameView.opponents[i].xPos = DataReader.randomRange(20, 2 * GameView.trackLength - 20);
                } else if (i < GameView.placing) {
                    GameView.opponents[i].place(0, DataReader.randomRange(GameView.segCount - 7 + 5, GameView.segCount - 2), 0, 0);
                    GameView.opponents[i].finished = true;
                    GameView.opponents[i].ghost = false;
                    // Rivals are spread evenly: with trackLength 600 and 4 rivals the step is
                    // (1200-400)/4 = 200, giving x -200, 0, 200 and 400.
                    GameView.opponents[i].xPos = ((GameView.trackLength << 1) - 400) / GameView.rivalCount * GameView.racerCount - GameView.trackLength + 400;
                    GameView.racerCount++;
                } else {
                    GameView.opponents[i].place(0, DataReader.randomRange(GameView.segCount - 20, GameView.segCount - 30) + 5, 0, 0);
                    // Ghost opponents are also marked finished until racerCount reaches
                    // rivalCount. In mode 0, placing 4 makes indices 0 to 3 the rivals, so the
                    // three ghosts stay unfinished.
                    if (GameView.racerCount < GameView.rivalCount) {
                        GameView.opponents[i].finished = true;
                        GameView.racerCount++;
                    } else {
                        GameView.opponents[i].finished = false;
                    }
                    GameView.opponents[i].ghost = true;
                    GameView.opponents[i].xPos = DataReader.randomRange(20, 2 * GameView.trackLength - 20);
                }
                // Energy grows with difficulty by mode: difficulty 50 gives 150 in mode 1, 110 in
                // mode 2 and 75 otherwise.
                if (GameView.gameMode == 1) {
                    GameView.opponents[i].maxEnergy = 100 + 10 * GameView.difficulty / 10;
                } else if (GameView.gameMode == 2) {
                    GameView.opponents[i].maxEnergy = 75 + 7 * GameView.difficulty / 10;
                } else {
                    GameView.opponents[i].maxEnergy = 50 + 5 * GameView.difficulty / 10;
                }
                GameView.opponents[i].active = true;
                GameView.opponents[i].energy = GameView.opponents[i].maxEnergy;
                GameView.opponents[i].seat = i;
                GameView.opponents[i].hidden = 0;
                GameView.opponents[i].blocked = 0;
                GameView.opponents[i].rank = i;
                GameView.opponents[i].ready = true;
                GameView.opponents[i].setLimit(30);
                if (GameView.gameMode == 1) {
                    // In mode 1 the rival's engine is the player's second gain times the table
                    // entry over 64, so an entry of 64 matches the player.
                    GameView.opponents[i].engine = GameView.player.gains[1] * Physics.gainTable[GameView.aiLevel] >> 6;
                    if (Physics.turnTable[GameView.aiLevel] >= 0) {
                        GameView.opponents[i].aiMode = 3;
                    } else {
                        GameView.opponents[i].aiMode = 0;
                    }
                } else {
                    int lead = 23 + GameView.difficulty / 15;
                    if (GameView.gameMode == 2) {
                        lead += 4;
                    }
                    // Engine strength falls with index: with difficulty 30 in mode 0 and 7
                    // opponents, lead is 25 and index 0 gets 32/32 of the player's gain while
                    // index 6 gets 26/32.
                    GameView.opponents[i].engine = GameView.player.gains[1] * (lead + GameView.opponentCount - i) >> 5;
                    // AI modes cycle by index: with modulo 3 the indices go 1, 2, 0 repeating;
                    // mode 2 uses modulo 5, giving 1, 1, 1, 2, 0.
                    int modulo = 3;
                    int threshold = 1;
                    if (GameView.gameMode == 2) {
                        modulo = 5;
                        threshold = 3;
                    }
                    if (i % modulo < threshold) {
                        GameView.opponents[i].aiMode = 1;
                    } else if (i % modulo == threshold) {
                        GameView.opponents[i].aiMode = 2;
                    } else {
                        GameView.opponents[i].aiMode = 0;
                    }
                }
            }
            // compareWith runs once for every unordered pair of opponents.
            for (int i = 0; i < GameView.opponentCount; i++) {
                for (int j = i + 1; j < GameView.opponentCount; j++) {
                    GameView.opponents[i].compareWith(GameView.opponents[j]);
                }
            }
        }
        if (!GameView.aiOff) {
            if (GameView.gameMode == 1) {
                GameView.opponents[0].animStep = 62 + GameView.levelPick[1];
                GameView.opponents[0].refreshStats();
            } else {
                for (int i = 0; i < GameView.opponentCount; i++) {
                    GameView.opponents[i].animStep = 62 + i;
                    GameView.opponents[i].refreshStats();
                }
            }
        }
        // New random drop values are drawn for every race.
        randomizeStats();
        GameView.raceTime = 0L;
        GameView.raceTick = 0;
        for (int i = 0; i < GameView.bonusSlots.length; i++) {
            GameView.bonusSlots[i] = 0;
        }
        GameView.rankCounts = 0;
        // baseYTarget starts 20 below baseY, which loadTrack derived from the track data.
        GameView.baseYTarget = GameView.baseY + 20;
        GameView.trackStepB = 0;
        GameView.trackStepA = 0;
        GameView.shakeTicks = 0;
        GameView.slowMo = false;
        GameView.crashTimer = 0;
        GameLogic.stopShake();
        GameView.frameNumber = 0;
        GameView.trackIndex = 0;
        GameView.trackPhase = 0;
        Actor.cacheHits = 0;
        Actor.racersReady = false;
        GameLogic.resetEffects();
        GameView.flashTimer = 0;
        GameView.flashPhase = 0;
        GameView.animTimer = 0;
        GameView.skyFrame = 0;
        GameView.skyAltFrame = -1;
        GameView.skyTrickFrame = -1;
        GameView.fadeValue = 0;
        GameView.fadeTop = 0;
        GameView.fadeBottom = 0;
        GameView.fadeDir = 0;
        GameLogic.resetHud();
        GameView.bannerState = -1;
        GameView.bannerTarget = -1;
    }

    /**
     * Mixes two RGB colours channel by channel: pct 0 gives c1 and 100 gives c2. A negative
     * channel becomes 255 and one above 255 is capped, which only happens for pct outside 0 to
     * 100. Alpha is dropped. 0xFF0000 with 0x0000FF at 25 gives 0xBF003F.
     */
    static int blendColor(int c1, int c2, int pct) {
        int r1 = (c1 & 0xFF0000) >> 16;
        int g1 = (c1 & 0xFF00) >> 8;
        int b1 = c1 & 0xFF;
        int r2 = (c2 & 0xFF0000) >> 16;
        int g2 = (c2 & 0xFF00) >> 8;
        int b2 = c2 & 0xFF;
        int r = (r1 * (100 - pct) + r2 * pct) / 100;
        int g = (g1 * (100 - pct) + g2 * pct) / 100;
        int b = (b1 * (100 - pct) + b2 * pct) / 100;
        int rr = r < 0 ? 255 : r;
        int gg = g < 0 ? 255 : g;
        int bb = b < 0 ? 255 : b;
        return (rr > 255 ? 255 : rr) << 16 | (gg > 255 ? 255 : gg) << 8 | (bb > 255 ? 255 : bb);
    }

    /**
     * Returns false for every input.
     */
    static boolean isSlotLocked(int slot) {
        if (slot < 0) {
            return false;
        }
        return false;
    }

    /**
     * medalCounts has 20 entries, one per level and track at level*4+track, holding 0 when no
     * result is recorded.
     */
    static int countOwnedMedals() {
        int count = 0;
        for (int i = 0; i < 20; i++) {
            if (GameView.medalCounts[i] != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when all four tracks of the level have a recorded result; an index outside the array
     * gives false through the catch.
     */
    private static boolean hasAllPieces(int level) {
        try {
            if (GameView.medalCounts[level * 4 + 0] != 0 && GameView.medalCounts[level * 4 + 1] != 0 && GameView.medalCounts[level * 4 + 2] != 0 && GameView.medalCounts[level * 4 + 3] != 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Text id 51+kind names the event type of the highlighted track; its prize base from column 3
     * is printed times 1000.
     */
    private static void drawSelectionScreen() {
        GameView.sprites[8].draw(GameView.graphics, 1, 0, 83, 0);
        GameView.sprites[6].draw(GameView.graphics, 32, 0, 192, 0);
        GameView.sprites[6].draw(GameView.graphics, 30, 0, 76, 0);
        if (GameView.screenMode == 10 || GameView.screenMode == 13) {
            drawTextId(51 + GameView.levelStats[GameView.levelPick[1]][GameView.lastMenuSel][0], 0, 88, 80, 1);
        }
        GameView.menuSprites[1].palette = 0;
        drawTextId(48, 1, 8, 181, 20);
        GameLogic.measureText(GameView.levelStats[GameView.levelPick[1]][GameView.lastMenuSel][3] * 1000, 85, 0, 0, 171, 181, 8);
    }

    /**
     * Draws four track tiles 35 pixels apart from x 18, so tile 2 sits at 18+70 = 88. The
     * highlighted tile uses the bright fill colour and the second frame of its icon pair.
     */
    private static void drawBackground(int y) {
        GameView.sprites[6].draw(GameView.graphics, 27, 0, y, 0);
        y += 3;
        GameView.sprites[4].draw(GameView.graphics, 4, 0, y + 11, 0);
        GameView.sprites[4].draw(GameView.graphics, 3, 176, y + 11, 0);
        for (int i = 0; i < 4; i++) {
            int x = 18 + i * 140 / 4 + 0;
            int medal = GameView.levelStats[GameView.levelPick[1]][i][0];
            GameView.graphics.setColor(i == GameView.lastMenuSel ? 16287752 : 4347489);
            GameView.graphics.fillRect(x, y + 1, 34, 32);
            GameView.sprites[12].palette = 0;
            GameView.sprites[12].draw(GameView.graphics, 23, x, y, 0);
            GameView.sprites[12].palette = i == GameView.lastMenuSel ? 0 : 1;
            // The icon frame is 13+kind*2, plus 1 for the highlighted tile, so each event kind has
            // a plain and a highlighted frame.
            GameView.sprites[12].draw(GameView.graphics, 13 + medal * 2 + (i == GameView.lastMenuSel ? 1 : 0), x, y, 0);
            setClipRect(0, 0, 176, 220);
            // The frame after 22 shows the stored result for that track, with 22 itself for no
            // result.
            GameView.sprites[6].draw(GameView.graphics, 22 + GameView.medalCounts[GameView.levelPick[1] * 4 + i], x + 34, y + 32, 0);
            // The fourth tile gets an extra overlay frame while the level's parts are not all
            // owned.
            if (i == 3 && !GameLogic.hasAllParts(GameView.levelPick[1])) {
                GameView.sprites[6].draw(GameView.graphics, 26, x + 34, y + 32, 0);
            }
            setClipRect(0, 0, 176, 220);
        }
        if (GameView.screenMode == 10) {
            drawTextId(51 + GameView.levelStats[GameView.levelPick[1]][GameView.lastMenuSel][0], 0, 88, y + 36, 1);
        }
    }

    /**
     * Up to 80 percent comes from recorded results, 4 per slot over 20 slots. Up to 20 comes from
     * owned parts in categories 1 to 4, counting parts from index 1. Ten results and 6 of 12 parts
     * give 40 + 10 = 50. At least one such part must exist, since total is the divisor.
     */
    static int completionPercent() {
        int owned = 0;
        int total = 0;
        int hits = 0;
        for (int i = 0; i < 20; i++) {
            if (GameView.medalCounts[i] != 0) {
                owned++;
            }
        }
        int ownedScore = owned * 80 / 20;
        for (int t = 1; t < 5; t++) {
            for (int p = 1; p < GameView.partCounts[t]; p++) {
                total++;
                if (isBitSet(t, p)) {
                    hits++;
                }
            }
        }
        return ownedScore + hits * 20 / total;
    }

    /**
     * In mode 2 the panel slides from x 176 to 66 over that mode's menu delay. Modes 5, 8, 14 and
     * 15 show it fixed for the current choice, and mode 4 shows it for levelHighlight.
     */
    private static void drawRacerPanel() {
        if (GameView.screenMode == 2) {
            int h;
            drawBox(h = GameLogic.interpolate(GameView.screenTimer, Screens.menuDelays[GameView.screenMode], 176, 66), 153, 100, 37, 0, -10853817);
            drawRacerRow(h, 153, GameView.lastMenuSel);
            return;
        }
        if (GameView.screenMode != 5 && GameView.screenMode != 8 && GameView.screenMode != 14 && GameView.screenMode != 15) {
            if (GameView.screenMode == 4) {
                drawBox(66, 153, 100, 37, 0, -10853817);
                drawRacerRow(66, 153, GameView.levelHighlight);
            }
            return;
        }
        drawBox(66, 153, 100, 37, 0, -10853817);
        drawRacerRow(66, 153, GameView.lastMenuSel);
    }

    private static void drawRacerRow(int x, int y, int slot) {
        int best = 0;
        int iconId = pickIconId(slot);
        // best is the largest stored value among the level's four tracks; its frame is drawn only
        // when all four have a result.
        for (int i = 0; i < 4; i++) {
            best = Math.max(best, GameView.medalCounts[slot * 4 + i]);
        }
        if (hasAllPieces(slot)) {
            GameView.sprites[6].draw(GameView.graphics, 22 + best, x + 100 - 2, y + 37 - 6, 0);
        }
        GameView.menuSprites[1].palette = 0;
        drawTextId(44, 1, x + 5, y + 3 + 0, 0);
        drawTextId(47, 1, x + 5, y + 3 + 12, 0);
        // The third label is drawn only while the level is not yet unlocked; unlocked levels print
        // a fixed text in that row instead of the price from column 6.
        if (GameView.unlockState[slot] == 0) {
            drawTextId(46, 1, x + 5, y + 3 + 24, 0);
        }
        GameView.menuSprites[1].palette = GameLogic.canAfford(slot) && !isSlotLocked(slot) || GameView.unlockState[slot] > 0 || isSlotLocked(slot) && countOwnedMedals() >= 5 ? 0 : 0;
        drawTextId(GameView.levelInfo[slot][2], 1, x + 40, y + 3, 0);
        drawTextId(iconId, 1, x + 40, y + 3 + 12, 0);
        if (GameView.unlockState[slot] > 0) {
            drawTextId(50, 1, x + 40, y + 3 + 24, 0);
            return;
        }
        if (isSlotLocked(slot)) {
            drawTextId(49, 1, x + 40, y + 3 + 24, 0);
            return;
        }
        GameLogic.measureText(GameView.levelInfo[slot][6], 85, 0, 1, x + 40, y + 3 + 24, 0);
    }

    /**
     * Blacks out everything below y, then shows cash on the left and a completion label with
     * completionPercent on the right.
     */
    private static void drawMenuPanel(int y) {
        if (y < 220) {
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, y, 176, 220 - y);
        }
        GameView.sprites[4].draw(GameView.graphics, 9, 0, y, 0);
        GameView.sprites[6].draw(GameView.graphics, 35, 0, y, 0);
        GameView.menuSprites[0].palette = 0;
        GameLogic.measureText(GameView.cash, -1, 0, 0, 24, y + 3, 20);
        GameView.menuSprites[1].palette = 0;
        drawString(new StringBuffer().append(DataReader.readLabel(37)).append(completionPercent()).append("%").toString(), 1, 173, y + 3, 24);
    }

    /**
     * Handles at most one level per call: the first level whose parts are all owned and whose
     * unlock flag is still 0. The flag is set and saved, a kind 1 message is queued and the map
     * goes to mode 15.
     */
    static boolean checkUnlocks() {
        for (int i = 0; i < 5; i++) {
            if (GameLogic.hasAllParts(i) && GameView.unlockFlag[i] == 0) {
                GameView.unlockFlag[i] = 1;
                GameLogic.saveOrLoadRecords(true);
                queueMessage(225, 1, -1);
                GameView.screenMode = 15;
                return true;
            }
        }
        return false;
    }

    private static void drawSelectedTrack(int y, int track) {
        GameView.sprites[4].draw(GameView.graphics, 7, 0, y, 0);
        // sel is 0 for modes 9 and above other than 14 and 15, choosing the second header text and
        // overlay frame; mode 14 always uses the first header.
        int sel = GameView.screenMode >= 9 && GameView.screenMode != 15 && GameView.screenMode != 14 ? 0 : 1;
        GameView.menuSprites[1].palette = 0;
        if (GameView.screenMode != 14) {
            drawTextId(sel != 0 ? 38 : 39, 1, 2, y + 1, 20);
        } else {
            drawTextId(38, 1, 2, y + 1, 20);
        }
        setClipRect(0, 0, 176, 40);
        // The track image, scaled to 176 by 29 at load, is drawn twice 176 apart, so any bgOffset
        // fills the strip: 200 gives positions 24 and -152.
        GameView.graphics.drawImage(GameView.menuImages[track], GameView.bgOffset % 176, y + 11, 0);
        GameView.graphics.drawImage(GameView.menuImages[track], GameView.bgOffset % 176 - 176, y + 11, 0);
        GameView.graphics.setColor(11314330);
        GameView.graphics.drawLine(0, y + 40, 176, y + 40);
        setClipRect(0, 0, 176, 220);
        if (GameView.screenMode != 9) {
            if (sel != 0) {
                GameView.sprites[6].draw(GameView.graphics, 30, 0, y + 40, 0);
            } else {
                GameView.sprites[6].draw(GameView.graphics, 34, 0, y + 40, 0);
            }
        }
        GameView.menuSprites[0].palette = 0;
        if (GameView.screenMode != 9) {
            drawTextId(GameView.levelInfo[track][sel != 0 ? 1 : 2], 0, 88, y + (sel != 0 ? 44 : 33), 17);
        }
    }

    /**
     * Draws a rotating closed outline from the track's 32 stored bytes, projected in perspective
     * around (88,130). Nearer points are drawn brighter in the colour from stat columns 8 to 10.
     */
    private static void drawWaveform() {
        int px = 0;
        int py = 0;
        byte[] waveBytes = GameView.levelText[GameView.levelPick[1]][GameView.lastMenuSel];
        int[] stats = GameView.levelStats[GameView.levelPick[1]][GameView.lastMenuSel];
        for (int i = 0; i <= 32; i++) {
            // Shift binds looser than plus, so the angle is (clock/256 + i)*64. 32 points times 64
            // covers the 2048-entry sine table once, and point 32 repeats point 0 to close the
            // loop.
            int angle = (int) (GameView.animClock >> 8) + i << 6;
            int idx = i & 0x1f;
            // The low five bits set the radius in 4096 units divided by 7; byte 69 has low bits 5,
            // giving 20480/7 = 2925.
            int amp = ((waveBytes[idx] & 31) << 12) / 7;
            // The top bits shift the point vertically by 1024 per step from 1: byte 69 has top
            // value 2, giving a lift of -1024.
            int lift = -((waveBytes[idx] >> 5) - 1 << 12 >> 2);
            int cosV = amp * DataReader.sinTable[angle & 0x7ff] >> 12;
            int sinV = amp * DataReader.sinTable[512 - angle & 0x7ff] >> 12;
            int depth = lift + (sinV >> 1);
            // Perspective factor 2^26/(depth+2^15): depth 0 gives 2048, half of 4096, and nearer
            // points grow larger.
            int scale = 67108864 / (sinV + 32768);
            int nx = 88 + (scale * cosV * 16 >> 12 >> 12);
            int ny = 130 - (scale * depth * 16 >> 12 >> 12);
            if (i > 0) {
                // Brightness runs from 2048 to 4096, 50 to 100 percent of the level colour, rising
                // with the squared projection factor.
                int shade = 2048 + (Math.min(Math.max(scale * scale << 1 >> 12, 0), 4096) * 2048 >> 12);
                GameView.graphics.setColor((stats[8] * shade >> 12 << 16) + (stats[9] * shade >> 12 << 8) + (stats[10] * shade >> 12));
                // Five lines offset by one or two pixels give each segment a thick look without a
                // wide-line primitive.
                GameView.graphics.drawLine(px, py, nx, ny);
                GameView.graphics.drawLine(px, py + 1, nx, ny + 1);
                GameView.graphics.drawLine(px + 1, py, nx + 1, ny);
                GameView.graphics.drawLine(px, py + 2, nx, ny + 2);
                GameView.graphics.drawLine(px + 2, py, nx + 2, ny);
            }
            px = nx;
            py = ny;
        }
    }

    static void drawSummary() {
        // Nothing is drawn in state 28; otherwise the level map sub-screen is drawn from
        // screenMode and the mode advances on its timer.
        if (GameView.state == 28) {
            return;
        }
        GameView.menuScrollX = 0;
        switch (GameView.screenMode) {
            case 2:
                GameView.screenMode = 2;
                break;
            // Modes 4 and 5 become 5 and redraw only when screenTimer is 1 or a redraw is forced;
            // between those frames the old picture stays.
            case 4:
            case 5:
                GameView.screenMode = 5;
                if (GameView.screenTimer != 1 && !GameView.forceRedraw) {
                    break;
                }
                GameView.graphics.setColor(658023);
                GameView.graphics.fillRect(0, 0, 176, 220);
                drawBackdrop(GameView.menuScrollX);
                GameView.graphics.setColor(16777215);
                for (int i = 0; i < 5; i++) {
                    int dx;
                    int dy;
                    // A level that is still locked and matches blinkPick is drawn with a random
                    // jitter of a pixel or two, so it shakes.
                    if (i == GameView.blinkPick && GameView.unlockState[i] == 0) {
                        dx = DataReader.randomRange(-1, 2);
                        dy = DataReader.randomRange(-1, 2);
                    } else {
                        dx = 0;
                        dy = 0;
                    }
                    int frame = GameView.unlockState[i] == 1 ? 0 : 5;
                    GameView.sprites[6].drawAnim(GameView.graphics, frame, 0, GameView.menuScrollX + GameView.levelInfo[i][4] + dx, dy + 65 + GameView.levelInfo[i][5], 0);
                }
                GameView.graphics.drawRect(0, 65 + GameView.levelInfo[GameView.lastMenuSel][5], 176, 0);
                GameView.graphics.drawRect(GameView.levelInfo[GameView.lastMenuSel][4], 45, 0, 220);
                // Cross-hair lines mark the selected level's map position, with screen y 65 plus
                // its stored offset.
                GameView.graphics.drawLine(0, 65 + GameView.levelInfo[GameView.lastMenuSel][5], 176, 65 + GameView.levelInfo[GameView.lastMenuSel][5]);
                GameView.graphics.drawLine(GameView.levelInfo[GameView.lastMenuSel][4], 0, GameView.levelInfo[GameView.lastMenuSel][4], 220);
                drawMenuPanel(192);
                drawSelectedTrack(0, GameView.lastMenuSel);
                drawRacerPanel();
                GameLogic.drawHudRow(159, false);
                GameLogic.drawHudRow(161, true);
                GameView.forceRedraw = false;
                break;
            case 6:
                GameView.graphics.setColor(658023);
                GameView.graphics.fillRect(0, 0, 176, 220);
                drawBackdrop(GameView.menuScrollX);
                GameView.graphics.setColor(16777215);
                for (int i = 0; i < 5; i++) {
                    int frame = GameView.unlockState[i] == 1 ? i == GameView.lastMenuSel ? 1 : 0 : 5;
                    if (i == GameView.lastMenuSel) {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, GameView.screenTimer % 6, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    } else {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, 0, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    }
                }
                GameView.graphics.drawLine(0, 65 + GameView.levelInfo[GameView.lastMenuSel][5], 176, 65 + GameView.levelInfo[GameView.lastMenuSel][5]);
                GameView.graphics.drawLine(GameView.levelInfo[GameView.lastMenuSel][4], 0, GameView.levelInfo[GameView.lastMenuSel][4], 220);
                drawMenuPanel(192);
                drawSelectedTrack(0, GameView.lastMenuSel);
                drawMessageBox();
                drawRacerPanel();
                break;
            case 7:
                GameView.graphics.setColor(658023);
                GameView.graphics.fillRect(0, 0, 176, 220);
                drawBackdrop(GameView.menuScrollX);
                GameView.graphics.setColor(16777215);
                GameView.graphics.drawLine(0, 65 + GameView.levelInfo[GameView.lastMenuSel][5], 176, 65 + GameView.levelInfo[GameView.lastMenuSel][5]);
                GameView.graphics.drawLine(88, 0, 88, 220);
                for (int i = 0; i < 5; i++) {
                    int frame = GameView.unlockState[i] == 1 ? i == GameView.lastMenuSel ? 1 : 0 : 5;
                    if (i == GameView.lastMenuSel) {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, GameView.screenTimer % 6, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    } else {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, 0, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    }
                }
                drawMenuPanel(192);
                drawSelectedTrack(0, GameView.lastMenuSel);
                drawMessageBox();
                drawRacerPanel();
                break;
            // Modes 8 and 9 fall through and end as 10. The panels under the waveform are redrawn
            // only on the first frame or when forced; the waveform and selection text are redrawn
            // every frame.
            case 8:
                GameView.screenMode = 8;
            case 9:
                GameView.screenMode = 9;
            case 10:
                GameView.screenMode = 10;
                if (GameView.screenTimer == 0 || GameView.forceRedraw) {
                    drawBackground(40);
                    drawSelectedTrack(0, GameView.levelPick[1]);
                    drawMenuPanel(192);
                    GameLogic.drawHudRow(159, false);
                    GameLogic.drawHudRow(161, true);
                }
                drawSelectionScreen();
                drawWaveform();
                break;
            // Enters the tuning flow: selection is rebuilt with the current bike, screen 20 is set
            // and any previewed parts are discarded.
            case 11:
                GameView.selectionLocked = true;
                GameView.selection = new int[4];
                GameView.selection[0] = GameView.levelPick[0];
                GameLogic.setScreen(20);
                restoreSelection();
                break;
            // Frees the map images and sprite caches before changing screens, and returns before
            // the timer logic because the next screen owns the timer.
            case 12:
                GameView.backImage = null;
                GameView.menuImages = null;
                clearSlot(6);
                clearSlot(8);
                clearCaches();
                clearAllCaches();
                System.gc();
                GameLogic.setScreenWithY(6, 11);
                return;
            case 13:
                GameView.graphics.setColor(658023);
                GameView.graphics.fillRect(0, 0, 176, 220);
                drawBackdrop(GameView.menuScrollX);
                GameView.graphics.setColor(16777215);
                drawBackground(40);
                drawSelectionScreen();
                drawSelectedTrack(0, GameView.levelPick[1]);
                drawWaveform();
                drawMenuPanel(192);
                drawMessageBox();
                break;
            case 14:
            case 15:
                GameView.graphics.setColor(658023);
                GameView.graphics.fillRect(0, 0, 176, 220);
                drawBackdrop(GameView.menuScrollX);
                GameView.graphics.setColor(16777215);
                for (int i = 0; i < 5; i++) {
                    int frame = GameView.unlockState[i] == 1 ? i == GameView.lastMenuSel ? 1 : 0 : 5;
                    if (i == GameView.lastMenuSel) {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, GameView.screenTimer % 6, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    } else {
                        GameView.sprites[6].drawAnim(GameView.graphics, frame, 0, GameView.menuScrollX + GameView.levelInfo[i][4], 65 + GameView.levelInfo[i][5], 0);
                    }
                }
                drawMenuPanel(192);
                drawSelectedTrack(0, GameView.lastMenuSel);
                drawRacerPanel();
                drawMessageBox();
                break;
            default:
                break;
        }
        // While opening, a mode moves on when its timer reaches its delay, unless the delay is -1,
        // and only for modes below length-3. While closing, the timer counts down and then returns
        // to mode 5 on the current level.
        if (!GameView.closingMenu) {
            if (GameView.screenMode < Screens.menuDelays.length - 3 && GameView.screenTimer >= Screens.menuDelays[GameView.screenMode] && Screens.menuDelays[GameView.screenMode] != -1) {
                GameView.screenMode++;
                GameView.screenTimer = 0;
            }
            GameView.screenTimer++;
            return;
        }
        GameView.screenTimer--;
        if (GameView.screenTimer < 0) {
            GameView.screenMode = 5;
            GameView.lastMenuSel = GameView.levelPick[1];
            GameView.screenTimer = 0;
            GameView.closingMenu = false;
        }
    }

    /**
     * Draws the backdrop at y 65 and again one image width to the right.
     */
    private static void drawBackdrop(int offset) {
        GameView.graphics.drawImage(GameView.backImage, 0, 65, 0);
        if (0 < GameView.backImage.getWidth()) {
            GameView.graphics.drawImage(GameView.backImage, 0 + GameView.backImage.getWidth(), 65, 0);
        }
    }

    static void handleShopInput() {
        // The bike choice is selection[0] mod 2 made non-negative: -3 gives (-1+2)%2 = 1.
        GameView.levelPick[0] = (byte) ((GameView.selection[0] % 2 + 2) % 2);
        // Key 11 with cashCheat adds 25000 cash. Key 10 with unlockCheat marks bike 1 owned in
        // mode 2, or raises stageIndex up to 4 in mode 5.
        if (GameView.keyDown[11] < 0 && GameView.cashCheat) {
            GameView.cash += 25000;
        }
        if (GameView.keyDown[10] < 0 && GameView.unlockCheat) {
            if (GameView.screenMode == 2) {
                GameView.bikeOwned[1] = 1;
            }
            if (GameView.screenMode == 5 && GameView.stageIndex < 4) {
                GameView.stageIndex++;
                GameLogic.applyPendingItem();
            }
        }
        if (GameView.screenMode == 2) {
            // dialogPhase is non-zero when no message is open, since showMessage sets it to 0 and
            // drawMessageBox sets it to 1 or -1 when answered. Input here is ignored while a
            // message waits.
            if (GameView.dialogPhase != 0) {
                // Without key 5 or 13, key 14 goes to mode 6. With either key, the row in
                // selection[1] picks the action.
                if (GameView.keyDown[5] >= 0 && GameView.keyDown[13] >= 0) {
                    if (GameView.keyDown[14] < 0) {
                        GameView.screenMode = 6;
                    }
                } else {
                    switch (GameView.selection[1]) {
                        case 0:
                            // Row 0 starts screen 34 for an owned bike after freeing the map
                            // images; an unowned bike shows message 205 instead.
                            if (GameView.bikeOwned[GameView.levelPick[0]] == 1) {
                                GameView.backImage = null;
                                GameView.menuImages = null;
                                System.gc();
                                GameLogic.setScreen(34);
                                break;
                            }
                            queueMessage(205, 1, -1);
                            break;
                        case 1:
                            // Row 1 opens tuning in mode 3 on category 0, restoring that
                            // category's saved list position.
                            if (GameView.bikeOwned[GameView.levelPick[0]] == 1) {
                                GameView.screenMode = 3;
                                GameView.screenTimer = 0;
                                GameView.selection[2] = 0;
                                GameView.presetIndex = GameView.presets[0];
                                break;
                            }
                            queueMessage(205, 1, -1);
                            break;
                        case 2:
                            GameLogic.setScreen(17);
                            GameView.lastMenuSel = GameView.levelPick[1];
                            break;
                        default:
                            break;
                    }
                }
                // Left and right change bike and restart the slide in mode 1. Only stepping left
                // from 0 or below wraps, to 3; stepping right relies on the mod 2 above.
                if (GameView.keyDown[3] < 0) {
                    if (2 == GameView.screenMode && GameView.selection[0] <= 0) {
                        GameView.selection[0] = 3;
                    } else {
                        GameView.selection[0]--;
                    }
                    GameView.screenMode = 1;
                    GameView.screenTimer = 0;
                    return;
                }
                if (GameView.keyDown[4] < 0) {
                    GameView.selection[0]++;
                    GameView.screenMode = 1;
                    GameView.screenTimer = 0;
                    return;
                }
                if (GameView.keyDown[2] < 0) {
                    GameView.screenTimer = 0;
                    GameView.selection[1]++;
                    if (GameView.selection[1] > 2) {
                        GameView.selection[1] = 2;
                        return;
                    }
                } else if (GameView.keyDown[1] < 0) {
                    GameView.screenTimer = 0;
                    GameView.selection[1]--;
                    // The top row is 0 when selectionLocked is set and 1 otherwise; the bottom row
                    // is 2.
                    if (GameView.selection[1] < (GameView.selectionLocked ? 0 : 1)) {
                        GameView.selection[1] = GameView.selectionLocked ? 0 : 1;
                        return;
                    }
                }
            }
        } else if (GameView.screenMode == 5) {
            // Key 14 leaves tuning, dropping any preview and the pending purchase.
            if (GameView.keyDown[14] < 0) {
                restoreSelection();
                GameView.screenMode = 2;
                GameView.partToggled = false;
                GameView.screenTimer = 0;
                return;
            }
            if (GameView.keyDown[5] < 0 || GameView.keyDown[13] < 0) {
                // Category 5 is the exit tab. A pending purchase is completed by the second press,
                // if the part is still unowned and affordable, and committed once owned. An owned
                // part commits at once. An affordable one only arms the purchase, which
                // drawMenuScreen shows by blinking.
                if (GameView.selection[2] == 5) {
                    GameView.screenMode = 2;
                    GameView.screenTimer = 0;
                } else if (GameView.partToggled) {
                    GameView.partToggled = false;
                    if (!isBitSet(GameView.selection[2], GameView.selection[3]) && canBuy(GameView.selection[2], GameView.selection[3])) {
                        GameLogic.buyPart(GameView.selection[2], GameView.selection[3]);
                    }
                    if (isBitSet(GameView.selection[2], GameView.selection[3])) {
                        saveSelection();
                    }
                } else if (isBitSet(GameView.selection[2], GameView.selection[3])) {
                    saveSelection();
                    GameLogic.saveOrLoadRecords(true);
                } else if (canBuy(GameView.selection[2], GameView.selection[3])) {
                    GameView.partToggled = true;
                }
                GameView.screenTimer = 0;
                return;
            }
            // Right steps through categories 0 to 5 and wraps to 0, reverting the preview first.
            // The list position is restored only for categories that have an entry in presets.
            if (GameView.keyDown[4] < 0) {
                restoreSelection();
                if (GameView.selection[2] < 5) {
                    GameView.selection[2]++;
                    GameView.partToggled = false;
                } else {
                    GameView.selection[2] = 0;
                    GameView.partToggled = false;
                }
                GameView.screenTimer = 0;
                if (GameView.selection[2] < GameView.presets.length) {
                    GameView.presetIndex = GameView.presets[GameView.selection[2]];
                    return;
                }
            } else if (GameView.keyDown[3] < 0) {
                restoreSelection();
                if (GameView.selection[2] > 0) {
                    GameView.selection[2]--;
                    GameView.partToggled = false;
                } else {
                    GameView.selection[2] = 5;
                    GameView.partToggled = false;
                }
                GameView.screenTimer = 0;
                if (GameView.selection[2] < GameView.presets.length) {
                    GameView.presetIndex = GameView.presets[GameView.selection[2]];
                    return;
                }
            } else {
                // Down moves the part cursor but stops at the last part. The 4-row window scrolls
                // when the cursor passes its bottom: from window 0, cursor 4 is past row 3, so the
                // window starts at 1.
                if (GameView.keyDown[2] < 0 && GameView.selection[2] < 5) {
                    if (GameView.selection[3] >= GameView.partCounts[GameView.selection[2]] - 1) {
                        return;
                    }
                    GameView.selection[3]++;
                    GameView.partToggled = false;
                    GameView.screenTimer = 0;
                    if (GameView.selection[3] > GameView.presetIndex + 4 - 1) {
                        GameView.presetIndex++;
                    }
                    // The cursor position becomes the previewed part for the category, so the stat
                    // panel shows its effect at once.
                    GameView.partSel[GameView.selection[2]] = (byte) GameView.selection[3];
                    return;
                }
                if (GameView.keyDown[1] < 0 && GameView.selection[2] < 5) {
                    if (GameView.selection[3] <= 0) {
                        return;
                    }
                    GameView.selection[3]--;
                    GameView.partToggled = false;
                    GameView.screenTimer = 0;
                    // Up stops at part 0 and scrolls the window when the cursor goes above its
                    // first row.
                    if (GameView.selection[3] < GameView.presetIndex) {
                        GameView.presetIndex--;
                    }
                    GameView.partSel[GameView.selection[2]] = (byte) GameView.selection[3];
                }
            }
        }
    }

    private static void drawDetailsPanel(int y) {
        y += 0;
        GameView.menuSprites[1].palette = 0;
        GameView.sprites[6].draw(GameView.graphics, 28, 0, y, 0);
        GameView.sprites[4].draw(GameView.graphics, 7, 0, y, 0);
        drawTextId(40, 1, 2, y + 1, 0);
        GameView.menuSprites[1].palette = 0;
        drawTextId(168, 1, 8, y + 167 + 0, 4);
        drawTextId(169, 1, 8, y + 167 + 13, 4);
        drawTextId(170, 1, 93, y + 167 + 0, 4);
        drawTextId(171, 1, 93, y + 167 + 13, 4);
        // Adding 20000 keeps the modulo non-negative for any bike index above -20000, so the stat
        // scales alternate between the two bikes.
        short[] scales = GameView.scaleSets[(GameView.selection[0] + 20000) % 2];
        int parity;
        // parity is the absolute remainder and picks the bike's hint text row.
        if ((parity = GameView.selection[0] % 2) < 0) {
            parity = -parity;
        }
        int[] previewTotals = new int[4];
        int[] maxTotals = new int[4];
        int[] plainTotals = new int[4];
        byte[] noParts = { 0, 0, 0, 0, 0 };
        // maxTotals is the best possible, plainTotals is all part 0, previewTotals is the previewed
        // parts, and scaleOut is the committed parts. The savedValue ones are committed and the
        // previewValue ones are previewed.
        computeMaxTotals(maxTotals);
        computeTotals(plainTotals, noParts);
        computeTotals(previewTotals, GameView.partSel);
        computeTotals(GameView.scaleOut, GameView.savedSel);
        // Each committed value is scaled by GameLogic.scaleCoord with that stat's bike factor, and
        // the previewed values below use the same factor.
        int savedValue0 = GameLogic.scaleCoord(scales[0], 0, GameView.scaleOut);
        int savedValue1 = GameLogic.scaleCoord(scales[1], 1, GameView.scaleOut);
        int savedValue2 = GameLogic.scaleCoord(scales[2], 2, GameView.scaleOut);
        int savedValue3 = GameLogic.scaleCoord(scales[3], 3, GameView.scaleOut);
        int previewValue0 = GameLogic.scaleCoord(scales[0], 0, previewTotals);
        int previewValue1 = GameLogic.scaleCoord(scales[1], 1, previewTotals);
        int previewValue2 = GameLogic.scaleCoord(scales[2], 2, previewTotals);
        int previewValue3 = GameLogic.scaleCoord(scales[3], 3, previewTotals);
        // Only the bike screen in mode 2 shows the three-row action list, with the cursor 17
        // pixels per row.
        if (GameView.screenMode == 2) {
            GameView.sprites[4].draw(GameView.graphics, 10, 80, y - 0 + 36 + 17 * GameView.selection[1] - 3, 0);
            GameView.menuSprites[1].palette = 0;
            drawTextId(41, 1, 100, y - 0 + 36 + 0, 0);
            GameView.menuSprites[1].palette = 0;
            drawTextId(42, 1, 100, y - 0 + 36 + 17, 0);
            GameView.menuSprites[1].palette = 0;
            drawTextId(43, 1, 100, y - 0 + 36 + 34, 0);
        }
        GameView.menuSprites[0].palette = 0;
        drawTextId(GameView.hintTable[parity][1], 0, 55, y + 15, 1);
        GameView.menuSprites[1].palette = 0;
        // The first stat is shown in metric or, when metricUnits is false, converted with 1609 per
        // 1000: 100 becomes 62.
        drawPanelMark(previewValue0 - savedValue0, false);
        GameLogic.measureText(GameView.metricUnits ? previewValue0 : previewValue0 * 1000 / 1609, GameView.metricUnits ? 81 : 82, 0, 1, 41, y + 167 + 0, 0);
        drawPanelMark(previewValue1 - savedValue1, true);
        GameLogic.measureText(previewValue1, 83, 1, 1, 41, y + 167 + 13, 0);
        drawPanelMark(previewValue2 - savedValue2, true);
        GameLogic.measureText(previewValue2, 83, 1, 1, 136, y + 167 + 0, 0);
        drawPanelMark(previewValue3 - savedValue3, false);
        GameLogic.measureText(previewValue3, 84, 0, 1, 136, y + 167 + 13, 0);
    }

    private static void drawPreviewPanel(int y) {
        int dx = 0;
        int dy = 0;
        int parity;
        if ((parity = GameView.selection[0] % 2) < 0) {
            parity = -parity;
        }
        GameView.graphics.setColor(0);
        GameView.graphics.fillRect(0, y, 176, 219);
        // In mode 3 the bike first slides up 50 pixels over half the delay, then right 50 over the
        // second half; later modes keep it at the final (50,0).
        if (GameView.screenMode == 3) {
            dx = GameView.screenTimer < Screens.menuDelays2[GameView.screenMode] / 2 ? 0 : GameLogic.interpolate(GameView.screenTimer - Screens.menuDelays2[GameView.screenMode] / 2, Screens.menuDelays2[GameView.screenMode] / 2, 0, 50);
            dy = GameLogic.interpolate(GameView.screenTimer, Screens.menuDelays2[GameView.screenMode] / 2, 0, -50);
        } else if (GameView.screenMode == 2) {
            dx = 0;
        } else if (GameView.screenMode > 3) {
            dx = 50;
            dy = 0;
        }
        GameView.sprites[8].draw(GameView.graphics, 0, 0, 52, 0);
        // Palette variants come in pairs per stock part: the even one when the bike is owned or in
        // tuning, the odd one for an unowned bike on the bike screen.
        int frame = GameView.screenMode == 2 && GameView.bikeOwned[parity] == 1 || GameView.screenMode >= 3 ? GameView.savedSel[0] * 2 : GameView.savedSel[0] * 2 + 1;
        // Sprite 0 or 1 by bike, at full scale, with its bottom at y 154 shifted by the slide.
        drawSpriteStrip((GameView.selection[0] + 2) % 2, 4096, 88 + dx, 154 + dy, 0, frame);
    }

    private static void drawPartList(int y, int x) {
        int category = GameView.selection[2];
        // Up and down arrows appear only when the cursor can move that way; the down arrow sits
        // under the visible rows, at most four.
        if (GameView.selection[3] > 0) {
            GameView.sprites[4].draw(GameView.graphics, 2, x + 20, y + 40 + 5, 0);
        }
        if (GameView.selection[3] < GameView.partCounts[GameView.selection[2]] - 1) {
            GameView.sprites[4].draw(GameView.graphics, 5, x + 20, y + 40 + 0 + 14 * (GameView.partCounts[category] > 4 ? 4 : GameView.partCounts[category]), 0);
        }
        // In tuning, a window that starts below the cursor is pulled back so the cursor stays
        // visible.
        if (GameView.presetIndex > GameView.selection[3] && GameView.screenMode == 5) {
            GameView.presetIndex = GameView.selection[3];
        }
        // Draws up to four rows from presetIndex, 14 pixels apart.
        for (int row = GameView.presetIndex; row < GameView.presetIndex + 4 && row < GameView.partCounts[category]; row++) {
            if (row == GameView.selection[3] && GameView.screenMode == 5) {
                GameView.sprites[4].draw(GameView.graphics, 10, x - 7, y - 0 + 40 + 14 * (row - GameView.presetIndex) - 3, 0);
            }
            // The status column is chosen in this order: locked, committed part, owned,
            // affordable, then the price for parts that cannot be afforded.
            if (isLocked(category, row)) {
                GameView.menuSprites[1].palette = 0;
                drawTextId(GameView.partIds[category][row], 1, 19 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
                GameView.menuSprites[1].palette = 0;
                drawTextId(95, 1, 79 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
            } else if (row == GameView.savedSel[category]) {
                GameView.menuSprites[1].palette = 0;
                drawTextId(GameView.partIds[category][row], 1, 19 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
                GameView.menuSprites[1].palette = 0;
                drawTextId(96, 1, 79 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
            } else if (isBitSet(category, row)) {
                GameView.menuSprites[1].palette = 0;
                drawTextId(GameView.partIds[category][row], 1, 19 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
                drawTextId(93, 1, 79 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
            } else if (canBuy(category, row)) {
                GameView.menuSprites[1].palette = 0;
                drawTextId(GameView.partIds[category][row], 1, 19 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
                GameView.menuSprites[1].palette = 0;
                GameLogic.measureText(GameView.partPrices[category][row], 85, 0, 1, 79 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
            } else {
                GameView.menuSprites[1].palette = 0;
                drawTextId(GameView.partIds[category][row], 1, 19 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
                GameView.menuSprites[1].palette = 0;
                GameLogic.measureText(GameView.partPrices[category][row], 85, 0, 1, 79 + x, y - 0 + 40 + 14 * (row - GameView.presetIndex), 0);
            }
        }
    }

    /**
     * The first branch covers a delta of zero or one in the direction positive names, up when true
     * and down when false. The second branch covers the opposite direction. Both set palette 0.
     */
    private static void drawPanelMark(int delta, boolean positive) {
        if (delta == 0 || (positive || delta <= 0) && (!positive || delta >= 0)) {
            GameView.menuSprites[1].palette = 0;
            return;
        }
        GameView.menuSprites[1].palette = 0;
    }

    private static void drawClassSelector(int y) {
        int sel = GameView.selection[2];
        GameView.sprites[6].draw(GameView.graphics, 29, 0, y + 0, 0);
        GameView.menuSprites[1].palette = 0;
        GameView.sprites[4].draw(GameView.graphics, 7, 0, y, 0);
        drawTextId(42, 1, 2, y + 1, 20);
        int x = 3;
        // Six tabs 28 pixels apart from x 3: categories 0 to 4 and tab 5, the exit, whose caption
        // is text 161.
        for (int i = 0; i <= 5; i++) {
            GameView.graphics.setColor(i == sel ? 16287752 : 4347489);
            GameView.graphics.fillRect(x + 1, y + 16, 27, 23);
            GameView.sprites[12].palette = 0;
            GameView.sprites[12].draw(GameView.graphics, 12, x, y + 16, 0);
            GameView.sprites[12].palette = i == sel ? 0 : 1;
            GameView.sprites[12].draw(GameView.graphics, 0 + i * 2 + (sel == i ? 1 : 0), x, y + 16, 0);
            x += 28;
        }
        if (GameView.selection[2] == 5) {
            drawTextId(161, 0, 88, y + 44, 1);
            return;
        }
        drawTextId(GameView.categoryTextIds[GameView.selection[2]], 0, 88, y + 44, 1);
    }

    static void drawMenuScreen() {
        switch (GameView.screenMode) {
            // Modes 0, 1 and 2 all end as 2. Panels redraw on the first frame, when forced or
            // while a message is open. In the last case only once dialogTick is 0, so an opening
            // box is drawn over a still background.
            case 0:
            case 1:
                GameView.screenMode = 1;
            case 2:
                GameView.screenMode = 2;
                if (GameView.screenTimer == 0 || GameView.forceRedraw || GameView.dialogPhase == 0) {
                    if (GameView.screenTimer == 0 || GameView.forceRedraw || GameView.dialogTick == 0) {
                        drawPreviewPanel(0);
                        drawMenuPanel(192);
                        drawDetailsPanel(0);
                    }
                    // With no message open, the navigation arrows and key hints are drawn;
                    // otherwise the message box is drawn over the panels.
                    if (GameView.dialogPhase != 0) {
                        GameView.sprites[4].draw(GameView.graphics, 4, 20, 100, 0);
                        GameView.sprites[4].draw(GameView.graphics, 3, 156, 100, 0);
                        GameLogic.drawHudRow(159, false);
                        GameLogic.drawHudRow(161, true);
                    } else {
                        drawMessageBox();
                    }
                    if (GameView.screenTimer != 0) {
                        GameView.forceRedraw = false;
                    }
                }
                break;
            // Modes 3 and 5 end as 5. After the first frame only a pending purchase animates: the
            // part name shows for two frames in four and is covered by the background for the
            // other two.
            case 3:
            case 5:
                GameView.screenMode = 5;
                if (GameView.screenTimer != 0 && !GameView.forceRedraw) {
                    if (GameView.partToggled) {
                        GameView.menuSprites[1].palette = 0;
                        if (GameView.frameCounter % 4 < 2) {
                            drawTextId(GameView.partIds[GameView.selection[2]][GameView.selection[3]], 1, 19, 85 + 14 * (GameView.selection[3] - GameView.presetIndex), 0);
                            break;
                        }
                        setClipRect(19, 85 + 14 * (GameView.selection[3] - GameView.presetIndex), 57, 8);
                        GameView.sprites[8].draw(GameView.graphics, 0, 0, 52, 0);
                    }
                    break;
                }
                // The full redraw syncs the cursor with the previewed part before drawing, since
                // the part list reads selection[3].
                GameView.graphics.setColor(0);
                GameView.graphics.fillRect(0, 0, 176, 220);
                if (GameView.selection[2] < 5) {
                    GameView.selection[3] = GameView.partSel[GameView.selection[2]];
                }
                drawPreviewPanel(0);
                if (GameView.selection[2] < 5) {
                    drawPartList(45, 0);
                }
                drawDetailsPanel(0);
                drawClassSelector(0);
                drawMenuPanel(192);
                // Hint choice: 159 on the exit tab, 156 on an owned part other than the committed
                // one, 157 on an affordable part, otherwise none.
                if (GameView.selection[2] == 5) {
                    GameLogic.drawHudRow(159, false);
                } else if (isBitSet(GameView.selection[2], GameView.selection[3])) {
                    if (GameView.selection[3] != GameView.savedSel[GameView.selection[2]]) {
                        GameLogic.drawHudRow(156, false);
                    }
                } else if (canBuy(GameView.selection[2], GameView.selection[3])) {
                    GameLogic.drawHudRow(157, false);
                }
                GameLogic.drawHudRow(161, true);
                if (GameView.screenTimer != 0) {
                    GameView.forceRedraw = false;
                }
                break;
            default:
                break;
        }
        // Mode 6 ends after its delay by switching to state 17, map mode 10 and timer -1, which
        // the increment below turns into 0.
        if (GameView.screenMode == 6 && GameView.screenTimer >= Screens.menuDelays2[GameView.screenMode]) {
            GameView.state = 17;
            GameView.screenMode = 10;
            GameView.screenTimer = -1;
        }
        if (GameView.screenMode < Screens.menuDelays2.length && GameView.screenTimer >= Screens.menuDelays2[GameView.screenMode] && Screens.menuDelays2[GameView.screenMode] != -1) {
            if (GameView.screenMode == 4) {
                // Mode 4 is the category slide: scrollDir 0 steps left, other values right.
                // Wrapping is mod 6, so from 0 stepping left gives (-1+6)%6 = 5.
                GameView.selection[2] += GameView.scrollDir == 0 ? -1 : 1;
                GameView.selection[2] = (GameView.selection[2] + 5 + 1) % 6;
                if (GameView.selection[2] < 5) {
                    GameView.selection[3] = GameView.partSel[GameView.selection[2]];
                }
            }
            // Mode 3 jumps to 5, 0 jumps to 2, and every other mode goes to the next one.
            if (GameView.screenMode == 3) {
                GameView.screenMode = 5;
            } else if (GameView.screenMode == 0) {
                GameView.screenMode = 2;
            } else {
                GameView.screenMode++;
            }
            GameView.screenTimer = 0;
        }
        GameView.screenTimer++;
    }

    /**
     * Runs only in state 15. Credit lines are text ids 274 to 409 drawn centred from creditsY
     * downward, each placed below the previous one by that one's line count times the font line
     * height. Drawing stops once a line passes row 220.
     */
    static final void drawCredits() {
        if (15 != GameView.state) {
            return;
        }
        setClipRect(0, 0, 176, 220);
        GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
        GameView.graphics.drawImage(GameView.titleImage, 88, GameView.titleOffset / 2, 3);
        GameLogic.drawHudRow(161, true);
        setClipRect(0, 65, 176, 130);
        short metricA = GameView.menuSprites[0].metrics[1];
        short metricB = GameView.menuSprites[0].metrics[2];
        int y = GameView.creditsY;
        int step = 0;
        for (int i = 274; i <= 409 && y <= 220; i++) {
            byte[] text = DataReader.readBytes(i);
            if (i == 275) {
                text = GameLogic.concatBytes(text, GameView.titleSuffix);
            }
            if (i == 274) {
                text = "Off-Road Dirt Motocross".toUpperCase().getBytes();
            }
            if ((y = y + (metricA + metricB) * step + 0) >= 0) {
                // A minus sign (ASCII 45) as the second byte selects palette 0 and anything else
                // palette 1; every line needs at least two bytes.
                if (text[1] != 45) {
                    GameView.menuSprites[0].palette = 1;
                } else {
                    GameView.menuSprites[0].palette = 0;
                }
                drawText(text, 0, 88, y, 17);
            }
            step = GameLogic.countLines(text);
        }
        // A positive keyDown[1] holds the scroll, a positive keyDown[2] speeds it to 4 pixels and
        // otherwise it moves 2 pixels per frame.
        GameView.creditsY -= GameView.keyDown[1] > 0 ? 0 : GameView.keyDown[2] > 0 ? 4 : 2;
        // When the last line drawn is above the top, everything has scrolled off and the text
        // restarts from row 220.
        if (y < 0) {
            GameView.creditsY = 220;
        }
    }

    static final void handleTitleInput() {
        // A non-zero screenMode counts up each frame and returns to 0 after 5, giving a short
        // delay after a selection.
        if (GameView.screenMode != 0) {
            GameView.screenMode++;
            if (GameView.screenMode == 6) {
                GameView.screenMode = 0;
            }
        }
        if (GameView.firstFrame) {
            GameView.lastMenuSel = 0;
        }
        // Key 5 or 13 runs the highlighted option, and up and down wrap around menuItems. Each of
        // these forces a redraw.
        if (GameView.keyDown[5] < 0 || GameView.keyDown[13] < 0) {
            GameView.screenMode = 1;
            GameLogic.handleMenuOption(GameView.lastMenuSel);
            GameView.forceRedraw = true;
        }
        if (GameView.keyDown[1] < 0) {
            GameView.lastMenuSel--;
            if (GameView.lastMenuSel < 0) {
                GameView.lastMenuSel = GameView.menuItems.length - 1;
            }
            GameView.forceRedraw = true;
        } else if (GameView.keyDown[2] < 0) {
            GameView.lastMenuSel++;
            if (GameView.lastMenuSel > GameView.menuItems.length - 1) {
                GameView.lastMenuSel = 0;
            }
            GameView.forceRedraw = true;
        }
        // Key 14 saves the records and leaves to screen 11 in mode 3.
        if (GameView.keyDown[14] < 0) {
            System.gc();
            GameLogic.saveOrLoadRecords(true);
            GameLogic.setScreen(11);
            GameView.screenMode = 3;
        }
    }

    static final void drawTitleMenu() {
        if (GameView.suspended) {
            return;
        }
        setClipRect(0, 0, 176, 220);
        GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
        GameView.graphics.drawImage(GameView.titleImage, 88, GameView.titleOffset / 2, 3);
        // The panel has one 21-pixel row per item plus the header: three items give 84, placed at
        // (220-84)/2+5 = 73.
        int menuHeight = 21 * (GameView.menuItems.length + 1);
        int y = (220 - menuHeight) / 2 + 5;
        drawPanel(5, y - 3, 166, menuHeight + 6, true);
        y += 10;
        GameView.menuSprites[0].palette = 1;
        drawTextId(6, 0, 88, y, 3);
        GameView.menuSprites[0].palette = 0;
        y += 21;
        for (int i = 0; i < GameView.menuItems.length; i++) {
            byte[] text = DataReader.readBytes(GameView.menuItems[i]);
            // Items 0 and 1 get on or off text, ids 33 and 29, and item 2 the unit text for metric
            // or not.
            if (i == 0) {
                text = GameLogic.concatBytes(text, DataReader.readBytes(GameView.soundOn ? 33 : 29));
            } else if (i == 1) {
                text = GameLogic.concatBytes(text, DataReader.readBytes(GameView.vibrationOn ? 33 : 29));
            } else if (i == 2) {
                text = GameLogic.concatBytes(text, DataReader.readBytes(GameView.metricUnits ? 81 : 82));
            }
            if (i == GameView.lastMenuSel) {
                GameLogic.drawMenuItem(y - 10, i, 13760209);
            }
            drawText(text, 0, 88, y + 21 * i, 3);
        }
        GameLogic.drawHudRow(159, false);
        GameLogic.drawHudRow(161, true);
    }

    static void resetResources() {
        GameView.menuImages = null;
        clearCaches();
        clearAllCaches();
    }

    /**
     * Runs one step of the loading sequence and then increments screenMode. The caller seems to
     * pass screenMode as phase, since the progress bar takes screenMode out of 14, so steps run in
     * order. Phase 5 undoes its own increment until five menu images are loaded. An exception
     * skips the increment.
     */
    static void runLoadPhase(int phase) {
        try {
            GameLogic.loadVersionInfo();
            GameLogic.drawProgressBar(0, 197, GameView.screenMode, 14);
            switch (phase) {
                case 0:
                    DataReader.reset();
                    GameView.loadCounter = 0;
                    break;
                case 1:
                    // Resource "/2" is opened only to select the slot for the current world.
                    DataReader.open("/2");
                    DataReader.selectSlot(0, GameView.worldIndex);
                    DataReader.close();
                    break;
                case 2:
                    loadLevelStats();
                    loadTrackTable();
                    GameLogic.loadPalettes();
                    break;
                case 3:
                    // Resource "/7" stays open so phase 5 can load the five menu images from it.
                    DataReader.open("/7");
                    GameView.menuImages = new Image[5];
                    GameView.backdrop = Image.createImage(176, 220);
                    GameView.backdrop.getGraphics().drawImage(DataReader.loadImage(16), 0, 0, 0);
                    break;
                case 4:
                    GameView.repeatCount = 1;
                    // repeatCount is set to 1, so the backdrop is greyed once at strength 2048.
                    while (GameView.repeatCount > 0) {
                        GameView.repeatCount--;
                        GameLogic.applyGrayscale(GameView.backdrop, 2048);
                    }
                    break;
                case 5:
                    // Each call loads one level image and scales it to 176 by 29; the decrement
                    // makes the next call run this phase again until loadCounter reaches 5.
                    if (GameView.loadCounter < 5) {
                        GameView.menuImages[GameView.loadCounter] = DataReader.loadImage(GameView.levelInfo[GameView.loadCounter][8]);
                        GameView.menuImages[GameView.loadCounter] = GameLogic.scaleImage(GameView.menuImages[GameView.loadCounter], 176, 29);
                        GameView.loadCounter++;
                        GameView.screenMode--;
                    }
                    break;
                case 6:
                    // Replaces the sprite tables with 20-entry tables for the menu sprites,
                    // discarding any sized by loadTrack.
                    GameView.spriteSizes = new byte[20][];
                    GameView.pixelData = new byte[20][];
                    GameView.paletteTable = new int[20][];
                    GameView.paletteIndex = new byte[20][];
                    GameView.cacheRows = new byte[23][];
                    GameView.cacheCount = 0;
                    break;
                case 7:
                    // Resource "/4" is opened for the sprite and font loading in the following
                    // phases.
                    DataReader.open("/4");
                    break;
                case 8:
                    GameLogic.createSpriteWithFlags(7, false);
                    break;
                case 9:
                    for (int i = 0; i < 2; i++) {
                        GameLogic.loadFont(i);
                    }
                    clearSlot(7);
                    break;
                case 11:
                    GameLogic.createSpriteWithFlags(6, true);
                    break;
                case 12:
                    GameLogic.createSpriteWithFlags(4, true);
                    break;
                case 13:
                    GameLogic.createSpriteWithFlags(10, true);
                    break;
                case 14:
                    // The last phase hands over to GameLogic.reloadScreen and returns without
                    // advancing screenMode.
                    GameLogic.reloadScreen();
                    return;
                default:
                    break;
            }
            GameView.screenMode++;
        } catch (Exception e) {
        }
    }

    /**
     * The header names the current item from itemTable row actionValues[0]. A non-negative
     * iconIndex adds that level's image, divider, caption and name.
     */
    static void drawTrackInfo(int iconIndex) {
        GameView.sprites[4].draw(GameView.graphics, 7, 0, 0, 0);
        GameView.menuSprites[1].palette = 0;
        drawTextId(GameView.itemTable[GameView.actionValues[0]][0], 1, 88, 2, 17);
        if (iconIndex >= 0) {
            GameView.graphics.drawImage(GameView.menuImages[iconIndex], 0, 11, 0);
            GameView.graphics.setColor(11314330);
            GameView.graphics.drawLine(0, 40, 176, 40);
            GameView.sprites[6].draw(GameView.graphics, 31, 0, 40, 0);
            GameView.menuSprites[0].palette = 0;
            drawTextId(GameView.screenMode == 3 ? 65 : 66, 0, 88, 43, 17);
            drawTextId(GameView.levelInfo[iconIndex][1], 0, 88, 56, 17);
        }
    }

    static void queueMessage(int textId, int mode, int anchor) {
        showMessage(DataReader.readBytes(textId), mode, anchor);
    }

    /**
     * Opens a message and resets its animation. anchor 1 puts the cursor on the first of the two
     * options and any other value on the second. Below state 38 the bottom 13 rows are blanked.
     */
    static void showMessage(byte[] text, int mode, int anchor) {
        GameView.dialogKind = mode;
        GameView.dialogPhase = 0;
        GameView.dialogText = text;
        GameView.dialogTick = 0;
        GameView.dialogAnchor = anchor;
        GameView.dialogChoice = anchor == 1 ? 0 : 1;
        if (GameView.state <= 37) {
            setClipRect(0, 0, 176, 220);
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, 207, 176, 13);
        }
    }

    static void drawMessageBox() {
        // In states 27 and 9, and in state 19 modes 0 and 2 when both images are loaded, the
        // backdrop and title are redrawn under the box every frame.
        if (GameView.state == 27 || GameView.state == 9 || GameView.state == 19 && (GameView.screenMode == 0 || GameView.screenMode == 2) && GameView.backdrop != null && GameView.titleImage != null) {
            setClipRect(0, 0, 176, 220);
            GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
            GameView.graphics.drawImage(GameView.titleImage, 88, GameView.titleOffset / 2, 3);
        }
        GameView.dialogTick++;
        // Above state 37 a second set of text ids is used for the options and hints.
        int wide = GameView.state > 37 ? 1 : 0;
        byte[] text;
        // The message is wrapped fresh each frame; kind 0 adds three lines for the two options and
        // the gap above them.
        int lines = GameLogic.countLines(text = wrapBytes(GameView.dialogText, 0, 160));
        if (GameView.dialogKind == 0) {
            lines += 3;
        }
        short ascent = GameView.menuSprites[0].metrics[1];
        int lineH;
        // Box height is lines*lineHeight + 16 - ascent: with ascent 8, descent 2 and 2 lines that
        // is 10*2+16-8 = 28.
        int boxHeight = (lineH = ascent + GameView.menuSprites[0].metrics[2]) * lines + 16 - ascent;
        // The box grows from nothing to full size over 8 ticks, centred on (88,110); text and
        // input start only after that.
        int boxW = GameLogic.interpolate(GameView.dialogTick, 8, 0, 160);
        int boxH = GameLogic.interpolate(GameView.dialogTick, 8, 0, boxHeight);
        int boxX = 88 - (boxW >> 1);
        int boxY;
        if (GameView.state == 17) {
            boxY = 110 - (boxH >> 1) + 0;
        } else {
            boxY = 110 - (boxH >> 1);
        }
        setClipRect(0, 0, 176, 220);
        drawBox(boxX, boxY, boxW, boxH, 0, -10853817);
        GameView.menuSprites[0].palette = 0;
        if (GameView.dialogPhase == 0 && GameView.dialogTick >= 8) {
            GameView.graphics.setColor(0);
            GameView.graphics.fillRect(0, 207, 176, 13);
            drawText(text, 0, 88, boxY + 8, 17);
            if (GameView.dialogKind == 0) {
                // The two options take the last two text lines; state 8 swaps in world-specific
                // option and hint ids.
                int firstRowY = boxY + 8 + (lines - 2) * lineH;
                int secondRowY = boxY + 8 + (lines - 1) * lineH;
                GameView.menuSprites[0].palette = 1;
                int firstOptionId = wide != 0 ? 24 : 139;
                int secondOptionId = wide != 0 ? 22 : 138;
                if (GameView.state == 8) {
                    firstOptionId = 6 + GameView.worldIndex;
                    secondOptionId = 7 + GameView.worldIndex;
                }
                drawTextId(firstOptionId, 0, 88, firstRowY, 17);
                drawTextId(secondOptionId, 0, 88, secondRowY, 17);
                int cursorY = (GameView.dialogChoice == 0 ? firstRowY : secondRowY) + 4;
                GameView.graphics.setColor(16747008);
                GameView.drawCursor(73, cursorY);
            }
            int hintId;
            if (GameView.dialogKind == 0) {
                hintId = wide != 0 ? 28 : 159;
                if (GameView.state == 8) {
                    hintId = 1 + GameView.worldIndex;
                }
                GameLogic.drawHudRow(hintId, false);
            } else if (GameView.dialogKind == 1) {
                hintId = wide != 0 ? 23 : 153;
                GameLogic.drawHudRow(hintId, false);
            }
            // Key 5 or 13 closes the message: dialogPhase becomes 1 for the first option and -1
            // for the second, and screenTimer -1 restarts the caller's timer.
            if (GameView.keyDown[5] < 0 || GameView.keyDown[13] < 0) {
                GameView.screenTimer = -1;
                GameView.dialogPhase = GameView.dialogChoice == 0 ? 1 : -1;
                return;
            }
            // Up and down toggle between the two options only for kind 0; other kinds just wait
            // for the closing key.
            if (GameView.keyDown[1] < 0 && GameView.dialogKind == 0) {
                GameView.dialogChoice--;
                if (GameView.dialogChoice < 0) {
                    GameView.dialogChoice = 1;
                    return;
                }
            } else if (GameView.keyDown[2] < 0 && GameView.dialogKind == 0) {
                GameView.dialogChoice++;
                if (GameView.dialogChoice > 1) {
                    GameView.dialogChoice = 0;
                }
            }
        }
    }

    /**
     * On the first frame after a race, the result is scored by event kind and the prize is paid
     * and saved. Input then steps through the results modes; mode 5 offers the secret unlock and
     * mode 6 frees resources after its message.
     */
    static void updateRaceFlow() {
        int[] stats = GameView.levelStats[GameView.curLevel][GameView.curTrack];
        if (GameView.firstFrame) {
            GameView.retryFlag = false;
            GameView.bonusWon = false;
            GameView.winFlag = false;
            GameView.bonusShown = false;
            switch (stats[0]) {
                case 0: {
                    int slot = GameView.curLevel * 4 + GameView.curTrack;
                    // medalCounts stores placing+1, lower being better. A result no better than
                    // the stored one counts as tied: the record is kept and the placing prize is
                    // halved.
                    if (GameView.medalCounts[slot] != 0 && GameView.medalCounts[slot] <= GameView.placing + 1) {
                        GameView.tiedFlag = true;
                    } else {
                        GameView.tiedFlag = false;
                        GameView.medalCounts[slot] = (byte) (GameView.placing + 1);
                    }
                    // Example: base 6 in column 3, second place, tied, gives 6000/2/2 = 1500.
                    GameView.prizeA = stats[3] * 1000 / (GameView.placing + 1) / (GameView.tiedFlag ? 2 : 1);
                    // The bonus part adds time points over 10, extra points and 500 per finished
                    // opponent.
                    GameView.prizeB = GameView.timePoints / 10 + GameView.extraPoints + GameView.finishCount * 500;
                    GameView.prizeTotal = GameView.prizeA + GameView.prizeB;
                    break;
                }
                case 1: {
                    int slot = GameView.curLevel * 4 + GameView.curTrack;
                    // Kind 1 only records a first clear, which also raises stageIndex and starts
                    // the level's phase animation; repeating it counts as tied.
                    if (GameView.medalCounts[slot] == 0) {
                        GameView.stageIndex++;
                        GameView.medalCounts[slot] = 1;
                        GameView.tiedFlag = false;
                    } else {
                        GameView.tiedFlag = true;
                    }
                    GameView.blinkPick = -1;
                    GameView.prizeB = GameView.timePoints / 10 + GameView.extraPoints + GameView.finishCount * 500;
                    GameView.prizeA = stats[3] * 1000 / (GameView.placing + 1) / (GameView.tiedFlag ? 2 : 1);
                    GameView.prizeTotal = GameView.prizeA + GameView.prizeB;
                    GameLogic.triggerAction(3, 100);
                    GameLogic.startPhaseAnim(GameView.levelInfo[GameView.curLevel][11]);
                    GameLogic.applyPendingItem();
                    break;
                }
                case 2: {
                    int slot = GameView.curLevel * 4 + GameView.curTrack;
                    if (GameView.medalCounts[slot] != 0 && GameView.medalCounts[slot] <= GameView.placing + 1) {
                        GameView.tiedFlag = true;
                    } else {
                        GameView.tiedFlag = false;
                        GameView.medalCounts[slot] = (byte) (GameView.placing + 1);
                    }
                    GameView.prizeA = stats[3] * 1000 / (GameView.placing + 1) / (GameView.tiedFlag ? 2 : 1);
                    // Kind 2 leaves time points out of the bonus, kind 3 pays only the placing
                    // prize, and kind 4 leaves out the 500 per finisher.
                    GameView.prizeB = GameView.extraPoints + GameView.finishCount * 500;
                    GameView.prizeTotal = GameView.prizeA + GameView.prizeB;
                    break;
                }
                case 3: {
                    int slot = GameView.curLevel * 4 + GameView.curTrack;
                    if (GameView.medalCounts[slot] != 0 && GameView.medalCounts[slot] <= GameView.placing + 1) {
                        GameView.tiedFlag = true;
                    } else {
                        GameView.tiedFlag = false;
                        GameView.medalCounts[slot] = (byte) (GameView.placing + 1);
                    }
                    GameView.prizeB = 0;
                    GameView.prizeA = stats[3] * 1000 / (GameView.placing + 1) / (GameView.tiedFlag ? 2 : 1);
                    GameView.prizeTotal = GameView.prizeA;
                    break;
                }
                case 4: {
                    int slot = GameView.curLevel * 4 + GameView.curTrack;
                    if (GameView.medalCounts[slot] != 0 && GameView.medalCounts[slot] <= GameView.placing + 1) {
                        GameView.tiedFlag = true;
                    } else {
                        GameView.tiedFlag = false;
                        GameView.medalCounts[slot] = (byte) (GameView.placing + 1);
                    }
                    GameView.prizeA = stats[3] * 1000 / (GameView.placing + 1) / (GameView.tiedFlag ? 2 : 1);
                    GameView.prizeB = GameView.timePoints / 10 + GameView.extraPoints;
                    GameView.prizeTotal = GameView.prizeA + GameView.prizeB;
                    break;
                }
                default:
                    break;
            }
            // The bonus is granted once, when armed is set and exactly five result slots are
            // filled; bonusFlag is saved so it never repeats.
            if (GameView.armed && countOwnedMedals() == 5 && !GameView.bonusFlag) {
                GameView.bonusWon = true;
                GameView.bonusFlag = true;
                GameLogic.saveOrLoadRecords(true);
            }
            // Prize money is added once, on the first frame, and the records are written before
            // any input is read.
            GameView.cash += GameView.prizeTotal;
            GameView.rewardA = 0;
            GameView.rewardB = 0;
            GameLogic.saveOrLoadRecords(true);
            GameView.screenTimer = 0;
            resetEffectSlots();
            resetSparkles();
        }
        if (GameView.keyDown[5] < 0 || GameView.keyDown[13] < 0) {
            // Pressing during the reveal jumps to mode 3 with timer 120, past every staged line
            // drawResultsPhase shows.
            if (GameView.screenMode < 3) {
                GameView.screenMode = 3;
                GameView.screenTimer = 120;
            } else if (GameView.screenMode == 3) {
                // From the full table, kind 1 with winFlag goes to the stage box in mode 4, a
                // bonus goes to mode 5, and otherwise the map opens on the current level.
                if (GameView.screenTimer >= 120) {
                    if (stats[0] == 1 && GameView.winFlag) {
                        GameView.screenMode = 4;
                        GameView.screenTimer = 0;
                    } else if (GameView.bonusWon) {
                        GameView.screenMode = 5;
                        GameView.screenTimer = 0;
                        GameView.lastMenuSel = 0;
                    } else {
                        GameLogic.setScreen(17);
                        GameView.lastMenuSel = GameView.levelPick[1];
                        GameView.screenMode = 5;
                    }
                } else {
                    GameView.screenTimer = 120;
                }
            } else if (GameView.screenMode == 4 && GameView.screenTimer > 2) {
                // The stage box accepts input after two frames, then goes to the bonus choice, a
                // retry message in mode 6 or back to the map.
                if (GameView.bonusWon) {
                    GameView.screenMode = 5;
                    GameView.lastMenuSel = 0;
                    GameView.screenTimer = 0;
                } else if (GameView.retryFlag) {
                    GameView.screenMode = 6;
                    queueMessage(140, 1, -1);
                    GameView.screenTimer = 0;
                    GameView.retryFlag = false;
                } else {
                    GameLogic.setScreen(17);
                    GameView.lastMenuSel = GameView.levelPick[1];
                    GameView.screenMode = 5;
                }
            }
        }
        // After the third unlock delay, up and down toggle between two choices and key 5 or 13
        // takes one. Choice 0 unlocks level 4 and saves, and choice 1 returns to the map.
        if (GameView.screenMode == 5) {
            if (GameView.screenTimer > Screens.unlockDelays[2]) {
                if (GameView.keyDown[5] >= 0 && GameView.keyDown[13] >= 0) {
                    if (GameView.keyDown[1] < 0) {
                        GameView.lastMenuSel--;
                        if (GameView.lastMenuSel < 0) {
                            GameView.lastMenuSel = 1;
                            return;
                        }
                    } else if (GameView.keyDown[2] < 0) {
                        GameView.lastMenuSel++;
                        if (GameView.lastMenuSel > 1) {
                            GameView.lastMenuSel = 0;
                            return;
                        }
                    }
                } else {
                    if (GameView.lastMenuSel == 0) {
                        GameView.unlockState[4] = 1;
                        GameView.secretFlag = true;
                        GameLogic.saveOrLoadRecords(true);
                        return;
                    }
                    if (GameView.lastMenuSel == 1) {
                        GameLogic.setScreen(17);
                        GameView.lastMenuSel = GameView.levelPick[1];
                        GameView.screenMode = 5;
                        return;
                    }
                }
            }
        } else if (GameView.screenMode == 6 && GameView.dialogPhase != 0) {
            // Once the mode 6 message is answered, images, sprite slots, fonts and rowBuffer are
            // released before screen 3; errors are printed and the switch still happens.
            try {
                GameView.backImage = null;
                GameView.menuImages = null;
                clearSlot(6);
                clearCaches();
                clearAllCaches();
                GameLogic.clearScreenImages(true);
                clearSlot(4);
                GameLogic.clearSpriteSlot(0);
                GameView.menuSprites[0] = null;
                GameView.menuSprites[1] = null;
                GameView.rowBuffer = null;
                Sprite.cacheImage = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameLogic.setScreen(3);
        }
    }

    /**
     * Rebuilds the five effect slots empty, with the next effect going to slot 0.
     */
    private static void resetEffectSlots() {
        GameView.effectIndex = 0;
        GameView.effectX = new int[5];
        GameView.effectY = new int[5];
        GameView.effectFrame = new int[5];
        GameView.effectAnim = new int[5];
        GameView.effectPalette = new int[5];
        GameView.effectActive = new boolean[5];
        for (int i = 0; i < 5; i++) {
            GameView.effectActive[i] = false;
        }
    }

    /**
     * Rebuilds the 30 sparkle slots empty, with the next sparkle going to slot 0.
     */
    private static void resetSparkles() {
        GameView.sparkIndex = 0;
        GameView.sparkX = new int[30];
        GameView.sparkDx = new int[30];
        GameView.sparkY = new int[30];
        GameView.sparkFrame = new int[30];
        GameView.sparkKind = new int[30];
        GameView.sparkSpeed = new int[30];
        GameView.sparkOn = new boolean[30];
        for (int i = 0; i < 30; i++) {
            GameView.sparkOn[i] = false;
        }
    }

    /**
     * Effects use the five slots round-robin and overwrite the oldest even while it still plays.
     */
    private static void startEffect(int x, int y, int anim, int palette) {
        GameView.effectX[GameView.effectIndex] = x;
        GameView.effectY[GameView.effectIndex] = y;
        GameView.effectPalette[GameView.effectIndex] = palette;
        GameView.effectFrame[GameView.effectIndex] = 0;
        GameView.effectAnim[GameView.effectIndex] = anim;
        GameView.effectActive[GameView.effectIndex] = true;
        GameView.effectIndex = (GameView.effectIndex + 1) % 5;
    }

    private static void spawnSparkle() {
        // Sparkles never overwrite: when the next slot is busy, nothing spawns this frame, so at
        // most 30 fall at once.
        if (GameView.sparkOn[GameView.sparkIndex]) {
            return;
        }
        GameView.sparkX[GameView.sparkIndex] = DataReader.randomRange(0, 176);
        GameView.sparkDx[GameView.sparkIndex] = DataReader.randomRange(-1, 2);
        GameView.sparkY[GameView.sparkIndex] = DataReader.randomRange(-40, 0);
        GameView.sparkSpeed[GameView.sparkIndex] = 0;
        GameView.sparkFrame[GameView.sparkIndex] = 0;
        GameView.sparkKind[GameView.sparkIndex] = 0;
        GameView.sparkOn[GameView.sparkIndex] = true;
        GameView.sparkIndex = (GameView.sparkIndex + 1) % 30;
    }

    private static void updateSparkles() {
        for (int i = 0; i < 30; i++) {
            if (GameView.sparkOn[i]) {
                // Each frame draws a sparkle before moving it down 5 pixels and sideways by its
                // drift. Its animation loops, and it is freed once past row 220.
                GameView.sprites[9].drawAnim(GameView.graphics, GameView.sparkKind[i], GameView.sparkFrame[i], GameView.sparkX[i], GameView.sparkY[i], 0);
                GameView.sparkFrame[i]++;
                GameView.sparkY[i] += 5;
                GameView.sparkX[i] += GameView.sparkDx[i];
                if (GameView.sparkFrame[i] >= GameView.sprites[9].frameCount(GameView.sparkKind[i])) {
                    GameView.sparkFrame[i] = 0;
                }
                if (GameView.sparkY[i] > 220) {
                    GameView.sparkOn[i] = false;
                }
            }
        }
    }

    private static void updateEffects() {
        for (int i = 0; i < 5; i++) {
            if (GameView.effectActive[i]) {
                GameView.sprites[11].palette = GameView.effectPalette[i];
                GameView.sprites[11].drawAnim(GameView.graphics, GameView.effectAnim[i], GameView.effectFrame[i], GameView.effectX[i], GameView.effectY[i], 0);
                GameView.effectFrame[i]++;
                // Effects play their animation once and free the slot after the last frame.
                if (GameView.effectFrame[i] >= GameView.sprites[11].frameCount(GameView.effectAnim[i])) {
                    GameView.effectActive[i] = false;
                }
            }
        }
    }

    static void drawResultsPhase() {
        if (GameView.suspended) {
            return;
        }
        switch (GameView.screenMode) {
            // Mode 0 paints the backdrop. Mode 1 slides the placing badge from x 176 to 20 over a
            // quarter of its delay, with palette 0 to 2 from placing capped at 2. Effects in
            // Screens.effectSchedule start on the frame whose timer matches their first entry.
            case 0:
                setClipRect(0, 0, 176, 220);
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                GameView.repeatCount = 1;
                break;
            case 1: {
                int h = GameLogic.interpolate(GameView.screenTimer, Screens.resultDelays[GameView.screenMode] >> 2, 176, 20);
                GameView.sprites[10].palette = GameView.placing < 3 ? GameView.placing : 2;
                setClipRect(0, 0, 176, 220);
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                GameView.sprites[10].draw(GameView.graphics, 0, h, 35, 0);
                for (int i = 0; i < Screens.effectSchedule.length; i++) {
                    if (Screens.effectSchedule[i][0] == GameView.screenTimer) {
                        startEffect(Screens.effectSchedule[i][1], Screens.effectSchedule[i][2], Screens.effectSchedule[i][3], Screens.effectSchedule[i][4]);
                    }
                }
                spawnSparkle();
                updateEffects();
                updateSparkles();
                break;
            }
            case 2: {
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                GameView.sprites[10].draw(GameView.graphics, 0, 20, 35, 0);
                updateSparkles();
                break;
            }
            case 3: {
                int[] stage;
                // Mode 3 reveals the result table in stages as screenTimer passes 20, 40, 60, 80
                // and 100, each stage laid out by event kind; updateRaceFlow jumps to 120 to show
                // it all at once.
                int kind = (stage = GameView.levelStats[GameView.curLevel][GameView.curTrack])[0];
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                GameView.sprites[10].draw(GameView.graphics, 0, 20, 35, 0);
                updateSparkles();
                if (GameView.screenTimer < 100) {
                    GameLogic.drawHudRow(164, false);
                }
                if (GameView.screenTimer < 20) {
                    break;
                }
                switch (kind) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        GameView.menuSprites[0].palette = 0;
                        drawTextId(211, 0, 88, 15, 3);
                        drawTextId(GameView.levelInfo[GameView.curLevel][1], 0, 88, 30, 3);
                        drawTextId(stage[0] + 51, 0, 88, 45, 3);
                        break;
                    case 1:
                        GameView.menuSprites[0].palette = 0;
                        drawTextId(211, 0, 88, 15, 3);
                        drawTextId(GameView.levelInfo[GameView.curLevel][1], 0, 88, 30, 3);
                        drawTextId(stage[0] + 51, 0, 88, 45, 3);
                        break;
                    default:
                        break;
                }
                if (GameView.screenTimer < 40) {
                    break;
                }
                GameView.menuSprites[0].palette = 1;
                switch (kind) {
                    case 0:
                    case 4:
                        drawTextId(212, 0, 10, 63, 20);
                        drawTextId(214, 0, 10, 78, 20);
                        GameView.menuSprites[0].palette = 0;
                        drawString(new StringBuffer().append(" ").append(GameView.placing + 1).toString(), 0, 166, 63, 24);
                        GameLogic.measureText(GameView.prizeA, 85, 0, 0, 166, 78, 24);
                        break;
                    case 1:
                        drawTextId(214, 0, 10, 63, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.prizeA, 85, 0, 0, 166, 63, 24);
                        break;
                    case 2:
                        drawTextId(206, 0, 10, 63, 20);
                        drawTextId(214, 0, 10, 78, 20);
                        GameView.menuSprites[0].palette = 0;
                        drawString(new StringBuffer().append(" ").append(GameView.placing + 1).toString(), 0, 166, 63, 24);
                        GameLogic.measureText(GameView.prizeA, 85, 0, 0, 166, 78, 24);
                        break;
                    case 3:
                        drawTextId(210, 0, 10, 63, 20);
                        drawTextId(207, 0, 10, 78, 20);
                        GameView.menuSprites[0].palette = 0;
                        drawString(new StringBuffer().append(" ").append(GameView.placing + 1).toString(), 0, 166, 63, 24);
                        // Kind 3 shows a time with tenths instead of a prize.
                        drawText(GameLogic.formatTimeWithTenths(GameView.bestDistance), 0, 166, 78, 24);
                        break;
                    default:
                        break;
                }
                if (GameView.screenTimer < 60) {
                    break;
                }
                GameView.menuSprites[0].palette = 1;
                switch (kind) {
                    case 0:
                        drawTextId(222, 0, 10, 93, 20);
                        drawTextId(208, 0, 10, 108, 20);
                        drawTextId(224, 0, 10, 129, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.timePoints / 10, 85, 0, 0, 166, 93, 24);
                        GameLogic.measureText(GameView.finishCount * 500, 85, 0, 0, 166, 108, 24);
                        GameLogic.measureText(GameView.extraPoints, 85, 0, 0, 166, 129, 24);
                        break;
                    case 1:
                        drawTextId(222, 0, 10, 78, 20);
                        drawTextId(208, 0, 10, 93, 20);
                        drawTextId(224, 0, 10, 114, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.timePoints / 10, 85, 0, 0, 166, 78, 24);
                        GameLogic.measureText(GameView.finishCount * 500, 85, 0, 0, 166, 93, 24);
                        GameLogic.measureText(GameView.extraPoints, 85, 0, 0, 166, 114, 24);
                        break;
                    case 2:
                        drawTextId(208, 0, 10, 93, 20);
                        drawTextId(224, 0, 10, 108, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.finishCount * 500, 85, 0, 0, 166, 93, 24);
                        GameLogic.measureText(GameView.extraPoints, 85, 0, 0, 166, 108, 24);
                        break;
                    case 3:
                        drawTextId(209, 0, 88, 112, 3);
                        drawTextId(220, 0, 10, 138, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.prizeA, 85, 0, 0, 166, 138, 24);
                        break;
                    case 4:
                        drawTextId(222, 0, 10, 93, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.timePoints / 10, 85, 0, 0, 166, 93, 24);
                        break;
                    default:
                        break;
                }
                if (GameView.screenTimer < 80) {
                    break;
                }
                GameView.menuSprites[0].palette = 1;
                switch (kind) {
                    case 0:
                    case 2:
                    case 4:
                        GameView.menuSprites[0].palette = 1;
                        drawTextId(223, 0, 10, 144, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.prizeB, 85, 0, 0, 166, 144, 24);
                        break;
                    case 1:
                        GameView.menuSprites[0].palette = 1;
                        drawTextId(223, 0, 10, 135, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameLogic.measureText(GameView.prizeB, 85, 0, 0, 166, 135, 24);
                        break;
                    default:
                        break;
                }
                if (GameView.screenTimer < 100) {
                    break;
                }
                GameView.menuSprites[0].palette = 1;
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawTextId(215, 0, 10, 170, 20);
                        drawTextId(213, 0, 10, 185, 20);
                        GameView.menuSprites[0].palette = 0;
                        GameView.graphics.setColor(16777215);
                        GameView.graphics.drawRect(0, 182, 176, 0);
                        GameLogic.measureText(GameView.prizeTotal, 85, 0, 0, 166, 170, 24);
                        GameLogic.measureText(GameView.cash, 85, 0, 0, 166, 185, 24);
                        break;
                    default:
                        break;
                }
                if (GameView.screenTimer < 100) {
                    break;
                }
                GameLogic.drawHudRow(155, false);
                break;
            }
            case 4: {
                // Mode 4 grows a box over 10 ticks, then shows the reward for
                // stageData[stageIndex-1]: a sprite, a part icon or a badge by its type.
                // stageIndex must be at least 1.
                int boxW = GameLogic.interpolate(GameView.screenTimer, 10, 0, 156);
                int boxH = GameLogic.interpolate(GameView.screenTimer, 10, 0, 136);
                int boxX = 88 - (boxW >> 1);
                int boxY = 110 - (boxH >> 1);
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                drawBox(boxX, boxY, boxW, boxH - 0, 0, -10853817);
                if (GameView.screenTimer > 10) {
                    switch (GameView.stageData[GameView.stageIndex - 1][1]) {
                        case 0:
                            drawTextId(219, 0, boxX + (boxW >> 1), boxY + 4, 1);
                            drawTextId(GameView.stageData[GameView.stageIndex - 1][0], 0, boxX + (boxW >> 1), boxY + 20, 1);
                            drawTextId(216, 0, boxX + (boxW >> 1), boxY + 108, 1);
                            drawTextId(217, 0, boxX + (boxW >> 1), boxY + 123, 1);
                            drawSpriteStrip(GameView.stageData[GameView.stageIndex - 1][2], 4096, boxX + (boxW >> 1), boxY + 105, 0, 0);
                            break;
                        case 1:
                            drawTextId(219, 0, boxX + (boxW >> 1), boxY + 4, 1);
                            drawTextId(GameView.stageData[GameView.stageIndex - 1][0], 0, boxX + (boxW >> 1), boxY + 20, 1);
                            drawTextId(216, 0, boxX + (boxW >> 1), boxY + 108, 1);
                            drawTextId(217, 0, boxX + (boxW >> 1), boxY + 123, 1);
                            GameView.graphics.setColor(16287752);
                            GameView.graphics.fillRect(boxX + (boxW >> 1) - 13 - 1, boxY + (boxH >> 1) - 11 - 1 + 0, 27, 23);
                            GameView.sprites[12].draw(GameView.graphics, 0 + GameView.stageData[GameView.stageIndex - 1][2] * 2, boxX + (boxW >> 1) - 13 - 1, boxY + (boxH >> 1) - 11 + 0 - 1, 0);
                            GameView.sprites[12].draw(GameView.graphics, 12, boxX + (boxW >> 1) - 13 - 1, boxY + (boxH >> 1) - 11 + 0 - 1, 0);
                            break;
                        case 2:
                            drawTextShadow(DataReader.readBytes(166), 0, boxX + (boxW >> 1), boxY + 4 + 0, 1);
                            GameView.sprites[10].palette = 0;
                            GameView.sprites[10].draw(GameView.graphics, 0, 88, boxY + boxH * 3 / 5 + 0, 0);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 5: {
                GameView.graphics.setClip(0, 0, 176, 220);
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                // Mode 5 lowers a black curtain to 90 pixels, then slides a bar in and grows the
                // panel. The choice text appears after the third unlock delay.
                int h = GameLogic.interpolate(GameView.screenTimer, Screens.unlockDelays[0], 0, 90);
                if (GameView.screenTimer > Screens.unlockDelays[1]) {
                    drawPanel(5, h + 2, 166, GameLogic.interpolate(GameView.screenTimer - Screens.unlockDelays[1], Screens.unlockDelays[2] - Screens.unlockDelays[1], 0, 108), true);
                }
                if (GameView.screenTimer > Screens.unlockDelays[2]) {
                    drawTextShadow(wrapBytes(DataReader.readBytes(144), 0, 164), 0, 88, h + 10, 17);
                    int nameW = GameView.menuSprites[0].textWidth(DataReader.readBytes(GameView.lastMenuSel == 0 ? 142 : 141));
                    drawTextId(142, 0, 88, h + 63, 1);
                    drawTextId(141, 0, 88, h + 78, 1);
                    GameView.drawCursor((176 - nameW) / 2 + 4, h + (GameView.lastMenuSel == 0 ? 63 : 78) + 4);
                }
                GameView.graphics.setColor(0);
                GameView.graphics.fillRect(0, 0, 176, h);
                GameView.graphics.setColor(8355711);
                GameView.graphics.fillRect(0, h - 3, 176, 2);
                if (GameView.screenTimer < Screens.unlockDelays[0]) {
                    break;
                }
                int barX = GameLogic.interpolate(GameView.screenTimer - Screens.unlockDelays[0], Screens.unlockDelays[1] - Screens.unlockDelays[0], 176, 13);
                GameView.sprites[12].draw(GameView.graphics, 15, barX, 29, 0);
                if (GameView.screenTimer < Screens.unlockDelays[1]) {
                    break;
                }
                drawTextShadow(wrapBytes(DataReader.readBytes(145), 1, 117), 1, 117, 43, 3);
                break;
            }
            case 6:
                GameView.graphics.setClip(0, 0, 176, 220);
                GameView.graphics.drawImage(GameView.backdrop, 0, 0, 0);
                drawMessageBox();
                break;
            default:
                break;
        }
        // Modes 3 and 6 draw their own hints; others get 164 before mode 3, 153 in mode 5 and 155
        // otherwise.
        if (GameView.screenMode != 3 && GameView.screenMode != 6) {
            int hudId = GameView.screenMode >= 3 ? 155 : 164;
            if (GameView.screenMode == 5) {
                hudId = 153;
            }
            GameLogic.drawHudRow(hudId, false);
        }
        GameView.screenTimer++;
        // Modes move on when the timer reaches their delay unless it is -1; the last mode in
        // Screens.resultDelays is never left from here.
        if (GameView.screenMode < Screens.resultDelays.length - 1 && GameView.screenTimer >= Screens.resultDelays[GameView.screenMode] && Screens.resultDelays[GameView.screenMode] != -1) {
            GameView.screenMode++;
            GameView.screenTimer = 0;
        }
    }

    /**
     * Counts opponents whose active flag is off.
     */
    static void countFinishers() {
        GameView.finishCount = 0;
        for (int i = 0; i < GameView.opponentCount; i++) {
            if (!GameView.opponents[i].active) {
                GameView.finishCount++;
            }
        }
    }

    static void startFade() {
        GameView.fadeDir = 1;
        // Scrolling mode is used only when specialCount is 0 or less.
        GameView.scrolling = GameView.specialCount <= 0;
        GameView.fadeDone = false;
    }

    static void stopFade() {
        GameView.fadeDir = -1;
        GameView.fadeDone = false;
    }

    /**
     * fadeValue runs from 0 to 3276 and maps to a top bar of 0 to 22 rows and a bottom bar of 0 to
     * 46 rows: 1638 gives 11 and 23. Fading in snaps to the maximum at 3276. Fading out runs on
     * below -327 and then clears both bars and scrolling mode.
     */
    static void updateFade(int speed) {
        if (GameView.fadeDir != 0) {
            if (GameView.fadeDir == 1 && GameView.fadeValue >= 3276) {
                GameView.fadeTop = 22;
                GameView.fadeBottom = 46;
                GameView.fadeValue = 3276;
                GameView.fadeDir = 0;
                GameView.fadeDone = true;
                return;
            }
            if (GameView.fadeDir == -1 && GameView.fadeValue < -327) {
                GameView.fadeDir = 0;
                GameView.fadeTop = 0;
                GameView.fadeBottom = 0;
                GameView.scrolling = false;
                return;
            }
            // Bars are computed before the value moves, so they trail fadeValue by one step;
            // negative values are clamped to 0 rows.
            GameView.fadeTop = GameView.fadeValue * 22 / 3276;
            GameView.fadeBottom = GameView.fadeValue * 46 / 3276;
            if (GameView.fadeBottom < 0) {
                GameView.fadeBottom = 0;
            }
            if (GameView.fadeTop < 0) {
                GameView.fadeTop = 0;
            }
            // In slow motion the step is doubled.
            if (GameView.slowMo) {
                speed *= 2;
            }
            GameView.fadeValue += speed * GameView.fadeDir;
        }
    }

    /**
     * Starts a new action with a sub-step of 0 after clearing the scores, then saves.
     */
    static void selectAction(int action) {
        clearActions();
        GameView.actionValues[0] = (byte) action;
        GameView.actionValues[1] = 0;
        GameLogic.saveOrLoadRecords(true);
    }

    /**
     * Entries 5 to 12 are the score slots, one for the player and seven for opponents, and entries
     * 0 and 1 become -1 for no action.
     */
    static void clearActions() {
        for (int i = 0; i < 8; i++) {
            GameView.actionValues[5 + i] = 0;
        }
        GameView.actionValues[0] = -1;
        GameView.actionValues[1] = -1;
    }

    /**
     * The player scores pointTable[placing]. Opponent i in finishing order scores the points for
     * position i before the player's placing and i+1 after it. With placing 2, positions 0, 1, 3,
     * 4 and so on are used, so pointTable needs at least 8 entries.
     */
    static void addRaceScores() {
        GameView.actionValues[5] += Physics.pointTable[GameView.placing];
        for (int i = 0; i < 7; i++) {
            GameView.actionValues[6 + GameView.raceOrder[i]] += Physics.pointTable[i >= GameView.placing ? i + 1 : i];
        }
    }

    /**
     * The sub-step picks a column from 2 onward in the item's itemTable row; -1 means there is no
     * sub-step.
     */
    static int getCurrentLapCount() {
        if (GameView.actionValues[1] != -1) {
            return GameView.itemTable[GameView.actionValues[0]][2 + GameView.actionValues[1]];
        }
        return -1;
    }

    /**
     * Checks every itemTable row without stopping early and returns true when any row reports all
     * track parts.
     */
    static final boolean anyHasAllTrackParts() {
        boolean found = false;
        for (int i = 0; i < GameView.itemTable.length; i++) {
            found |= GameLogic.hasAllTrackParts(i);
        }
        return found;
    }

    /**
     * Returns the first entry of GameLogic.computeRanks.
     */
    static int getSelectedId() {
        return GameLogic.computeRanks()[0];
    }

    /**
     * Draws a black box with a white border through drawBox.
     */
    static void drawPanel(int x, int y, int w, int h, boolean highlight) {
        drawBox(x, y, w, h, 0, 16777215);
    }

    /**
     * Graphics.drawRect covers w+1 by h+1 pixels, so the border drawn from (x-1,y-1) frames the
     * fill exactly one pixel outside on every side.
     */
    static void drawBox(int x, int y, int w, int h, int fill, int border) {
        GameView.graphics.setColor(border);
        GameView.graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        GameView.graphics.setColor(fill);
        GameView.graphics.fillRect(x, y, w, h);
    }

    /**
     * Draws new random values for each of five drop rows: column 0 between 0 and 2048, column 1
     * between 0 and 50, as DataReader.randomRange interprets those bounds.
     */
    static final void randomizeStats() {
        for (int i = 0; i < 5; i++) {
            GameView.dropTable[i][0] = DataReader.randomRange(0, 2048);
            GameView.dropTable[i][1] = DataReader.randomRange(0, 50);
        }
    }
}
