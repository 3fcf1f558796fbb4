/*
 * Drives a location-select and upgrade-shop screen. Each frame, runStateMachine draws the screen
 * for the current `state` and then moves `state` forward once `stateTimer` reaches the limit for
 * that state. handleInput reads `keyStates` and changes `cursorPos`, `state`, the preview in
 * `selectedItems` and purchases. All of this is shared through static fields, so the draw helpers
 * read whatever cursor and state the last input pass left behind. handleInput recomputes
 * `selection[0]` from `cursorPos[0]` before anything else, and later code relies on that value
 * being current.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    /**
     * Rows are indexed by location 0..4. Columns 1 and 2 are the text ids for the full and compact
     * panel, and columns 4 and 5 are the marker's x and its y offset below row 72.
     */
    static final int[][] bonusTable;
    /**
     * Row eventLevel-1 describes one stage event: column 1 picks the kind (0, 1 or 2) and columns
     * 2 and 3 name what it grants.
     */
    static final int[][] itemTable;
    static final int[][] layoutTable;
    /**
     * Indexed by the parity of cursorPos[0]; column 1 is the text id drawn as the status panel
     * title.
     */
    static final int[][] labelIds;
    static int[] valueTable;
    static Graphics graphics;
    /**
     * A negative entry means that key is down; every test in this code is `< 0` or `>= 0`.
     */
    static byte[] keyStates;
    static byte[] inputBuffer;
    static boolean statusFlag;
    static long timeStamp;
    static boolean toggleFlag;
    static long startTime2;
    static int screenId;
    static int counter;
    static int offsetValue;
    /**
     * Advanced by runStateMachine when stateTimer reaches StateTables.flags[state], and set
     * directly by handleInput.
     */
    static byte state;
    /**
     * Frames spent in the current state; it counts down instead while `rewinding` is set.
     */
    static int stateTimer;
    /**
     * Forces the full redraw in states 5 and 8..10 on frames other than the first.
     */
    static boolean needRedraw;
    static boolean secondaryFlag;
    static boolean tertiaryFlag;
    static int levelIndex;
    static Image backgroundImage2;
    /**
     * One pixel strip per location, 176 pixels wide and 29 rows tall, drawn by drawSelectionPanel.
     */
    static short[][] frameTiles;
    static byte[] byteTable;
    static boolean[] slotFlags;
    static int selectedIndex;
    /**
     * [0] picks the column and only its parity is read, [1] is the menu row 0..2 in state 2, [2]
     * is the slot tab 0..5 where 5 means leave, and [3] is the row inside that slot's item list.
     */
    static int[] cursorPos;
    /**
     * [0] is cursorPos[0] reduced to 0 or 1; [1] is the location whose curve and panel the upgrade
     * states show.
     */
    static byte[] selection;
    static boolean bonusEnabled;
    static boolean canUpgrade;
    static boolean optionFlag;
    static int[] slotLabelIds;
    /**
     * Item count per slot, which bounds cursorPos[3] and the list arrows.
     */
    static byte[] itemCounts;
    static int[][] itemLabelIds;
    static int[][] cellTable;
    static boolean allowAllItems;
    /**
     * Equipped item per slot, the baseline the preview stats are compared against.
     */
    static byte[] equippedItems;
    /**
     * Item currently highlighted per slot, used to compute the preview stats.
     */
    static byte[] selectedItems;
    static short[][] sectionData;
    static int[] baseStats;
    /**
     * 1 means unlocked; any other value draws the locked frame 5 and shakes it while hovered.
     */
    static byte[] locationUnlocked;
    static byte[] ownedFlags;
    /**
     * One claim marker per unit 0..4, set by claimSlotReward.
     */
    static byte[] rewardClaimed;
    /**
     * Indexed [selection[1]][selectedIndex]; each of the 32 bytes packs a radius in its low 5 bits
     * and a height in the bits above.
     */
    static byte[][][] curveData;
    /**
     * Entries 8, 9 and 10 of each table are the red, green and blue bases that drawWaveform scales
     * by depth shade.
     */
    static int[][][] envelopeTables;
    static boolean fastMode;
    static int totalScore;
    static byte eventLevel;
    static boolean bonusClaimed;
    static boolean bonusArmed;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static int scrollX;
    /**
     * Horizontal scroll of the location strip, taken modulo 176 when drawn.
     */
    static int panOffset;
    static int hoverIndex;
    static boolean rewinding;
    /**
     * Set by the first confirm press on an affordable item; the next confirm press buys it.
     */
    static boolean confirmPending;
    public static int currentValue;
    /**
     * The first visible list row for each slot tab, loaded into currentValue when the tab changes.
     */
    public static byte[] listOffsets;
    static boolean dataChanged;
    static boolean endingTriggered;

