/*
 * Loads a packed resource file and reads typed entries from it. parseResource turns the header
 * into per-entry offsets, lengths and part numbers. seekEntry then moves a cursor to an entry, and
 * getEntryBytes, the table loaders and the string loaders read from that point. Parts after the
 * first live in separate files, and every loaded file stays cached in memory by name. Sound
 * entries 0 to 9 become realized players through initPlayers and preload, while play and
 * stopCurrent track at most one of them as current. All state is static, so one pack and one
 * cursor are shared by every caller, and parseResource must run before any seek.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static reader over one resource pack at a time. data holds the loaded part, position is the read
 * cursor into it, and currentPart is the part number now loaded.
 */
final class SoundManager {
    /**
     * Bytes of the part file now loaded. It is null before the first load and after closePack, and
     * the read methods index it with position without a null check.
     */
    private static byte[] data;
    /**
     * Base file name of the open pack. Later parts append their number to it, and parseResource
     * compares it with the requested name to skip a reparse.
     */
    private static String resourceName;
    private static int entryCount;
    private static int currentPart;
    private static int partCount;
    /**
     * Start of each entry: relative to the end of the header in part 0, and to the file start in
     * later parts.
     */
    private static int[] offsets;
    /**
     * Part number that holds each entry.
     */
    private static int[] entryParts;
    /**
     * Bytes before entry data in part 0, added to part-0 offsets when seeking.
     */
    private static int headerSize;
    /**
     * Payload length of each entry, not counting its leading type byte.
     */
    private static int[] lengths;
    /**
     * Read cursor into data. skip and the read methods advance it, openPart resets it to 0, and
     * closePack sets it to -1.
     */
    private static int position;
    /**
     * Type byte of the entry last sought, used as an index into mimeTypes when a player is built.
     */
    static int entryType;
    /**
     * Indexed by an entry's type byte to pick the content type passed to Manager.createPlayer.
     */
    static final String[] mimeTypes = {"unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr", "application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+", "audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff", "audio/x-ms-wma"};
    /**
     * Keeps every file read, by name, and nothing here removes entries, so reopening a part reads
     * no stream.
     */
    private static Hashtable resourceCache = new Hashtable();
    static Random random;
    static short[] sinTable;
    static int[] intTableA;
    static int[] intTableB;
    static int count;
    /**
     * Byte strings from the last string load; getChunk and getStringAt return entry i.
     */
    private static byte[][] chunks;
    /**
     * Parallel ten-slot arrays indexed by sound number, which is also the pack entry number;
     * initPlayers creates them.
     */
    static byte[][] playerData;
    static int[] playerTypes;
    static Player[] players;
    /**
     * Slot whose player was last started, or -1 when none is.
     */
    static int currentPlaying = -1;
    static int loopCount = -1;

