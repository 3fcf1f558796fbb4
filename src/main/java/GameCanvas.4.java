/*
 * Holds the game's whole state in static fields and fills and clears it in stages. The menu loader
 * and the race loader each do one stage per call, selected by loadStep. Each call returns false
 * until it reaches its final stage, so the caller keeps calling it until it gets true. The release
 * methods drop the references those loaders set and unload the same resource entries. Screen shake
 * moves the shared graphics through setViewOffset, and the clip helpers subtract that offset
 * again. updateHudFlags compares the current race values with the last shown ones and sets one
 * dirty bit for each change.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Indexed by track id, which is raceSelection[1] or overrideTrackId. Column 0 is passed to
     * loadLevel and column 10 to loadSectionEntry.
     */
    static final int[][] trackInfo;
    static final int[][] tableData;
    /**
     * Indexed by raceSelection[0]. Column 0 is the value handed to assignCar when the player's
     * Racer is built.
     */
    static final int[][] carInfo;
    static int[] colorData;
    /**
     * Target of setViewOffset and of every clip helper. offsetX and offsetY record the translation
     * currently applied to it.
     */
    static Graphics graphics;
    static byte[] primaryData;
    static byte[] secondaryData;
    static long startTime;
    static int frameCounter;
    static long elapsedTime;
    static int previousState;
    static int nextState;
    /**
     * Read by loadMenuStep together with subState and introSkipped to decide whether the menu
     * background gets its effect in place.
     */
    static int gameState;
    static int stateTimer;
    static byte subState;
    static int stateCounter;
    static boolean paused;
    static boolean running;
    static boolean introSkipped;
    static long raceTime;
    static int hudMode;
    static int languageIndex;
    static int viewMode;
    static Image screenBuffer;
    static Graphics bufferGraphics;
    static DirectGraphics bufferDirectGraphics;
    static Image menuBackground;
    static Image titleImage;
    static Image menuOverlay;
    /**
     * Entry 0 picks the car, entry 1 the track and entry 2 the variant that loadLevel receives,
     * unless overrideTrack is set.
     */
    static byte[] raceSelection;
    static int gameMode;
    static int menuSelection;
    static int trackPackIndex;
    static byte[] menuBytes;
    /**
     * When true, the race loader uses overrideTrackId and overrideTrackVariant in place of
     * raceSelection[1] and [2]. It also uses overrideTrackId as the palette for sprite 17.
     */
    static boolean overrideTrack;
    static int overrideTrackId;
    static int overrideTrackVariant;
    static int paletteOffset;
    static byte[] levelBytes;
    /**
     * Five entries. Each entry's value is turned into a bit of the matching unlockedOptions mask,
     * and entry 0 also becomes paletteId.
     */
    static byte[] playerOptions;
    static byte[] menuData;
    static short[][] shortGrid;
    static int[][] menuLayout;
    static int[] playerStats;
    static byte[][][] menuFrames;
    static int[][][] menuCoords;
    static int[] menuValues;
    /**
     * One bitmask per option; bit n is set once value n has been used in a race.
     */
    static short[] unlockedOptions;
    /**
     * Twenty-five slots. Both release paths clear every slot except 6, so slot 6 survives menu and
     * race teardown.
     */
    static Sprite[] sprites;
    /**
     * Allocated once with 14000 ints and shared with Sprite through Sprite.pixelBuffer.
     */
    static int[] spritePixels;
    static byte[][] trackBytes;
    static short[][][] trackShapes;
    static int[][] trackPoints;
    /**
     * Slots 0 and 1 are the menu fonts and are kept across releases. Slot 2 is built for a race
     * and cleared by releaseRaceData.
     */
    static Sprite[] fonts;
    static Sprite hudSprite;
    static int racePosition;
    static int colorIndex;
    static boolean shakeDisabled;
    /**
     * Stage counter shared by loadMenuStep and loadRaceStep. A stage that must run again
     * decrements it so that the increment at the end of the method cancels out.
     */
    static int loadStep;
    /**
     * Inner counter for stages that repeat, such as road parts, road strips and sprite slots. Each
     * such stage resets it to 0 when it finishes.
     */
    static int loadIndex;
    /**
     * Entry 1 is the track texture id; entries from 2 onward are the ids read as road shorts, two
     * per road part.
     */
    static int[] trackResources;
    static int[] lineBuffer;
    static short[][] roadData;
    static int[][][] roadPixels;
    static int roadPartCount;
    static Image trackImage;
    static int extraSpriteId;
    /**
     * Two rows of 55 two-pixel-high images whose width is 22 + 8 * index. For example, strip 0 is
     * 22 pixels wide and strip 54 is 454. They are created once and reused by later races.
     */
    static Image[][] roadStrips;
    static byte stripScale;
    /**
     * Each strip's width divided by stripScale, filled in stage 8 of the race loader.
     */
    static short[] stripWidths;
    static int[] segmentX;
    static int[] segmentY;
    static byte[] segmentTypes;
    static byte[] segmentFlags;
    static byte[] segmentLanes;
    static int opponentCount;
    static short[] objectIds;
    static short[][][] objectShapes;
    static short[][] objectPointsX;
    static short[][] objectPointsY;
    static short[][] objectPointsZ;
    static int[][] projectedX;
    static int[][] projectedY;
    static int[][] projectedZ;
    static int[] projectedWidths;
    static int[] projectedHeights;
    static int[][] projectedLeft;
    static int[][] projectedRight;
    static short[][] sceneryLeft;
    static short[][] sceneryRight;
    static int[] sceneryX;
    static int[] sceneryY;
    static byte[] sceneryTypes;
    static byte[] checkpointTypes;
    static short[] checkpointStart;
    static short[] checkpointEnd;
    static short[] checkpointTimes;
    static int[] checkpointDistances;
    static int[] racerPositions;
    static int[] racerX;
    static int[] racerY;
    static int[] racerZ;
    static int[] racerSpeeds;
    static int[] racerTimes;
    static int[] racerTargets;
    static int[] racerAngles;
    static int[] racerStates;
    static int[] racerOffsets;
    static int[] racerDistances;
    static short[] nearbyCounts;
    /**
     * Eight lists of up to ten Racer references each; sortedRacers has the same shape.
     */
    static Racer[][] nearbyRacers;
    static short[] sortedCounts;
    static Racer[][] sortedRacers;
    static int[] racerLaps;
    static int[] screenX;
    static int[] screenY;
    static int[] screenScale;
    static int[] effectTimes;
    static short[] effectX;
    static short[] effectY;
    static int[] trailX;
    static int[] trailY;
    static int[] trailZ;
    static int playerSpriteId;
    static int vehicleSpriteId;
    static Racer player;
    static int paletteId;
    static Racer[] opponents;
    static Racer[] obstacles;
    static int lapNumber;
    static boolean verticalShake;
    static byte[][] mapLayers;
    static byte[][] mapFlags;
    static byte[][] mapHeights;
    static byte[][] mapTypes;
    static int[][] mapColors;
    static int boostLevel;
    static int titleHeight;
    /**
     * Flags per sprite slot, set by markSpriteNeeded. Stage 14 of the race loader loads only the
     * flagged slots and then drops this array.
     */
    static boolean[] spriteNeeded;
    static boolean[] assetNeeded;
    /**
     * Indexed 0 to 2 by requestAsset, in reverse order of the ids 250 to 252. anyPromoNeeded
     * records whether any of them was set.
     */
    static boolean[] promoNeeded;
    static boolean anyPromoNeeded;
    /**
     * Separate copy of the menu background, made only when copyBackground is true, so that the
     * effect can be applied without changing menuBackground.
     */
    static Image menuBackgroundCopy;
    public static boolean copyBackground;
    /**
     * Total length of the current shake. updateShake divides by it to fade the amplitude, so it
     * must be non-zero while shakeRemaining is positive.
     */
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeX;
    static int shakeY;
    /**
     * Alternates between 1 and -1 on every updateShake call, so the view swings to opposite sides
     * of its rest position.
     */
    static int shakeSign;
    static int shakeStrength;
    /**
     * Translation currently applied to graphics. setViewOffset moves it by the difference, and
     * setClip and clipRect subtract it so that clips stay fixed on screen.
     */
    static int offsetX;
    static int offsetY;
    /**
     * The low eight bits are rebuilt by updateHudFlags on every call; the higher bits are left
     * untouched there.
     */
    public static int hudDirtyFlags;
    /**
     * Last values the HUD was told about. A difference from the live value raises the matching
     * dirty bit.
     */
    public static int shownLap;
    public static int shownPlayerState;
    public static long shownTime;
    public static int shownSpeed;
    public static int shownBoost;
    public static int shownFinishedCount;
    public static int shownPosition;
    public static int shownScore;
    /**
     * Rectangle stored by setClipBounds that clipToBounds intersects with.
     */
    public static int boundsX;
    public static int boundsY;
    public static int boundsWidth;
    public static int boundsHeight;
    static int bonusPoints;
    static int basePoints;
    static int sectionId;
    static int lastSectionId;

    // Fills each target row by sampling a 64-wide source row, blending neighbours and
    // applying a tint; the left half is mirrored onto the right half.
    private static void buildGradient(int[] source, int[] target, int width, int startRow, int rows, int tintColor, int tintAmount) {
        // position holds a source index in 8.8 fixed point. Over width/2 columns it advances by
        // about 64 entries; for example, a width of 176 gives a step of 186, and 88 steps end at
        // 16368, just under 64 << 8.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int line;
            // Reduces the row number modulo 16 for non-negative rows, so the source is read as 16
            // rows of 64 colours that repeat downward.
            for (line = startRow + row; line >= 16; line -= 16) {}
            int position = 64 * line << 8;
            int rowStart = row * width;
            for (int column = 0; column < width >> 1; column++) {
                int color = source[position >> 8];
                // The last entry of a source row has no right neighbour in that row, so it is used
                // unblended instead of mixing in the first colour of the next row.
                if (((position >> 8) + 1) % 64 != 0) {
                    // The low eight bits of position are the fraction past the current entry, so
                    // they weight the next entry. For example, 0x80 gives an even mix of the two.
                    color = blendColor(source[(position >> 8) + 1], color, position & 0xff);
                }
                int tinted = blendColor(tintColor, color, tintAmount);
                target[rowStart + column] = tinted;
                // Writing the same colour at column and width - column - 1 makes each row
                // symmetric. With an odd width, the middle column is never written.
                target[rowStart + (width - column - 1)] = tinted;
                position += step;
            }
        }
    }

    // Mixes two colours channel by channel with a weight of 0..256 for the first one; the result is opaque.
    private static int blendColor(int first, int second, int weight) {
        // Starts at the red channel and moves to green and then blue as the mask shifts right; the
        // result's alpha byte is preset to 0xFF.
        int mask = 16711680;
        int result = -16777216;
        // Out-of-range weights return an input unchanged, including its own alpha, instead of the
        // forced opaque alpha of the mixed path.
        if (weight <= 0) {
            return second;
        }
        if (weight >= 256) {
            return first;
        }
        for (; mask > 0; mask >>= 8) {
            // For red, the sum can pass the int range: 0xFF0000 * 256 is 0xFF000000. The
            // arithmetic shift and the mask still take exactly the right byte. For example, first
            // 0xFF0000, second 0 and weight 128 give red 0x7F.
            result |= (first & mask) * weight + (second & mask) * (256 - weight) >> 8 & mask;
        }
        return result;
    }

    private static void markSpriteNeeded(int id) {
        spriteNeeded[id] = true;
    }

    /**
     * Reads the data for id through Resources and loads it into a new Sprite. If buildPalettes is
     * set, every palette is built for the from..to range and the build is finished; otherwise the
     * caller must build palettes later.
     */
    static Sprite createSprite(int id, boolean buildPalettes, int from, int to) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(Resources.getData(id), 0, from, to);
        if (buildPalettes) {
            for (int palette = 0; palette < sprite.paletteCount; palette++) {
                sprite.buildPalette(palette, from, to, -1);
            }
            sprite.finishBuild();
        }
        return sprite;
    }

    private static void loadSprite(int id, boolean buildPalettes) throws Exception {
        // Palettes are built over the full range, 0 to -1, when requested.
        sprites[id] = createSprite(id, buildPalettes, 0, -1);
    }

    private static void releaseSprite(int id) {
        sprites[id] = null;
    }

    // Ids 250 to 252 request the promotion screens, every other id a plain asset.
    private static void requestAsset(int id) {
        // Id 252 maps to index 0, 251 to 1 and 250 to 2.
        if (id >= 250 && id <= 252) {
            anyPromoNeeded = true;
            promoNeeded[252 - id] = true;
            return;
        }
        assetNeeded[id] = true;
    }

    /**
     * Runs one menu-loading stage, chosen by loadStep, then advances loadStep. Numbers without a
     * case only advance. Step 18 returns true without advancing. An exception returns false and
     * leaves loadStep unchanged, so the same stage is tried again on the next call.
     */
    private static boolean loadMenuStep() {
        try {
            switch (loadStep) {
                case 1:
                    prepareMenu();
                    break;
                case 2:
                    {
                        // The pixel buffer is made once and handed to Sprite, so later loads reuse
                        // it.
                        if (spritePixels == null) {
                            spritePixels = new int[14000];
                            Sprite.pixelBuffer = spritePixels;
                        }
                        // This archive stays open through stages 3 to 5, and stage 5 closes it.
                        Resources.open("/4");
                        break;
                    }
                case 3:
                    // Font 1 is skipped if it is already loaded with its third palette built,
                    // which is the state this stage leaves it in.
                    if (null != fonts[1] && fonts[1].palettes[2] != null) {
                        break;
                    }
                    loadFont(0, 1);
                    fonts[1].buildPalette(0, 0, -1, -1);
                    fonts[1].buildPalette(1, 0, -1, -1);
                    fonts[1].buildPalette(2, 0, -1, -1);
                    fonts[1].finishBuild();
                    break;
                case 4:
                    // Font 0 is built only on the first menu load; the release methods never clear
                    // it.
                    if (null == fonts[0]) {
                        loadFont(1, 0);
                        fonts[0].buildPalette(1, 0, -1, -1);
                        fonts[0].buildPalette(2, 0, -1, -1);
                        fonts[0].buildPalette(0, 0, -1, -1);
                        fonts[0].finishBuild();
                    }
                    break;
                case 5:
                    loadSprite(5, true);
                    sprites[5].finishBuild();
                    Resources.close();
                    break;
                case 6:
                    {
                        Resources.open("/2");
                        // Loads text table 0 in the current language.
                        Resources.loadText(0, languageIndex);
                        Resources.close();
                        break;
                    }
                case 7:
                    {
                        prepareOptions(true);
                        break;
                    }
                case 8:
                    // The off-screen buffer and its graphics are created once and kept across menu
                    // and race loads.
                    if (screenBuffer == null) {
                        screenBuffer = Image.createImage(176, 208);
                        bufferGraphics = screenBuffer.getGraphics();
                        bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                    }
                    prepareScreenBuffer();
                    break;
                case 9:
                    {
                        // This archive stays open for stage 10, which reads images 23 and 0 from
                        // it and then closes it.
                        Resources.open("/7");
                        menuOverlay = Resources.getImage(24);
                        break;
                    }
                case 10:
                    copyBackground = false;
                    if (menuBackground == null) {
                        // The buffer may still hold a clip from earlier drawing, so the full
                        // 176x208 area is reset before the background image is drawn.
                        bufferGraphics.setClip(0, 0, 176, 208);
                        bufferGraphics.drawImage(Resources.getImage(23), 0, 0, 0);
                        // menuBackground refers to screenBuffer itself, not to a copy, so later
                        // drawing into the buffer also changes it.
                        menuBackground = screenBuffer;
                        // On the first pass through the intro state, the effect is applied
                        // directly to the background. In every other case it is left unchanged and
                        // stage 11 makes a processed copy instead.
                        if (!introSkipped && gameState == 11 && subState != 1) {
                            applyImageEffect(menuBackground, 2048);
                        } else {
                            copyBackground = true;
                        }
                    }
                    titleImage = Resources.getImage(0);
                    titleHeight = titleImage.getHeight();
                    Resources.close();
                    break;
                case 11:
                    if (copyBackground) {
                        // The copy lets the menu have both the plain and the processed background
                        // at the same time.
                        menuBackgroundCopy = Image.createImage(176, 208);
                        menuBackgroundCopy.getGraphics().drawImage(menuBackground, 0, 0, 0);
                        applyImageEffect(menuBackgroundCopy, 2048);
                    }
                    break;
                case 13:
                    loadMenuData();
                    break;
                case 14:
                    loadMenuText();
                    break;
                case 15:
                    {
                        // Entries 0 and 8 loaded here are the ones releaseMenu unloads.
                        Resources.open("/6");
                        Resources.loadEntry(0);
                        Resources.loadEntry(8);
                        Resources.close();
                        break;
                    }
                case 18:
                    return true;
                default:
                    break;
            }
            loadStep++;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseMenu() throws Exception {
        // Slot 6 is kept; every other sprite slot is dropped.
        for (int slot = 0; slot < 25; slot++) {
            if (slot != 6) {
                releaseSprite(slot);
            }
        }
        menuBackground = null;
        menuBackgroundCopy = null;
        titleImage = null;
        Resources.clearCache();
        // These are the two entries that stage 15 of loadMenuStep loaded.
        Resources.unloadEntry(0);
        Resources.unloadEntry(8);
        releaseMenuData();
        menuLayout = null;
        menuData = null;
        menuFrames = null;
        menuCoords = null;
        menuValues = null;
        titleImage = null;
        menuOverlay = null;
        menuBytes = null;
    }

    /**
     * Runs one race-loading stage per call with the same contract as loadMenuStep: numbers without
     * a case only advance, step 31 returns true, and an exception keeps loadStep so the stage is
     * retried. Several stages repeat by decrementing loadStep.
     */
    private static boolean loadRaceStep() {
        try {
            switch (loadStep) {
                case 1:
                    {
                        Resources.clearCache();
                        for (int option = 0; option < 5; option++) {
                            // Records the option values chosen for this race. For example,
                            // playerOptions[2] == 3 sets bit 3 (value 8) in unlockedOptions[2].
                            unlockedOptions[option] |= 1 << playerOptions[option];
                        }
                        prepareOptions(true);
                        // The need flags start empty for each race, and the following stages mark
                        // what must be loaded.
                        spriteNeeded = new boolean[25];
                        assetNeeded = new boolean[0];
                        promoNeeded = new boolean[3];
                        anyPromoNeeded = false;
                        Resources.open("/2");
                        Resources.loadText(1, languageIndex);
                        break;
                    }
                case 2:
                    {
                        // Track 0 uses entry 1, track 1 uses entry 2, and so on. releaseRaceData
                        // unloads the same entry.
                        trackPackIndex = 1 + raceSelection[1];
                        Resources.open("/6");
                        Resources.loadEntry(trackPackIndex);
                        Resources.loadEntry(6);
                        Resources.loadEntry(7);
                        Resources.loadEntry(8);
                        Resources.loadEntry(9);
                        racerPositions = new int[8];
                        // Some per-racer arrays have nine slots and others eight; their sizes must
                        // stay in line with the code that indexes them.
                        racerX = new int[9];
                        racerY = new int[9];
                        racerZ = new int[9];
                        racerSpeeds = new int[8];
                        racerLaps = new int[8];
                        racerTimes = new int[8];
                        racerTargets = new int[8];
                        racerAngles = new int[9];
                        racerStates = new int[8];
                        racerOffsets = new int[9];
                        racerDistances = new int[9];
                        nearbyCounts = new short[8];
                        nearbyRacers = new Racer[8][10];
                        sortedCounts = new short[8];
                        sortedRacers = new Racer[8][10];
                        screenX = new int[9];
                        screenY = new int[9];
                        screenScale = new int[9];
                        break;
                    }
                case 3:
                    // An override track id also picks the row of trackInfo, so it must be a valid
                    // index there.
                    if (overrideTrack) {
                        loadLevel(trackInfo[overrideTrackId][0], overrideTrackVariant);
                        break;
                    }
                    loadLevel(trackInfo[raceSelection[1]][0], raceSelection[2]);
                    break;
                case 4:
                    {
                        Resources.open("/7");
                        // The texture id comes from trackResources[1]. The archive opened here is
                        // closed in stage 9.
                        trackImage = Resources.getTexture(trackResources[1]);
                        break;
                    }
                case 5:
                    // A scratch buffer of 1024 pixels for each part and side. It is freed at the
                    // end of stage 7, once the strips have been built from it.
                    roadPixels = new int[roadPartCount][2][1024];
                    roadData = new short[2][];
                    lineBuffer = new int[1024];
                    if (roadStrips == null) {
                        roadStrips = new Image[2][55];
                    }
                    for (int strip = 0; strip < 55; strip++) {
                        // Only missing strips are created, so a second race keeps the images made
                        // by the first.
                        if (roadStrips[0][strip] == null) {
                            roadStrips[0][strip] = Image.createImage(22 + strip * 8, 2);
                            roadStrips[1][strip] = Image.createImage(22 + strip * 8, 2);
                        }
                    }
                    loadIndex = 0;
                    break;
                case 6:
                    // Each pass reads the pair of road ids at 2 + loadIndex and 3 + loadIndex into
                    // the two roadData slots, replacing the previous pass.
                    roadData[0] = Resources.getShorts(trackResources[2 + loadIndex]);
                    roadData[1] = Resources.getShorts(trackResources[3 + loadIndex]);
                    loadIndex++;
                    if (loadIndex < roadPartCount) {
                        // The stage repeats once for each road part. For example, with
                        // roadPartCount 3 it runs for loadIndex 0, 1 and 2, then resets loadIndex
                        // and moves on.
                        loadStep--;
                        break;
                    }
                    loadIndex = 0;
                    break;
                case 7:
                    // Runs twice, with index 0 and then 1, before the pixel scratch buffer is
                    // dropped.
                    buildRoadStrip(loadIndex++);
                    if (loadIndex < 2) {
                        loadStep--;
                        break;
                    }
                    roadPixels = null;
                    break;
                case 8:
                    stripWidths = new short[55];
                    if (roadStrips != null) {
                        for (int strip = 0; strip < 55; strip++) {
                            if (roadStrips[0][strip] != null) {
                                // A strip that was never created keeps width 0.
                                stripWidths[strip] = (short) (roadStrips[0][strip].getWidth() / stripScale);
                            }
                        }
                    }
                    break;
                case 9:
                    Resources.close();
                    break;
                case 10:
                    // Called with false here; stage 25 calls it again with true once sprites and
                    // the player exist.
                    updateSprites(false);
                    break;
                case 11:
                    markSpriteNeeded(24);
                    markSpriteNeeded(23);
                    markSpriteNeeded(22);
                    markSpriteNeeded(17);
                    break;
                case 12:
                    markSpriteNeeded(19);
                    markSpriteNeeded(18);
                    if (extraSpriteId > 0) {
                        markSpriteNeeded(extraSpriteId);
                    }
                    break;
                case 13:
                    {
                        player = new Racer(0);
                        // The car's sprite slot comes back from assignCar, and both it and
                        // vehicleSpriteId are flagged for stage 14 to load.
                        playerSpriteId = assignCar(carInfo[raceSelection[0]][0], player);
                        markSpriteNeeded(playerSpriteId);
                        markSpriteNeeded(vehicleSpriteId);
                        obstacles = new Racer[1];
                        for (int index = 0; index < 1; index++) {
                            obstacles[0] = new Racer(4);
                        }
                        opponents = new Racer[7];
                        for (int index = 0; index < 7; index++) {
                            opponents[index] = new Racer(1);
                            // Every opponent starts as a copy of the player's setup and then has
                            // stats[13] halved by integer division. For example, 41 becomes 20.
                            opponents[index].copyFrom(player);
                            opponents[index].stats[13] /= 2;
                        }
                        loadIndex = 0;
                        // This archive stays open while stage 14 loads the flagged sprites, and
                        // stage 14 closes it.
                        Resources.open("/4");
                        if (gameMode == 1) {
                            // Only game mode 1 loads a section entry; its id is later saved in
                            // lastSectionId when the race is released.
                            sectionId = loadSectionEntry(trackInfo[raceSelection[1]][10], true);
                        }
                        loadFont(2, 2);
                        fonts[2].buildPalette(0, 0, -1, -1);
                        fonts[2].finishBuild();
                        loadIndex = 0;
                        break;
                    }
                case 14:
                    // Skips slots that are not flagged. Each call loads at most one sprite,
                    // without palettes, and repeats the stage until no flagged slot is left.
                    while (loadIndex < 25 && !spriteNeeded[loadIndex]) {
                        loadIndex++;
                    }
                    if (loadIndex < 25) {
                        loadSprite(loadIndex, false);
                        loadIndex++;
                        loadStep--;
                        break;
                    }
                    loadIndex = 0;
                    Resources.close();
                    spriteNeeded = null;
                    break;
                case 15:
                    {
                        // Palettes are built here only for sprites that stage 14 loaded without
                        // them; each must be flagged in stage 11 or 13 to exist.
                        sprites[24].buildPalette(0, 0, -1, -1);
                        sprites[24].finishBuild();
                        sprites[23].buildPalette(0, 0, -1, -1);
                        sprites[23].finishBuild();
                        sprites[22].buildPalette(0, 0, -1, -1);
                        sprites[22].finishBuild();
                        int trackId;
                        if (overrideTrack) {
                            trackId = overrideTrackId;
                        } else {
                            trackId = raceSelection[1];
                        }
                        System.out.println("TrackID: " + trackId);
                        // Sprite 17 uses the track id as both the palette it builds and its
                        // current palette, so its palette count must cover every track id.
                        sprites[17].buildPalette(trackId, 0, -1, -1);
                        sprites[17].finishBuild();
                        sprites[17].currentPalette = trackId;
                        sprites[vehicleSpriteId].buildPalette(0, 0, -1, -1);
                        sprites[vehicleSpriteId].finishBuild();
                        break;
                    }
                case 16:
                    sprites[19].buildPalette(0, 0, -1, -1);
                    sprites[19].finishBuild();
                    if (extraSpriteId > 0) {
                        sprites[extraSpriteId].buildPalette(0, 0, -1, -1);
                        sprites[extraSpriteId].finishBuild();
                    }
                    break;
                case 17:
                    // Shares the loaded sprites with Racer through static fields. This must come
                    // after their palettes are built and before racing starts.
                    hudSprite = sprites[19];
                    Racer.effectsSprite = sprites[18];
                    Racer.carSprite = sprites[playerSpriteId];
                    Racer.smokeSprite = sprites[24];
                    break;
                case 18:
                    {
                        paletteId = playerOptions[0];
                        System.out.println("PALETTE" + paletteId);
                        // Palette choice: paletteId 5 gives 0 and anything else gives 5. Game mode
                        // 1 overrides this with paletteOffset plus 4 for car 2 or 14 for other
                        // cars. The sprite's current palette is that value plus 1; for example,
                        // paletteId 3 outside mode 1 gives palette 6.
                        int palette = paletteId == 5 ? 0 : 5;
                        if (gameMode == 1) {
                            palette = paletteOffset + (raceSelection[0] == 2 ? 4 : 14);
                        }
                        sprites[playerSpriteId].currentPalette = palette + 1;
                        int firstColor = sprites[playerSpriteId].getColor(8, 0);
                        // Four colours are read from that temporary palette and each is rendered
                        // into one of the frame images 0 to 3.
                        renderFrameImage(0, playerSpriteId, firstColor, -1, -1, 4);
                        int secondColor = sprites[playerSpriteId].getColor(7, 0);
                        renderFrameImage(1, playerSpriteId, secondColor, -1, -1, 4);
                        int thirdColor = sprites[playerSpriteId].getColor(49, 4);
                        renderFrameImage(2, playerSpriteId, thirdColor, -1, -1, 4);
                        int fourthColor = sprites[playerSpriteId].getColor(20 + colorIndex, 1);
                        renderFrameImage(3, playerSpriteId, fourthColor, -1, -1, 4);
                        break;
                    }
                case 20:
                    {
                        Sprite carSprite = sprites[playerSpriteId];
                        // Puts the car sprite back on the player's chosen palette after stage 18
                        // switched it for colour sampling.
                        carSprite.currentPalette = paletteId;
                        carSprite.buildPalette(paletteId, 0, -1, -1);
                        carSprite.finishBuild();
                        break;
                    }
                case 24:
                    sprites[18].buildPalette(0, 0, -1, -1);
                    sprites[18].finishBuild();
                    break;
                case 25:
                    updateSprites(true);
                    applyToStats(player, playerStats);
                    break;
                case 26:
                    finishRaceLoad();
                    // The promotion data is loaded only if requestAsset was called with an id from
                    // 250 to 252.
                    if (anyPromoNeeded) {
                        Promotion.load("/dataIGP", true);
                    }
                    loadIndex = 0;
                    break;
                case 31:
                    return true;
                default:
                    break;
            }
            loadStep++;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void releaseRace() throws Exception {
        releaseRaceData();
        // Unloads entries 0 to 9. This covers the menu's entries 0 and 8 as well as the track pack
        // and entries 6 to 9 that were already unloaded above.
        for (int entry = 0; entry < 10; entry++) {
            Resources.unloadEntry(entry);
        }
        releaseResources(1);
        releaseResources(0);
    }

    /**
     * Drops every race structure and unloads the entries that stage 2 of the race loader loaded.
     * Inner arrays are nulled before their parents. Fonts 0 and 1 and sprite slot 6 are kept for
     * the menu.
     */
    private static void releaseRaceData() throws Exception {
        trackResources = null;
        Resources.clearCache();
        // Uses trackPackIndex, so it must still hold the value set when the race was loaded.
        Resources.unloadEntry(trackPackIndex);
        Resources.unloadEntry(6);
        Resources.unloadEntry(7);
        Resources.unloadEntry(8);
        Resources.unloadEntry(9);
        racerPositions = null;
        racerX = null;
        racerY = null;
        racerZ = null;
        racerSpeeds = null;
        racerLaps = null;
        racerTimes = null;
        racerTargets = null;
        racerAngles = null;
        racerStates = null;
        racerOffsets = null;
        racerDistances = null;
        nearbyCounts = null;
        sortedCounts = null;
        if (nearbyRacers != null) {
            for (int index = 0; index < nearbyRacers.length; index++) {
                nearbyRacers[index] = null;
            }
            nearbyRacers = null;
        }
        if (sortedRacers != null) {
            for (int index = 0; index < sortedRacers.length; index++) {
                sortedRacers[index] = null;
            }
            sortedRacers = null;
        }
        screenX = null;
        screenY = null;
        screenScale = null;
        trackImage = null;
        segmentX = null;
        segmentY = null;
        segmentTypes = null;
        segmentFlags = null;
        segmentLanes = null;
        effectTimes = null;
        effectX = null;
        effectY = null;
        sceneryX = null;
        sceneryY = null;
        sceneryTypes = null;
        stripWidths = null;
        if (sceneryLeft != null) {
            for (int index = 0; index < sceneryLeft.length; index++) {
                sceneryLeft[index] = null;
            }
            sceneryLeft = null;
        }
        if (sceneryRight != null) {
            for (int index = 0; index < sceneryRight.length; index++) {
                sceneryRight[index] = null;
            }
            sceneryRight = null;
        }
        checkpointTypes = null;
        checkpointEnd = null;
        checkpointStart = null;
        checkpointTimes = null;
        checkpointDistances = null;
        objectIds = null;
        objectPointsX = null;
        objectPointsY = null;
        objectPointsZ = null;
        if (objectShapes != null) {
            for (int index = 0; index < objectShapes.length; index++) {
                if (objectShapes[index] != null) {
                    for (int part = 0; part < objectShapes[index].length; part++) {
                        objectShapes[index][part] = null;
                    }
                    objectShapes[index] = null;
                }
            }
            objectShapes = null;
        }
        trailX = null;
        trailY = null;
        trailZ = null;
        Racer.effectsSprite = null;
        Racer.carSprite = null;
        Racer.smokeSprite = null;
        hudSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (opponents != null) {
            for (int index = 0; index < opponentCount; index++) {
                if (opponents[index] != null) {
                    opponents[index].release();
                    opponents[index] = null;
                }
            }
            opponents = null;
        }
        if (obstacles != null) {
            for (int index = 0; index < obstacles.length; index++) {
                if (obstacles[index] != null) {
                    obstacles[index].release();
                    obstacles[index] = null;
                }
            }
            obstacles = null;
        }
        if (trackBytes != null) {
            for (int index = 0; index < trackBytes.length; index++) {
                trackBytes[index] = null;
            }
            trackBytes = null;
        }
        if (trackShapes != null) {
            for (int index = 0; index < trackShapes.length; index++) {
                trackShapes[index] = null;
            }
            trackShapes = null;
        }
        if (trackPoints != null) {
            for (int index = 0; index < trackPoints.length; index++) {
                trackPoints[index] = null;
            }
            trackPoints = null;
        }
        // Only the race font is dropped; the menu fonts stay loaded.
        fonts[2] = null;
        Racer.trackData = null;
        if (mapLayers != null) {
            for (int index = 0; index < mapLayers.length; index++) {
                mapLayers[index] = null;
            }
            mapLayers = null;
        }
        if (mapColors != null) {
            for (int index = 0; index < mapColors.length; index++) {
                mapColors[index] = null;
            }
            mapColors = null;
        }
        if (mapHeights != null) {
            for (int index = 0; index < mapHeights.length; index++) {
                mapHeights[index] = null;
            }
            mapHeights = null;
        }
        if (mapTypes != null) {
            for (int index = 0; index < mapTypes.length; index++) {
                mapTypes[index] = null;
            }
            mapTypes = null;
        }
        if (mapFlags != null) {
            for (int index = 0; index < mapFlags.length; index++) {
                mapFlags[index] = null;
            }
            mapFlags = null;
        }
        Resources.releaseAll();
        for (int slot = 0; slot < 25; slot++) {
            if (slot != 6) {
                releaseSprite(slot);
            }
        }
        // Keeps the section id of the race that just ended after the race state has been cleared.
        lastSectionId = sectionId;
        projectedX = null;
        projectedY = null;
        projectedZ = null;
        projectedWidths = null;
        projectedHeights = null;
        projectedLeft = null;
        projectedRight = null;
        Racer.frameData = null;
    }

    // A new shake replaces the running one only if that one is over or not stronger.
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        // Example: while a strength-3 shake is running, a strength-2 request is ignored, but a
        // strength-3 or stronger request restarts the shake. Every accepted shake starts swinging
        // in the positive direction.
        if (shakeRemaining <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeX = amplitudeX;
            shakeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
        }
    }

    private static void stopShake() {
        shakeRemaining = 0;
        setViewOffset(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        // When shake is disabled, this returns without touching the view offset, so any current
        // offset stays in place.
        if (shakeDisabled) {
            return;
        }
        if (shakeRemaining > 0) {
            // Amplitude fades out in 12-bit fixed point as the shake runs down.
            int scale = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            // Example: duration 400, remaining 200, strength 1 gives a scale of 2048, so shakeX 6
            // becomes an offset of 3 that swaps sign on every call. A strength of 2 would double
            // it.
            setViewOffset((shakeX * scale >> 12) * shakeSign, (shakeY * scale >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= elapsed;
            // The shake ends by putting the view back at rest, so that no leftover offset stays on
            // the graphics.
            if (shakeRemaining <= 0) {
                setViewOffset(0, 0);
                return;
            }
        }
    }

    static void setViewOffset(int x, int y) {
        // Without vertical shake, only the x offset moves the view.
        if (!verticalShake) {
            y = 0;
        }
        // Graphics.translate adds to the current translation, so only the difference is applied.
        // For example, going from 3 to -3 translates by -6.
        graphics.translate(x - offsetX, y - offsetY);
        offsetX = x;
        offsetY = y;
    }

    private static void clipToPlayArea() {
        // Covers rows 46 to 183 across the full 176-pixel width.
        setClip(0, 46, 176, 138);
    }

    private static void setClip(int x, int y, int width, int height) {
        // Takes coordinates in screen space and subtracts the shake offset, so the clip stays
        // fixed on screen while the content moves.
        graphics.setClip(x - offsetX, y - offsetY, width, height);
        graphics.clipRect(x - offsetX, y - offsetY, width, height);
    }

    private static void setClipBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    // Clips to the overlap of the given rectangle with the stored bounds, or to nothing if they do not meet.
    private static void clipToBounds(int x, int y, int width, int height) {
        // Edges that only touch count as overlapping, because of >= and <=; they give a zero-width
        // or zero-height clip.
        if (x + width >= boundsX && y + height >= boundsY && x <= boundsX + boundsWidth && y <= boundsY + boundsHeight) {
            // Chooses the overlap width: the whole rectangle if it lies inside the bounds, the
            // whole bounds if they lie inside the rectangle, otherwise the part that crosses one
            // edge. For example, bounds 0 to 100 and x=80 with width 40 give a clip from 80 that
            // is 20 wide.
            int clipWidth = x >= boundsX && x + width <= boundsX + boundsWidth ? width
                    : boundsX >= x && boundsX + boundsWidth <= x + width ? boundsWidth : x > boundsX ? boundsX + boundsWidth - x : x + width - boundsX;
            int clipHeight = y >= boundsY && y + height <= boundsY + boundsHeight ? height
                    : boundsY >= y && boundsY + boundsHeight <= y + height ? boundsHeight : y > boundsY ? boundsY + boundsHeight - y : y + height - boundsY;
            setClip(Math.max(x, boundsX), Math.max(y, boundsY), clipWidth, clipHeight);
            return;
        }
        // A zero-sized clip stops all drawing until the clip is set again.
        setClip(0, 0, 0, 0);
    }

    private static void clipRect(int x, int y, int width, int height) {
        // Narrows the current clip instead of replacing it, using the same offset correction as
        // setClip.
        graphics.clipRect(x - offsetX, y - offsetY, width, height);
    }

    // Sets a dirty bit for each HUD value that changed since it was last shown.
    private static void updateHudFlags() {
        // Only the low eight HUD bits are cleared, so higher flags set elsewhere survive this
        // pass.
        hudDirtyFlags &= ~0xff;
        if (shownLap != lapNumber) {
            shownLap = lapNumber;
            hudDirtyFlags |= 1;
        }
        if (shownPlayerState != player.state) {
            shownPlayerState = player.state;
            hudDirtyFlags |= 2;
        }
        // Only the seconds within the minute are compared. For example, 1000 ms and 61000 ms both
        // give 1, so that change raises no flag.
        if (shownTime / 1000L % 60L != raceTime / 1000L % 60L) {
            shownTime = raceTime;
            hudDirtyFlags |= 4;
        }
        // Speeds are compared after conversion to display units, so a change too small to show
        // raises no redraw.
        if (toDisplayUnits(shownSpeed) != toDisplayUnits(player.speed)) {
            shownSpeed = player.speed;
            hudDirtyFlags |= 8;
        }
        if (shownBoost != boostLevel) {
            shownBoost = boostLevel;
            hudDirtyFlags |= 0x10;
        }
        // shownFinishedCount is not updated in this method, so bit 0x20 is raised on every call
        // until it matches Racer.finishedCount.
        if (shownFinishedCount != Racer.finishedCount) {
            hudDirtyFlags |= 0x20;
        }
        if (shownPosition != racePosition) {
            shownPosition = racePosition;
            hudDirtyFlags |= 0x40;
        }
        // The score shown is the sum of base and bonus points; a change in either one that keeps
        // the same sum raises no flag.
        if (shownScore != basePoints + bonusPoints) {
            shownScore = basePoints + bonusPoints;
            hudDirtyFlags |= 0x80;
        }
    }
}