/**
 * Grants at most one reward per call: the lowest-numbered unit that is complete and not yet
 * claimed. It marks the unit claimed, saves, shows text 225 and switches to state 15. It returns
 * false, with nothing changed, when no unit qualifies.
 */
private static boolean claimSlotReward() {
	for (int i = 0; i < 5; i++) {
		if (isUnitComplete(i) && rewardClaimed[i] == 0) {
			rewardClaimed[i] = 1;
			syncSaveData(true);
			showText(225, 1, -1);
			state = (byte)15;
			return true;
		}
	}
	return false;
}

/**
 * Consumes bonusArmed at most once: it points selectedIndex at location 4, shows text 143, enters
 * state 15 and saves. The flag is cleared before the save so that the saved data holds the
 * consumed flag.
 */
private static boolean claimPendingBonus() {
	if (bonusArmed) {
		selectedIndex = 4;
		showText(143, 1, -1);
		state = (byte)15;
		bonusArmed = false;
		syncSaveData(true);
		return true;
	}
	return false;
}

/**
 * Draws the header, the location's pixel strip and its caption at y positionInit. States below 9
 * and states 14 and 15 use the full layout, which has text 38, sprite frame 30 and a caption from
 * column 1 at +44. The other states use the compact layout with text 39, frame 34 and column 2 at
 * +32.
 */
private static void drawSelectionPanel(int positionInit, int line) {
	int fullPanel;
	
	sprites[5].drawFrame(graphics, 7, 0, positionInit, 0);
	
	if((state < 9 || state == 15) || state == 14) {
		fullPanel = 1;
	} else {
		fullPanel = 0;
	}
	
	fonts[1].palette = 0;
	
	if(state != 14) {
		drawTextResource(fullPanel != 0? 38 : 39, 1, 2, positionInit + 2, 20);
	} else {
		drawTextResource(38, 1, 2, positionInit + 2, 20);
	}
		
	// Clips to the top 40 rows so the strip copies cannot spill below the panel; the full 176x208
	// clip is restored right after.
	setClipRect(0, 0, 176, 40);
	// two copies of the strip so the scrolling view wraps around
        DirectUtils.getDirectGraphics(graphics).drawPixels(frameTiles[line], false, 0, 176, panOffset % 176, positionInit + 13, 176, 29, 0, 4444);
        DirectUtils.getDirectGraphics(graphics).drawPixels(frameTiles[line], false, 0, 176, panOffset % 176 - 176, positionInit + 13, 176, 29, 0, 4444);
	
	graphics.setColor(11314330);
	graphics.drawLine(0, positionInit + 40, 176, positionInit + 40);
	setClipRect(0, 0, 176, 208);
	if(state != 9) {
		final int index;
		if(fullPanel != 0) {
			index = 30;
		} else {
			index = 34;
		}

		sprites[7].drawFrame(graphics, index, 0, positionInit + 40, 0);
	}

	fonts[0].palette = 0;
	
	if(state != 9) {
		final int textId;
		
		if(fullPanel != 0) {
			textId = 1;
		} else {
			textId = 2;
		}

		drawTextResource(bonusTable[line][textId], 0, 176 / 2, positionInit + (fullPanel != 0 ? 44 : 32), 17);
	}
	
}

