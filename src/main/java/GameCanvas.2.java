/*
 * Holds the game's state in static fields and implements two things on it: an upgrade economy and
 * a software renderer for scaled and warped sprites. resetState seeds a new game, and loadData
 * fills the per-category upgrade tables from a binary resource. computeStats and computeMaxStats
 * turn those tables into 12-bit fixed-point bonuses, and applyToStats applies them to a Racer. A
 * purchase calls canAfford, then purchase, which sets an ownership bit in bitFlags and deducts the
 * price from totalScore. On the drawing side, renderFrameImage pre-renders shrinking copies of a
 * frame for drawSprite, while buildIndexMap and cacheRow flatten a frame into a palette-index map
 * plus shared palette rows; drawColumns and drawWarped then sample these into pixelBuffer, so the
 * tables must be built before any draw, and clearData and clearCache release them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends Canvas
implements Runnable, PlayerListener {
    /**
     * Column 3 of each row decides reset availability (a zero makes the entry available) and, in
     * getUnitFrame, which unit frame is used; the value 999 is excluded from the higher ranges.
     */
    static final int[][] bonusTable;
    static final int[][] colorTable;
    static int[] cheatProgress;
    static Graphics graphics;
    static long startTime;
    static byte[] keyStates;
    static byte[] buffer;
    static boolean paused;
    static long frameStart;
    static boolean soundOn;
    static Graphics bufferGraphics;
    static DirectGraphics directGraphics;
    static int[] cursorPos;
    /**
     * Five status entries; resetState zeroes all of them except entry 1, which starts at 3.
     */
    static byte[] playerStatus;
    static int cursorRow;
    static int cursorCol;
    static int[] partBaseValues;
    static byte[] upgradeCounts;
    /**
     * Per category and option: option 0 holds a full 16-bit value from the resource, other options
     * only the low 12 bits of their packed word.
     */
    static int[][] upgradeValues;
    /**
     * Per category and option price, deducted by purchase. A price of exactly 1 marks a free
     * unlock: canAfford rejects it and isFreeUnlock accepts it. Option 0 is never read from the
     * resource, so its price stays 0.
     */
    static int[][] cellTable;
    /**
     * Indexed [category][option][stat] with signed values from -15 to 15. Option 0 is never
     * filled, so it always adds nothing to any stat.
     */
    static byte[][][] upgradeStats;
    /**
     * Each resource byte multiplied by 10; computeStats divides by 10000 after scaling, so a scale
     * of 200 turns one stat point into 2%.
     */
    static int[] statScales;
    /**
     * One byte per category; bit n set means option n is owned, so only options 0 to 7 can be
     * tracked.
     */
    static byte[] bitFlags;
    /**
     * Chosen option index per category, used as the indices argument of computeStats; saveState
     * copies savedParts into it and restoreState2 copies it back.
     */
    static byte[] selectedParts;
    static byte[] savedParts;
    static byte[] boardState;
    static byte[] availableFlags;
    static byte[] modeFlags;
    static byte[] progressFlags;
    static boolean fastMode;
    static int totalScore;
    static byte phase;
    static boolean bonusClaimed;
    static boolean extraFlag;
    static boolean bonusArmed;
    static int[] bestTimes;
    static byte[] bestPlace;
    static boolean bonusPending;
    static byte[] awardFlags;
    static short[] levelScores;
    static Sprite[] sprites;
    static Sprite[] actorSprites;
    /**
     * Scratch pixels for drawColumns and drawWarped, which skip any area of 14000 pixels or more,
     * and the source of palette indices that buildIndexMap reads for each part.
     */
    static int[] pixelBuffer;
    /**
     * Holds two layouts: renderFrameImage stores an x,y byte pair per scale step, while
     * buildIndexMap stores width, height, minx, miny. Width and height are read back masked with
     * 255 so sizes up to 255 survive the byte.
     */
    static byte[][] frameOffsets;
    /**
     * Per slot, one 4444-format pixel array per scale step, smallest first.
     */
    static short[][][] frameData;
    /**
     * Despite the name, holds the pixel width of each pre-rendered step; it doubles as the scan
     * length when drawing.
     */
    static int[][] frameSlots;
    static int[][] frameHeights;
    static int[][] rawPixels;
    /**
     * Textures for negative indices in drawWarped, each read as 64 by 16 texels.
     */
    static int[][][] textureAtlas;
    static byte[][] indexMaps;
    /**
     * Per index map and frame, the cacheRows slot holding that frame's palette row.
     */
    static byte[][] paletteSlots;
    /**
     * Per sprite and frame, the cacheRows slot already holding its palette row, or -1 if none;
     * actorPaletteSlots does the same for actorSprites so the two sets never share lookups.
     */
    static byte[][] spritePaletteSlots;
    static byte[][] actorPaletteSlots;
    /**
     * Next free cacheRows slot; cacheRow bumps it per copied row and only clearCache resets it.
     */
    static byte activeBlob;
    static int[][] cacheRows;
    public static int currentValue;
    public static byte[] saveData;

    private static void resetState() {
        GameCanvas.totalScore = 1000;
        playerStatus[1] = 3;
        playerStatus[2] = 0;
        playerStatus[0] = 0;
        playerStatus[3] = 0;
        playerStatus[4] = 0;
        GameCanvas.bonusPending = false;
        GameCanvas.bonusArmed = false;
        // Category 0 gets every bit (-1), so all its options count as owned; the other four
        // categories own only option 0.
        int i = 0;
        while (i < 5) {
            selectedParts[i] = 0;
            if (i != 0) {
                GameCanvas.bitFlags[i] = 1;
            } else {
                GameCanvas.bitFlags[i] = -1;
            }
            ++i;
        }
        i = 0;
        while (i < bestPlace.length) {
            GameCanvas.bestPlace[i] = 0;
            ++i;
        }
        i = 0;
        while (i < boardState.length) {
            GameCanvas.boardState[i] = 0;
            ++i;
        }
        GameCanvas.boardState[0] = -1;
        GameCanvas.boardState[1] = -1;
        i = 0;
        while (i < bestTimes.length) {
            GameCanvas.bestTimes[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 3) {
            GameCanvas.awardFlags[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 5) {
            GameCanvas.levelScores[i] = 1;
            ++i;
        }
        GameCanvas.fastMode = true;
        i = 0;
        // progressFlags is cleared in the same loop, so it must be at least as long as
        // availableFlags.
        while (i < availableFlags.length) {
            GameCanvas.availableFlags[i] = (byte)(bonusTable[i][3] == 0 ? 1 : 0);
            GameCanvas.progressFlags[i] = 0;
            ++i;
        }
        GameCanvas.modeFlags[0] = 1;
        GameCanvas.modeFlags[1] = 0;
        cursorRow = 0;
        cursorCol = 0;
        GameCanvas.phase = 0;
        GameCanvas.bonusClaimed = false;
        GameCanvas.extraFlag = false;
    }

    /**
     * Reads entry 5 of resource "/0": four scale bytes, then for each of five categories a ushort
     * base value, a count byte, a ushort for option 0, and for each further option a packed
     * ushort, an int price and a ushort of four 4-bit stat magnitudes.
     */
    private static void loadData() throws Exception {
        SoundManager.parseResource("/0");
        SoundManager.seekEntry(5);
        statScales = new int[4];
        int i = 0;
        while (i < 4) {
            GameCanvas.statScales[i] = 10 * SoundManager.readUnsignedByte();
            ++i;
        }
        int categoryCount = 5;
        partBaseValues = new int[categoryCount];
        upgradeCounts = new byte[categoryCount];
        upgradeValues = new int[categoryCount][];
        cellTable = new int[categoryCount][];
        upgradeStats = new byte[categoryCount][][];
        int category = 0;
        while (category < 5) {
            GameCanvas.partBaseValues[category] = SoundManager.readUnsignedShort();
            // A count of 0 would make the write to option 0 below throw, so every category needs
            // at least one option.
            GameCanvas.upgradeCounts[category] = (byte)SoundManager.readUnsignedByte();
            GameCanvas.upgradeValues[category] = new int[GameCanvas.upgradeCounts[category]];
            GameCanvas.upgradeStats[category] = new byte[GameCanvas.upgradeCounts[category]][4];
            GameCanvas.cellTable[category] = new int[GameCanvas.upgradeCounts[category]];
            GameCanvas.upgradeValues[category][0] = SoundManager.readUnsignedShort();
            int option = 1;
            while (option < GameCanvas.upgradeCounts[category]) {
                int packed = SoundManager.readUnsignedShort();
                // The packed word splits into a 12-bit value and four sign bits. For example,
                // statBits 0x0312 with signBits 0100 gives stats 2, 1, -3, 0.
                GameCanvas.upgradeValues[category][option] = packed & 0xFFF;
                GameCanvas.cellTable[category][option] = SoundManager.readInt();
                // the top four bits mark which of the four stats are negative
                int signBits = packed >> 12;
                int statBits = SoundManager.readUnsignedShort();
                int stat = 0;
                while (stat < 4) {
                    GameCanvas.upgradeStats[category][option][stat] = (byte)(statBits >> stat * 4 & 0xF);
                    if ((signBits >> stat & 1) != 0) {
                        GameCanvas.upgradeStats[category][option][stat] = (byte)(-GameCanvas.upgradeStats[category][option][stat]);
                    }
                    ++stat;
                }
                ++option;
            }
            ++category;
        }
        SoundManager.close2();
    }

    /**
     * After this, computeStats, computeMaxStats, purchase and the price checks fail until loadData
     * runs again.
     */
    private static void clearData() {
        GameCanvas.statScales = null;
        GameCanvas.partBaseValues = null;
        GameCanvas.upgradeCounts = null;
        GameCanvas.upgradeValues = null;
        GameCanvas.cellTable = null;
        GameCanvas.upgradeStats = null;
    }

    /**
     * Picks frame 35 when column 3 is from 30 to 49, and 36 when it is 50 or more but not 999;
     * anything else, including 999, gets 34. For example, 45 gives 35 and 999 gives 34.
     */
    private static int getUnitFrame(int n) {
        if (bonusTable[n][3] >= 30 && bonusTable[n][3] != 999) {
            int unitFrame;
            if (bonusTable[n][3] < 50) {
                unitFrame = 35;
            } else {
                unitFrame = 36;
            }
            return unitFrame;
        }
        int unitFrame = 34;
        return unitFrame;
    }

    /**
     * Sums each stat's delta over the option chosen in each of the five categories, then converts
     * the sum to 12-bit fixed point as sum times scale times 4096 over 10000. For example, a sum
     * of 5 with scale 200 gives 4096000 / 10000 = 409, roughly 0.1. Every index must be a valid
     * option for its category.
     */
    private static void computeStats(int[] stats, byte[] indices) {
        int i1 = 0;
        while (i1 < 4) {
            stats[i1] = 0;
            ++i1;
        }
        int track = 0;
        while (track < 5) {
            i1 = 0;
            while (i1 < 4) {
                int value = stats[i1] + GameCanvas.upgradeStats[track][indices[track]][i1];
                stats[i1] = value;
                ++i1;
            }
            ++track;
        }
        i1 = 0;
        while (i1 < 4) {
            // The multiply binds tighter than the shift, so this is (stat times scale) shifted
            // left by 12.
            int computed = stats[i1] * GameCanvas.statScales[i1] << 12;
            stats[i1] = computed / 10000;
            ++i1;
        }
    }

    /**
     * Same scaling as computeStats, but each category contributes its highest delta. Because best
     * starts at 0, a category whose options are all negative adds nothing.
     */
    private static void computeMaxStats(int[] stats) {
        for (int i1 = 0; i1 < 4; i1++) {
            stats[i1] = 0;
        }
        for (int i1 = 0; i1 < 4; i1++) {
            for (int track = 0; track < 5; track++) {
                int best = 0;
                for (int idx = 0; idx < GameCanvas.upgradeCounts[track]; idx++) {
                    best = Math.max(best, GameCanvas.upgradeStats[track][idx][i1]);
                }
                stats[i1] += best;
            }
        }
        for (int i1 = 0; i1 < 4; i1++) {
            int computed = stats[i1] * GameCanvas.statScales[i1] << 12;
            stats[i1] = computed / 10000;
        }
    }

    /**
     * Returns value times (1 + bonus/4096), with the bonus negated for stats 1 and 2. With value
     * 1000 and bonus 409 this gives 1000 + 99 = 1099 for stat 0. For stat 1 the arithmetic shift
     * of -409000 rounds down to -100, giving 900.
     */
    private static int applyBonus(int value, int stat, int[] stats) {
        int bonus = stats[stat];
        if (stat == 1 || stat == 2) {
            bonus = -bonus;
        }
        return value + (value * bonus >> 12);
    }

    /**
     * Restores the parts from savedParts, then writes currentValue, truncated to a byte, into the
     * save slot chosen by cursorPos[2] before syncing.
     */
    private static void saveState() {
        for (int n = 0; n < 5; n++) {
            selectedParts[n] = savedParts[n];
        }

        GameCanvas.saveData[cursorPos[2]] = (byte) currentValue;
        syncSaveData(true);
    }

    private static void restoreState2() {
        for (int n = 0; n < 5; n++) {
            savedParts[n] = selectedParts[n];
        }
    }

    private static boolean isFlagSet(int index, int bit) {
        if ((bitFlags[index] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Deducts without checking the balance, so callers must check canAfford first or totalScore
     * can go negative.
     */
    private static void purchase(int slot, int level) {
        GameCanvas.setFlag(slot, level);
        GameCanvas.totalScore -= cellTable[slot][level];
    }

    private static void setFlag(int index, int bit) {
        byte[] flags = GameCanvas.bitFlags;
        int id = index;
        flags[id] = (byte)(flags[id] | 1 << bit);
    }

    private static boolean canAfford(int slot, int level) {
        // Price 1 is excluded because those options are unlocked through isFreeUnlock rather than
        // bought.
        if (cellTable[slot][level] <= GameCanvas.totalScore && GameCanvas.cellTable[slot][level] != 1) {
            return true;
        }
        return false;
    }

    private static boolean isFreeUnlock(int index, int bit) {
        if (cellTable[index][bit] == 1 && !GameCanvas.isFlagSet(index, bit)) {
            return true;
        }
        return false;
    }

    /**
     * Each call compounds on the racer's current values, so applying it twice applies the bonuses
     * twice. Gear targets use stat 0, while power and drag use the inverted stats 2 and 1.
     */
    private static void applyToStats(Racer racer, int[] stats) {
        for (int i1 = 0; i1 < 5; ++i1) {
            racer.gearTargets[i1] = GameCanvas.applyBonus(racer.gearTargets[i1], 0, stats);
        }
        racer.power = GameCanvas.applyBonus(racer.power, 2, stats);
        racer.drag = GameCanvas.applyBonus(racer.drag, 1, stats);
    }

    /**
     * Pre-renders steps copies of a frame, optionally with an overlay frame, at sizes from 1/steps
     * up to full size. It draws onto bufferGraphics over a magenta fill, reads the result back as
     * 4444 pixels, and resamples each step from that image by nearest neighbour.
     */
    private static void renderFrameImage(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, int steps) {
        int overlayX = 0;
        int overlayY = 0;
        int[] bounds = new int[4];
        GameCanvas.sprites[spriteIndex].getBounds(bounds, frame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - minX;
        int height = bounds[3] - minY;
        // The overlay is placed relative to the main frame's top-left corner, and the working
        // rectangle grows to the union of both bounds.
        if (overlayIndex >= 0) {
            GameCanvas.sprites[overlayIndex].getBounds(bounds, overlayFrame, 0, 0, 0);
            overlayX = minX;
            overlayY = minY;
            bounds[0] = bounds[0] + overlayX;
            bounds[2] = bounds[2] + overlayX;
            bounds[1] = bounds[1] + overlayY;
            bounds[3] = bounds[3] + overlayY;
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) {
                width = bounds[2] - minX;
            }
            if (bounds[3] > minY + height) {
                height = bounds[3] - minY;
            }
        }
        short[] source = new short[width * height];
        GameCanvas.bufferGraphics.setColor(16711935);
        // The clip limits the fill to width by height, so only the captured area is reset.
        GameCanvas.bufferGraphics.setClip(0, 0, width, height);
        GameCanvas.bufferGraphics.fillRect(0, 0, 100, 100);
        try {
            if (overlayIndex >= 0) {
                GameCanvas.sprites[overlayIndex].drawFrame(GameCanvas.bufferGraphics, overlayFrame, -minX + overlayX, -minY + overlayY, 0);
            }
            GameCanvas.sprites[spriteIndex].drawFrame(GameCanvas.bufferGraphics, frame, -minX, -minY, 0);
            GameCanvas.directGraphics.getPixels(source, 0, width, 0, 0, width, height, 4444);
        }
        catch (Exception exception) {
            // ignore
        }
        short[] scaled = new short[width * height];
        byte[] offsets = new byte[steps << 1];
        short[][] frames = new short[steps][];
        int step = 0;
        while (step < steps) {
            short[] scaledFrame;
            // With steps 4 the scales are 1024, 2048, 3072 and 4096, so a 40-pixel-wide frame
            // becomes 10, 20, 30 and 40 pixels wide.
            int scale = (step + 1 << 12) / steps;
            int scaledW = width * scale >> 12;
            int scaledH = height * scale >> 12;
            // Each step is kept at least one pixel in each dimension so very small steps still
            // produce a frame.
            if (scaledW < 1) {
                scaledW = 1;
            }
            if (scaledH < 1) {
                scaledH = 1;
            }
            // Stored as bytes, so scaled offsets must lie between -128 and 127.
            offsets[step << 1] = (byte)(bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte)(bounds[1] * scale >> 12);
            int row = 0;
            while (row < scaledH) {
                int col = 0;
                while (col < scaledW) {
                    // Samples outward from the centre. For width 40 at scale 2048 (scaledW 20),
                    // column 0 maps to -20 + 20 = 0 and column 19 to 18 + 20 = 38.
                    int srcX = (col - (scaledW >> 1) << 12) / scale + (width >> 1);
                    int srcY = (row - (scaledH >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    short pixel = source[srcX + srcY * width];
                    // the magenta background becomes fully transparent
                    if ((pixel & 0xFFF) == 3855) {
                        pixel = 3855;
                    }
                    scaled[col + row * scaledW] = pixel;
                    ++col;
                }
                ++row;
            }
            // scaled is reused across steps, so each step is copied into its own exact-size array.
            frames[step] = scaledFrame = new short[scaledW * scaledH];
            System.arraycopy(scaled, 0, scaledFrame, 0, scaledW * scaledH);
            GameCanvas.frameSlots[slot][step] = scaledW;
            GameCanvas.frameHeights[slot][step] = scaledH;
            ++step;
        }
        GameCanvas.frameOffsets[slot] = offsets;
        GameCanvas.frameData[slot] = frames;
    }

    /**
     * Chooses a step as (frameCount times scale - 1) >> 12 after clamping scale to 4096. With 4
     * steps, scale 2048 gives frame 1 and 4096 gives frame 3. A scale of 0 yields -1, so scale
     * must be at least 1. Returns the step drawn.
     */
    static int drawSprite(int slot, int scale, int x, int y, int paletteIndex) {
        int frameCount = GameCanvas.frameData[slot].length;
        if (scale > 4096) {
            scale = 4096;
        }
        int frame = frameCount * scale - 1 >> 12;
        int offsetIndex = frame << 1;
        int drawX = x + GameCanvas.frameOffsets[slot][offsetIndex];
        int drawY = y + GameCanvas.frameOffsets[slot][offsetIndex + 1];
        short[] pixels = GameCanvas.frameData[slot][frame];
        try {
            // The Sprite.palette entry is passed in the manipulation position of
            // DirectGraphics.drawPixels. Drawing errors are swallowed, but the frame index is
            // still returned.
            DirectUtils.getDirectGraphics(GameCanvas.graphics).drawPixels(pixels, true, 0, GameCanvas.frameSlots[slot][frame], drawX, drawY, GameCanvas.frameSlots[slot][frame], GameCanvas.frameHeights[slot][frame], Sprite.palette[paletteIndex], 4444);
        }
        catch (Exception exception) {
            // ignore
        }
        return frame;
    }

    private static void clearCache() {
        GameCanvas.indexMaps = null;
        GameCanvas.cacheRows = null;
        GameCanvas.paletteSlots = null;
        GameCanvas.spritePaletteSlots = null;
        activeBlob = 0;
    }

    /**
     * Composites every part of one frame into a width by height map of palette indices. flag
     * selects actorSprites instead of sprites. It then registers palette rows for all frames
     * (array null) or only the listed ones, and records the frame's size and corner in
     * frameOffsets.
     */
    private static void buildIndexMap(int index, int partIndex, int part, int[] array, boolean flag) {
        Sprite sprite;
        if (flag) {
            sprite = GameCanvas.actorSprites[partIndex];
        } else {
            sprite = GameCanvas.sprites[partIndex];
        }

        // decode the frame's parts into one map of palette indices
        int[] bounds = new int[4];
        sprite.getBounds(bounds, part, 0, 0, 0);
        int minx = bounds[0];
        int miny = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int[] indexMap = new int[width * height];
        int partCount = sprite.partCounts[part];

        // Each part record is four shorts: image index, x, y and transform, where bit 0 flips
        // horizontally and bit 1 vertically.
        int ptr = sprite.partIndex[part] << 2;
        for (int i1 = 0; i1 < partCount; i1++) {
            short pixelIndex = sprite.partData[ptr++];
            int x = sprite.partData[ptr++] - minx;
            int y = sprite.partData[ptr++] - miny;
            short transform = sprite.partData[ptr++];
            int w = sprite.partW[pixelIndex];
            int h = sprite.partH[pixelIndex];
            boolean flipVertically = (transform & 2) != 0;
            boolean flipHorizontally = (transform & 1) != 0;

            if (sprite.cache != null) {
                sprite.cachePart(pixelIndex, 0);
            }

            // ii restarts at 0 for every part, so each part's pixels are read from the start of
            // pixelBuffer.
            int ii = 0;
            // A vertical flip walks the destination rows bottom-up while the source is still read
            // in order.
            int sy = flipVertically ? (h - 1) : 0;
            int ey = flipVertically ? -1 : h;
            int sign = flipVertically ? -1 : 1;
            while (sy != ey) {
                int dst = (y + sy) * width + x;
                int x1;
                if (flipHorizontally) {
                    // A horizontal flip jumps to the row's last pixel and reads backwards. With w
                    // = 3, ii goes to 2, reads 2, 1, 0, then steps to 3 for the next row.
                    ii += w - 1;
                    x1 = 0;
                    while (x1 < w) {
                        // A pixel whose colour in frame 0's row equals that row's first colour is
                        // treated as transparent and leaves the earlier part's index in place.
                        if (sprite.rows[0][pixelBuffer[ii - x1]] != sprite.rows[0][0]) {
                            indexMap[dst] = pixelBuffer[ii - x1];
                        }
                        x1++;
                        dst++;
                    }
                    ii++;
                } else {
                    x1 = w;
                    while (true) {
                        if (x1-- <= 0) break;
                        if (sprite.rows[0][pixelBuffer[ii]] != sprite.rows[0][0]) {
                            indexMap[dst] = pixelBuffer[ii];
                        }
                        ii++;
                        dst++;
                    }
                }
                sy += sign;
            }
        }

        // Indices are narrowed to bytes; readers mask them with 255.
        GameCanvas.indexMaps[index] = new byte[indexMap.length];
        for (int i1 = 0; i1 < indexMap.length; i1++) {
            GameCanvas.indexMaps[index][i1] = (byte) indexMap[i1];
        }
        if (array == null) {
            for (int i1 = 0; i1 < sprite.frameCount; i1++) {
                GameCanvas.cacheRow(index, partIndex, i1, flag);
            }
        } else {
            for (int i1 = 0; i1 < array.length; i1++) {
                GameCanvas.cacheRow(index, partIndex, array[i1], flag);
            }
        }
        GameCanvas.frameOffsets[index] = new byte[4];
        GameCanvas.frameOffsets[index][0] = (byte) width;
        GameCanvas.frameOffsets[index][1] = (byte) height;
        GameCanvas.frameOffsets[index][2] = (byte) minx;
        GameCanvas.frameOffsets[index][3] = (byte) miny;
    }

    /**
     * Makes paletteSlots[index][part] name a cacheRows slot holding a copy of the sprite's palette
     * row for that frame. A row is copied only once per sprite, and later maps of the same sprite
     * reuse its slot.
     */
    private static void cacheRow(int index, int partIndex, int part, boolean flag) {
        Sprite sprite;
        if (flag) {
            sprite = GameCanvas.actorSprites[partIndex];
        } else {
            sprite = GameCanvas.sprites[partIndex];
        }
        boolean flag2 = !flag && GameCanvas.spritePaletteSlots[partIndex] == null
                || flag && GameCanvas.actorPaletteSlots[partIndex] == null;

        // On the first visit for a sprite, this allocates its lookup with every frame set to -1
        // and a fresh paletteSlots row for this map.
        if (flag2) {
            if (flag) {
                GameCanvas.actorPaletteSlots[partIndex] = new byte[sprite.frameCount];
            } else {
                GameCanvas.spritePaletteSlots[partIndex] = new byte[sprite.frameCount];
            }
            GameCanvas.paletteSlots[index] = new byte[sprite.frameCount];
            int i1 = 0;
            while (i1 < sprite.frameCount) {
                if (flag) {
                    GameCanvas.actorPaletteSlots[partIndex][i1] = -1;
                } else {
                    GameCanvas.spritePaletteSlots[partIndex][i1] = -1;
                }
                i1++;
            }
        }
        // True when the row is not yet copied: it checks the sprite lookup for sprites and the
        // actor lookup for actors.
        if ((flag || GameCanvas.spritePaletteSlots[partIndex][part] == -1)
                && (!flag || GameCanvas.actorPaletteSlots[partIndex][part] == -1)) {
            GameCanvas.cacheRows[GameCanvas.activeBlob] =
                    new int[sprite.rows[part].length];

            System.arraycopy(sprite.rows[part], 0,
                    GameCanvas.cacheRows[GameCanvas.activeBlob], 0, sprite.rows[part].length);

            if (flag) {
                GameCanvas.actorPaletteSlots[partIndex][part] = GameCanvas.activeBlob;
            } else {
                GameCanvas.spritePaletteSlots[partIndex][part] = GameCanvas.activeBlob;
            }
            GameCanvas.paletteSlots[index][part] =
                    flag ? GameCanvas.actorPaletteSlots[partIndex][part] : GameCanvas.spritePaletteSlots[partIndex][part];

            activeBlob++;
            return;
        }
        // This path reuses an existing slot and only allocates this map's row if it is missing.
        if (GameCanvas.paletteSlots[index] == null) {
            GameCanvas.paletteSlots[index] = new byte[sprite.frameCount];
        }
        GameCanvas.paletteSlots[index][part] =
                flag ? GameCanvas.actorPaletteSlots[partIndex][part] : GameCanvas.spritePaletteSlots[partIndex][part];
    }

    /**
     * Draws an index map (or rawPixels for index 39) scaled by part in 12-bit fixed point, using
     * frame flipY's palette. y is the bottom edge and flipX bit 0 mirrors horizontally. Output is
     * clipped to a 176 by 208 area; spans of 14000 pixels or more are skipped.
     */
    private static void drawColumns(int index, int part, int x, int y, int flipX, int flipY) {
        int[] palette = null;
        byte[] indexMap = null;
        int[] intBuf = null;
        if (index != 39) {
            palette = GameCanvas.cacheRows[GameCanvas.paletteSlots[index][flipY]];
            indexMap = GameCanvas.indexMaps[index];
        } else {
            intBuf = GameCanvas.rawPixels[index];
        }
        int origW = GameCanvas.frameOffsets[index][0] & 255;
        int origH = GameCanvas.frameOffsets[index][1] & 255;
        byte offsetX = GameCanvas.frameOffsets[index][2];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // For example, origW 40 with part 2048 gives scaleX 20; a zero size in either direction
        // draws nothing.
        int scaleX = origW * part >> 12;
        int scaleY = origH * part >> 12;
        if (scaleX == 0 || scaleY == 0) {
            return;
        }
        int offsetXP = offsetX * part >> 12;
        int bufPos = 0;
        int bufStep = 1;
        int drawX = 0;
        if ((flipX & 1) == 0) {
            if (x + scaleX + offsetXP > 176) {
                right = x + scaleX + offsetXP - 176;
            }
            if (x + offsetXP < 0) {
                left = -(x + offsetXP);
                x = -offsetXP;
            }
            bufPos = 0;
            bufStep = 1;
            drawX = x + offsetXP;
        } else {
            if (x - offsetXP > 176) {
                left = x - offsetXP - 176;
            }
            if (x - scaleX - offsetXP < 0) {
                right = -(x - scaleX - offsetXP);
                x += right;
            }
            bufPos = scaleX - 1 - left - right;
            bufStep = -1;
            drawX = x - (scaleX + offsetXP);
        }
        int bufRow = 0;
        int bufRowStep = 1;
        int drawY = 0;
        if ((flipX & 2) == 0) {
            if (y > 208) {
                bottom = y - 208;
            }
            if (y - scaleY < 0) {
                top = -(y - scaleY);
                y = scaleY;
            }
            bufRow = 0;
            bufRowStep = 1;
            drawY = y - scaleY;
        } else {
            bufRow = scaleY - 1;
            bufRowStep = -1;
            drawY = y - scaleY;
        }
        if ((scaleX - left - right) * (scaleY - top - bottom) >= 14000) {
            return;
        }
        if (scaleX - left - right <= 0 || scaleY - top - bottom <= 0) {
            return;
        }
        int texStartX = bufPos;
        int texStartY = bufRow;
        // Texels per screen pixel in 12-bit fixed point. Rows use the same step, which matches
        // because both sizes scale by the same factor.
        int texStepX = (origW << 12) / scaleX;
        int affXStep = texStepX;
        int affX = left * affXStep;
        int affYStep = texStepX;
        int affY = top * affYStep;

        // A mirrored draw starts at the right end of the first output row and walks left.
        bufRow = texStartX + texStartY * (scaleX - left - right);
        int stride = bufRowStep * (scaleX - left - right);

        int skip = 0;
        int i1 = top;
        while (i1 < scaleY - bottom) {
            int curY = (affY >> 12);
            int curX = affX;
            int u = curY * origW;
            int u0 = bufRow;
            // Rows sampling past the bottom of the source are counted and trimmed from the drawn
            // height.
            if (curY < 0 || curY >= origH) {
                if (curY >= 0) {
                    ++skip;
                }
            } else {
                int col = left;
                while (col < scaleX - right) {
                    int srcX = curX >> 12;
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= origW) {
                        srcX = origW - 1;
                    }

                    if (index != 39) {
                        GameCanvas.pixelBuffer[bufRow] = palette[indexMap[srcX + u] & 255];
                    } else {
                        GameCanvas.pixelBuffer[bufRow] = intBuf[srcX + u];
                    }
                    bufRow += bufStep;
                    curX += texStepX;
                    ++col;
                }
            }
            bufRow = u0 + stride;
            affY += affYStep;
            ++i1;
        }
        GameCanvas.drawPixels2(GameCanvas.graphics, GameCanvas.pixelBuffer, 0, scaleX - left - right, drawX, drawY, scaleX - left - right, scaleY - top - bottom - skip, true);
    }

    /**
     * Maps a texture onto a trapezoid whose top edge runs topLeft to topRight at row top and
     * bottom edge bottomLeft to bottomRight at row bottom. Both edges and the texture row are
     * stepped per scanline in 12-bit fixed point. flip bit 0 mirrors horizontally and bit 1
     * vertically; row selects the palette frame.
     */
    private static void drawWarped(int index, int bottomLeft, int bottom, int topLeft, int top, int topRight, int bottomRight, int flip, int row) {
        int[] rowAtlas = null;
        byte[] indexMap = null;
        int[] proceduralAtlas = null;

        int texW, texH;
        if (index < 0) {
            // negative indices select one of the built-in textures
            proceduralAtlas = GameCanvas.textureAtlas[-(index % 10 + 1)][-(index / 10 + 1)];
            texW = 64;
            texH = 16;
        } else {
            rowAtlas = GameCanvas.cacheRows[GameCanvas.paletteSlots[index][row]];
            indexMap = GameCanvas.indexMaps[index];
            texW = GameCanvas.frameOffsets[index][0] & 255;
            texH = GameCanvas.frameOffsets[index][1] & 255;
        }
        if (bottom - top == 0) {
            return;
        }
        // rows that fall outside the screen
        int topmost = 0;
        if (top < 0) {
            topmost = -top;
        }
        if (bottom >= 208) {
            topmost += bottom - 208 + 1;
        }

        // The buffer spans the shape's full horizontal extent, clamped to 0 through 176.
        int startX = Math.min(bottomLeft, topLeft) < 0 ? 0 : Math.min(bottomLeft, topLeft);
        int endX = Math.max(topRight, bottomRight) > 176 ? 176 : Math.max(topRight, bottomRight);
        int drawWidth = endX - startX;
        int totalHeight0 = bottom - top;
        int visibleHeight = totalHeight0 - topmost;
        if (visibleHeight * drawWidth >= 14000 || drawWidth <= 0 || totalHeight0 <= 0) {
            return;
        }
        // Clearing first leaves 0 wherever a scanline does not cover the buffer.
        for (int i1 = 0; i1 < visibleHeight * drawWidth; i1++) {
            GameCanvas.pixelBuffer[i1] = 0;
        }

        int leftEdge = topLeft << 12;
        int rightEdge = topRight << 12;
        int leftStep = (bottomLeft - topLeft << 12) / totalHeight0;
        int rightStep = (bottomRight - topRight << 12) / totalHeight0;

        // The texture row advances texH/height per scanline. A vertical flip starts at the last
        // row and steps backwards.
        int minStep = (texH << 12) / totalHeight0;
        int invMinStep = 0;
        int tv = 0;  // texture row
        if ((flip & 2) != 0) {
            tv = texH - 1;
            invMinStep = (texH - 1) << 12;
            minStep = -minStep;
        }
        // Rows above the screen are skipped by advancing both edges and the texture row by the
        // hidden count. For example, top = -4 adds 4 steps to each.
        if (top < 0) {
            leftEdge -= leftStep * top;
            rightEdge -= rightStep * top;

            invMinStep -= minStep * top;
            tv = invMinStep >> 12;
            totalHeight0 += top;
            top = 0;
        }
        if (bottom >= 208) {
            totalHeight0 -= bottom - 208 + 1;
            bottom = 207;
        }

        int dstOffset = 0;
        for (int i1 = top; i1 < bottom; i1++) {
            // A span narrower than one pixel ends the whole draw, not just this scanline.
            if ((rightEdge - leftEdge) >> 12 == 0) {
                break;
            }

            int texXStepFixed = (texW << 12) / ((rightEdge - leftEdge) >> 12);

            if (tv >= texH) {
                tv = texH - 1;
            }
            if (tv < 0) {
                tv = 0;
            }

            int srcXFixed;
            int texXStart;
            // A span starting right of column 0 is offset into its row. One clipped at 0 begins
            // sampling partway into the texture, at step times the hidden width.
            if ((leftEdge >> 12) > 0) {
                dstOffset = (leftEdge >> 12) - startX + (i1 - top) * drawWidth;
                srcXFixed = 0;
                texXStart = leftEdge;

                // mirror horizontally
                if ((flip & 1) != 0) {
                    srcXFixed = texW << 12;
                    texXStart = leftEdge;
                    texXStepFixed = -texXStepFixed;
                }
            } else {
                dstOffset = (i1 - top) * drawWidth;
                srcXFixed = texXStepFixed * (-leftEdge) >> 12;
                texXStart = 0;
                if ((flip & 1) != 0) {
                    srcXFixed = (texW << 12) - (texXStepFixed * (-leftEdge) >> 12);
                    texXStart = 0;
                    texXStepFixed = -texXStepFixed;
                }
            }

            // j tracks the screen column so the span stops at its right edge or at column 176.
            int j = texXStart >> 12;
            do {
                // stop at the right edge of the span or the screen
                if (j < (rightEdge >> 12) && j < 176) {
                    if ((srcXFixed >> 12) >= texW) {
                        srcXFixed = (texW - 1) << 12;
                    }
                    if ((srcXFixed >> 12) < 0) {
                        srcXFixed = 0;
                    }

                    if (index >= 0) {
                        GameCanvas.pixelBuffer[dstOffset] = rowAtlas[indexMap[(srcXFixed >> 12) + tv * texW] & 255];
                    } else {
                        GameCanvas.pixelBuffer[dstOffset] = proceduralAtlas[(srcXFixed >> 12) + tv * texW];
                    }
                } else {
                    break;
                }

                dstOffset++;
                j++;
                srcXFixed += texXStepFixed;
            } while (true);
            leftEdge += leftStep;
            rightEdge += rightStep;
            invMinStep += minStep;
            tv = invMinStep >> 12;
        }
        if (bottom - top <= 0) {
            return;
        }
        // Draws only the rows that survived clipping, using the shape's clamped width as both
        // stride and width.
        GameCanvas.drawPixels2(GameCanvas.graphics, GameCanvas.pixelBuffer, 0, drawWidth, startX, top, drawWidth, totalHeight0, true);
    }
}
