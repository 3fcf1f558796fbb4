/*
 * Runs the race and menu side of the game from static state that every method reads and writes
 * directly. initLevel must run before a race: it zeroes the timers and counters, spawns the player
 * and places the opponents and their schedules according to mode. The two wedge painters draw the
 * clipped side shapes of the road and store their unclipped corners, and drawWedges later paints a
 * thin strip from those stored corners. The menu helpers draw the title, level and banner screens,
 * step option values and the selected entry from keyStates, and use LayoutTables to decide which
 * entries can be chosen.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so all methods share one set of race and menu state, and anything set by
 * one call stays in place until another method or initLevel overwrites it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static int[] rgbBuffer;
    static Graphics graphics;
    static long lastFrameTime;
    /**
     * Per-key state indexed by key number; the menu code treats 1 and negative values as separate
     * conditions.
     */
    static byte[] keyStates;
    static byte[] keyEvents;
    static boolean running;
    static long pauseTime;
    static boolean paintRequested;
    static int frameCounter;
    static int screenId;
    static int levelFlags;
    static byte menuState;
    static int menuScroll;
    static boolean exitRequested;
    static boolean inGame;
    static int timeAdder;
    static long elapsed;
    static long collectA2;
    static long lapStartTime;
    /**
     * Replaced by a fresh three-entry array on each initLevel call.
     */
    static long[] timers;
    static int maxTime;
    static int menuTimer;
    static boolean finished;
    static int viewWidth;
    static int viewHeight;
    static boolean soundEnabled;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static DirectGraphics directGraphics;
    static Image backgroundImage;
    static Image overlayImage;
    static Image iconImage;
    static byte[] bannerText;
    /**
     * Per-option cursor positions stepped by adjustOption; allocated with 10 slots by
     * initMenuState, which must run first.
     */
    static int[] cur;
    static boolean menuActive;
    /**
     * Set by adjustOption whenever a step key is handled, even if the value was already at a
     * clamped end.
     */
    static boolean[] optionChanged;
    static int selectedEntry;
    static byte[] playerChoices;
    static boolean bonusEnabled;
    static int mode;
    static int targetLevel;
    static int menuPage;
    static boolean steeringLeft;
    static boolean steeringRight;
    static boolean accelerating;
    static int[] cpY;
    static boolean bonusLoaded;
    static boolean demoMode;
    static int menuOffset;
    static boolean allowJobControl;
    static int cursorRow;
    static int levelIndex;
    static byte[][][] levelData;
    static byte[] mapBytes;
    static boolean redrawRequested;
    static int gear;
    static int maxGear;
    static long dropTimer;
    static int dropCounter;
    static int cOffY;
    static SpriteSheet[] sprites;
    static SpriteSheet[] fonts;
    static int overtakeCount;
    static int drawItemsCount2;
    static boolean overtaking;
    /**
     * Per-opponent schedule values filled by initLevel according to mode; -1 marks an opponent
     * with no entry, and mode 3 and mode 4 each fill it in their own order.
     */
    static long[] trackingTimes;
    /**
     * A permutation of 0..totalGhosts-1, reset to identity and then shuffled in modes 2, 3 and 4.
     */
    static int[] trackingOffsets;
    static int lapIndex;
    static boolean animating;
    static boolean cameraFollow;
    static int bonusCount;
    static boolean bonusActive;
    static byte[] menuText;
    static byte[] menuTitle;
    static byte[] menuFooter;
    static byte[] hintText;
    static byte[] levelDescription;
    static byte[] levelTitle;
    /**
     * Indexed by digit value in loadLevelData, so it needs at least ten slots for any decimal
     * digit.
     */
    static int[] digitSlots;
    static int cameraHeight;
    static int cameraDistance;
    static int baseScore;
    static int cameraShake;
    static int bonusScore;
    static int crashTimer;
    static int camAngle;
    static int scrollOffY;
    static int scrollIdx;
    static int scrollRem;
    static int cameraX;
    static int cameraVelX;
    static int cameraVelY;
    static int shakeTimer;
    static int prevScrollIdx;
    static int steerInput;
    static int throttleInput;
    static int collisionTimer;
    static int groundLevel;
    static int horizonY;
    static int activeSet;
    static int animTimer;
    static int frameA;
    static int frameB;
    static int frameC;
    static int groundPart;
    static int dust;
    static int cpOffX;
    static int cOffX;
    static int dirState;
    static int wheelHalf;
    static int totalSegments;
    static int[] refinedMap;
    static int totalGhosts;
    static int minGhosts;
    static int maxRowsPerPage;
    static Base player;
    static Base[] jobs;
    static int activeGhosts;
    static Base[] spareJobs;
    static int drawItemsCount;
    static int bonusTimer;
    static int bonusPoints;
    static boolean bonusShown;
    static int lapCount;
    static int messageTimer;
    static int hudTimer;
    static int hudFlags;
    static int hudState;
    static int hudValue;
    static int airTime;
    static long baseTime;
    public static long timeOfDay;
    /**
     * Left wedge geometry as passed to drawClippedWedge before clipping, read back later by
     * drawWedges.
     */
    public static int leftWedgeX1;
    public static int leftWedgeX2;
    public static int leftWedgeX3;
    public static int leftWedgeX4;
    public static int leftWedgeBottom;
    public static int leftWedgeTop;
    public static int leftWedgeColor;
    /**
     * Right wedge geometry as passed to drawMirroredWedge before clipping, read back later by
     * drawWedges.
     */
    public static int rightWedgeX1;
    public static int rightWedgeX2;
    public static int rightWedgeX3;
    public static int rightWedgeX4;
    public static int rightWedgeBottom;
    public static int rightWedgeTop;
    public static int rightWedgeColor;
    static int dragX;
    static int dragY;
    static int collectB;
    static int collectB2;
    static int penaltyCount;
    static boolean isFinal;
    static int selectedRow;
    static int selectedColumn;

    private static void initLevel() throws Exception {
        resetRaceState();
        cameraHeight = 128;
        cameraDistance = 1080;
        dirState = 0;
        steeringLeft = false;
        steeringRight = false;
        accelerating = false;
        elapsed = 0L;
        timeOfDay = 0L;
        collectA2 = 0L;
        lapStartTime = 0L;
        timers = new long[3];
        maxTime = 0;
        collectB2 = 0;
        collectB = 0;
        isFinal = false;
        penaltyCount = 0;
        Base.hitCount = 0;
        baseScore = 0;
        bonusScore = 0;
        airTime = 0;
        baseTime = 0L;
        // The loop body runs once and only touches spareJobs[0], whatever the loop index.
        for (int i = 0; i < 1; i++) {
            spareJobs[0].active = false;
            spareJobs[0].timeDis = -1;
        }
        // The player starts five segments before the end of the track, i.e. at totalSegments - 5.
        player.spawn(0, totalSegments - 10 + 5, 1023, 0);
        player.maxEnergy = 200;
        player.energy = player.maxEnergy;
        player.modelId = 61;
        player.loadModel();
        Base.finalGear = -1;
        // In mode 1 the player and the single opponent start side by side, at +150 and -150.
        if (mode == 1) player.lateralPos = 150;
        int startSeg = player.segment;
        // Look a few segments ahead of the start for a tile of type 170
        for (int i = 0; i <= 8; i++) {
            // The modulo wraps the look-ahead past the last segment back to segment 0.
            if (refinedMap[(startSeg + i) % totalSegments] == 170) isFinal = true;
        }
        player.segmentOffset = 0;
        player.windRate = 0;
        player.resCounter = 0;
        player.active = true;
        player.setHandling(30);
        Base.totalDepotItems = -1;
        camAngle = 0;
        scrollOffY = 0;
        scrollIdx = player.segment;
        // The camera starts 640 units behind the player; when that goes negative a full 1024-unit
        // segment is borrowed below. For example, a position of 100 gives -540, which becomes 484
        // in the previous segment, wrapping to the last segment if the index drops below 0.
        scrollRem = player.segmentPos - 640;
        cameraX = player.lateralPos;
        cameraVelX = 0;
        cameraVelY = 0;
        prevScrollIdx = scrollIdx;
        groundLevel = 0;
        cameraShake = 0;
        steerInput = 0;
        throttleInput = 0;
        if (scrollRem < 0) {
            scrollRem += 1024;
            scrollIdx--;
            if (scrollIdx < 0) scrollIdx += totalSegments;
        }
        dust = 0;
        groundPart = 0;
        horizonY = 120;
        maxGear = 8;
        gear = 0;
        bonusTimer = 0;
        bonusPoints = 0;
        bonusShown = false;
        overtakeCount = 0;
        drawItemsCount2 = 0;
        overtaking = false;
        totalGhosts = 7;
        minGhosts = 4;
        drawItemsCount = totalGhosts;
        demoMode = true;
        animating = false;
        cameraFollow = true;
        lapCount = 3;
        lapIndex = 0;

        // Identity order; some modes shuffle it below
        for (int i = 0; i < totalGhosts; i++) {
            trackingTimes[i] = -1;
            trackingOffsets[i] = i;
        }

        if (mode == 0) {
            drawItemsCount = 4;
        } else if (mode == 2) {
            lapCount = 4;
            for (int i = 0; i < totalGhosts; i++) {
                int j;
                // The retry loop keeps j different from i, which the XOR swap needs: swapping an
                // entry with itself this way would zero it. It also means this loop cannot end
                // when totalGhosts is 1, a value only mode 1 sets, and mode 1 never shuffles.
                for (j = SoundManager.randomRange(0, totalGhosts - 1); j == i; j = SoundManager.randomRange(0, totalGhosts - 1)) ;
                trackingOffsets[i] ^= trackingOffsets[j];
                trackingOffsets[j] ^= trackingOffsets[i];
                trackingOffsets[i] ^= trackingOffsets[j];
            }
        } else if (mode == 1) {
            drawItemsCount = 1;
            lapCount = 2;
            totalGhosts = 1;
            minGhosts = 1;
            drawItemsCount2 = targetLevel;
        } else if (mode == 3) {
            animating = true;
            demoMode = false;
            // gap works out to 20 * maxRowsPerPage. With totalSegments 100 and maxRowsPerPage 0,
            // the first time is 200000000 / 8500 = 23529, and each later entry adds between 1800
            // and 2800 (at least 1000 once gap grows).
            int gap = 100 * maxRowsPerPage / 5;
            trackingTimes[0] = totalSegments * 1000 * 1000 * 2 / (8500 + gap);
            for (int i = 1; i < totalGhosts; i++) {
                trackingTimes[i] = trackingTimes[i - 1] + Math.max(1000, SoundManager.randomRange(0, 1000) + 1800 - gap);
            }
            for (int i = 0; i < totalGhosts; i++) {
                int j;
                for (j = SoundManager.randomRange(0, totalGhosts - 1); j == i; j = SoundManager.randomRange(0, totalGhosts - 1)) ;
                trackingOffsets[i] ^= trackingOffsets[j];
                trackingOffsets[j] ^= trackingOffsets[i];
                trackingOffsets[i] ^= trackingOffsets[j];
            }
            // 4645 / 1024 truncates to 4 and times 6 gives 24, so the player starts at segment
            // totalSegments - 28.
            long flightDistance = 4645L;
            long segmentSteps = flightDistance / 1024L;
            long startOffset = segmentSteps * 6L;
            player.segment = (int) (totalSegments - startOffset - 4L);

            jobs[0].spawn(0, 0, 0, 0);
            jobs[0].active = true;
            jobs[0].inCity = false;
            jobs[0].index = 0;
            jobs[0].lateralPos = 0;
            jobs[0].lapProgress = 0;
            jobs[0].onRoad = false;
        } else if (mode == 4) {
            lapCount = 2;
            cameraFollow = false;
            demoMode = false;
            // Both branches leave the times decreasing with index. With bonusLoaded the values are
            // running sums of 1..3 stored from the last index backwards; otherwise entry 0 is 220
            // * maxRowsPerPage plus up to 3000, and each next entry is 300 to 1500 smaller.
            if (bonusLoaded) {
                int tb = 0;
                for (int i = 0; i < totalGhosts; i++) {
                    tb += SoundManager.randomRange(1, 3);
                    trackingTimes[totalGhosts - i - 1] = tb;
                }
            } else {
                trackingTimes[0] = 220 * maxRowsPerPage + SoundManager.randomRange(0, 3000);
                for (int i = 1; i < totalGhosts; i++) {
                    trackingTimes[i] = trackingTimes[i - 1] - SoundManager.randomRange(300, 1500);
                }
            }
            for (int i = 0; i < totalGhosts; i++) {
                int j;
                for (j = SoundManager.randomRange(0, totalGhosts - 1); j == i; j = SoundManager.randomRange(0, totalGhosts - 1)) ;
                trackingOffsets[i] ^= trackingOffsets[j];
                trackingOffsets[j] ^= trackingOffsets[i];
                trackingOffsets[i] ^= trackingOffsets[j];
            }
        }
        // Only modes 0, 1 and 2 leave demoMode set, so opponents are placed here only in those
        // modes and only when allowJobControl is off.
        if (demoMode && !allowJobControl) {
            activeGhosts = 0;
            for (int d = 0; d < totalGhosts; d++) {
                if (mode == 1) {
                    jobs[d].spawn(0, totalSegments - 10 + 5, 1023, 0);
                    jobs[d].inCity = true;
                    jobs[d].chasing = false;
                    jobs[d].lateralPos = -150;
                } else if (d < drawItemsCount - minGhosts) {
                    jobs[d].spawn(1, SoundManager.randomRange(1, 10) + 5, 0, 0);
                    jobs[d].inCity = false;
                    jobs[d].chasing = false;
                    jobs[d].lateralPos = SoundManager.randomRange(20, 2 * wheelHalf - 20);
                } else if (d < drawItemsCount) {
                    // spread evenly across the road
                    jobs[d].spawn(0, SoundManager.randomRange(totalSegments - 7 + 5, totalSegments - 2), 0, 0);
                    jobs[d].inCity = true;
                    jobs[d].chasing = false;
                    // With wheelHalf 600 and minGhosts 4 the step is 800 / 4 = 200, so grid slots
                    // 0..3 get -200, 0, 200 and 400.
                    jobs[d].lateralPos = (2 * wheelHalf - 400) / minGhosts * activeGhosts - wheelHalf + 400;
                    activeGhosts++;
                } else {
                    jobs[d].spawn(0, SoundManager.randomRange(totalSegments - 20, totalSegments - 30) + 5, 0, 0);
                    // Chasers also count toward activeGhosts, and they are marked inCity only
                    // until minGhosts is reached.
                    if (activeGhosts < minGhosts) {
                        jobs[d].inCity = true;
                        activeGhosts++;
                    } else {
                        jobs[d].inCity = false;
                    }
                    jobs[d].chasing = true;
                    jobs[d].lateralPos = SoundManager.randomRange(20, 2 * wheelHalf - 20);
                }
                // With maxRowsPerPage 50, max energy comes out as 150 in mode 1, 110 in mode 2 and
                // 75 otherwise.
                if (mode == 1) {
                    jobs[d].maxEnergy = 100 + 10 * maxRowsPerPage / 10;
                } else if (mode == 2) {
                    jobs[d].maxEnergy = 75 + 7 * maxRowsPerPage / 10;
                } else {
                    jobs[d].maxEnergy = 50 + 5 * maxRowsPerPage / 10;
                }
                jobs[d].active = true;
                jobs[d].energy = jobs[d].maxEnergy;
                jobs[d].index = d;
                jobs[d].gPos = 0;
                jobs[d].zPos = 0;
                jobs[d].dropQueue = d;
                jobs[d].onRoad = true;
                jobs[d].setHandling(30);
                if (mode == 1) {
                    // The >> 6 divides by 64. The level's bankIds entry scales the player's
                    // resSpeeds[1] speed, and a non-negative bonusFlags entry chooses brake class
                    // 3.
                    jobs[d].vSpeed = (player.resSpeeds[1] * PlaybackTables.bankIds[levelIndex]) >> 6;
                    if (PlaybackTables.bonusFlags[levelIndex] >= 0) jobs[d].brakeC = 3;
                    else jobs[d].brakeC = 0;
                } else {
                    int speedFactor = 23 + maxRowsPerPage / 15;
                    if (mode == 2) speedFactor += 4;
                    // Lower indices get a larger factor and so move faster. With maxRowsPerPage
                    // 30, speedFactor is 25: opponent 0 of 7 gets (25 + 7) / 32, the full
                    // resSpeeds[1], and opponent 6 gets 26 / 32 of it.
                    jobs[d].vSpeed = (player.resSpeeds[1] * (speedFactor + totalGhosts - d)) >> 5;
                    int mi = 3, mt = 1;
                    if (mode == 2) {
                        mi = 5;
                        mt = 3;
                    }
                    // The brake class repeats by index. With mi 3 and mt 1 it runs 1, 2, 0; in
                    // mode 2 (mi 5, mt 3) it runs 1, 1, 1, 2, 0.
                    if (d % mi < mt) jobs[d].brakeC = 1;
                    else if (d % mi == mt) jobs[d].brakeC = 2;
                    else jobs[d].brakeC = 0;
                }
            }
            for (int i = 0; i < totalGhosts; i++) {
                // Each unordered pair of opponents is ranked exactly once.
                for (int j = i + 1; j < totalGhosts; j++) jobs[i].rankAgainst(jobs[j]);
            }
        }
        if (!allowJobControl) {
            if (mode == 1) {
                // Opponent model ids start at 62; in mode 1 the lone opponent's model is offset by
                // the second player choice.
                jobs[0].modelId = 62 + playerChoices[1];
                jobs[0].loadModel();
            } else {
                for (int j = 0; j < totalGhosts; j++) {
                    jobs[j].modelId = 62 + j;
                    jobs[j].loadModel();
                }
            }
        }
        randomizeTable();
        dropTimer = 0L;
        dropCounter = 0;
        for (int i = 0; i < cpY.length; i++) {
            cpY[i] = 0;
        }
        cOffY = 0;
        // cOffX starts 20 past cpOffX rather than at zero.
        cOffX = cpOffX + 20;
        dust = 0;
        groundPart = 0;
        bonusCount = 0;
        bonusActive = false;
        crashTimer = 0;
        resetSpawns();
        messageTimer = 0;
        collisionTimer = 0;
        shakeTimer = 0;
        Base.impactTimer = 0;
        Base.boostActive = false;
        updateSpriteFlags();
        dragX = 0;
        dragY = 0;
        animTimer = 0;
        frameA = 0;
        frameB = -1;
        frameC = -1;
        hudTimer = 0;
        hudState = 0;
        hudValue = 0;
        hudFlags = 0;
        scrollScoresEntry();
        selectedRow = -1;
        selectedColumn = -1;
    }

    private static void drawClippedWedge(int x1, int x2, int x3, int x4, int bottom, int top, int clipX, int fillColor, int wedgeColor) {
        leftWedgeX1 = x1;
        leftWedgeX2 = x2;
        leftWedgeX3 = x3;
        leftWedgeX4 = x4;
        leftWedgeBottom = bottom;
        leftWedgeTop = top;
        leftWedgeColor = fillColor;
        // tipY is the y of the clipped slanted edge at clipX and stays at bottom when no cut is
        // needed.
        int tipY = bottom;
        int innerX;
        int innerY;
        int outerX;
        if (x2 > x1) {
            // Cut the slanted edge where it crosses the clip line
            if (x1 < clipX) {
                // This interpolates along the edge from (x2, top) to (x1, bottom), plus one pixel.
                // With top 100, bottom 120, x1 0, x2 40 and clipX 10 it gives 100 + 20 * -30 / -40
                // + 1 = 116, and the triangle becomes (10,116), (40,100), (10,100).
                tipY = top + (bottom - top) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            innerX = x1;
            innerY = top;
            outerX = x2;
        } else {
            if (x2 < clipX) {
                x2 = clipX;
            }
            innerX = x2;
            innerY = bottom;
            outerX = x1;
        }
        int maxX;
        // Nothing is drawn unless the far side of the wedge reaches past clipX.
        if ((maxX = Math.max(x3, x4)) > clipX) {
            if (maxX > outerX) {
                // The fill rectangle is painted first so the wedge triangle and the strip up to
                // clipX, drawn next in wedgeColor, cover it.
                graphics.setColor(fillColor);
                graphics.fillRect(innerX, top, maxX - innerX, bottom - top);
            }
            graphics.setColor(wedgeColor);
            if (outerX > clipX) {
                graphics.fillTriangle(x1, tipY, x2, top, innerX, innerY);
            }
            if (innerX > clipX) {
                graphics.fillRect(clipX, top, innerX - clipX, bottom - top);
            }
        }
    }

    private static void drawWedges() {
        graphics.setColor(leftWedgeColor);
        // Each side becomes a quadrilateral from the stored outer corners (x3 at the bottom, x4 at
        // the top), reaching up to 6 pixels inward but no further than x1 and x2. It is split into
        // two triangles and drawn in the stored fill colour, so both wedge painters must run first
        // in the frame.
        int max = Math.max(leftWedgeX4 - 6, leftWedgeX2);
        graphics.fillTriangle(leftWedgeX3, leftWedgeBottom, max, leftWedgeTop, leftWedgeX4, leftWedgeTop);
        int max1 = Math.max(leftWedgeX3 - 6, leftWedgeX1);
        graphics.fillTriangle(leftWedgeX3, leftWedgeBottom, max1, leftWedgeBottom, max, leftWedgeTop);
        graphics.setColor(rightWedgeColor);
        int min = Math.min(rightWedgeX4 + 6, rightWedgeX2);
        graphics.fillTriangle(rightWedgeX3, rightWedgeBottom, min, rightWedgeTop, rightWedgeX4, rightWedgeTop);
        int min1 = Math.min(rightWedgeX3 + 6, rightWedgeX1);
        graphics.fillTriangle(rightWedgeX3, rightWedgeBottom, min1, rightWedgeBottom, min, rightWedgeTop);
    }

    /**
     * Mirrors drawClippedWedge for the right side: clipX bounds the shape from the right, and minX
     * keeps the fill rectangle from starting left of it.
     */
    private static void drawMirroredWedge(int x1, int x2, int x3, int x4, int bottom, int top, int minX, int clipX, int fillColor, int wedgeColor) {
        rightWedgeX1 = x1;
        rightWedgeX2 = x2;
        rightWedgeX3 = x3;
        rightWedgeX4 = x4;
        rightWedgeBottom = bottom;
        rightWedgeTop = top;
        rightWedgeColor = fillColor;
        int tipY = bottom;
        int innerX;
        int outerX;
        int innerY;
        if (x2 < x1) {
            // Cut the slanted edge where it crosses the clip line
            if (x1 > clipX) {
                // The same interpolation as the left wedge, applied where the edge crosses clipX
                // from the right.
                tipY = top + (bottom - top) * (clipX - x2) / (x1 - x2) + 1;
                x1 = clipX;
            }
            innerX = x1;
            outerX = x2;
            innerY = top;
        } else {
            if (x2 > clipX) {
                x2 = clipX;
            }
            innerX = x2;
            outerX = x1;
            innerY = bottom;
        }
        int minX2;
        if ((minX2 = Math.min(x3, x4)) < clipX) {
            if (minX2 < outerX) {
                graphics.setColor(fillColor);
                // Only the left edge of the fill is clamped to minX; its right edge stays at
                // innerX.
                if (minX2 < minX) {
                    minX2 = minX;
                }
                graphics.fillRect(minX2, top, innerX - minX2, bottom - top);
            }
            graphics.setColor(wedgeColor);
            if (outerX < clipX) {
                graphics.fillTriangle(x1, tipY, x2, top, innerX, innerY);
            }
            if (innerX < clipX) {
                graphics.fillRect(innerX, top, clipX - innerX, bottom - top);
            }
        }
    }

    private static void advanceAnimation() {
        // Frames advance only for sprite sets above 0, but animTimer below advances on every call.
        if (activeSet > 0) {
            frameA = (frameA + 1) % sprites[activeSet].frameCount(0);
            // frameB at -1 means idle, and each call has about a 10 in 1000 chance to start it at
            // frame 0. Once started it cycles and nothing here sets it back; initLevel resets it
            // to -1.
            if (frameB < 0) {
                int rnd = SoundManager.randomRange(0, 1000);
                if (rnd >= 10) {
                    frameB = -1;
                } else {
                    frameB = (frameB + 1) % sprites[activeSet].frameCount(1);
                }
            } else {
                frameB = (frameB + 1) % sprites[activeSet].frameCount(1);
            }
            if (player.boosting) {
                // frameC runs while the player boosts and restarts from frame 0 after returning to
                // -1.
                frameC = (frameC + 1) % sprites[activeSet].frameCount(2);
            } else {
                frameC = -1;
            }
        }
        animTimer += timeAdder;
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel, with ragio as the percentage of color2. With
     * 0xFF0000, 0x0000FF and 25, red is 255 * 75 / 100 = 191 and blue is 63, giving 0xBF003F. The
     * top byte is dropped, and any channel outside 0..255 becomes 255.
     */
    private static int blendColor2(int color1, int color2, int ragio) {
        int nRed = 0;
        int nGreen = 0;
        int nBlue = 0;
        int sR, sG, sB, dR, dG, dB;

        sR = (color1 & 0xff0000) >> 16;
        sG = (color1 & 0x00ff00) >> 8;
        sB = color1 & 0x0000ff;
        dR = (color2 & 0xff0000) >> 16;
        dG = (color2 & 0x00ff00) >> 8;
        dB = color2 & 0x0000ff;

        nRed = (sR * (100 - ragio) + dR * ragio) / 100;
        nGreen = (sG * (100 - ragio) + dG * ragio) / 100;
        nBlue = (sB * (100 - ragio) + dB * ragio) / 100;

        if (nRed < 0) nRed = 0xff;
        if (nGreen < 0) nGreen = 0xff;
        if (nBlue < 0) nBlue = 0xff;

        if (nRed > 255) nRed = 0xff;
        if (nGreen > 255) nGreen = 0xff;
        if (nBlue > 255) nBlue = 0xff;

        return (nRed << 16) | (nGreen << 8) | (nBlue);
    }

    private static void initMenuState() {
        // Fresh arrays are created on each call, so earlier option positions and change flags are
        // lost.
        cur = new int[10];
        optionChanged = new boolean[10];
        menuActive = true;
    }

    private static void drawPanelItem(int id, boolean newOne) {
        int frame = 0, textX = 0, anchor = 0;
        // Id 255 stands for no item and draws nothing.
        if (id == 255) {
            return;
        }
        // In the Graphics anchor encoding, 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, which matches
        // text placed at x 175 or x 1.
        if (newOne) {
            frame = 1;
            textX = 175;
            anchor = 40;
        } else {
            frame = 0;
            textX = 1;
            anchor = 36;
        }
        if (sprites[5] != null) {
            sprites[5].draw(graphics, frame, 88, 208, 0);
        }
        fonts[1].variant = 0;
        // The translation is subtracted so the text lands on row 206, while the sprite above is
        // drawn at 208 in translated coordinates.
        drawTextResource(id, 1, textX, 206 - graphics.getTranslateY(), anchor);
    }

    private static void drawFrameSprite(int col, int row, boolean attached, int param) {
        int o1 = attached ? 0 : 1;
        // attached chooses animation 0, otherwise 1; the frame follows the global frameCounter, so
        // every sprite drawn this way stays in step.
        int size = sprites[6].frameCount(o1);
        sprites[6].drawFrame(graphics, o1, frameCounter % size, col, row, param);
    }

    private static void drawStatusLine(int id) {
        // The same id is passed as both the first and the third argument of drawLabel.
        drawLabel(id, 9, id, null, false);
    }

    private static void drawHeaderScreen() {
        // The clip covers the full 176x208 screen.
        setClipRect(0, 0, 176, 208);
        drawBanner(0, 185);
    }

    private static void drawMenuScreen(int xPos) {
        setClipRect(0, 0, 176, 208);
        drawBanner(0, 185);
        // xPos 0 shows the general menu texts; any other value shows the level texts prepared by
        // loadLevelData.
        if (xPos == 0) {
            fonts[0].variant = 2;
            drawTextBytes(menuTitle, 0, 88, 24, 33);
            fonts[0].variant = 0;
            drawTextBytes(menuText, 0, 88, 36, 17);
            fonts[0].variant = 0;
            drawTextBytesAlt(menuFooter, 0, 88, 145, 33);
            return;
        }
        fonts[0].variant = 2;
        drawTextBytesAlt(levelTitle, 0, 88, 5, 17);
        fonts[0].variant = 0;
        drawTextBytesAlt(levelDescription, 0, 88, 52, 3);
        fonts[1].variant = 0;
        drawTextBytesAlt(hintText, 1, 88, 165, 33);
    }

    private static void drawBanner(int x, int y) {
        graphics.setColor(0);
        // Clears the whole screen to black before the 13-pixel grey strip, so callers must draw
        // the banner before anything else.
        fillClippedRect(0, 0, 176, 208);
        graphics.setColor(0x484848);
        fillClippedRect(x, y, 176, 13);
        fonts[1].variant = 0;
        // Anchor 3 combines HCENTER and VCENTER, so the text is centred on the strip.
        drawTextBytes(bannerText, 1, x + 88, y + 6, 3);
    }

    private static void drawProgressBar(int x, int y, int i, int max) {
        // The red width scales i over max across 176 pixels: i 3 of max 4 gives 132. The bar is
        // drawn over whatever is already there, with no clearing.
        if (i > 0) {
            graphics.setColor(0xff0000);
            fillClippedRect(x, y + 1, i * 176 / max, 11);
        }
        fonts[1].variant = 0;
        drawTextBytes(bannerText, 1, x + 88, y + 6, 3);
    }

    /**
     * Loads the texts shown for the given level and records which digits appear in its title.
     */
    private static void loadLevelData(int day) {
        try {
            // Screens 42 and 14 wrap at 196 pixels; all others wrap at 156.
            int __w = 196;
            if ((screenId != 42) && (screenId != 14)) {
                __w = 156;
            }
            String s;
            if (screenId != 42) {
                // The hint is drawn at random from chunks 105..114.
                hintText = wrapText(SoundManager.getChunk(SoundManager.randomRange(105, 114)), 0, __w);
                levelDescription = wrapText(SoundManager.getChunk(114 + day), 0, __w);
                levelTitle = SoundManager.getChunk(122 + day);
                // Digits are read from the string at the description's index, 114 + day, not the
                // title's index, 122 + day.
                s = SoundManager.getStringAt(114 + day);
            } else {
                levelDescription = wrapText(SoundManager.getChunk(29 + day), 0, __w);
                levelTitle = SoundManager.getChunk(37 + day);
                s = SoundManager.getStringAt(29 + day);
            }
            // Every slot is cleared to -1, then each digit d found marks slot d with d, so "Day 3"
            // leaves only digitSlots[3] = 3.
            for (int ki = 0; ki < digitSlots.length; ki++) digitSlots[ki] = -1;
            for (int ki = 0; ki < s.length(); ki++) {
                if (Character.isDigit(s.charAt(ki))) {
                    int ii = Character.digit(s.charAt(ki), 10);
                    digitSlots[ii] = ii;
                }
            }
        } catch (Exception ex) {
            // A failure is printed and swallowed, and any text fields already assigned in this
            // call keep their new values.
            ex.printStackTrace();
        }
    }

    private static boolean adjustOption(int i, int a2, int p3, int a4, boolean b5) {
        // When the menu is active and key 5 or 13 is negative, the method returns true before any
        // step is applied.
        if ((menuActive) && ((keyStates[5] < 0) || (keyStates[13] < 0))) return true;
        // Stepping down from 0 wraps to a2 - 1 when b5 is set and otherwise stays at 0; stepping
        // up mirrors this at a2 - 1. With a2 3 and b5 set, 0 steps down to 2. Both keys can apply
        // in one call.
        if (keyStates[p3] == 1) {
            if (cur[i] == 0) {
                if (b5) cur[i] = a2 - 1;
            } else --cur[i];
            optionChanged[i] = true;
        }
        if (keyStates[a4] == 1) {
            if (cur[i] == a2 - 1) {
                if (b5) cur[i] = 0;
            } else ++cur[i];
            optionChanged[i] = true;
        }
        return false;
    }

    private static void requestRedraw() {
        redrawRequested = true;
    }

    private static boolean updateMenuSelection() {
        // Moves past a disabled current entry by just one position.
        if (!isEntryEnabled(selectedEntry)) selectedEntry++;

        // Outside a game, levelFlags 6 forces the menu onto state 2, page 1, unless it is already
        // at 2 or above.
        if (!inGame && (levelFlags == 6) && (menuState < 2)) {
            menuState = 2;
            menuPage = 1;
        }

        if (menuState == 4) {
            if (keyStates[1] < 0) {
                menuScroll = 0;
                // Steps upward with wrap-around until an enabled entry is found, which requires at
                // least one enabled entry.
                do {
                    --selectedEntry;
                    if (selectedEntry < 0) selectedEntry = LayoutTables.seqCount - 1;
                } while (!isEntryEnabled(selectedEntry));
            } else if (keyStates[2] < 0) {
                menuScroll = 0;
                do {
                    ++selectedEntry;
                    if (selectedEntry > LayoutTables.seqCount - 1) selectedEntry = 0;
                } while (!isEntryEnabled(selectedEntry));
            } else if ((keyStates[11] < 0) && bonusEnabled) {
                setScreen(43);
            }
            // A selection also fires when finished is set. A non-zero action or finished returns
            // true; otherwise the menu switches to screen 9 and requests exit.
            if ((keyStates[5] < 0) || (keyStates[13] < 0) || finished) {
                int action;
                if ((action = LayoutTables.entryActions[selectedEntry]) != 0) {
                    return true;
                }
                if (finished) {
                    return true;
                }
                screenId = 9;
                exitRequested = true;
            }
        }
        return false;
    }

    private static boolean isEntryEnabled(int p1) {
        // Type 1 entries need cursorRow to be non-zero, type 4 entries need anyComplete(), and
        // type 5 entries need DataLoader.colorsMode; every other type is always enabled.
        switch (LayoutTables.entryTypes[p1]) {
            case 1:
                if (cursorRow == 0) return false;
                break;
            case 4:
                if (!anyComplete()) return false;
                break;
            case 5:
                if (!DataLoader.colorsMode) return false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Counts enabled entries from p1 to p2 inclusive, walking forward and wrapping. With seqCount
     * 5, p1 3 and p2 1 it visits 3, 4, 0 and 1; p1 equal to p2 checks one entry. Either index out
     * of range gives -1.
     */
    private static int countEnabledBetween(int p1, int p2) {
        if ((p1 < 0) || (p1 > LayoutTables.seqCount - 1)) {
            return -1;
        }
        if ((p2 < 0) || (p2 > LayoutTables.seqCount - 1)) {
            return -1;
        }
        int p3 = 0;
        int p4 = p1;
        do {
            if (isEntryEnabled(p4)) p3++;
            if (p4 == p2) {
                return p3;
            }
            p4 = (p4 + 1) % LayoutTables.seqCount;
        } while (true);
    }

    private static void releaseImages(boolean releaseBg) {
        // Clearing these references lets the images be collected; the background is kept unless
        // releaseBg is set, and the current sound is stopped in every case.
        if (releaseBg) backgroundImage = null;
        overlayImage = null;
        iconImage = null;
        SoundManager.stopCurrent();
    }
}