private static void drawWaveform() {
	int prevX = 0;
	int prevY = 0;
	final byte[] shape = curveData[selection[1]][selectedIndex];
        final int[] colors = envelopeTables[selection[1]][selectedIndex];

	// projects a rotating ring of 32 points and joins them with thick lines
	for(int step = 0; step <= 32; step++) {
		// `+` binds tighter than `<<`, so this is ((time>>8)+step)<<6. Each step moves 64 of the
		// table's 2048 entries, so 32 steps make one full turn and step 32 lands back on sample 0,
		// closing the ring.
		final int angle = (int)(startTime2 >> 8) + step << 6;
		final int sample = step & 0x1f;
		
		// Radius in 12-bit fixed point: a low field of 7 gives 4096, which is 1.0.
		final int radius = ((shape[sample] & 0x1f) << 12) / 7;
		// Reads as ((field-1)<<12)>>2, negated: a field of 3 gives -2048. The byte is signed, so
		// bytes with the top bit set give negative fields.
		final int height = -((shape[sample] >> 5) - 1 << 12 >> 2);
		final int sinPart = (radius * MathUtils.sampleTable[angle & 0x7ff]) >> 12;
		// Reads 512 entries, a quarter of the 2048-entry table, away from the mirrored angle,
		// which gives the second axis of the rotation.
		final int cosPart = (radius * MathUtils.sampleTable[512 - angle & 0x7ff]) >> 12;
		final int depth = height + (cosPart >> 1);
		// Perspective divisor: cosPart 0 gives 2048, which is 0.5. The largest radius, 31*4096/7
		// (about 18139), keeps the denominator at least 14629, so it never reaches zero.
		final int scale = 0x04000000 / (cosPart + 0x00008000);
		// Centers the ring on (88, 120); the factor 16 and the two 12-bit shifts scale the
		// fixed-point point to pixels.
		final int screenX = (88 + ((scale * sinPart * 16 >> 12) >> 12));
		final int screenY = (120 - ((scale * depth * 16 >> 12) >> 12));
		
		if(step > 0) {
			// Brightness from 0x800 to 0x1000 (0.5 to 1.0), growing with scale squared, so nearer
			// segments draw brighter.
			final int shade = 0x00000800 + (Math.min(Math.max((scale * scale << 1) >> 12, 0), 0x00001000) * 0x00000800 >> 12);
			
			graphics.setColor(((colors[8] * shade) >> 12 << 16) + ((colors[9] * shade) >> 12 << 8) + ((colors[10] * shade) >> 12));
			graphics.drawLine(prevX, prevY, screenX, screenY);
			// The four offset copies thicken each segment to about three pixels.
			graphics.drawLine(prevX, prevY + 1, screenX, screenY + 1);
			graphics.drawLine(prevX + 1, prevY, screenX + 1, screenY);
			graphics.drawLine(prevX, prevY + 2, screenX, screenY + 2);
			graphics.drawLine(prevX + 2, prevY, screenX + 2, screenY);
                        
		}

		prevX = screenX;
		prevY = screenY;
	}

}

/**
 * Draws the current state's screen, then runs the state clock. Screen 28 skips both drawing and
 * clock. scrollX is forced to 0 each frame, so every marker sits at its table x. Case 12 returns
 * early, after releasing the images, so its clock never runs.
 */
