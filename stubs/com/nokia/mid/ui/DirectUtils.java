/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectUtils, which MicroEmulator 2.0.4 does not
 * serve: only getDirectGraphics, the one member the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
