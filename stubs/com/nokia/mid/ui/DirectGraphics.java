/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics, which MicroEmulator 2.0.4 does
 * not serve: only the members the game calls, done on MicroEmulator's MIDP Graphics. Pixels are
 * short ARGB 4444 or int ARGB 8888; manipulation handles the two flips.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;
	public static final int TYPE_INT_8888_ARGB = 8888;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			int p = pixels[offset + i / width * scanlength + i % width];
			argb[i] = (p >> 12 & 15) * 0x11000000 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100 | (p & 15) * 0x11;
		}
		drawPixels(argb, transparency, 0, width, x, y, width, height, manipulation, TYPE_INT_8888_ARGB);
	}

	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			int c = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - i % width : i % width;
			int r = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - i / width : i / width;
			argb[i] = pixels[offset + r * scanlength + c];
		}
		// Drawn as an image: MicroEmulator's drawRGB writes the pixels raw, without blending,
		// clip or translation.
		g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads the pixels of the mutable image this Graphics draws on, which MicroEmulator's
	 * org.microemu.device.DisplayGraphics.getImage() gives. It is called by name: the MIDlet class
	 * loader holds its own copy of that interface, so a cast to it fails.
	 */
	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		Image image;
		try {
			image = (Image) g.getClass().getMethod("getImage").invoke(g);
		} catch (Exception e) {
			throw new IllegalArgumentException("no image behind this Graphics: " + e);
		}
		image.getRGB(pixels, offset, scanlength, x, y, width, height);
	}

	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
		int[] argb = new int[width * height];
		getPixels(argb, 0, width, x, y, width, height, TYPE_INT_8888_ARGB);
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			pixels[offset + i / width * scanlength + i % width] = (short) (p >>> 16 & 0xF000 | p >> 12 & 0xF00 | p >> 8 & 0xF0 | p >> 4 & 0xF);
		}
	}
}