private static void runStateMachine() {
	if(screenId == 28) {
		return;
	}
	scrollX = 0;
	switch(state) {
		case 2:
			state = (byte)2;
			break;
		case 4:
			
		// Case 4 falls through here and becomes state 5. The scene is rebuilt only on frame 1 or
		// when needRedraw asks, so other frames keep the last picture.
		case 5:
			state = (byte)5;
			if(stateTimer == 1 || needRedraw) {
				graphics.setColor(658023);
				graphics.fillRect(0, 0, 176, 208);
				drawScrollBackground(scrollX);
				graphics.setColor(16777215);

				for(int location = 0; location < 5; location++) {
					int shakeX;
					int shakeY;
					// Only the hovered location, and only while it is locked, jitters by -1..1
					// pixels each redraw.
					if(location == hoverIndex && locationUnlocked[location] == 0) {
						shakeX = MathUtils.randomRange(-1, 2);
						shakeY = MathUtils.randomRange(-1, 2);
					} else {
						shakeX = 0;
						shakeY = 0;
					}

					int frame = locationUnlocked[location] == 1 ? 0 : 5;
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + bonusTable[location][4] + shakeX, 72 + bonusTable[location][5] + shakeY, 0);
				}

				// Crosshair through the selected marker, with the horizontal line at the same
				// 72-based y as the markers.
				graphics.drawLine(0, 72 + bonusTable[selectedIndex][5], 176, 72 + bonusTable[selectedIndex][5]);
				graphics.drawLine(bonusTable[selectedIndex][4], 0, bonusTable[selectedIndex][4], 208);
				drawHud(72 + 105);
				drawSelectionPanel(0, selectedIndex);
				drawTooltip();
				drawPanelItem(159, false);
				drawPanelItem(161, true);
				needRedraw = false;
			}
			break;
		case 6:
			
			graphics.setColor(658023);
			graphics.fillRect(0, 0, 176, 208);
			drawScrollBackground(scrollX);
			graphics.setColor(16777215);

			for(int location = 0; location < 5; location++) {
				int frame;
				if(locationUnlocked[location] == 1) {
					if(location == selectedIndex) {
						frame = 1;
					} else {
						frame = 0;
					}
				} else {
					frame = 5;
				}

				// Only the selected marker animates, cycling six frames with stateTimer; the
				// others hold frame 0.
				if(location == selectedIndex) {
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				}
			}

			graphics.drawLine(0, 72 + bonusTable[selectedIndex][5], 176, 72 + bonusTable[selectedIndex][5]);
			graphics.drawLine(bonusTable[selectedIndex][4], 0, bonusTable[selectedIndex][4], 208);
			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawMainMenu();
			drawTooltip();
			break;
		case 7:
			graphics.setColor(658023);
			graphics.fillRect(0, 0, 176, 208);
			drawScrollBackground(scrollX);
			graphics.setColor(16777215);
			graphics.drawLine(0, 72 + bonusTable[selectedIndex][5], 176, 72 + bonusTable[selectedIndex][5]);
			// State 7 puts the vertical crosshair at screen center 88 instead of at the marker's
			// x.
			graphics.drawLine(176 / 2, 0, 176 / 2, 208);

			for(int location = 0; location < 5; location++) {
				int frame;
				if(locationUnlocked[location] == 1) {
					if(location == selectedIndex) {
						frame = 1;
					} else {
						frame = 0;
					}
				} else {
					frame = 5;
				}

				if(location == selectedIndex) {
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				}
			}

			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawMainMenu();
			drawTooltip();
			break;
		// Cases 8 and 9 fall through, so every one of them ends as state 10 and shares the drawing
		// below.
		case 8:
			state = (byte)8;
		case 9:
			state = (byte)9;
		case 10:
			state = (byte)10;
			// The static backdrop is drawn on frame 0 or when needRedraw asks; the upgrade screen
			// and waveform are drawn every frame.
			if(stateTimer == 0 || needRedraw) {
				drawUpgradeRows(45 - 5);
				drawSelectionPanel(0, selection[1]);
				drawHud(72 + 105);
				drawPanelItem(159, false);
				drawPanelItem(161, true);
			}

			drawUpgradeScreen();
			drawWaveform();
			break;
		// Leaves for game state 20 with a new cursor that keeps only the column parity, and allows
		// menu row 0 from then on.
		case 11:
			allowAllItems = true;
			cursorPos = new int[4];
			cursorPos[0] = (selection[0]);
			setGameState(20);
			restoreState2();
			break;
		// Drops the background, strips and sprites 7 and 10 before setState, and returns before
		// the clock below.
		case 12:
			
			backgroundImage2 = null;
			frameTiles = null;
			clearSprite(7);
			clearSprite(10);
			clearCache();
			setState(6, 11);
			return;
		case 13:
			graphics.setColor(658023);
			graphics.fillRect(0, 0, 176, 208);
			drawScrollBackground(scrollX);
			graphics.setColor(16777215);
			int row = 0;

			drawUpgradeRows(45 - 5);
			drawUpgradeScreen();
			drawSelectionPanel(0, selection[1]);
			drawWaveform();
			drawHud(72 + 105);
			drawMainMenu();
			break;
		case 14:
			
		case 15:
			graphics.setColor(658023);
			graphics.fillRect(0, 0, 176, 208);
			drawScrollBackground(scrollX);
			graphics.setColor(16777215);

			for(int location = 0; location < 5; location++) {
				int frame;
				
				if(locationUnlocked[location] == 1) {
					if(location == selectedIndex) {
						frame = 1;
					} else {
						frame = 0;
					}
				} else {
					frame = 5;
				}
				
				if(location == selectedIndex) {
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + bonusTable[location][4], 72 + bonusTable[location][5], 0);
				}
			}

			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawTooltip();
			drawMainMenu();
			break;
		default:
			break;
	}

	if(!rewinding) {
		// Advances when the timer reaches the state's limit. A limit of -1 means the state waits
		// for input, and the last three states never advance this way. After an advance the timer
		// is reset to 0 and then incremented, so the new state's first frame sees 1.
		if(state < StateTables.flags.length - 3 && stateTimer >= StateTables.flags[state] && StateTables.flags[state] != -1) {
			state++;
			stateTimer = 0;
		}

		stateTimer++;
	} else {
		// Rewinding counts the timer down; once it goes below 0, control returns to state 5 with
		// the location taken from selection[1].
		stateTimer--;
		if(stateTimer < 0) {
			state = 5;
			selectedIndex = selection[1];
			stateTimer = (0);
			rewinding = (false);
		}
	}

}

/**
 * Draws the background at y 72 and a second copy directly to its right.
 */
