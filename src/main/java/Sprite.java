import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite bank from one /4 or /7 entry: modules (palette-indexed pixel blocks), frames (module
// parts), animations (timed frames), palettes and, for fonts, a glyph map. Layout: data_formats.md
// section 3.1, little-endian.
public class Sprite {
	// shared scratch buffer (GameCanvas hands it over); module colour indices and draws go through it
	static int[] pixelBuffer;
	// flip flags 0..3 -> DirectGraphics manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL, both
	static final int[] flipTable = {0, 0x2000, 0x4000, 0x6000};

	int currentPalette;
	int paletteCount;
	int[][] rows;		// [palette][colour] ARGB; colour 0 is the transparent one
	short[][][] pixels;	// [palette][module] ARGB4444, null until that palette is built
	int[] widths;		// per module
	int[] heights;
	byte[] cache;		// the entry's bytes, kept for building palettes until finishBuild
	int[] moduleOffsets;	// where each module's colour indices start in cache
	int[] partCounts;	// per frame: number of parts and first part
	int[] partIndex;
	short[] partData;	// per part: module, x, y, flags (bit0 mirror x, bit1 mirror y)
	int[] animCounts;	// per animation: number of steps and first step
	int[] animIndex;
	short[] animData;	// per step: frame, ticks, dx, dy, flags
	short[] metrics;	// font: char spacing, line height, line gap
	byte[] glyphs;		// font: module of each text byte, 255 = none
	int spaceWidth;		// font: advance of a byte without a glyph

	private static byte[] src;
	private static int pos;

	private static int u8() {
		return src[pos++] & 255;
	}

	private static int u16() {
		return u8() | u8() << 8;
	}

	// type 2 = u16, -2 = s16, 1 = u8, -1 = s8
	private static int field(int type) {
		int v = type == 2 || type == -2 ? u16() : u8();
		return type == -2 ? (short) v : type == -1 ? (byte) v : v;
	}

	// reads counts.length groups of (u8 n; n records of the given field types) into one array
	private static short[] records(int[] counts, int[] index, int[] types) {
		int size = 0;
		for (int i = 0; i < types.length; i++) {
			size += Math.abs(types[i]);
		}
		int start = pos, n = 0;
		for (int i = 0; i < counts.length; i++) {
			index[i] = n;
			n += counts[i] = u8();
			pos += counts[i] * size;
		}
		short[] out = new short[n * types.length];
		pos = start;
		for (int i = 0, k = 0; i < counts.length; i++) {
			pos++;
			for (int j = 0; j < counts[i] * types.length; j++) {
				out[k++] = (short) field(types[j % types.length]);
			}
		}
		return out;
	}

	// from/to: modules the later builds cover; the whole entry is kept anyway
	void load(byte[] data, int off, int from, int to) {
		src = data;
		pos = off + 2;
		int n = u16();
		widths = new int[n];
		heights = new int[n];
		moduleOffsets = new int[n];
		for (int i = 0; i < n; i++) {
			widths[i] = u8();
			heights[i] = u8();
		}
		n = u16();
		partCounts = new int[n];
		partIndex = new int[n];
		partData = records(partCounts, partIndex, new int[] {2, -2, -2, 1});
		n = u16();
		animCounts = new int[n];
		animIndex = new int[n];
		animData = records(animCounts, animIndex, new int[] {2, 1, -1, -1, 1});
		paletteCount = u8();
		rows = new int[paletteCount][u16()];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < rows[p].length; c++) {
				rows[p][c] = u16() | u16() << 16;
			}
		}
		pixels = new short[paletteCount][][];
		cache = data;
		for (int m = 0; m < widths.length; m++) {
			moduleOffsets[m] = pos;
			pos += widths[m] * heights[m];
		}
		if ((data[off + 1] & 1) != 0) {
			spaceWidth = u8();
			metrics = new short[] {(byte) u8(), (short) u8(), (short) u8()};
			glyphs = new byte[256];
			System.arraycopy(data, pos, glyphs, 0, 256);
		}
	}

	// writes module m's colour indices to pixelBuffer
	void cachePart(int m, int p) {
		for (int i = widths[m] * heights[m] - 1; i >= 0; i--) {
			pixelBuffer[i] = cache[moduleOffsets[m] + i] & 255;
		}
	}

	// decodes modules from..to (-1 = last) in palette p to ARGB4444
	void buildPalette(int p, int from, int to, int unused) {
		if (to < 0) {
			to = widths.length - 1;
		}
		if (pixels[p] == null) {
			pixels[p] = new short[widths.length][];
		}
		for (int m = from; m <= to; m++) {
			short[] px = pixels[p][m] = new short[widths[m] * heights[m]];
			for (int i = 0; i < px.length; i++) {
				int c = rows[p][cache[moduleOffsets[m] + i] & 255];
				px[i] = (short) (c >>> 16 & 0xF000 | c >> 12 & 0xF00 | c >> 8 & 0xF0 | c >> 4 & 0xF);
			}
		}
	}

	// ends building: the raw data goes, so no further palette can be built
	void finishBuild() {
		cache = null;
	}

	// the current palette; one nobody built is built while the raw data stays, else a built one stands in
	private short[][] current() {
		int p = currentPalette < paletteCount ? currentPalette : 0;
		if (pixels[p] == null && cache != null) {
			buildPalette(p, 0, -1, -1);
		}
		for (int i = 0; pixels[p] == null; ) {
			p = i++;
		}
		return pixels[p];
	}

	void drawModule(Graphics g, int m, int x, int y, int fl) {
		short[] px = current()[m];
		int w = widths[m], h = heights[m];
		for (int i = 0; i < px.length; i++) {
			int c = px[i];
			int dx = (fl & 1) != 0 ? w - 1 - i % w : i % w;
			int dy = (fl & 2) != 0 ? h - 1 - i / w : i / w;
			pixelBuffer[dy * w + dx] = (c & 0xF000) * 0x11000 | (c & 0xF00) * 0x1100 | (c & 0xF0) * 0x110 | (c & 0xF) * 0x11;
		}
		// as an image: MicroEmulator's drawRGB ignores the clip and throws past the screen edge
		g.drawImage(Image.createRGBImage(pixelBuffer, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	// parts are placed relative to (x,y); fl bit0 mirrors about x, bit1 about y
	void drawFrame(Graphics g, int f, int x, int y, int fl) {
		for (int k = partIndex[f] * 4, e = k + partCounts[f] * 4; k < e; k += 4) {
			int m = partData[k];
			drawModule(g, m, x + ((fl & 1) != 0 ? -partData[k + 1] - widths[m] : partData[k + 1]),
					y + ((fl & 2) != 0 ? -partData[k + 2] - heights[m] : partData[k + 2]), partData[k + 3] ^ fl);
		}
	}

	// out = minX, minY, maxX, maxY of frame f drawn at (x,y) with flags fl
	void getBounds(int[] out, int f, int x, int y, int fl) {
		out[0] = out[1] = Integer.MAX_VALUE;
		out[2] = out[3] = Integer.MIN_VALUE;
		for (int k = partIndex[f] * 4, e = k + partCounts[f] * 4; k < e; k += 4) {
			int m = partData[k];
			int px = x + ((fl & 1) != 0 ? -partData[k + 1] - widths[m] : partData[k + 1]);
			int py = y + ((fl & 2) != 0 ? -partData[k + 2] - heights[m] : partData[k + 2]);
			out[0] = Math.min(out[0], px);
			out[1] = Math.min(out[1], py);
			out[2] = Math.max(out[2], px + widths[m]);
			out[3] = Math.max(out[3], py + heights[m]);
		}
	}

	// step i of animation a: its frame at (x+dx, y+dy), flags combined
	void drawAnimFrame(Graphics g, int a, int i, int x, int y, int fl) {
		int k = (animIndex[a] + i) * 5;
		drawFrame(g, animData[k], x + ((fl & 1) != 0 ? -animData[k + 2] : animData[k + 2]),
				y + ((fl & 2) != 0 ? -animData[k + 3] : animData[k + 3]), fl ^ animData[k + 4]);
	}

	int getFrameCount(int a) {
		return animCounts[a];
	}

	int frameDuration(int a, int i) {
		return animData[(animIndex[a] + i) * 5 + 1];
	}

	// frame id of step i of animation a
	int getAnimFrame(int a, int i) {
		return animData[(animIndex[a] + i) * 5];
	}

	private int advance(byte b) {
		int m = glyphs[b & 255] & 255;
		return m == 255 ? spaceWidth : widths[m] + metrics[0];
	}

	// width of the line that starts at i
	private int lineWidth(byte[] text, int i) {
		int w = 0;
		for (; i < text.length && text[i] != 10; i++) {
			w += advance(text[i]);
		}
		return w;
	}

	// widest line; byte 10 breaks lines
	int textWidth(byte[] text) {
		int w = 0;
		for (int i = 0; i <= text.length; i++) {
			w = Math.max(w, lineWidth(text, i));
			while (i < text.length && text[i] != 10) {
				i++;
			}
		}
		return w;
	}

	// one byte per character through the glyph map; anchor as Graphics (per line horizontally)
	void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		int pitch = metrics[1] + metrics[2];
		int h = metrics[1];
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				h += pitch;
			}
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		}
		for (int i = 0; i <= text.length; i++, y += pitch) {
			int w = lineWidth(text, i);
			int cx = (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : x;
			for (; i < text.length && text[i] != 10; i++) {
				int m = glyphs[text[i] & 255] & 255;
				if (m != 255) {
					drawModule(g, m, cx, y, 0);
				}
				cx += advance(text[i]);
			}
		}
	}
}