    /**
     * Printing failures are caught, so a debug message never ends the caller.
     */
    private static void dbg(String s) {
        try {
            System.out.println(s);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("exception during dbg : ").append(e).toString());
        }
    }

    private static void failIf(boolean flag, String msg) throws Exception {
        if (flag) {
            dbg(msg);
            throw new Exception(msg);
        }
    }

    // Reads the pack header: entry count, part sizes, then per-entry offset and part number.
    static boolean parseResource(String filename) throws Exception {
        // Compares String references, so only the same object as the last name, with part 0
        // loaded, skips the reparse. After closePack the name is null, which forces a reload.
        if (filename == resourceName && currentPart == 0) {
            return true;
        }
        if (data != null) {
            data = null;
        }
        resourceName = filename;
        loadResource(filename);
        position = 0;
        // Header layout: entry count (int), part count (byte), one end value per part (ints), then
        // for entries 1 onward an offset (int), plus a part byte when there is more than one part.
        // All ints are little-endian.
        entryCount = readInt();
        // headerSize counts every header byte read, so part-0 offsets can later be shifted past
        // it. Example: one part and three entries give 4 + 1 + 4 + 2 * 4 = 17.
        headerSize = 4;
        partCount = readUnsignedByte();
        headerSize++;
        int[] partEnds = new int[partCount];
        for (int i = 0; i < partCount; i++) {
            partEnds[i] = readInt();
            headerSize += 4;
        }
        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount];
        if (lengths != null) {
            lengths = null;
        }
        lengths = new int[entryCount];
        if (entryParts != null) {
            entryParts = null;
        }
        entryParts = new int[entryCount];
        // Entry 0 has no stored offset or part; it always starts at offset 0 in part 0.
        offsets[0] = 0;
        entryParts[0] = 0;
        int i = 1;
        while (i < entryCount) {
            offsets[i] = readInt();
            headerSize += 4;
            if (partCount > 1) {
                entryParts[i] = readUnsignedByte();
                headerSize++;
            } else {
                entryParts[i] = 0;
            }
            // The minus one leaves out the type byte that seekEntry consumes. Example: offsets 0
            // and 10 in one part give entry 0 a length of 9. An entry that ends its part is sized
            // from that part's end value instead.
            if (entryParts[i] == entryParts[i - 1]) {
                lengths[i - 1] = offsets[i] - offsets[i - 1] - 1;
            } else {
                lengths[i - 1] = partEnds[entryParts[i - 1]] - offsets[i - 1] - 1;
            }
            i++;
        }
        // The loop leaves i == entryCount, so this sizes the final entry from its part's end. This
        // needs entryCount >= 1.
        lengths[entryCount - 1] = partEnds[entryParts[i - 1]] - offsets[i - 1] - 1;
        currentPart = 0;
        return true;
    }

    /**
     * resourceName must already be set, since its class supplies getResourceAsStream; both callers
     * set it first.
     */
    private static final void loadResource(String filename) throws Exception {
        byte[] d;
        if ((d = (byte[]) resourceCache.get(filename)) == null) {
            InputStream is = resourceName.getClass().getResourceAsStream(filename);
            // Reads to the end of the stream, as available() and one read() may cover only a part.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            is.close();
            d = out.toByteArray();
            resourceCache.put(filename, d);
        }
        data = d;
    }

    // Parts after the first are stored in files named with the part number appended.
    private static void openPart(int idx) throws Exception {
        // Returning early keeps position, so repeated forward seeks within one part cause no
        // reload.
        if (currentPart == idx) {
            return;
        }
        if (data != null) {
            data = null;
        }
        String filename = resourceName;
        if (idx > 0) {
            filename = new StringBuffer().append(filename).append(Integer.toString(idx)).toString();
        }
        loadResource(filename);
        position = 0;
        currentPart = idx;
    }

    static void seekEntry(int index) throws Exception {
        if (currentPart != entryParts[index]) {
            openPart(entryParts[index]);
        }
        // Example: on part 0 with a header of 17 bytes, the cursor at 20 and a target offset of
        // 30, the skip is 30 - 20 + 17 = 27, which lands at 47 = 30 + 17.
        int seek = offsets[index];
        // The cursor only moves forward. To seek backwards, the part is forced to reload by
        // setting currentPart to -1, which also resets position to 0.
        if (position > seek) {
            currentPart = -1;
            openPart(entryParts[index]);
        } else {
            seek -= position;
        }
        // Only part-0 offsets are measured from the end of the header.
        if (entryParts[index] == 0) {
            seek += headerSize;
        }
        skip(seek);
        // Consumes the entry's leading type byte and keeps it in entryType for callers. The cursor
        // then sits at the entry's payload.
        entryType = readByte();
    }

    /**
     * Moves the cursor without a bounds check. A cursor past the end makes readByte return -1 and
     * makes the array-copying reads throw.
     */
    static void skip(int n) throws Exception {
        if (n == 0) {
            return;
        }
        position += n;
    }

    /**
     * Leaves currentPart as it was; the null name makes the next parseResource reload the pack.
     */
    static void closePack() throws Exception {
        if (resourceName != null) {
            if (data != null) {
                data = null;
            }
            position = -1;
            resourceName = null;
        }
    }

    /**
     * Returns the signed byte (-128 to 127), or -1 without moving once the cursor is at or past
     * the end of data.
     */
    private static int readByte() throws Exception {
        int ret = -1;
        if (position < data.length) {
            ret = data[position];
            position++;
        }
        return ret;
    }

    /**
     * Copies at most the bytes left in data and returns how many were copied, so a short final
     * read is truncated rather than an error.
     */
    private static int readInto(byte[] buf) throws Exception {
        int len;
        if (position + buf.length > data.length) {
            len = data.length - position;
        } else {
            len = buf.length;
        }
        System.arraycopy(data, position, buf, 0, len);
        position += len;
        return len;
    }

    /**
     * Copies exactly len bytes; a read past the end makes System.arraycopy throw.
     */
    static int readBytes(byte[] buf, int offset, int len) throws Exception {
        System.arraycopy(data, position, buf, offset, len);
        position += len;
        return len;
    }

    /**
     * An out-of-range index returns null instead of throwing. The array is sized from the length
     * derived in parseResource.
     */
    static byte[] getEntryBytes(int index) throws Exception {
        if (index < 0 || index >= entryCount) {
            return null;
        }
        seekEntry(index);
        byte[] buf = new byte[lengths[index]];
        System.arraycopy(data, position, buf, 0, lengths[index]);
        position += lengths[index];
        return buf;
    }

    static int readUnsignedByte() throws Exception {
        return readByte() & 255;
    }

    static int readUnsignedShort() throws Exception {
        return readShortLE();
    }

    /**
     * Little-endian: low byte first. Example: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readShortLE() throws Exception {
        return (readByte() & 255) | ((readByte() & 255) << 8);
    }

    static int readInt() throws Exception {
        return readIntLE();
    }

    /**
     * Little-endian over four bytes. Example: bytes 1, 0, 0, 0 give 1.
     */
    private static int readIntLE() throws Exception {
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    static Image createImage(int resourceId) throws Exception {
        byte[] src = getEntryBytes(resourceId);
        return Image.createImage(src, 0, src.length);
    }

    /**
     * Keeps only the first frame's pixels, and stores that frame's width and height in GameCanvas
     * under frameIndex.
     */
    static short[] loadFrameData(int frameIndex) throws Exception {
        Sprite sprite = GameCanvas.createSprite(frameIndex, true, 0, -1);
        short[] pixels = sprite.pixels[0][0];
        GameCanvas.sourceWidths[frameIndex] = sprite.widths[0];
        GameCanvas.sourceHeights[frameIndex] = sprite.heights[0];
        return pixels;
    }

    static Image loadFrameImage(int frameIndex) throws Exception {
        Sprite sprite = GameCanvas.createSprite(frameIndex, true, 0, -1);
        short[] pixels = sprite.pixels[0][0];
        int w = sprite.widths[0];
        int h = sprite.heights[0];
        Image image = Image.createImage(w, h);
        Graphics gfx = image.getGraphics();
        DirectGraphics directGfx = DirectUtils.getDirectGraphics(gfx);
        // Pixels are read as 16-bit ARGB 4444 with a fixed row stride of 176 shorts, whatever w
        // is.
        directGfx.drawPixels(pixels, true, 0, 176, 0, 0, w, h, 0, 4444);
        return image;
    }

    /**
     * A negative index skips that table. Each loaded table replaces the old one, and random is
     * reseeded on every call.
     */
    static void loadTables(int sinTableIndex, int tableAIndex, int tableBIndex) throws Exception {
        if (sinTableIndex >= 0) {
            seekEntry(sinTableIndex);
            if (sinTable != null) {
                sinTable = null;
            }
            sinTable = new short[2048];
            for (int i = 0; i < 2048; i++) {
                // 2048 little-endian 16-bit values, 4096 bytes of the entry payload.
                sinTable[i] = (short) ((readByte() & 255) | ((readByte() & 255) << 8));
            }
        }
        if (tableAIndex >= 0) {
            seekEntry(tableAIndex);
            if (intTableA != null) {
                intTableA = null;
            }
            intTableA = new int[256];
            for (int i = 0; i < 256; i++) {
                // 256 little-endian ints, 1024 bytes.
                intTableA[i] = readInt();
            }
        }
        if (tableBIndex >= 0) {
            seekEntry(tableBIndex);
            if (intTableB != null) {
                intTableB = null;
            }
            intTableB = new int[256];
            for (int i = 0; i < 256; i++) {
                intTableB[i] = readInt();
            }
        }
        random = new Random(System.currentTimeMillis());
    }

    // Converts a fixed-point value to 12 fractional bits.
    static int scaleFixed(int value, int oldScale) {
        // Example: value 3 at scale 10 gives 3 << 2 = 12, while at scale 16 it gives 3 >> 4 = 0,
        // dropping the low bits.
        if (12 > oldScale) {
            return value << (12 - oldScale);
        }
        if (12 < oldScale) {
            return value >> (oldScale - 12);
        }
        return value;
    }

    /**
     * Returns a value from min to max - 1 when max > min, and max when the bounds are equal.
     * Example: min 2, max 5 and a draw of 7 give 2 + 7 % 3 = 3. loadTables must first have set
     * random.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int rvalue = random.nextInt();
            if (rvalue < 0) {
                rvalue *= -1;
            }
            return min + rvalue % (max - min);
        }
        return max;
    }

    /**
     * Falls back to EN when the property is missing or reading it throws.
     */
    static String getLocale() {
        String str = null;
        try {
            str = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (str == null) {
            return "EN";
        }
        return str;
    }

    /**
     * Entry layout: exactly 40 strings, each an unsigned length byte (0 to 255) followed by that
     * many bytes. count stays 0 here.
     */
    static void loadStrings(int index) throws Exception {
        resetStrings();
        count = 0;
        chunks = null;
        seekEntry(index);
        if (chunks != null) {
            chunks = null;
        }
        chunks = new byte[40][];
        for (int i = 0; i < 40; i++) {
            int length = readUnsignedByte();
            if (chunks[i] != null) {
                chunks[i] = null;
            }
            chunks[i] = new byte[length];
            readBytes(chunks[i], 0, length);
        }
    }

    // The entry holds five offset tables; only the one selected by runIndex is read.
    static void loadDeltaStrings(int index, int runIndex) throws Exception {
        resetStrings();
        seekEntry(index);
        count = 0;
        chunks = null;
        // Layout: an unsigned 16-bit count, five tables of count 16-bit offsets, then the strings,
        // each a length byte followed by its bytes.
        count = readUnsignedShort();
        int[] deltaOffsets = new int[count + 1];
        // Skips the tables before runIndex here and those after it below, leaving the cursor at
        // the string area. Example: count 3 and runIndex 2 skip 12 bytes, read 6, then skip 12.
        skip(runIndex * count * 2);
        for (int i = 0; i < count; i++) {
            deltaOffsets[i] = readUnsignedShort();
        }
        skip((5 - runIndex - 1) * count * 2);
        if (chunks != null) {
            chunks = null;
        }
        chunks = new byte[count][];
        // prevOffset is the cursor's place relative to the string area. After chunk i it equals
        // that chunk's offset plus its length byte plus its bytes, so the selected offsets must
        // not go backwards.
        int prevOffset = 0;
        for (int i = 0; i < count; i++) {
            skip(deltaOffsets[i] - prevOffset);
            int chunkSize = readUnsignedByte();
            if (chunks[i] != null) {
                chunks[i] = null;
            }
            chunks[i] = new byte[chunkSize];
            readInto(chunks[i]);
            prevOffset = deltaOffsets[i] + chunkSize + 1;
        }
    }

    static void resetStrings() throws Exception {
        count = 0;
        chunks = null;
    }

    static byte[] getChunk(int i) {
        return chunks[i];
    }

    /**
     * Any exception, including a null chunks array or an index out of range, yields an empty
     * string.
     */
    static String getStringAt(int i) {
        try {
            return new String(chunks[i], "Windows-1252");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run before preload or play, which index these arrays directly.
     */
    static void initPlayers() throws Exception {
        if (players != null) {
            players = null;
        }
        players = new Player[10];
        if (playerData != null) {
            playerData = null;
        }
        playerData = new byte[10][];
        if (playerTypes != null) {
            playerTypes = null;
        }
        playerTypes = new int[10];
    }

    /**
     * Slots that already hold data or a player are left alone. Failures are swallowed, so a slot
     * may keep its bytes with no player.
     */
    static void preload(int index) {
        if (index < 0 || index > 9) {
            return;
        }
        if (players[index] != null || playerData[index] != null) {
            return;
        }
        try {
            playerData[index] = getEntryBytes(index);
            playerTypes[index] = entryType;
            createPlayer(index);
        } catch (Exception e) {
        }
    }

    /**
     * Stops the slot first if it is the current one, then closes its player and clears its type.
     */
    static void unload(int index) {
        if (index < 0 || index > 9) {
            return;
        }
        if (playerData == null || playerData[index] == null) {
            return;
        }
        playerData[index] = null;
        if (index == currentPlaying) {
            stopCurrent();
        }
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
        playerTypes[index] = 0;
    }

    /**
     * Always returns true. A failed create or realize is caught, leaving the slot null or holding
     * an unrealized player.
     */
    private static boolean createPlayer(int index) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(playerData[index]), mimeTypes[playerTypes[index]]);
            failIf(players[index] == null, "Snd_createPlayer::create player error");
            players[index].realize();
        } catch (Exception e) {
        }
        return true;
    }

    static int getCurrentIndex() {
        return currentPlaying;
    }

    /**
     * Returns false when sound is off, the slot is out of range or has no player, or it is already
     * current. Otherwise it returns true, even when starting throws, which resets currentPlaying
     * to -1.
     */
    static boolean play(int index, int loops) {
        if (loops == 0) {
            // A loops value of 0 becomes 5.
            loops = 5;
        }
        if (!GameCanvas.soundEnabled || index < 0 || index > 9 || players == null || players[index] == null) {
            return false;
        }
        if (index == getCurrentIndex()) {
            return false;
        }
        stopCurrent();
        try {
            loopCount = loops;
            // The canvas listens to this player only while it is current; stopCurrent removes it.
            players[index].addPlayerListener(GloftMOTO.mainCanvas);
            if (loopCount == 0) {
                players[index].setLoopCount(-1);
            } else {
                players[index].setLoopCount(loopCount);
            }
            players[index].start();
            currentPlaying = index;
        } catch (Exception e) {
            currentPlaying = -1;
            loopCount = -1;
        }
        return true;
    }

    /**
     * Any invalid state just resets currentPlaying to -1. Otherwise the player is rewound to time
     * 0, so the next play of that slot starts from the beginning.
     */
    static void stopCurrent() {
        if (currentPlaying < 0 || currentPlaying > 9 || players == null || players[currentPlaying] == null) {
            currentPlaying = -1;
            return;
        }
        try {
            players[currentPlaying].removePlayerListener(GloftMOTO.mainCanvas);
            if (players[currentPlaying].getState() == Player.STARTED) {
                players[currentPlaying].stop();
            }
            Thread.yield();
            players[currentPlaying].setMediaTime(0L);
            currentPlaying = -1;
            loopCount = -1;
        } catch (Exception e) {
            currentPlaying = -1;
            loopCount = -1;
        }
    }
}