private static void drawScrollBackground(int offset) {
	graphics.drawImage(backgroundImage2, 0, 72, 0);
	if(0 < backgroundImage2.getWidth()) {
		graphics.drawImage(backgroundImage2, 0 + backgroundImage2.getWidth(), 72, 0);
	}
}

private static void handleInput() {
    // Reduces to 0 or 1 even for negative values: -3 % 2 is -1, plus 2 gives 1, and 1 % 2 stays 1.
    selection[0] = (byte)((cursorPos[0] % 2 + 2) % 2);
	// Adds 25000 on every frame the key is held, not once per press.
	if(keyStates[11] < 0 && bonusEnabled) {
		totalScore += 25000;
	}

	if(keyStates[10] < 0 && canUpgrade) {
		if(state == 2) {
			ownedFlags[1] = 1;
		}

		// Each press raises eventLevel by one, up to 4, and applies that level's event.
		if(state == 5 && eventLevel < 4) {
			eventLevel++;
			applyStageEvent();
		}
	}

	if(state == 2) {
		
		// The state 2 menu ignores input while levelIndex is 0.
		if(levelIndex != 0) {
			// With neither confirm key (5 or 13) down, only key 14 acts, moving to state 6; a
			// confirm key runs the row under cursorPos[1].
			if(keyStates[5] >= 0 && keyStates[13] >= 0) {
				if(keyStates[14] < 0) {
					state = 6;
				}
			} else {
				switch(cursorPos[1]) {
					case 0:
						// Rows 0 and 1 need the current column owned; otherwise text 205 is shown
						// and the state stays put.
						if(ownedFlags[selection[0]] == 1) {
							backgroundImage2 = null;
							frameTiles = null;
							setGameState(34);
						} else {
							showText(205, 1, -1);
						}
						break;
					case 1:
						if(ownedFlags[selection[0]] == 1) {
							state = 3;
							stateTimer = 0;
							cursorPos[2] = 0;
							// Opening the shop always starts at slot 0 with that slot's saved
							// scroll row.
							currentValue = listOffsets[0];
						} else {
							showText(205, 1, -1);
						}
						break;
					case 2:
						setGameState(17);
						selectedIndex = selection[1];
						break;
					default:
						break;
				}
			}

			if(keyStates[3] < 0) {
				// Left wraps from column 0 to 3, while right grows without bound; only the parity
				// is read later, so both stay valid. Both restart the column animation in state 1.
				if(2 == state && cursorPos[0] <= 0) {
					cursorPos[0] = 3;
				} else {
					cursorPos[0]--;
				}

				state = (1);
				stateTimer = (0);
				return;
			} else if(keyStates[4] < 0) {
				cursorPos[0]++;
				state = (1);
				stateTimer = (0);
				return;
			} else if(keyStates[2] < 0) {
				stateTimer = 0;
				cursorPos[1]++;
				if(cursorPos[1] > 2) {
					cursorPos[1] = 2;
					return;
				}
			} else if(keyStates[1] < 0) {
				stateTimer = 0;
				cursorPos[1]--;
				// The top row is 0 only when allowAllItems is set, and 1 otherwise.
				if(cursorPos[1] < (allowAllItems ? 0 : 1)) {
					cursorPos[1] = (allowAllItems ? 0 : 1);
					return;
				}
			}
		}
	} else if(state == 5) {
		// Key 14 undoes the preview through restoreState2 and goes back to the state 2 menu.
		if(keyStates[14] < 0) {
			restoreState2();
			
			state = 2;
			confirmPending = false;
			stateTimer = 0;
			return;
		}

		if(keyStates[5] < 0 || keyStates[13] < 0) {
			// Tab 5 means leave. Otherwise the first confirm on an affordable item only arms
			// confirmPending, and the second press buys it if still unowned and affordable. An
			// owned item is saved at once.
			if(cursorPos[2] == 5) {
				state = 2;
				stateTimer = 0;
			} else if(confirmPending) {
				confirmPending = false;
				if(!isFlagSet(cursorPos[2], cursorPos[3]) && canAfford(cursorPos[2], cursorPos[3])) {
					purchase(cursorPos[2], cursorPos[3]);
				}

				if(isFlagSet(cursorPos[2], cursorPos[3])) {
					saveState();
				}
			} else if(isFlagSet(cursorPos[2], cursorPos[3])) {
				saveState();
				syncSaveData(true);
			} else if(canAfford(cursorPos[2], cursorPos[3])) {
				confirmPending = (true);
			}

			stateTimer = 0;
			return;
		}

		if(keyStates[4] < 0) {
			restoreState2();
			// Left and right cycle tabs 0..5 with wraparound and drop any armed purchase.
			// currentValue is only reloaded when listOffsets has an entry for the new tab.
			if(cursorPos[2] < 5) {
				cursorPos[2]++;
				confirmPending = false;
			} else {
				cursorPos[2] = 0;
				confirmPending = false;
			}

			stateTimer = 0;
			if(cursorPos[2] < listOffsets.length) {
				currentValue = listOffsets[cursorPos[2]];
				return;
			}
		} else if(keyStates[3] < 0) {
			restoreState2();
			if(cursorPos[2] > 0) {
				cursorPos[2]--;
				confirmPending = false;
			} else {
				cursorPos[2] = 5;
				confirmPending = false;
			}

			stateTimer = 0;
			if(cursorPos[2] < listOffsets.length) {
				currentValue = listOffsets[cursorPos[2]];
				return;
			}
		} else if(keyStates[2] < 0 && cursorPos[2] < 5) {
			// Stops at the slot's last item: with 6 items, row 5 is the last.
			if(cursorPos[3] >= itemCounts[cursorPos[2]] - 1) {
				return;
			}

			cursorPos[3]++;
			confirmPending = false;
			stateTimer = 0;
			// keep the selected row inside the four visible rows
			if(cursorPos[3] > currentValue + 4 - 1) {
				currentValue++;
			}

			selectedItems[cursorPos[2]] = (byte)cursorPos[3];
			return;
		} else if(keyStates[1] < 0 && cursorPos[2] < 5) {
			if(cursorPos[3] <= 0) {
				return;
			}

			cursorPos[3]--;
			confirmPending = (false);
			stateTimer = (0);
			// Scrolls the window up when the cursor moves above its first row.
			if(cursorPos[3] < currentValue) {
				currentValue--;
			}

			// The moved-to row becomes the slot's preview, which drawStatusPanel compares against
			// the equipped set.
			selectedItems[cursorPos[2]] = ((byte)cursorPos[3]);
		}
	}
}

