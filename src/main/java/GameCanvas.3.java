/*
 * Reads one level record from a packed binary resource into static fields, then turns part of that
 * data into sprite state and strip images. loadLevel walks the resource strictly in order through
 * SoundManager's sequential reads, so every field depends on the exact byte count of everything
 * read before it. updateSprites uses the object tables that loadLevel fills. loadTileSet uses the
 * packed palettes plus skyColors, dimColor and levelParams, so loadLevel has to run first. All
 * state is static, so one level is shared by every caller, and the next load replaces it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Level data is held in static fields, so every GameCanvas sees the same loaded level and each
 * loadLevel call overwrites what the previous one left.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static final int[][] lookupTable;
    static int[] workBuffer;
    static Graphics graphics;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static byte[][] frameBytes;
    static short[][][] frameData;
    /**
     * Both this array and frameHeights hold ten ints per frame slot, and loadLevel sizes both to
     * the same slot count as frameData.
     */
    static int[][] frameSlots;
    static int[][] frameHeights;
    static int cacheSize;
    /**
     * Twelve entries. Index 0 and 1 come from the bytes after the map records, 2 to 7 are three
     * pairs that follow the sky colours, 8 to 10 are three shorts, and 11 is the last byte of the
     * selected map record.
     */
    static int[] levelParams;
    static int[] paletteBuffer;
    static short[][] packedPalettes;
    /**
     * Counts the pairs in levelParams 2..7 where neither value is 255, so it ranges from 0 to 3.
     */
    static int colorPairCount;
    static int activeSet;
    /**
     * Holds the stored byte minus 26, so it ranges from -26 to 229.
     */
    static int baseOffset;
    static int gridSpacing;
    static int gridOffset;
    static int fgColor;
    /**
     * Index i of skyColors and skyFlags belongs with the pair levelParams[2 + 2i] and
     * levelParams[3 + 2i].
     */
    static int[] skyColors;
    static boolean[] skyFlags;
    static int dimColor;
    static int fogColor;
    static int fogStart;
    static Image[][] rowImages;
    static int layerWidth;
    static int layerHeight;
    static int clipColor;
    static int lightColor;
    static int tintColor;
    /**
     * Taken from three bits of a flag byte, so it ranges from 0 to 7.
     */
    static byte laneCount;
    static int stepSize;
    static int dangerCount;
    /**
     * Bit mask from the low four bits of the same flag byte. Only bits below laneCount are counted
     * into dangerCount.
     */
    static int danger;
    static int trackSegmentCount;
    static int[] trackSlopes;
    static int[] trackCurves;
    /**
     * Six-bit values, 0 to 63, from the low bits of each packed segment word.
     */
    static byte[] trackLengths;
    static byte[] trackKinds;
    /**
     * Bit 7 is set for every segment that has a blob type, bit 0 is the toggle, bits 1 to 4 are
     * the stripe colour, and bits 6 and 5 mark the second and third phase. Segments with blob type
     * 0 stay 0.
     */
    static byte[] trackStripes;
    /**
     * Holds -1 when the stored byte is 255.
     */
    static int optionalIndex;
    static int spriteCount;
    static short[] spriteCounts;
    /**
     * Indexed by sprite, then by command. Slot 0 of each command holds its type byte.
     */
    static short[][][] spriteCommands;
    static short[][] spriteCoords;
    static short[][] spriteOffsets;
    static short[][] spriteWeights;
    static int segmentCount;
    static int[][] edgeColorsA;
    static int[][] fillColors;
    static int[][] edgeColorsB;
    static int[] segmentColors;
    static int[] segmentValues;
    /**
     * Each pair holds two signed bytes, -128 to 127.
     */
    static int[][] segmentOffsets;
    /**
     * Each entry is length-prefixed: element 0 is the number of values that follow.
     */
    static int[][] segmentLinks;
    /**
     * An entry stays null unless both of its stored bytes were something other than 255. The same
     * rule applies to objectSprites.
     */
    static short[][] objectFrames;
    static short[][] objectSprites;
    static int[] objectXs;
    static int[] objectYs;
    static byte[] objectFlags;
    static int markerCount;
    static byte[] markerTypes;
    static short[] pathOffsetX;
    static short[] pathIndex;
    static short[] pathOffsetY;
    /**
     * The low four bits pick a segment's blob type, and bit 0x10 restarts the stripe pattern.
     */
    static int[] trackEntries;
    static int shadeLimit;
    static int shadeA;
    static int shadeB;
    static int shadeC;
    static int extraCount;
    static int[] extraColors;
    static short[] extraXs;
    static short[] extraYs;
    static int colorA;
    static int colorAlert;
    static int colorC;
    static int colorD;
    static int colorBorder;
    static int triggerCount;
    static int eventCount;
    static int cameraHeight;
    static int[] tuningLimits;
    static int[] tuningScales;
    static int[] tuningOffsets;
    static byte[][] frameMasks;
    static byte[][] frameShades;
    static byte[][] stripFrames;
    static byte[][] extraFrames;
    static byte activeBlob;
    static int[][] cacheRows;
    static int level;

    /**
     * Reads level entry {@code mode} from resource "/1", skipping {@code mapCount} map records before the
     * level's own record.
     */
    private static void loadLevel(int mode, int mapCount) {
        levelParams = new int[12];
        try {
            // The resource has to be parsed and the entry selected before any read. Every later
            // read continues from where the previous one stopped.
            SoundManager.parseResource("/1");
            SoundManager.seekEntry(mode);

            // Number of 48-byte map records in the entry. Skipping 7, reading sections, skipping
            // 0x27 and reading levelParams[11] consumes 7 + 1 + 39 + 1 = 48 = 0x30 bytes, which is
            // exactly the record at index mapCount.
            int mapDataOffset = SoundManager.readUnsignedByte();
            for (int i = 0; i < mapCount; i++)
                SoundManager.skip(0x30);
            SoundManager.skip(7);

            int sections = SoundManager.readUnsignedByte();
            SoundManager.skip(0x27);

            levelParams[11] = SoundManager.readUnsignedByte();
            // Skips the records after the selected one. With mapDataOffset 4 and mapCount 1, the
            // code skips one record, reads one and skips 4 - 1 - 1 = 2, so all four are consumed.
            // If mapCount is not below mapDataOffset, nothing is skipped here.
            for (int i = 0; i < mapDataOffset - mapCount - 1; i++) {
                SoundManager.skip(0x30);
            }
            levelParams[0] = SoundManager.readUnsignedByte();
            levelParams[1] = SoundManager.readUnsignedByte();

            activeSet = SoundManager.readUnsignedByte();
            // These bytes are read only to move the stream forward, and their values are
            // discarded. The same holds for every bare readUnsignedByte call below.
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();

            // As an int, 0xFFFFFFE6 is -26, so a stored byte of 30 gives baseOffset 4.
            baseOffset = 0xFFFFFFE6 + SoundManager.readUnsignedByte();

            gridSpacing = SoundManager.readUnsignedByte();
            gridOffset = SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            // Colours are stored as three bytes R, G, B and made opaque
            fgColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16
                    | (0xFF & SoundManager.readUnsignedByte()) << 8
                    | 0xFF & SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            // As with fgColor, Java evaluates the | operands left to right, so the first of the
            // three bytes always ends up in bits 16 to 23. Reordering the terms would swap the
            // channels.
            dimColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16
                    | (0xFF & SoundManager.readUnsignedByte()) << 8
                    | 0xFF & SoundManager.readUnsignedByte();

            fogColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16
                    | (0xFF & SoundManager.readUnsignedByte()) << 8
                    | 0xFF & SoundManager.readUnsignedByte();
            fogStart = SoundManager.readUnsignedShort();

            skyColors = new int[3];
            skyFlags = new boolean[3];
            // Three sky bands, each with a colour, a flag and a pair of values
            skyColors[0] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            // Only a stored value of exactly 1 gives true. Every other value gives false.
            skyFlags[0] = SoundManager.readUnsignedByte() == 1;
            levelParams[2] = SoundManager.readUnsignedByte();
            levelParams[3] = SoundManager.readUnsignedByte();
            skyColors[1] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            skyFlags[1] = SoundManager.readUnsignedByte() == 1;
            levelParams[4] = SoundManager.readUnsignedByte();
            levelParams[5] = SoundManager.readUnsignedByte();
            skyColors[2] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            skyFlags[2] = SoundManager.readUnsignedByte() == 1;
            levelParams[6] = SoundManager.readUnsignedByte();
            levelParams[7] = SoundManager.readUnsignedByte();
            // Example: the pairs (10,20), (255,4) and (3,255) give a count of 1, because a single
            // 255 in either half excludes the pair.
            colorPairCount = 0;
            if (!(levelParams[2] == 255 || levelParams[3] == 255)) {
                colorPairCount++;
            }
            if (!(levelParams[4] == 255 || levelParams[5] == 255)) {
                colorPairCount++;
            }
            if (!(levelParams[6] == 255 || levelParams[7] == 255)) {
                colorPairCount++;
            }

            // loadTileSet later passes these three values to buildRowImages as skyTopY (index 8),
            // skyMidY (index 9) and skyBottomY (index 10).
            levelParams[8] = SoundManager.readUnsignedShort();
            levelParams[9] = SoundManager.readUnsignedShort();
            levelParams[10] = SoundManager.readUnsignedShort();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();


            layerWidth = SoundManager.readUnsignedShort();
            layerHeight = SoundManager.readUnsignedShort();

            clipColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            lightColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();

            byte flagsA = (byte) SoundManager.readUnsignedByte();
            // Bits 4 to 6 become laneCount and bits 0 to 3 become danger, and bit 7 is ignored.
            // Example: a flag byte of 0x35 gives laneCount 3 and danger 5.
            laneCount = (byte) ((flagsA & 0x70) >> 4);
            danger = (byte) (flagsA & 0xf);
            SoundManager.readUnsignedByte();

            // A laneCount of 0 throws ArithmeticException here, which the catch below turns into
            // an aborted load. Example: layerWidth 176 with 3 lanes gives 352 / 3 = 117.
            stepSize = (layerWidth * 2) / laneCount;
            dangerCount = 0;
            // Counts the set bits of danger below laneCount. With danger 5 and three lanes, bits 0
            // and 2 are set, so dangerCount is 2. Bit 3 is never counted unless laneCount is at
            // least 4.
            for (int r = 0; r < laneCount; r++) {
                if ((danger >> r & 1) == 1) {
                    dangerCount++;
                }
            }
            tintColor = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            // The three stored bytes are still consumed by the line above, but after loading
            // tintColor always holds 0.
            tintColor = 0;
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            optionalIndex = SoundManager.readUnsignedByte();
            if (optionalIndex == 255) {
                optionalIndex = -1;
            }
            colorA = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            colorAlert = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            colorC = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            colorD = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            colorBorder = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
            cameraHeight = SoundManager.readUnsignedShort();
            eventCount = SoundManager.readUnsignedShort();
            triggerCount = SoundManager.readUnsignedShort();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            SoundManager.readUnsignedByte();
            level = SoundManager.readUnsignedShort();
            shadeLimit = SoundManager.readUnsignedShort();

            shadeA = SoundManager.readUnsignedByte();
            shadeB = SoundManager.readUnsignedByte();
            shadeC = SoundManager.readUnsignedByte();
            // Each extra record takes 7 bytes: three colour bytes and two shorts.
            extraCount = SoundManager.readUnsignedByte();


            if (extraCount != 0) {
                extraColors = new int[extraCount];
                extraXs = new short[extraCount];
                extraYs = new short[extraCount];
                for (int s = 0; s < extraCount; s++) {
                    extraColors[s] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();

                    // The (short) cast wraps values above 32767 to negatives, so 65535 becomes -1.
                    extraXs[s] = (short) SoundManager.readUnsignedShort();
                    extraYs[s] = (short) SoundManager.readUnsignedShort();
                }
            } else {
                // When there are no extras the arrays are null, so readers must check for null
                // before indexing.
                extraColors = null;
                extraXs = null;
                extraYs = null;
            }

            int pathCount = SoundManager.readUnsignedShort();
            // Fixed before the frame arrays are sized below.
            cacheSize = 64;
            int y1, y2, z1, z2;

            // When pathCount is 0, these arrays are not reassigned and keep whatever an earlier
            // call or class initialisation left.
            if (pathCount > 0) {
                objectXs = new int[pathCount];
                objectYs = new int[pathCount];
                objectFrames = new short[pathCount][];
                objectSprites = new short[pathCount][];
                objectFlags = new byte[pathCount];

                // A byte value of 255 stands for "none" (-1)
                for (int q = 0; q < pathCount; q++) {
                    // Each object record is 9 bytes: four index bytes, two shorts for the position
                    // and one flag byte.
                    y1 = SoundManager.readUnsignedByte();
                    if (y1 == 255) {
                        y1 = -1;
                    }
                    z1 = SoundManager.readUnsignedByte();
                    if (z1 == 255) {
                        z1 = -1;
                    }
                    y2 = SoundManager.readUnsignedByte();
                    if (y2 == 255) {
                        y2 = -1;
                    }
                    z2 = SoundManager.readUnsignedByte();
                    if (z2 == 255) {
                        z2 = -1;
                    }
                    // Both bytes must be something other than 255. A stored pair of (3, 255)
                    // leaves objectFrames[q] null.
                    if (y1 >= 0 && z1 >= 0) {
                        objectFrames[q] = new short[2];
                        objectFrames[q][0] = (short) y1;
                        objectFrames[q][1] = (short) z1;
                    }

                    if (y2 >= 0 && z2 >= 0) {
                        objectSprites[q] = new short[3];
                        objectSprites[q][0] = (short) y2;
                        objectSprites[q][1] = (short) z2;
                        // The third element always starts at 0.
                        objectSprites[q][2] = 0;
                    }

                    objectXs[q] = SoundManager.readUnsignedShort();
                    objectYs[q] = SoundManager.readUnsignedShort();
                    objectFlags[q] = (byte) SoundManager.readUnsignedByte();
                }
            }

            // y1 is reused as the number of ids that follow. Each id is passed to markSeen in
            // stream order.
            y1 = SoundManager.readUnsignedByte();
            if (y1 > 0) {
                for (int q = 0; q < y1; q++) {
                    markSeen(SoundManager.readUnsignedByte());
                }
            }

            spriteCount = SoundManager.readUnsignedShort();
            if (spriteCount > 0) {
                spriteCounts = new short[spriteCount];
                spriteCommands = new short[spriteCount][][];
                spriteCoords = new short[spriteCount][];
                spriteOffsets = new short[spriteCount][];
                spriteWeights = new short[spriteCount][];
                for (int q = 0; q < spriteCount; q++) {
                    // Point count for this sprite. With z1 = 3 the code reads 6 coords, 6 offsets
                    // and 3 weights, 15 shorts in all. A count of 0 leaves all three arrays null
                    // for this sprite.
                    z1 = SoundManager.readUnsignedByte();
                    if (z1 > 0) {
                        spriteCoords[q] = new short[2 * z1];
                        spriteOffsets[q] = new short[2 * z1];
                        spriteWeights[q] = new short[z1];

                        for (y1 = 0; y1 < spriteCoords[q].length; y1++)
                            spriteCoords[q][y1] = (short) SoundManager.readUnsignedShort();
                        for (y1 = 0; y1 < spriteOffsets[q].length; y1++)
                            spriteOffsets[q][y1] = (short) SoundManager.readUnsignedShort();
                        for (y1 = 0; y1 < spriteWeights[q].length; y1++)
                            spriteWeights[q][y1] = (short) SoundManager.readUnsignedShort();
                    }

                    // The command count goes through a (short) cast before it sizes the array.
                    spriteCounts[q] = (short) SoundManager.readUnsignedShort();
                    spriteCommands[q] = new short[spriteCounts[q]][];

                    // Element count for commands 4 and 5, set by the preceding command 8
                    short s = 0;
                    // w is never changed, so w + k is simply slot k. Because s is declared inside
                    // the sprite loop, it restarts at 0 for each sprite, so a type 4 or 5 command
                    // before any type 8 reads no groups.
                    int w = 0;
                    for (int o = 0; o < spriteCounts[q]; o++) {
                        // A type byte that matches none of the branches leaves this entry null and
                        // reads no operands.
                        byte rec_t = (byte) SoundManager.readUnsignedByte();
                        // Type 0 takes three single-byte operands in slots 1 to 3.
                        if (rec_t == 0) {
                            spriteCommands[q][o] = new short[4];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedByte();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedByte();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedByte();
                        } else if (rec_t == 1) {
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 2) {
                            // Seven shorts fill slots 1 to 7, and slots 8 to 10 stay 0.
                            spriteCommands[q][o] = new short[11];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 5)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 6)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 7)] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 4) {
                            // Reads s groups of six shorts into slots 1 + 6g to 6 + 6g, and the
                            // last slot stays 0. Example: s = 2 gives 14 slots, with 12 shorts in
                            // slots 1 to 12 and slot 13 left at 0.
                            spriteCommands[q][o] = new short[s * 6 + 2];
                            spriteCommands[q][o][w] = (short) rec_t;
                            for (y1 = 0; y1 < s; ++y1) {
                                spriteCommands[q][o][(w + (1 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (2 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (3 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (4 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (5 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (6 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                            }
                        } else if (rec_t == 13) {
                            spriteCommands[q][o] = new short[6];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 5)] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 14 || rec_t == 15) {
                            spriteCommands[q][o] = new short[10];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 2] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 5] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 7] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 8] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 9] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 12) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 5) {
                            // Reads s groups of three bytes. Example: s = 2 gives 8 slots, with
                            // slots 1 to 6 filled and slot 7 left at 0.
                            spriteCommands[q][o] = new short[s * 3 + 2];
                            spriteCommands[q][o][w] = (short) rec_t;
                            for (y1 = 0; y1 < s; ++y1) {
                                spriteCommands[q][o][(w + (1 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                                spriteCommands[q][o][(w + (2 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                                spriteCommands[q][o][(w + (3 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                            }
                        } else if (rec_t == 8) {
                            // The first byte goes to slot 1 and becomes the group count s for
                            // later type 4 and 5 commands. The second byte goes to slot 4, and
                            // slots 2 and 3 stay 0.
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                            s = spriteCommands[q][o][w + 1];
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedByte();
                        } else if (rec_t == 9) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                        } else if (rec_t == 6) {
                            // Types 6 and 7 share one layout: four shorts in slots 1, 3, 4 and 6,
                            // with slots 2 and 5 left at 0.
                            spriteCommands[q][o] = new short[7];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 7) {
                            spriteCommands[q][o] = new short[7];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                        } else if (rec_t == 10) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                        } else if (rec_t == 3) {
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = (short) rec_t;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 2] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                        }
                    }
                }
            }

            // Each segment record takes 27 + 2 × linkCount bytes: 2 offset bytes, 21 colour bytes,
            // a 2-byte value, a blob type byte, a link count byte and 2 bytes per link.
            segmentCount = SoundManager.readUnsignedShort();
            // Local table used only to build trackStripes below. It stays null when there are no
            // segments.
            byte[] blobTypes = null;
            if (segmentCount > 0) {
                edgeColorsB = new int[segmentCount][2];
                edgeColorsA = new int[segmentCount][2];
                fillColors = new int[segmentCount][2];
                segmentOffsets = new int[segmentCount][2];
                segmentColors = new int[segmentCount];
                segmentValues = new int[segmentCount];
                segmentLinks = new int[segmentCount][];
                blobTypes = new byte[segmentCount];
                for (int seg = 0; seg < segmentCount; seg++) {
                    // Offsets are stored as signed bytes
                    segmentOffsets[seg][0] = SoundManager.readUnsignedByte();
                    // Converts the unsigned byte to signed, so 200 becomes -56.
                    if (segmentOffsets[seg][0] > 127) {
                        segmentOffsets[seg][0] -= 256;
                    }
                    segmentOffsets[seg][1] = SoundManager.readUnsignedByte();
                    if (segmentOffsets[seg][1] > 127) {
                        segmentOffsets[seg][1] -= 256;
                    }

                    for (y1 = 0; y1 < 2; ++y1)
                        edgeColorsA[seg][y1] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
                    for (y1 = 0; y1 < 2; ++y1)
                        fillColors[seg][y1] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
                    for (y1 = 0; y1 < 2; ++y1)
                        edgeColorsB[seg][y1] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
                    segmentColors[seg] = 0xFF000000 | SoundManager.readUnsignedByte() << 16 | (0xFF & SoundManager.readUnsignedByte()) << 8 | 0xFF & SoundManager.readUnsignedByte();
                    segmentValues[seg] = SoundManager.readUnsignedShort();

                    blobTypes[seg] = (byte) SoundManager.readUnsignedByte();

                    // First element holds the number of entries that follow
                    int linkCount = SoundManager.readUnsignedByte();
                    // Example: a linkCount of 2 gives {2, a, b}, and a linkCount of 0 gives {0}.
                    segmentLinks[seg] = new int[linkCount + 1];
                    segmentLinks[seg][0] = linkCount;
                    for (y1 = 1; y1 <= linkCount; ++y1) {
                        segmentLinks[seg][y1] = SoundManager.readUnsignedShort();
                    }
                }
            }

            // Each marker takes 3 bytes, a type byte and a short. When the count is 0, the arrays
            // are not reassigned.
            markerCount = SoundManager.readUnsignedShort();
            if (markerCount > 0) {
                markerTypes = new byte[markerCount];
                pathIndex = new short[markerCount];

                for (y1 = 0; y1 < markerCount; ++y1) {
                    markerTypes[y1] = (byte) SoundManager.readUnsignedByte();
                    pathIndex[y1] = (short) SoundManager.readUnsignedShort();
                }
            }

            SoundManager.readUnsignedByte();

            // Skip the track sections that precede this one, 9 bytes per segment
            for (y1 = 0; y1 < sections; y1++) {
                // Nine bytes per segment matches what is read below for the current section: 2 for
                // the packed word, 1 for the kind, 4 for the two path offsets and 2 for the entry.
                // So sections acts as the index of this level's section.
                trackSegmentCount = SoundManager.readUnsignedShort();
                SoundManager.skip(trackSegmentCount * 9);
            }
            // After the skipping loop, this holds the current section's count and sizes every
            // per-segment array.
            trackSegmentCount = SoundManager.readUnsignedShort();
            trackSlopes = new int[trackSegmentCount];
            trackCurves = new int[trackSegmentCount];
            trackLengths = new byte[trackSegmentCount];
            trackKinds = new byte[trackSegmentCount];
            trackStripes = new byte[trackSegmentCount];

            // Each segment packs two signed 5-bit angles and a 6-bit length
            for (y1 = 0; y1 < trackSegmentCount; y1++) {
                // Bits 15 to 11 hold the slope, bits 10 to 6 the curve and bits 5 to 0 the length.
                // Example: a slope of 5 gives 10240 / 360 = 28. A curve of -3 gives -6144 / 360 =
                // -17, because division truncates toward zero, and doubling that gives -34.
                int packed = SoundManager.readUnsignedShort();
                int angle = 0x1F & (packed >> 11);
                if (angle > 15) {
                    angle -= 32;
                }
                trackSlopes[y1] = (angle << 11) / 360;
                angle = 0x1F & (packed >> 6);
                if (angle > 15) {
                    angle -= 32;
                }
                trackCurves[y1] = (angle << 11) / 360 * 2;
                trackLengths[y1] = (byte) (packed & 0x3F);
                trackKinds[y1] = (byte) SoundManager.readUnsignedByte();
            }

            pathOffsetY = new short[trackSegmentCount];
            pathOffsetX = new short[trackSegmentCount];
            for (y1 = 0; y1 < trackSegmentCount; y1++) {
                // These offsets form a separate block after all the packed records, with Y read
                // before X for each segment.
                pathOffsetY[y1] = (short) SoundManager.readUnsignedShort();
                pathOffsetX[y1] = (short) SoundManager.readUnsignedShort();
            }

            trackEntries = new int[trackSegmentCount];

            int stripePhase = 0, stripeColor = 0, stripeExtra = 0, stripeMode = 0, stripeToggle = 0;

            for (int t = 0; t < trackSegmentCount; t++) {
                // The low nibble indexes blobTypes, so segmentCount must be above 0 and above that
                // nibble. Otherwise the exception ends the load. Only the first 16 segments can be
                // referenced.
                trackEntries[t] = SoundManager.readUnsignedShort();
                byte blobType = blobTypes[trackEntries[t] & 0xF];
                // With blob type 0, trackStripes[t] stays 0 and the stripe phase does not advance.
                if (blobType == 0)
                    continue;
                // Bit 0x10 starts a new stripe pattern
                if ((trackEntries[t] & 0x10) == 16) {
                    stripePhase = 0;
                    // The blob type packs colour in bits 0 to 3, extra length in bits 4 and 5, and
                    // mode in bits 6 and 7. The & masks make the sign of the byte irrelevant. Mode
                    // 2 starts the toggle at 1, and every other mode starts it at 0.
                    stripeColor = blobType & 0xF;
                    stripeExtra = blobType >> 4 & 3;
                    stripeMode = blobType >> 6 & 3;
                    if (stripeMode == 2) {
                        stripeToggle = 1;
                    } else {
                        stripeToggle = 0;
                    }
                }

                // Bit 7 is always set. Phases 0 to 2 add the colour in bits 1 to 4, phase 1 also
                // sets bit 6 and phase 2 sets bit 5. Later phases keep only bit 7 and the toggle.
                trackStripes[t] = (byte) (0x80 | stripeToggle);

                if (stripePhase == 0) {
                    trackStripes[t] = (byte) (trackStripes[t] | 2 * (stripeColor & 0xF));
                } else if (stripePhase == 1) {
                    trackStripes[t] = (byte) (trackStripes[t] | 2 * (stripeColor & 0xF));
                    trackStripes[t] = (byte) (trackStripes[t] | 0x40);
                } else if (stripePhase == 2) {
                    trackStripes[t] = (byte) (trackStripes[t] | 2 * (stripeColor & 0xF));
                    trackStripes[t] = (byte) (trackStripes[t] | 0x20);
                }

                // The cycle is 3 + stripeExtra entries long, between 3 and 6. In mode 3 the toggle
                // flips at each wrap. Example: blob type 0xC5 gives 0x8A, 0xCA, 0xAA, then 0x8B,
                // 0xCB, 0xAB.
                stripePhase = (stripePhase + 1) % (3 + stripeExtra);
                if (stripePhase == 0 && stripeMode == 3) {
                    stripeToggle = stripeToggle + 1 & 1;
                }
            }

            // The slot count is 55 + pathCount + 64, and updateSprites puts object i in slot 55 +
            // i. With pathCount 10 there are 129 slots, and the objects use slots 55 to 64.
            y1 = 55 + pathCount + cacheSize;
            frameData = new short[y1][][];
            frameSlots = new int[y1][10];
            frameHeights = new int[y1][10];
            frameBytes = new byte[y1][];
            frameMasks = new byte[y1][];
            cacheRows = new int[y1][];
            frameShades = new byte[y1][];
            stripFrames = new byte[25][];
            extraFrames = new byte[0][];
            activeBlob = 0;

            // These tables are fixed values and do not depend on the resource.
            tuningLimits = new int[5];
            tuningLimits[0] = 280;
            tuningLimits[1] = 280;
            tuningLimits[2] = 260;
            tuningLimits[3] = 250;
            tuningLimits[4] = 250;
            tuningScales = new int[5];
            tuningScales[0] = 128;
            tuningScales[1] = 128;
            tuningScales[2] = 128;
            tuningScales[3] = 128;
            tuningScales[4] = 128;
            tuningOffsets = new int[5];
            tuningOffsets[0] = 0;
            tuningOffsets[1] = 0;
            tuningOffsets[2] = 10;
            tuningOffsets[3] = 20;
            tuningOffsets[4] = 20;

            // Reached only on success. Any exception jumps to the catch and skips this call.
            // Fields assigned before the failure keep their new values, and the rest keep earlier
            // ones.
            SoundManager.close();

        } catch (Exception e) {
            // The failure is only printed, so the caller gets no signal that loading stopped part
            // way.
            e.printStackTrace();
        }
    }

    /**
     * When b is true, the method renders each object's frame into slot 55 + i and then resets
     * frames and sprites. When b is false, it only passes frame ids and sprite ids to markLoaded.
     * Either way objectFrames must already have been assigned by a loadLevel call with objects.
     */
    private static void updateSprites(boolean b) {
        int w, h, h2;
        for (int i = 0; i < objectFrames.length; i++) {
            if (objectFrames[i] != null) {
                w = objectFrames[i][0];
                h = objectFrames[i][1];
                if (b) {
                    // The slot 55 + i lines up with the frame arrays, which loadLevel sizes to 55
                    // + pathCount + cacheSize.
                    renderFrameImage(55 + i, w, h, -1, -1, 5);
                } else {
                    markLoaded(w);
                }

                // In this pass, an object's sprite is considered only when its frame entry is
                // present.
                if (objectSprites[i] != null) {
                    h2 = objectSprites[i][0];
                    if (h2 >= 0 && !b)
                        markLoaded(h2);
                }
            }
        }

        if (b) {
            // Reset the frames and sprites of every placed object
            for (int i = 0; i < objectFrames.length; i++) {
                if (objectFrames[i] != null) {
                    clearSprite(objectFrames[i][0]);
                }
                if (objectSprites[i] != null) {
                    Sprite sprite = sprites[objectSprites[i][0]];
                    // Sprites whose frames are null are left untouched.
                    if (sprite.frames != null) {
                        sprite.setRect(0, 0, -1, -1);
                        sprite.update();
                    }
                }
            }
        }
    }

    /**
     * Expands a packed short where each of 4 nibbles (4 bits each) represents one colour channel.
     * Each nibble is duplicated twice (8-bit per channel) and ORed together to fill an 0xAARRGGBB int.
     */
    private static int nibblesToColor(final short packedColor) {
        // The shift sign-extends negative shorts, so r can carry extra high bits. The masks in the
        // return keep only its low four bits.
        final int r = packedColor >> 12;
        final int gr = packedColor >> 8 & 0xf;
        final int gb = packedColor >> 4 & 0xf;
        final int b = packedColor >> 0 & 0xf;
        // Example: 0xF80C gives 0xFF8800CC. Each nibble n becomes n × 17, so 0 maps to 0 and F
        // maps to 255.
        return r << 28 & 0xf0000000 | r << 24 & 0xf000000 | gr << 20 & 0xf00000 | gr << 16 & 0xf0000 | gb << 12 & 0xf000 | gb << 8 & 0xf00 | b << 4 & 0xf0 | b & 0xf;
    }

    /**
     * Unpacks the palette packedPalettes[tile], frees the packed data and builds the tile's row images.
     */
    private static void loadTileSet(final int tile) throws Exception {
        // paletteBuffer must be at least as long as this palette. Entries past its length keep
        // their earlier values.
        for (int i = 0; i < packedPalettes[tile].length; ++i) {
            paletteBuffer[i] = nibblesToColor(packedPalettes[tile][i]);
        }
        // Once this entry is nulled, a second call for the same tile throws NullPointerException,
        // so each tile can be loaded only once.
        packedPalettes[tile] = null; // free source data
        // The loaded levelParams[9] is passed as skyMidY, [10] as skyBottomY and [8] as skyTopY.
        // The strips span widths 22 to 460 and blend towards skyColors[0] and dimColor.
        buildRowImages(paletteBuffer, tile, 22, 460, skyColors[0], dimColor, levelParams[9], levelParams[10], levelParams[8]);
    }

    /**
     * Builds a two-pixel-high strip image for every width from startY to endY in steps of 8. Strips at or
     * beyond skyBottomY are blended towards skyTopColor, strips at or below skyMidY towards skyBottomColor.
     */
    private static void buildRowImages(int[] texture, int tileIndex, int startY, int endY, int skyTopColor, int skyBottomColor, int skyMidY, int skyBottomY, int skyTopY) {
        int count;
        int colorslice = 0;
        // With the arguments from loadTileSet, y takes the values 22, 30 and so on up to 454,
        // because 22 + 8 × 55 = 462 passes 460. That makes 55 strips, so rowImages[tileIndex]
        // needs at least 55 slots.
        for (int y = startY; y <= endY; y += 8) {
            int ratio = 0;
            int skyColor = 0;
            // The ratio runs from 0 at skyBottomY up to 256 at endY. Example: with skyBottomY 300,
            // y = 380 gives (80 << 8) / 160 = 128. This branch is tested first, so it wins when
            // both ranges overlap.
            if (y >= skyBottomY) {
                ratio = ((y - skyBottomY) << 8) / (endY - skyBottomY);
                skyColor = skyTopColor;
            } else if (y <= skyMidY) {
                // The ratio runs from 256 at startY down to 0 at skyMidY. Example: with skyMidY
                // 62, y = 30 gives -8192 / -40 = 204. If skyMidY equals startY and the first
                // branch is not taken, the first strip divides by zero. Strips between the two
                // ranges keep ratio 0 and colour 0.
                ratio = ((y - skyMidY) << 8) / (startY - skyMidY);
                skyColor = skyBottomColor;
            }

            // Example: y = 22 with skyTopY 1000 gives 256000 / 22 = 11636, then 174540, then 174 %
            // 16 = 14. A skyTopY of 0 throws ArithmeticException.
            count = 256000 / y;
            final int brightnessWhole = count * 15;
            int patternSlot = (brightnessWhole / skyTopY) % 16;

            // pixelBuffer must hold y × 2 ints, which is 908 for the widest strip of 454.
            drawTexturedSpan(texture, pixelBuffer, y, patternSlot, 2, skyColor, ratio);
            // Each strip is y pixels wide and 2 high, stored at index (y - startY) / 8.
            rowImages[tileIndex][colorslice++] = Image.createRGBImage(pixelBuffer, y, 2, false);
        }
        // Runs once, after every strip of the tile has been created.
        System.gc();
    }

}
