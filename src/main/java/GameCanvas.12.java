/*
 * Runs the game's shared logic as static state on one canvas. A scoring state machine keyed on
 * heldKey (0 idle, 1 scoring, 2 or 3 cooling down after a landing or a crash) is entered by
 * startPlay, fed by setSelection and addScore, advanced by tickTimer and painted by drawHud. When
 * tickTimer's cooldown ends, it banks bonusA into bonusB and calls reversePhase, which closes the
 * meter that beginPhase opened and updateMeter animates. scheduleTimes and addToSlots turn
 * opponents' progress into finish times and board points, and computeRanks ranks them. The
 * remaining helpers spawn particles, ease values, and read and write ARGB pixels through the Nokia
 * DirectGraphics API.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static final int[][]  bonusTable;
    /**
     * Rows hold item indexes in columns 2 to 4; checkRow and getCurrentValue read them as indexes
     * into collected and by board position.
     */
    static final int[][]  colorTable;
    static int[]          values;
    static Graphics       graphics;
    static long           startTime;
    static boolean        needRedraw;
    static int            counter;
    static long           raceTime;
    static long           timeStamp;
    static long           elapsed;
    static long[]         timers;
    static int            countdownMs;
    static String         label;
    static int            menuType;
    static byte[]         raceConfig;
    static int            mode;
    static boolean        finished2;
    static boolean        battleStarted;
    static int            scoreSlot;
    static boolean        optionFlag;
    static int            scoreRound;
    static int            cursorRow;
    static int            cursorCol;
    static int            spawnCount;
    static int[]          offsets;
    static byte[]         byteData;
    static int[][]        valueGrid;
    static int[][]        cellTable;
    static byte[][][]     frameData;
    static int[]          slotValues;
    static boolean        allowAllItems;
    static byte[]         bitFlags;
    /**
     * Index 0 holds the level, index 1 a position within the colorTable row, and indexes 5 to 12
     * hold points for eight slots, with the player in slot 5.
     */
    static byte[]         boardState;
    static byte[]         collected;
    static boolean        altScale;
    static int[]          sourceWidths;
    static int[]          sourceHeights;
    static int[]          pixelBuffer;
    static Sprite[]       fonts;
    static int            racersLeft;
    /**
     * Parallel to pendingEvents: entry i is the time at which the racer index in pendingEvents[i]
     * is scheduled.
     */
    static long[]         eventTimes;
    static int[]          pendingEvents;
    static int            eventIndex;
    static boolean        fastMode;
    static int            segmentCount2;
    static int[]          segmentTypes;
    static int            itemCount;
    static short[]        spriteCounts;
    static short[][][]    spriteData;
    static Racer          player;
    static Racer[]        racers;
    static int            playerPlace;
    static int[][]        randomPoints;
    static int            frameCounter;
    static int            meterValue;
    static int            meterDirection;
    static int            scheduleCounter;
    static int            meterHeight;
    static boolean        meterShown;
    static boolean        meterOpen;
    public static boolean exitFlag;
    static final int[]    lightColors;
    static final int[]    heavyColors;
    static int[]          particleX;
    static int[]          particleDepth;
    static byte[]         particleColor;
    static byte[]         particleDrift;
    static byte[]         particleSpeed;
    static int            seedOffset;
    static int            level;
    static int            groupCount;
    static long           stateTicks;
    static int            selection;
    static int            lastSelection;
    static int            pendingSelection;
    static int            comboCount2;
    static int            bonusTimer2;
    static int            pendingScore;
    static int            bonusDecay;
    static int            roundScore2;
    static int            bonusA;
    static int            bonusB;
    static int            streak;
    static int            multiplier;
    /**
     * Scoring state: 0 idle, 1 scoring while airborne or tricking, 2 landed, 3 crashed; tickTimer
     * moves between them.
     */
    static int            heldKey;
    static boolean        nearZone;
    static boolean        zoneShown;
    static boolean        labelDirty;
    static int            shownSelection;
    static int            shownRank;
    static int            shownScore;
    static int            shownRound;
    static int            pauseTicks;
    static int            cooldown;
    static int            bonusIndex;
    static int            lastSubmarker;
    static int            bonusFade;
    static int            bonusDir;

    /**
     * The image must be mutable, because MIDP getGraphics throws on immutable images; pixels
     * arrive as 32-bit ARGB rows of scanlength ints.
     */
    private static void readPixels(Image image, int[] pixels, int offset, int scanlength, int x, int y, int width, int height) {
        Graphics g = image.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.getPixels(pixels, offset, scanlength, x, y, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    private static void drawPixels2(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // The 0 passed for manipulation draws the block untransformed.
        dg.drawPixels(pixels, processAlpha, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    /**
     * For each of the first spriteCounts[i] entries of spriteData[i], m[0] selects the rule. Types
     * 6 and 7 copy m[3] into m[2] when m[1] is positive, otherwise m[4], and set m[5] to 1 unless
     * m[6] is 0 or 2. Type 8 zeroes m[2] and derives m[3] from m[4] in the same way. Every other
     * type is left unchanged.
     */
    private static void updateSpriteFlags() {
        int t;
        int i;

        for (t = spriteData.length, i = 0; i < t; i++) {
            for (int j = 0; j < spriteCounts[i]; j++) {
                short[] m;

                if ((m = spriteData[i][j])[0] != 6 && m[0] != 7) {
                    if (m[0] == 8) {
                        m[2] = 0;
                        if (m[4] != 2 && m[4] != 0) {
                            m[3] = 1;
                        } else {
                            m[3] = 0;
                        }
                    }
                } else {
                    if (m[1] > 0) {
                        m[2] = m[3];
                    } else {
                        m[2] = m[4];
                    }
                    if (m[6] != 2 && m[6] != 0) {
                        m[5] = 1;
                    } else {
                        m[5] = 0;
                    }
                }
            }
        }
    }

    private static void scheduleTimes() {
        int[] order = new int[itemCount];

        for (int i = 0; i < itemCount; i++) {
            order[i] = i;
        }
        // sort racer indices by descending progress (XOR swap)
        for (int i = 0; i < itemCount - 1; i++) {
            for (int k = i + 1; k < itemCount; k++) {
                if (racers[order[i]].progress < racers[order[k]].progress) {
                    order[k] ^= order[i];
                    order[i] ^= order[k];
                    order[k] ^= order[i];
                }
            }
        }
        long t = raceTime;

        // Times accumulate, so each racer in the sorted order finishes a random step of
        // randomRange(500, 1000) after the previous one. Slots below eventIndex get a new racer
        // index but keep their earlier time.
        for (int i = 0; i < itemCount; i++) {
            t += SoundManager.randomRange(500, 1000);
            pendingEvents[i] = order[i];
            if (i >= eventIndex) {
                eventTimes[i] = t;
            }
        }
        long gap = 100L;

        // Already scheduled slots are pulled back by growing gaps: eventIndex-1 by 100,
        // eventIndex-2 by 200, and so on.
        for (int i = eventIndex - 1; i >= 0; i--) {
            eventTimes[i] -= gap;
            gap += 100L;
        }
        // events ahead of the player must lie in the past, the rest in the future
        for (int i = 0; i < eventTimes.length; i++) {
            if (i < playerPlace && eventTimes[i] > raceTime) {
                for (int k = i; k >= 0; k--) {
                    eventTimes[k] -= eventTimes[i] - raceTime + 100L;
                }
            } else if (i >= playerPlace && eventTimes[i] <= raceTime) {
                for (int k = i; k < eventTimes.length; k++) {
                    eventTimes[k] += raceTime - eventTimes[i] + 100L;
                }
            }
        }
        // Spreads slots after the player that are not strictly later than their predecessor,
        // adding 100, then 200, and so on. For example, 6000, 6000, 6200 becomes 6000, 6100, 6400.
        if (playerPlace < 7) {
            gap = 100L;
            long prev = eventTimes[playerPlace];

            for (int i = playerPlace + 1; i < eventTimes.length; i++) {
                if (eventTimes[i] >= prev) {
                    eventTimes[i] += gap;
                    gap += 100L;
                }
                prev = eventTimes[i];
            }
        }
    }

    private static void countUnfinished() {
        int i;

        racersLeft = 0;
        for (i = 0; i < itemCount; i++) {
            if (!racers[i].finished) {
                racersLeft++;
            }
        }
    }

    private static void beginPhase() {
        meterDirection = 1;
        // startPlay sets heldKey to 1 before calling this, so the meter starts hidden on that
        // path.
        meterShown = heldKey <= 0;
        meterOpen = false;
    }

    private static void reversePhase() {
        meterDirection = -1;
        meterOpen = false;
    }

    /**
     * Direction 0 means idle. The meter rises toward 3276, where it clamps and opens, or falls
     * below -327, where it hides and raises exitFlag.
     */
    private static void updateMeter(int amount) {
        if (meterDirection == 0) {
            return;
        }

        if (meterDirection == 1 && meterValue >= 3276) {
            scheduleCounter = 22;
            meterHeight = 46;
            meterValue = 3276;
            meterDirection = 0;
            meterOpen = true;
            return;
        }
        if (meterDirection == -1 && meterValue < -327) {
            meterDirection = 0;
            scheduleCounter = 0;
            meterHeight = 0;
            meterShown = false;
            exitFlag = true;
            return;
        }
        // Derived from the value before this call's increment, so the display lags one step. For
        // example, meterValue 1638 gives scheduleCounter 11 and meterHeight 23.
        scheduleCounter = meterValue * 22 / 3276;
        meterHeight = meterValue * 46 / 3276;
        if (meterHeight < 0) {
            meterHeight = 0;
        }
        if (scheduleCounter < 0) {
            scheduleCounter = 0;
        }
        if (fastMode) {
            // In fast mode an amount of 100 moves the meter by 300 per call.
            amount *= 3;
        }
        meterValue += amount * meterDirection;
    }

    /**
     * Levels 1 and 2 fill slot idx with different spreads, depths and palettes; any other level
     * leaves the slot unchanged.
     */
    private static void spawnParticle(int idx) {
        if (level == 1) {
            particleX[idx] = SoundManager.randomRange(-400, 400);
            particleDepth[idx] = SoundManager.randomRange(200, 1000);
            particleDrift[idx] = 0;
            // Redraws until the drift is nonzero, so every particle moves sideways.
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) SoundManager.randomRange(-2, 2);
            }
            particleSpeed[idx] = (byte) SoundManager.randomRange(1, 4);
            particleColor[idx] = (byte) SoundManager.randomRange(0, lightColors.length - 1);
        } else if (level == 2) {
            particleX[idx] = SoundManager.randomRange(-800, 800);
            particleDepth[idx] = SoundManager.randomRange(700, 1400);
            particleDrift[idx] = 0;
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) SoundManager.randomRange(-3, -1);
            }
            particleSpeed[idx] = (byte) SoundManager.randomRange(20, 25);
            particleColor[idx] = (byte) SoundManager.randomRange(0, heavyColors.length - 1);
        }
    }

    private static void spawnGroup(int index) {
        // Groups start ten slots apart, wrapped by 135. For example, index 3 with seedOffset 0
        // starts at slot 30.
        int base = ((index + seedOffset) * 10) % 135;

        for (int j = 0; j < 15; j++) {
            // groupCount*15/4 limits how many of the 15 slots are filled: groupCount 2 fills 7, 4
            // fills all 15, and 0 fills none.
            if (j < groupCount * 15 / 4) {
                spawnParticle(base + j);
            }
        }
    }

    private static void resetSpawns() {
        if (level == 0) {
            return;
        }
        seedOffset = 0;
        // The draw of 1 to 3 is bumped by one, so groupCount is always either 0 or 2 to 4.
        groupCount = SoundManager.randomRange(0, 3);
        if (groupCount != 0) {
            ++groupCount;
        }
        SoundManager.randomRange(10, 20);
        System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            spawnGroup(i);
        }
    }

    private static void tickTimer(int ticks) throws Exception {
        // stateTicks grows by three per tick, so the 10240 cooldown threshold is reached after
        // 3414 one-tick calls.
        int step = ticks * 3;

        stateTicks += step;
        if (heldKey == 0) {
            int count = 0;
            int pos = player.lastSegment;

            // After a lap change, the scan also covers the segments that wrap past the end of the
            // previous lap.
            if (player.lastLap < player.lap) {
                count = segmentCount2 - player.lastSegment;
            }
            // watch for a marker segment just ahead of the player
            for (; pos < player.segment || count > 0; pos++, count--) {
                // Segment type 170 eight segments ahead sets nearZone; the same type under the
                // player clears it.
                if (segmentTypes[(pos + 8) % segmentCount2] == 170) {
                    nearZone = true;
                } else if (segmentTypes[pos % segmentCount2] == 170) {
                    nearZone = false;
                }
            }
            if (finished2) {
                nearZone = false;
                return;
            }
            return;
        }
        if (heldKey == 1) {
            // On a level 2 battle board, time-based scoring is skipped and only addScore's
            // increment counts.
            if (!battleStarted || boardState[0] != 2) {
                if (player.airborne) {
                    // For example, ticks 10 gives step 30, and 30000>>12 is 7, so the airborne
                    // bonus is 7*200/1000, which is 1.
                    bonusA += ((step * 1000) >> 12) * 200 / 1000;
                }
                if (player.trickId >= 0) {
                    roundScore2 += comboCount2 * (((step * 1000) >> 12) * PlaybackTables.tempos[player.trickId] / 10000);
                    // The combo multiplier grows by one on odd frames up to 10, so a held trick
                    // scores faster over time.
                    if (comboCount2 < 10) {
                        if (frameCounter % 2 == 1) {
                            comboCount2++;
                        }
                    }
                } else if (roundScore2 > 0) {
                    bonusA += roundScore2;
                    roundScore2 = 0;
                }
                if (pendingScore > 0) {
                    bonusTimer2 -= 2;
                    // drawHud resets bonusDecay to 4096 while nothing is pending, so pending
                    // points are banked on the sixth call, when 4096 - 6*819 drops below zero.
                    bonusDecay -= 819;
                    if (bonusDecay <= 0) {
                        bonusA += pendingScore;
                        pendingScore = 0;
                    }
                }
            }
            // A crash discards every unbanked point before the cooldown state starts.
            if (player.crashed) {
                heldKey = 3;
                bonusA = 0;
                roundScore2 = 0;
                pendingScore = 0;
                stateTicks = 0L;
                return;
            }
            if (!player.airborne && roundScore2 == 0 && pendingScore == 0) {
                heldKey = 2;
                stateTicks = 0L;
                return;
            }
        } else if ((heldKey == 2 || heldKey == 3) && stateTicks > 10240L) {
            bonusB += bonusA;
            bonusA = 0;
            pendingScore = 0;
            heldKey = 0;
            reversePhase();
        }
    }

    /**
     * The scoring panel uses the shown* caches so that each field is cleared and redrawn only when
     * its value changes or needRedraw is set.
     */
    private static void drawHud() throws Exception {
        if (heldKey > 0) {
            applyCameraOffset(0, 0);
            setClipToViewport();
            setClipRect(0, 0, 176, 208);
            fonts[0].palette = 0;
            if (labelDirty || needRedraw || mode == 4) {
                if (battleStarted && boardState[0] == 2) {
                    drawTextResource(142, 0, 15, 185, 0);
                    drawText(new StringBuffer().append("").append(bonusA).toString(), 0, 70, 185, 0);
                } else {
                    drawTextResource(139, 0, 15, 185, 0);
                    drawFormattedNumber(bonusA / 10, 51, 0, 0, 70, 185, 0);
                }
                labelDirty = false;
            }
            if (shownScore != bonusA || needRedraw) {
                graphics.setColor(0);
                graphics.fillRect(69, 184, 48, 10);
                shownScore = bonusA;
            }
            fonts[0].palette = 2;
            if (!battleStarted || boardState[0] != 2) {
                if (shownRound != roundScore2 && roundScore2 > 0 || needRedraw) {
                    shownRound = roundScore2;
                    graphics.setColor(0);
                    graphics.fillRect(123, 184, 46, 11);
                    drawFormattedNumber(roundScore2 / 10, 51, 0, 0, 124, 185, 0);
                }
                if (pendingScore <= 0) {
                    bonusDecay = 4096;
                }
            }
            int frame;

            if (heldKey == 3) {
                fonts[0].palette = 2;
                frame = 138;
            } else {
                fonts[0].palette = 2;
                // The multiplier runs from 1 to 6, so frames go from 133 up and clamp at 137; 138
                // is kept for the crash state.
                if ((frame = 133 + (multiplier - 1)) > 137) {
                    frame = 137;
                }
            }
            if (shownRank != frame || needRedraw) {
                shownRank = frame;
                graphics.setColor(0);
                graphics.fillRect(47, 195, 80, 13);
                drawTextResource(frame, 0, 88, 197, 1);
            }
            // The selection label appears only once the meter is fully open.
            if (shownSelection != pendingSelection && pendingSelection >= 0 && meterOpen) {
                shownSelection = pendingSelection;
                fonts[0].palette = 0;
                graphics.setColor(0);
                graphics.fillRect(27, 17, 120, 12);
                drawTextResource(128 + pendingSelection, 0, 88, 23, 3);
                return;
            }
        } else if (nearZone) {
            labelDirty = true;
            zoneShown = true;
            // Resetting the caches to -1 forces the next scoring panel to redraw every field.
            shownSelection = -1;
            shownRank = -1;
            shownScore = -1;
            shownRound = -1;
            setClipRect(0, 184, 176, 24);
            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 24);
            drawFooter();
            fonts[0].palette = 0;
            drawTextResource(43, 0, 88, 196, 3);
            exitFlag = true;
        }
    }

    static void startPlay() {
        bonusB += bonusA;
        heldKey = 1;
        stateTicks = 0L;
        roundScore2 = 0;
        bonusA = 0;
        streak = 0;
        multiplier = 1;
        pendingScore = 0;
        selection = -1;
        // -2 cannot equal any selection, not even -1, so the first setSelection is never counted
        // as a repeat.
        lastSelection = -2;
        pendingSelection = -1;
        nearZone = false;
        beginPhase();
    }

    static void setSelection(int selected) {
        selection = selected;
        pendingSelection = selected;
        comboCount2 = 1;
        addScore(selection);
    }

    /**
     * For example, tempos[idx] 40, durations[idx] 120 and streak 0 give streak 120 and multiplier
     * 2, adding 80. Repeating the same selection adds 20*2, or 40, and leaves the streak alone.
     */
    private static void addScore(int idx) {
        int points = PlaybackTables.tempos[idx];
        boolean repeat = lastSelection == selection;

        lastSelection = selection;
        if (repeat) {
            points /= 2;
        } else {
            streak += PlaybackTables.durations[idx];
            // Capping the streak at 500 limits the multiplier to 6.
            if (streak > 500) {
                streak = 500;
            }
            multiplier = streak / 100 + 1;
        }
        if (battleStarted && boardState[0] == 2) {
            bonusA++;
            return;
        }
        roundScore2 += points * multiplier;
    }

    static void playEffect(int type, int priority) {
        // Priority 100 or above bypasses only the cooldown; a pause, a countdown or active scoring
        // still blocks the effect.
        if ((cooldown > 0 && priority < 100) || pauseTicks != -1 || countdownMs > 0) {
            return;
        }
        if (heldKey != 0) {
            return;
        }

        // The cooldown is set before the switch, so an unknown type still starts it.
        cooldown = 10240;
        int base = bonusTable[raceConfig[1]][7];

        switch (type) {
            case 0:
                startTextScroll(base + SoundManager.randomRange(0, 2));
                return;

            case 1:
                startTextScroll(base + SoundManager.randomRange(2, 4));
                return;

            case 2:
                startTextScroll(base + 4);
                return;

            case 3:
                startTextScroll(base + 5);
                return;
        }
    }

    static void advanceTrack() {
        if (bonusIndex >= 0 || pauseTicks != -1 || countdownMs > 0) {
            return;
        }
        // Cycles 0 to 6; after 6 comes 0.
        lastSubmarker = (lastSubmarker + 1) % 7;
        bonusIndex = lastSubmarker;
        bonusFade = 4096;
        bonusDir = 1;
    }

    private static void startLevel(int level) {
        // clearBoard writes -1 into the level and position slots, and the next lines overwrite
        // both.
        clearBoard();
        boardState[0] = (byte) level;
        boardState[1] = 0;
        syncSaveData(true);
    }

    private static void clearBoard() {
        for (int i = 0; i < 8; i++) {
            boardState[5 + i] = 0;
        }
        boardState[0]   = -1;
        boardState[1] = -1;
    }

    private static void addToSlots() {
        // fadeCurve is indexed by finishing place. Opponents at or after the player's place move
        // down one. For example, with playerPlace 2, pendingEvents[2] receives fadeCurve[3].
        boardState[5] += PlaybackTables.fadeCurve[playerPlace];
        for (int i = 0; i < 7; i++) {
            boardState[6 + pendingEvents[i]] += PlaybackTables.fadeCurve[i >= playerPlace ? i + 1 : i];
        }
    }

    private static int getCurrentValue() {
        // A position of -1 means no current entry, and -1 is returned.
        if (boardState[1] != -1) {
            return colorTable[boardState[0]][2 + boardState[1]];
        }
        return -1;
    }

    private static boolean checkRow(int row) {
        boolean complete = true;

        // A row is complete only when all three of its items are marked 1 in collected.
        for (int k = 0; k < 3; k++) {
            complete &= (collected[colorTable[row][2 + k]] == 1);
        }
        return complete;
    }

    private static boolean anyComplete() {
        boolean found = false;

        // Uses a non-short-circuit OR, so every row is checked.
        for (int r = 0; r < colorTable.length; r++) {
            found |= checkRow(r);
        }
        return found;
    }

    /**
     * Returns the rank of slot 5, the player's.
     */
    private static int rankOfFirst() {
        return computeRanks()[0];
    }

    /**
     * Ranks start at 1 and rise once for every slot with more points and for every earlier slot
     * with equal points. For example, points 5, 5, 9 in slots 0 to 2 rank as 2, 3, 1.
     */
    private static int[] computeRanks() {
        int[] ranks = new int[8];

        for (int outer = 0; outer < 8; outer++) {
            ranks[outer]++;
            for (int inner = 0; inner < 8; inner++) {
                if (inner != outer) {
                    if (boardState[5 + outer] < boardState[5 + inner]) {
                        ranks[outer]++;
                    } else if (boardState[5 + outer] == boardState[5 + inner] && inner < outer) {
                        ranks[outer]++;
                    }
                }
            }
        }
        return ranks;
    }

    /**
     * Quadratic ease-out: from + delta*t*(2*duration - t)/duration². For example, 0 to 100 over 10
     * at t 5 gives -7500/-100, which is 75. A negative t is treated as 0.
     */
    private static int easeOut(int t, int duration, int from, int to) {
        if (t < 0) {
            t = 0;
        }
        int delta = to - from;

        if (t >= duration) {
            return to;
        }
        return from + (((delta * t) * (t - (2 * duration))) / ((-duration) * duration));
    }

    private static void drawBox(int x, int y, int w, int h, boolean filled) {
        drawFramedRect(x, y, w, h, 0, 0xFFFFFF);
    }

    private static void drawFramedRect(int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(borderColor);
        // The border sits one pixel outside the fill, so the framed area is (w+2) by (h+2).
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
    }

    private static void randomizeTable() {
        for (int row = 0; row < 5; row++) {
            randomPoints[row][0] = SoundManager.randomRange(0, 2048);
            randomPoints[row][1] = SoundManager.randomRange(0, 50);
        }
    }

    private static void grayscaleImage(Image image, int scale) {
        Graphics graphics = image.getGraphics();
        // Each band covers as many whole rows as pixelBuffer holds; the buffer must hold at least
        // one row, or the loop never advances.
        int band = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int bandEnd = 0;

        // process the image in horizontal bands that fit into the pixel buffer
        for (int y = 0; y < height; y = bandEnd) {
            if ((bandEnd += band) > height) {
                bandEnd = height;
            }
            readPixels(image, pixelBuffer, 0, width, 0, y, width, bandEnd - y);
            for (int p = 0; p < (bandEnd - y) * width; p++) {
                // gray is half of r+g+b, and scale is 12-bit fixed point. For example, r=g=b=100
                // with scale 4096 gives a shade of 150: red and green 150, blue 170. The alpha
                // byte is left 0, and drawing ignores alpha.
                int gray = ((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 2;
                int shade = gray * scale >> 12;

                pixelBuffer[p] = Math.min(shade + 20, 255) + (shade << 8) + (shade << 16);
            }
            drawPixels2(graphics, pixelBuffer, 0, width, 0, y, width, bandEnd - y, false);
        }
    }

    public final void playerUpdate(Player mediaPlayer, String eventName, Object data) {
        try {
            if (!eventName.equals("endOfMedia") && !eventName.equals("error")) {
                return;
            }
            // A count above 1 consumes one loop; only a count of exactly 1 stops playback, and 0
            // or below does nothing.
            if (SoundManager.loopCount != 1) {
                if (SoundManager.loopCount > 1) {
                    SoundManager.loopCount--;
                }
                return;
            }
            SoundManager.stopCurrent();
        } catch (Exception ex) {}
    }

    /**
     * Nearest-neighbour scaling from the source size stored at index. For example, a source width
     * of 8 scaled to 4 maps x 3 to source column 6.
     */
    private static short[] resampleShorts(short[] source, int index, int width, int height) {
        int srcW = sourceWidths[index];
        int srcH = sourceHeights[index];
        short[] src = source;
        short[] result = new short[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x + y * width] = src[x * srcW / width + (y * srcH / height) * srcW];
            }
        }
        return result;
    }

    /**
     * Multiplies by 3.6 or 2.237, then floors by 4096. For example, 4096 gives 3 with altScale set
     * and 2 otherwise.
     */
    private static int scaleToFixed(int value) {
        if (value == 0) {
            return 0;
        }

        int result;

        if (altScale) {
            result = value * 36 / 10 >> 12;
        } else {
            result = value * 2237 / 1000 >> 12;
        }
        return result;
    }
}