/**
 * Applies the event for the current eventLevel, so eventLevel must be at least 1. Kind 0 grants an
 * owned flag, kind 1 sets an item flag, and kind 2 grants the one-time bonus, which also sets
 * endingTriggered when extras are enabled. dataChanged is set only when something was newly
 * granted; repeats change nothing.
 */
private static void applyStageEvent() {
	switch(itemTable[eventLevel - 1][1]) {
		case 0:
			if(ownedFlags[itemTable[eventLevel - 1][2]] != 1) {
				dataChanged = true;
				ownedFlags[itemTable[eventLevel - 1][2]] = 1;
				return;
			}
			break;
		case 1:
			if(!isFlagSet(itemTable[eventLevel - 1][2], itemTable[eventLevel - 1][3])) {
				setFlag(itemTable[eventLevel - 1][2], itemTable[eventLevel - 1][3]);
				dataChanged = true;
				return;
			}
			break;
		case 2:
			if(!bonusClaimed) {
				bonusClaimed = true;
				dataChanged = true;
				if(GameSettings.extrasEnabled) {
					endingTriggered = true;
				}

			}
			break;
		default:
			break;
	}

}

private static void drawStatusPanel(int positionInit) {
    positionInit += 0;
	fonts[1].palette = 0;
	sprites[7].drawFrame(graphics, 28, 0, positionInit, 0);
	sprites[5].drawFrame(graphics, 7, 0, positionInit, 0);
	drawTextResource(40, 1, 2, positionInit + 2, 0);
	fonts[1].palette = 0;
	drawTextResource(168, 1, 8, positionInit + 154 + 0, 4);
	drawTextResource(169, 1, 8, positionInit + 154 + 13, 4);
	drawTextResource(170, 1, 93, positionInit + 154 + 0, 4);
	drawTextResource(171, 1, 93, positionInit + 154 + 13, 4);
	// Adding 20000 keeps the index at 0 or 1 for any column value down to -20000.
	final short[] section = sectionData[(cursorPos[0] + 20000) % 2];
	int labelRow;
	if((labelRow = cursorPos[0] % 2) < 0) {
		labelRow = -labelRow;
	}

	final int[] previewStats = new int[4];
	final int[] maxStats = new int[4];
	final int[] plainStats = new int[4];
	final byte[] noUpgrades = new byte[]{0, 0, 0, 0, 0};
	// baseStats is refilled from the equipped items on every draw; the preview stats use the
	// highlighted items.
	computeMaxStats(maxStats);
	computeStats(plainStats, noUpgrades);
	computeStats(previewStats, selectedItems);
	computeStats(baseStats, equippedItems);
	final int baseValue0 = applyBonus(section[0], 0, baseStats);
	final int baseValue1 = applyBonus(section[1], 1, baseStats);
	final int baseValue2 = applyBonus(section[2], 2, baseStats);
	final int baseValue3 = applyBonus(section[3], 3, baseStats);
	int previewValue0 = applyBonus(section[0], 0, previewStats);
	int previewValue1 = applyBonus(section[1], 1, previewStats);
	int previewValue2 = applyBonus(section[2], 2, previewStats);
	int previewValue3 = applyBonus(section[3], 3, previewStats);
	// Only the state 2 menu draws its three rows 17 pixels apart, with palette 1 on the row under
	// cursorPos[1].
	if(state == 2) {
        sprites[5].drawFrame(graphics, 10, 80, positionInit - 0 + 36 + 17 * cursorPos[1] - 3, 0);
		fonts[1].palette = cursorPos[1] == 0 ? 1 : 0;
        drawTextResource(41, 1, 100, positionInit - 0 + 36 + 0, 0);
		fonts[1].palette = cursorPos[1] == 1 ? 1 : 0;
        drawTextResource(42, 1, 100, positionInit - 0 + 36 + 17, 0);
		fonts[1].palette = cursorPos[1] == 2 ? 1 : 0;
        drawTextResource(43, 1, 100, positionInit - 0 + 36 + 34, 0);
	}

	fonts[0].palette = 0;
	drawTextResource(labelIds[labelRow][1], 0, 55, positionInit + 15, 1);
	fonts[1].palette = 0;
    // Each value is colored by how the preview differs from the equipped set. Stats 1 and 2 pass
    // flipped = true, so for them a lower value gets palette 1.
    setIndicatorPaint(previewValue0 - baseValue0, false);
    // Outside fastMode the value is scaled by 1000/1609 and drawn with format 82: 161 becomes 100.
    drawFormattedNumber(fastMode ? previewValue0 : previewValue0 * 1000 / 1609, fastMode ? 81 : 82, 0, 1, 41, positionInit + 154 + 0, 0);
    setIndicatorPaint(previewValue1 - baseValue1, true);
    drawFormattedNumber(previewValue1, 83, 1, 1, 41, positionInit + 154 + 13, 0);
    setIndicatorPaint(previewValue2 - baseValue2, true);
    drawFormattedNumber(previewValue2, 83, 1, 1, 136, positionInit + 154 + 0, 0);
    setIndicatorPaint(previewValue3 - baseValue3, false);
    drawFormattedNumber(previewValue3, 84, 0, 1, 136, positionInit + 154 + 13, 0);
}

/**
 * Clears the screen from startY down and draws the column art. During state 3 it first slides up
 * 50 pixels over the first half of the transition, then right 50 over the second half. States
 * after 3 hold the final (50, 0) offset.
 */
private static void drawHeaderPanel(int startY) {
	int offsetX = 0;
	int offsetY = 0;
	int ownedIndex;
	if((ownedIndex = cursorPos[0] % 2) < 0) {
		ownedIndex = -ownedIndex;
	}

	graphics.setColor(0);
    graphics.fillRect(0, startY, 176, 207);
	if(state == 3) {
		offsetX = stateTimer < StateTables.transitionLengths[state] / 2 ? 0 : easeOut(stateTimer - StateTables.transitionLengths[state] / 2, StateTables.transitionLengths[state] / 2, 0, 50);
		offsetY = easeOut(stateTimer, StateTables.transitionLengths[state] / 2, 0, -50);
	} else if(state == 2) {
		offsetX = 0;
	} else if(state > 3) {
		offsetX = 50;
		offsetY = 0;
	}

	sprites[10].drawFrame(graphics, 0, 0, 52, 0);

	int frame;
	// The even frame shows the column as owned: in state 2 when the column's owned flag is 1, and
	// in every state from 3 on. Otherwise the odd frame is used.
	if(state == 2 && ownedFlags[ownedIndex] == 1 || state >= 3) {
		frame = equippedItems[0] * 2;
	} else {
		frame = equippedItems[0] * 2 + 1;
	}

	drawColumns((cursorPos[0] + 2) % 2, 4096, 88 + offsetX, 150 + offsetY, 0, frame);
}

/**
 * Draws four rows of the selected slot, 14 pixels apart, starting at row currentValue, with arrows
 * when more rows lie above or below.
 */
private static void drawItemList(int positionInit, int xPos) {
	final int slot = cursorPos[2];
	if(cursorPos[3] > 0) {
		sprites[5].drawFrame(graphics, 2, xPos + 20, positionInit + 40 + 5, 0);
	}

	if(cursorPos[3] < itemCounts[cursorPos[2]] - 1) {
		// The down arrow sits below the last visible row: with 3 items it is 3*14 pixels down, and
		// with 9 items it is capped at 4*14.
		sprites[5].drawFrame(graphics, 5, xPos + 20, positionInit + 40 + 0 + 14 * (itemCounts[slot] > 4 ? (byte)4 : itemCounts[slot]), 0);
	}

	// In state 5 the window is pulled up if the cursor is above it, so the highlighted row is
	// always drawn.
	if(currentValue > cursorPos[3] && state == 5) {
		currentValue = (cursorPos[3]);
	}

	for(int row = currentValue; row < currentValue + 4; row++) {
		if(row == (cursorPos[3]) && state == 5) {
			sprites[5].drawFrame(graphics, 10, xPos - 7, positionInit - 0 + 40 + 14 * (row - currentValue) - 3, 0);
		}

		// The right-hand column shows, first match wins: text 95 for a free unlock, 96 for
		// equipped, 93 for owned, otherwise the price from cellTable. Affordable prices use
		// palette 1, others palette 2.
		if(isFreeUnlock(slot, row)) {
			fonts[1].palette = 0;
			drawTextResource(itemLabelIds[slot][row], 1, 19 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
			fonts[1].palette = 2;
			drawTextResource(95, 1, 79 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
		} else if(row == equippedItems[slot]) {
			fonts[1].palette = 0;
			drawTextResource(itemLabelIds[slot][row], 1, 19 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
			fonts[1].palette = 0;
			drawTextResource(96, 1, 79 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
		} else if(isFlagSet(slot, row)) {
			fonts[1].palette = 1;
			drawTextResource(itemLabelIds[slot][row], 1, 19 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
			drawTextResource(93, 1, 79 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
		} else if(canAfford(slot, row)) {
			fonts[1].palette = 0;
			drawTextResource(itemLabelIds[slot][row], 1, 19 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
			fonts[1].palette = 1;
			
			drawFormattedNumber(cellTable[slot][row], 85, 0, 1, 79 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
		} else {
			fonts[1].palette = 0;
			drawTextResource(itemLabelIds[slot][row], 1, 19 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
			fonts[1].palette = 2;
			drawFormattedNumber(cellTable[slot][row], 85, 0, 1, 79 + xPos, positionInit - 0 + 40 + 14 * (row - currentValue), 0);
		}
	}

}

/**
 * Palette 0 means no change, 1 means better and 2 means worse. flipped reverses the sign: a diff
 * of -3 gives 1 when flipped and 2 when not.
 */
private static void setIndicatorPaint(int diff, boolean flipped) {
	if(diff == 0) {
		fonts[1].palette = 0;
		return;
	}
	if(!flipped && diff > 0 || flipped && diff < 0) {
		fonts[1].palette = 1;
		return;
	}
	fonts[1].palette = 2;

}

/**
 * Draws six tabs 28 pixels apart at x 3, 31, ... 143. The selected tab gets a different fill,
 * palette 0 and the odd icon frame slot*2+1. Below the tabs it writes the slot's label, or text
 * 161 for the leave tab 5.
 */
private static void drawSlotRow(int y) {
	final int selectedSlot = cursorPos[2];
	sprites[7].drawFrame(graphics, 29, 0, y + 0, 0);
	fonts[1].palette = 0;
	sprites[5].drawFrame(graphics, 7, 0, y, 0);
	drawTextResource(42, 1, 2, y + 2, 20);
	int slotX = 3;

	for(int slot = 0; slot <= 5; slot++) {
		graphics.setColor(slot == selectedSlot ? 16287752 : 4347489);
		graphics.fillRect(slotX + 1, y + 16, 27, 23);
		sprites[14].palette = 0;
		sprites[14].drawFrame(graphics, 12, slotX, y + 16, 0);
		sprites[14].palette = slot == selectedSlot ? 0 : 1;
		sprites[14].drawFrame(graphics, 0 + slot * 2 + (selectedSlot == slot ? 1 : 0), slotX, y + 16, 0);
		slotX += 28;
	}

	if(cursorPos[2] == 5) {
		drawTextResource(161, 0, 88, y + 44, 1);
		return;
	}
	drawTextResource(slotLabelIds[cursorPos[2]], 0, 88, y + 44, 1);

}
}
