/*
 * Runs the menu and shop front end on a 176x208 screen through static state shared by all methods.
 * The byte `state` selects what renderState draws and what updateGameState accepts as input.
 * stateTimer counts frames within the current state and is reset to 0 whenever `state` changes.
 * runLoadStep treats `state` as a loading step counter. Units are rows 0..4 of bonusTable, with
 * ownership in purchased and four upgrade flags per unit in bestPlace.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every member is static, so the drawing, loading and input methods exchange data only through
 * these fields and never through an instance.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	/**
	 * Per-unit rows 0..4. Column 2 is a name text id, 3 is the ordering key for the automatic
	 * offer, and 4 and 5 are grid coordinates for navigation. Column 6 is the price compared with
	 * totalScore, and 8 is passed to loadFrameData and resampleShorts.
	 */
	static final int[][] bonusTable;
	/**
	 * Column 0 of rows 0..2 is the text chunk placed inside the mission message built by
	 * startMission.
	 */
	static final int[][] colorTable;
	static int[] intValues;
	static Graphics graphics;
	/**
	 * An entry below zero is treated as a pressed key: 1 to 4 are directions, 5 and 13 confirm, 14
	 * goes back.
	 */
	static byte[] keyStates;
	static byte[] buffer;
	static boolean soundOn;
	static int frameCounter2;
	static int frameDelta2;
	static long startTime2;
	static int screenId;
	static int levelFlags;
	static int currentStage;
	static int lastInput;
	/**
	 * Drawn as a screen phase by renderState and reused by runLoadStep as the load step counter,
	 * which also drives its progress bar out of 15.
	 */
	static byte state;
	static int stateTimer;
	static boolean needRedraw;
	static boolean inGame;
	static String label;
	static int levelIndex;
	static boolean finished;
	static int loadStep;
	static boolean blinkSuppressed;
	static Image frameImage;
	static Graphics bufferGraphics;
	static Image backgroundImage;
	static Image overlayImage;
	static Image iconImage;
	static Image backgroundImage2;
	static short[][] frameTiles;
	static byte[] extraBytes;
	static int[] intBuffer;
	static boolean extraFlag;
	static boolean[] extraFlags;
	static int selectedIndex;
	/**
	 * Index 1 holds the unit being upgraded and index 2 the chosen upgrade column.
	 */
	static byte[] selections;
	static boolean bonusEnabled;
	static boolean canUpgrade;
	static int nextStage;
	static boolean battleReady;
	static boolean battleStarted;
	static byte[] stageCounts;
	static boolean allowAllItems;
	static byte[] purchased;
	/**
	 * Indexed by unit, then upgrade column 0..3, then field. Field 0 is a category that picks text
	 * 51+category and an icon frame; field 3 is multiplied by 1000 for display.
	 */
	static int[][][] envelopeTables;
	static int totalScore;
	static boolean bonusArmed;
	/**
	 * Four flags per unit: upgrade c of unit u is at u*4+c, so 5 units fill 20 slots. A nonzero
	 * value marks the upgrade done and also picks badge frame 22+value.
	 */
	static byte[] bestPlace;
	/**
	 * Set to 1 once a unit has been offered automatically, so no unit is offered twice.
	 */
	static byte[] autoOffered;
	static boolean bonusPending;
	/**
	 * One flag per colorTable row; set when that row's message is shown, so each message appears
	 * at most once.
	 */
	static byte[] shownMessages;
	static Sprite[] sprites;
	static int[] pixelBuffer;
	static byte[][] dataBlocks;
	static Sprite[] fonts;
	static int loadCount;
	static byte[][] extraBlocks;
	static byte[][] spareBlocks;
	static byte[][] textBlocks;
	static byte activeBlob;
	static int[][] cacheRows;
	static boolean canStart;
	static int logoY;
	static Image pendingBackground;
	static boolean fallbackState;
	public static int cursorY;
	static int panOffset;
	static int hoverIndex;
	static int previousIndex;
	static int resumeState;
	static boolean backPressed;
	static int curCol;
	static int pauseTicks;

	private static void renderState(boolean advance) {
		int i;
		// A full black clear happens only on a requested redraw or on the first frame of states
		// 0..4 entered with stateTimer set to 0.
		if (!finished && (needRedraw || (state < 5 && stateTimer == 0))) {
			graphics.setColor(0);
			setClipRect(0, 0, 176, 208);
			graphics.fillRect(0, 0, 176, 208);
		}
		switch (state) {
			case 0:
				graphics.drawImage(backgroundImage, 0, 0, 0);
				graphics.drawImage(iconImage, 88, 206, 33);
				break;
			case 1:
				graphics.drawImage(backgroundImage, 0, 0, 0);
				graphics.drawImage(iconImage, 88, 206, 33);
				graphics.drawImage(overlayImage, 88, logoY / 2, 3);
				// The prompt is drawn during the first 256 of every 512 units of startTime2, so it
				// blinks.
				if ((startTime2 & 511) <= 255) {
					drawTextResource(0, 0, 88, 193, 33);
				}
				if (hasPressedKey()) {
					// Setting nextStage to 1 gives state 2 a two-frame countdown: 1 becomes 0,
					// then -1, which forces the advance.
					nextStage = 1;
					advance = true;
					inGame = false;
				}
				break;
			case 2:
				--nextStage;
				if (nextStage < 0) {
					advance = true;
					nextStage = 0;
				}
				i = 0;
				// The pending image is painted into backgroundImage once and then dropped, so
				// later frames reuse the merged picture.
				if (pendingBackground != null) {
					backgroundImage.getGraphics().drawImage(pendingBackground, 0, 0, 0);
					pendingBackground = null;
				}
				graphics.drawImage(backgroundImage, 0, 0, 0);
				graphics.drawImage(overlayImage, 88, logoY / 2, 3);
				break;
			case 3:
				if (SoundManager.getCurrentIndex() < 0) {
					SoundManager.play(0, 1);
				}
				graphics.drawImage(backgroundImage, 0, 0, 0);
				// The info bar slides from y=208 up to its resting y=180 over keyTable[3] frames.
				i = easeOut(stateTimer, LayoutTables.keyTable[3], 208, 180);
				drawInfoBar(i, false);
				drawUnitList();
				graphics.drawImage(overlayImage, 88, logoY / 2, 3);
				break;
			case 4:
				if (finished) {
					break;
				}
				if (stateTimer != 0 && !needRedraw) {
					// While only the bar changes, the clip limits repainting to the 14-pixel strip
					// at y=180.
					setClipRect(0, 180, 176, 14);
				}
				graphics.drawImage(backgroundImage, 0, 0, 0);
				drawInfoBar(180, true);
				if (stateTimer == 0 || needRedraw) {
					graphics.drawImage(overlayImage, 88, logoY / 2, 3);
					graphics.drawImage(iconImage, 88, 206, 33);
					drawUnitList();
					drawPanelItem(159, false);
					needRedraw = false;
				}
				// cursorY stays 0 until drawUnitList has drawn the entry with seqIndices value 5,
				// so the marker waits for that row.
				if (cursorY == 0 || blinkSuppressed) {
					break;
				}
				int n4 = countEnabledBetween(0, 4) - 1;
				graphics.setClip(148, cursorY, 20, 9);
				// blinking marker next to the list entry
				if (frameCounter2 % 6 < 3) {
					sprites[5].drawFrame(graphics, 14, 166, cursorY, 0);
					break;
				}
				// In the off phase the background is repainted inside the 20x9 clip, which erases
				// the marker. When entry 4 is selected, its highlight is drawn again.
				graphics.drawImage(backgroundImage, 0, 0, 0);
				if (state == 4 && 4 == selectedIndex) {
					sprites[5].drawFrame(graphics, 12, 0, 50 + n4 * 14 - 1, 0);
				}
				graphics.setClip(0, 0, 176, 208);
				break;
			case 6:
				// The selected entry is mapped through animIds. Ids 13 to 15 switch state
				// directly, 17 and 19 free images with false before setState, and every other id
				// frees images with true before switching.
				if ((i = LayoutTables.animIds[selectedIndex]) == 15) {
					setGameState(15);
					break;
				}
				if (i == 14) {
					setGameState(14);
					break;
				}
				if (i == 13) {
					setGameState(13);
					break;
				}
				if (i == 19) {
					releaseImages(false);
					setState(18, 19);
					break;
				}
				if (i == 17) {
					releaseImages(false);
					setState(16, 17);
					fallbackState = false;
					break;
				}
				releaseImages(true);
				if (i == 3) {
					// Id 3 additionally drops sprite 5, both fonts, the pixel buffer and
					// Sprite.frames before its state starts.
					clearSprite(5);
					clearFontTable(1);
					clearFontTable(0);
					fonts[0] = null;
					fonts[1] = null;
					pixelBuffer = null;
					Sprite.frames = null;
				}
				setGameState(LayoutTables.animIds[selectedIndex]);
				break;
		}
		// && binds tighter than ||, so `advance` alone always moves on. Otherwise the timer must
		// reach keyTable[state], and -1 there disables the timed advance. Example:
		// keyTable[state]=30 moves to the next state after 30 frames.
		if (advance || (state < LayoutTables.keyTable.length && stateTimer >= LayoutTables.keyTable[state])
				&& LayoutTables.keyTable[state] != -1) {
			if (nextStage == -1) {
				nextStage = 0;
			}
			stateTimer = 0;
			state = (byte)(state + 1);
		}
		// Because the increment follows the reset, a state entered here is first drawn with
		// stateTimer 1.
		++stateTimer;
	}

	/**
	 * Only enabled entries get rows. Row y is 50+14*n, where n counts enabled rows drawn so far,
	 * so disabled entries leave no gaps; the third enabled row sits at y=78.
	 */
	private static void drawUnitList() {
		int n = 0;
		int n2 = 0;
		for (int i = 0; i < LayoutTables.seqCount; ++i) {
			// Font frame 0 is normal and 2 marks the seqIndices 5 entry. Frame 1 marks the
			// selection and overrides both.
			fonts[0].frame = 0;
			if (isEntryEnabled(i)) {
				if (LayoutTables.seqIndices[i] == 5) {
					fonts[0].frame = 2;
				}
				if (i == selectedIndex) {
					fonts[0].frame = 1;
				}
				if (state == 3) {
					// Each row's slide starts n frames after the previous row's, so rows arrive
					// one after another. Outside state 3, n2 stays 0 and rows sit at x=20.
					n2 = easeOut(stateTimer - n, LayoutTables.keyTable[state] - LayoutTables.seqCount, 156, 0);
				}
				int n3 = 20 + n2;
				int n4 = 50 + n * 14;
				if (state == 4 && i == selectedIndex) {
					sprites[5].drawFrame(graphics, 12, 0, n4 - 1 - 0, 0);
				}
				drawTextResource(LayoutTables.seqIndices[i], 0, n3, n4 - 0, 0);
				if (state == 4) {
					if (LayoutTables.seqIndices[i] == 5) {
						// Records the row of the seqIndices 5 entry for the blinking marker drawn
						// in renderState.
						cursorY = n4;
					}
					else if (LayoutTables.seqIndices[i] == 3) {
						fonts[1].frame = 0;
						// Anchor 24 is TOP|RIGHT, so the percentage ends at x=166.
						drawText(new StringBuffer().append(getProgressPercent()).append("%").toString(), 1,
								166, n4 - 0, 24);
					}
				}
				++n;
			}
		}
	}

	private static void drawInfoBar(int drawY, boolean drawText) {
		graphics.setColor(0);
		graphics.fillRect(0, drawY, 176, 208 - drawY);
		sprites[5].drawFrame(graphics, 9, 0, drawY, 0);
		// n is the scroll period, half of screen width plus text width plus 10. Example: text
		// width 100 gives n=143, so x runs from 184 down to 184-142*2=-100, exactly off the left
		// edge, then wraps.
		int n = (176 + (fonts[1].measure(SoundManager.getChunk(LayoutTables.seqTargets[selectedIndex]))) + 10) / 2;
		if (drawText) {
			fonts[1].frame = 0;
			// scrolling caption
			drawTextResource(LayoutTables.seqTargets[selectedIndex], 1, 184 - stateTimer % n * 2, drawY + 3, 0);
		}
	}

	// Picks the unit closest to the current one in the given direction; 999999 marks units outside it.
	private static int findNearestUnit(int n) {
		// One slot per unit. 999999 stays in slots outside the direction, and the search starts at
		// 999998, so such slots never win.
		int[] nArray = new int[5];
		for (int i = 0; i < nArray.length; ++i) {
			nArray[i] = 999999;
		}
		int n3 = 999998;
		int n4 = 0;
		switch (n) {
			case 0: {
				// Directions 0 and 2 compare column 4 only, strictly smaller or larger. With no
				// candidate they wrap to unit 4 or unit 1.
				for (int i = 0; i < nArray.length; ++i) {
					if (bonusTable[i][4] >= bonusTable[selectedIndex][4]) {
						continue;
					}
					nArray[i] = Math.abs(bonusTable[i][4] - bonusTable[selectedIndex][4]);
					++n4;
				}
				if (n4 == 0) {
					return 4;
				}
				break;
			}
			case 2: {
				for (int i = 0; i < nArray.length; ++i) {
					if (bonusTable[i][4] <= bonusTable[selectedIndex][4]) {
						continue;
					}
					nArray[i] = Math.abs(bonusTable[i][4] - bonusTable[selectedIndex][4]);
					++n4;
				}
				if (n4 == 0) {
					return 1;
				}
				break;
			}
			case 1: {
				for (int i = 0; i < nArray.length; ++i) {
					// Directions 1 and 3 filter on column 5 and rank by the summed distance over
					// columns 4 and 5. With no candidate, selectedIndex is returned and the cursor
					// stays.
					if (bonusTable[i][5] >= bonusTable[selectedIndex][5]) {
						continue;
					}
					nArray[i] = Math.abs(bonusTable[i][4] - bonusTable[selectedIndex][4])
							+ Math.abs(bonusTable[i][5] - bonusTable[selectedIndex][5]);
				}
				break;
			}
			case 3: {
				for (int i = 0; i < nArray.length; ++i) {
					if (bonusTable[i][5] <= bonusTable[selectedIndex][5]) {
						continue;
					}
					nArray[i] = Math.abs(bonusTable[i][4] - bonusTable[selectedIndex][4])
							+ Math.abs(bonusTable[i][5] - bonusTable[selectedIndex][5]);
				}
				break;
			}
		}
		int n2 = selectedIndex;
		for (int i = 0; i < nArray.length; ++i) {
			// The strict comparison keeps the lowest index among equal distances. The current unit
			// is never a candidate because equal coordinates are excluded.
			if (n3 <= nArray[i]) {
				continue;
			}
			n2 = i;
			n3 = nArray[i];
		}
		return n2;
	}

	private static void runLoadStep(int n) {
		try {
			// Each call prints free memory, repaints the loading screen, runs step n and then
			// advances `state` by one.
			System.out.println(new StringBuffer().append("FM : ").append(Runtime.getRuntime().freeMemory()).append(" Step : ").append(n).toString());
			drawHeaderScreen();
			drawProgressBar(0, 185, state, 15);
			switch (n) {
				case 0:
					SoundManager.stopCurrent();
					// The old images are released before the next resource is parsed, so both sets
					// are not held at once.
					backgroundImage = null;
					overlayImage = null;
					iconImage = null;
					loadCount = 0;
					SoundManager.parseResource("/2");
					SoundManager.loadDeltaStrings(0, loadStep);
					SoundManager.close2();
					break;
				case 1:
					loadTileSets();
					loadData();
					loadSectionTables();
					break;
				case 2: {
					SoundManager.parseResource("/7");
					backgroundImage2 = SoundManager.createImage(25);
					frameTiles = new short[5][];
					break;
				}
				case 3: {
					bufferGraphics.setClip(0, 0, 176, 208);
					bufferGraphics.drawImage(SoundManager.createImage(23), 0, 0, 0);
					// Image 23 is drawn into frameImage through bufferGraphics, and frameImage
					// then becomes the background.
					backgroundImage = frameImage;
					grayscaleImage(backgroundImage, 2048);
					break;
				}
				case 4: {
					// one tile set per call; the step repeats until all five are loaded
					if (loadCount < 5) {
						frameTiles[loadCount] = SoundManager.loadFrameData(bonusTable[loadCount][8]);
						frameTiles[loadCount] = resampleShorts(
								frameTiles[loadCount], bonusTable[loadCount][8], 176, 29);
						loadCount++;
						// Undoing the increment that follows makes the same step run again on the
						// next call until loadCount reaches 5.
						state = (byte)(state - 1);
					}
					break;
				}
				case 5: {
					SoundManager.close2();
					int i2 = 0;
					dataBlocks = new byte[20][];
					extraBlocks = new byte[20][];
					cacheRows = new int[20][];
					spareBlocks = new byte[20][];
					textBlocks = new byte[25][];
					activeBlob = 0;
					break;
				}
				case 6: {
					SoundManager.parseResource("/4");
					loadSpriteSlot(9, false);
					int index3 = 0;
					while (index3 < 2) {
						drawStatusLine(index3);
						++index3;
					}
					// Sprite 9 is needed only to draw the two status lines, so it is cleared right
					// after.
					clearSprite(9);
					break;
				}
				case 8: {
					loadSpriteSlot(7, true);
					break;
				}
				case 9: {
					loadSpriteSlot(14, true);
					break;
				}
				case 10: {
					loadSpriteSlot(11, true);
					break;
				}
				case 11: {
					loadSpriteSlot(13, true);
					break;
				}
				case 12: {
					loadSpriteSlot(12, true);
					break;
				}
				case 13: {
					loadSpriteSlot(5, true);
					break;
				}
				case 14: {
					loadSpriteSlot(10, true);
					SoundManager.close2();
					break;
				}
				case 15: {
					allowAllItems = false;
					backPressed = false;
					panOffset = 0;
					// The automatic offer is skipped when hoverIndex names the locked unit, or
					// when currentStage is 28 and curCol is 3.
					if (!isLocked(hoverIndex) && (currentStage != 28 || curCol != 3)) {
						hoverIndex = -1;
						int i2 = 0;
						int cost = 999999;
						int bestIndex = 999999;
						// cheapest unit not yet bought or offered
						int index4 = 0;
						while (index4 < 5) {
							if (autoOffered[index4] == 0) {
								if (purchased[index4] == 0 && bonusTable[index4][3] < cost
										&& !isLocked(index4)) {
									cost = bonusTable[index4][3];
									bestIndex = index4;
								}
							}
							++index4;
						}
						// bestIndex stays 999999 when no unit qualifies, and the `< 5` test guards
						// that case. The offer also requires enough score and no pending bonus.
						if (bestIndex < 5 && totalScore >= bonusTable[bestIndex][6]
								&& !bonusPending) {
							hoverIndex = -1;
							autoOffered[bestIndex] = 1;
							bonusPending = true;
							graphics.setColor(0);
							graphics.fillRect(0, 0, 176, 208);
						}
					}
					restoreState();
					if (hoverIndex != -1) {
						selections[1] = (byte)hoverIndex;
					}
					// The first pass without a hovered unit selects entry 3 and sets
					// fallbackState. Later passes restore the unit kept in selections[1].
					if (!fallbackState && hoverIndex == -1) {
						selectedIndex = 3;
						fallbackState = true;
						return;
					}
					selectedIndex = selections[1];
					return;
				}
			}
			state = (byte)(state + 1);
		} catch (Exception exception) {
			// a failed step is skipped
		}
	}

	private static boolean hasEnoughGold(int index) {
		// Affordable when totalScore is at least the unit's price in column 6; an equal amount
		// counts.
		if (totalScore >= bonusTable[index][6]) {
			return true;
		}
		return false;
	}

	private static boolean isLocked(int index) {
		if (index < 0) {
			return false;
		}
		// Only unit 4 can be locked, and only while canStart is set; a negative index is never
		// locked.
		if (canStart) {
			if (4 == index) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static int countOwnedUnits() {
		// Counts nonzero upgrade flags across all 20 slots of bestPlace, not units.
		int count = 0;
		for (int i = 0; i < 20; i++) {
			if (bestPlace[i] == 0)
				continue;
			count++;
		}
		return count;
	}

	private static boolean isUnitComplete(int index) {
		// True once the first three upgrades of the unit are done, which is what unlocks column 3.
		if (bestPlace[index * 4 + 0] == 0 || bestPlace[index * 4 + 1] == 0 || bestPlace[index * 4 + 2] == 0) {
			return false;
		}
		return true;
	}

	private static boolean isUnitFullyUpgraded(int index) {
		try {
			if (bestPlace[index * 4 + 0] == 0 || bestPlace[index * 4 + 1] == 0 || bestPlace[index * 4 + 2] == 0
					|| bestPlace[index * 4 + 3] == 0) {
				return false;
			}
			return true;
		}
		catch (Exception exception) {
			return false;
		}
	}

	private static void drawUpgradeScreen() {
		sprites[10].drawFrame(graphics, 1, 0, 68, 0);
		sprites[7].drawFrame(graphics, 32, 0, 177, 0);
		sprites[7].drawFrame(graphics, 30, 0, 76, 0);
		if (state == 10 || state == 13) {
			drawTextResource(51 + envelopeTables[selections[1]][selectedIndex][0], 0, 88, 80, 1);
		}
		fonts[1].frame = 0;
		drawTextResource(48, 1, 8, 167, 20);
		// Example: field 3 equal to 4 is shown as 4000.
		int n = envelopeTables[selections[1]][selectedIndex][3] * 1000;
		drawFormattedNumber(n, 85, 0, 0, 171, 167, 8);
	}

	private static void drawUpgradeRows(int rowY) {
		sprites[7].drawFrame(graphics, 27, 0, rowY, 0);
		rowY += 3;
		sprites[5].drawFrame(graphics, 4, 0, rowY + 11, 0);
		sprites[5].drawFrame(graphics, 3, 176, rowY + 11, 0);
		for (int column = 0; column < 4; ++column) {
			// Columns start at x=18, 53, 88 and 123, each 34 pixels wide.
			int baseX = 18 + column * 140 / 4 + 0;
			int category = envelopeTables[selections[1]][column][0];
			graphics.setColor(column == selectedIndex ? 16287752 : 4347489);
			graphics.fillRect(baseX, rowY + 1, 34, 32);
			sprites[14].frame = 0;
			sprites[14].drawFrame(graphics, 23, baseX, rowY, 0);
			sprites[14].frame = column == selectedIndex ? 0 : 1;
			// The icon frame is 13+category*2, plus 1 for the selected column.
			sprites[14].drawFrame(graphics, 13 + category * 2 + (column == selectedIndex ? 1 : 0), baseX, rowY, 0);
			setClipRect(0, 0, 176, 208);
			sprites[7].drawFrame(graphics, 22 + bestPlace[selections[1] * 4 + column], baseX + 34, rowY + 32, 0);
			// the last upgrade stays locked until the first three are done
			if (column == 3 && !isUnitComplete(selections[1])) {
				sprites[7].drawFrame(graphics, 26, baseX + 34, rowY + 32, 0);
			}
			setClipRect(0, 0, 176, 208);
		}
		if (state == 10) {
			drawTextResource(51 + envelopeTables[selections[1]][selectedIndex][0], 0, 88, rowY + 36, 1);
		}
	}

	private static int getProgressPercent() {
		int n = 0;
		int n2 = 0;
		int n3 = 0;
		// Each done upgrade is worth 4 points, up to 80.
		for (int i = 0; i < 20; ++i) {
			if (bestPlace[i] == 0)
				continue;
			++n;
		}
		// upgrades make up 80%, cleared stages the other 20%
		n = n * 80 / 20;
		for (int i = 1; i < 5; ++i) {
			// Stages j from 1 to stageCounts[i]-1 of groups 1..4 are counted. Example: 10 upgrades
			// give 40 and 6 of 12 stages give 10, for 50; integer division truncates.
			for (int j = 1; j < stageCounts[i]; ++j) {
				++n3;
				if (!isFlagSet(i, j)) {
					continue;
				}
				++n2;
			}
		}
		return n + n2 * 20 / n3;
	}

	private static void drawTooltip() {
		int n;
		if (state == 2) {
			// In state 2 the card slides in from x=176 to x=66 over flags[2] frames.
			drawFramedRect(n = easeOut(stateTimer, LayoutTables.flags[state], 176, 66),
					138, 100, 37, 0, -10853817);
			drawUnitCard(n, 138, selectedIndex);
			return;
		}
		if (state == 5 || state == 8 || state == 14 || state == 15) {
			drawFramedRect(66, 138, 100, 37, 0, -10853817);
			drawUnitCard(66, 138, selectedIndex);
		} else if (state == 4) {
			drawFramedRect(66, 138, 100, 37, 0, -10853817);
			// During a move (state 4) the card still shows the unit being left.
			drawUnitCard(66, 138, previousIndex);
		}
	}

	private static void drawUnitCard(int n, int n2, int n3) {
		int n4 = 0;
		int n5 = getUnitFrame(n3);
		for (int i = 0; i < 4; ++i) {
			// n4 is the highest upgrade value of the unit. Its badge appears only when all four
			// upgrades are done.
			n4 = Math.max(n4, bestPlace[n3 * 4 + i]);
		}
		if (isUnitFullyUpgraded(n3)) {
			sprites[7].drawFrame(graphics, 22 + n4, n + 100 - 2, n2 + 37 - 6, 0);
		}
		fonts[1].frame = 0;
		drawTextResource(44, 1, n + 4, n2 + 4 + 0, 0);
		drawTextResource(47, 1, n + 4, n2 + 4 + 10, 0);
		if (purchased[n3] == 0) {
			drawTextResource(46, 1, n + 4, n2 + 4 + 20, 0);
		}
		// Frame 1 is used when the unit is affordable and unlocked, already owned, or locked with
		// at least 5 upgrades; otherwise frame 2.
		fonts[1].frame = hasEnoughGold(n3) && !isLocked(n3) || purchased[n3] > 0 || isLocked(n3) && countOwnedUnits() >= 5 ? 1 : 2;
		drawTextResource(bonusTable[n3][2], 1, n + 4 + 36, n2 + 4, 0);
		drawTextResource(n5, 1, n + 4 + 36, n2 + 4 + 10, 0);
		if (purchased[n3] > 0) {
			drawTextResource(50, 1, n + 4 + 36, n2 + 4 + 20, 0);
		}
		else if (isLocked(n3)) {
			drawTextResource(49, 1, n + 4 + 36, n2 + 4 + 20, 0);
		}
		else {
			drawFormattedNumber(bonusTable[n3][6], 85, 0, 1, n + 4 + 36, n2 + 4 + 20, 0);
		}
	}

	private static void drawHud(int drawY) {
		// The area below drawY is blanked only when it is on screen.
		if (drawY < 208) {
			graphics.setColor(0);
			graphics.fillRect(0, drawY, 176, 208 - drawY);
		}
		sprites[5].drawFrame(graphics, 9, 0, drawY, 0);
		sprites[7].drawFrame(graphics, 35, 0, drawY, 0);
		fonts[0].frame = 0;
		drawFormattedNumber(totalScore, -1, 0, 0, 24, drawY + 3, 20);
		fonts[1].frame = 0;
		drawText(new StringBuffer().append(SoundManager.getStringAt(37)).append(getProgressPercent()).append("%").toString(), 1, 173, drawY + 3, 24);
	}

	private static void updateGameState() {
		if (bonusArmed) {
			// While bonusArmed, the selection is pinned to unit 4.
			selectedIndex = 4;
		}
		// While bonusEnabled, each update with key 11 pressed adds 25000 to totalScore.
		if (keyStates[11] < 0 && bonusEnabled) {
			totalScore += 25000;
		}
		if (canUpgrade) {
			// With canUpgrade, key 10 marks the first unowned unit owned in state 5, or the first
			// undone upgrade of the current unit in state 10.
			if (keyStates[10] < 0 && state == 5) {
				for (int i = 0; i < 5; ++i) {
					if (purchased[i] == 1) {
						continue;
					}
					purchased[i] = 1;
					break;
				}
			}
			if (keyStates[10] < 0 && state == 10) {
				for (int i = 0; i < 4; ++i) {
					if (bestPlace[selections[1] * 4 + i] == 1) {
						continue;
					}
					bestPlace[selections[1] * 4 + i] = 1;
					break;
				}
			}
		}
		if (state == 6) {
			// levelIndex is the dialog answer: 1 confirms, -1 cancels, and 0 keeps waiting.
			if (levelIndex == 1) {
				totalScore -= bonusTable[selectedIndex][6];
				purchased[selectedIndex] = 1;
				// After a purchase, a pending mission message takes priority. Otherwise the
				// upgrade screen (state 8) opens for the bought unit, and the save is synced
				// either way.
				if (!startMission()) {
					battleReady = false;
					battleStarted = false;
					selections[1] = (byte)selectedIndex;
					selections[2] = 0;
					state = 8;
					stateTimer = 0;
					selectedIndex = 0;
				}
				syncSaveData(true);
			}
			else if (levelIndex == -1) {
				state = 5;
			}
		}
		else if (state == 7) {
			if (levelIndex == 1) {
				purchased[4] = 1;
				bonusArmed = true;
				syncSaveData(true);
				// Reads the URL-IGE property of the running MIDlet into DataLoader.url.
				DataLoader.url = ((MIDlet) GloftMOTO.midlet).getAppProperty("URL-IGE");
			}
			else if (levelIndex == -1) {
				state = 5;
			}
		}
		if (state == 5) {
			// A pending bonus or slot reward is handled before any key in this state.
			if (claimPendingBonus()) {
				return;
			}
			if (claimSlotReward()) {
				return;
			}
			if (keyStates[5] >= 0 && keyStates[13] >= 0) {
				if (keyStates[14] < 0) {
					state = 12;
				}
			}
			else if (purchased[selectedIndex] > 0) {
				battleReady = false;
				battleStarted = false;
				selections[1] = (byte)selectedIndex;
				selections[2] = 0;
				state = 8;
				stateTimer = 0;
				selectedIndex = 0;
			}
			else if (isLocked(selectedIndex)) {
				if (countOwnedUnits() >= 5) {
					selections[1] = (byte)selectedIndex;
					screenId = 28;
					state = 5;
					selectedIndex = 0;
					stateTimer = 0;
				}
				else {
					state = 14;
					showText(147, 1, -1);
				}
			}
			else if (hasEnoughGold(selectedIndex)) {
				// The question is text chunk 148, then the price, then chunk 149.
				byte[] byArray = concatBytes(appendStringBytes(SoundManager.getChunk(148), buildNumberText(bonusTable[selectedIndex][6], 85)), SoundManager.getChunk(149));
				state = 6;
				beginText(byArray, 0, -1);
			}
			else {
				state = 14;
				showText(202, 1, -1);
			}
			// Only one direction is taken per update. Keys 1, 3, 2 and 4 map to search directions
			// 1, 0, 3 and 2, and a move enters state 4 with previousIndex set.
			if (keyStates[1] < 0) {
				int cheapestTier;
				if ((cheapestTier = findNearestUnit(1)) != selectedIndex) {
					state = 4;
					previousIndex = selectedIndex;
					selectedIndex = cheapestTier;
					stateTimer = 0;
					return;
				}
			} else if (keyStates[3] < 0) {
				int stat;
				if ((stat = findNearestUnit(0)) != selectedIndex) {
					state = 4;
					previousIndex = selectedIndex;
					selectedIndex = stat;
					stateTimer = 0;
					return;
				}
			} else if (keyStates[2] < 0) {
				int location;
				if ((location = findNearestUnit(3)) != selectedIndex) {
					state = 4;
					previousIndex = selectedIndex;
					selectedIndex = location;
					stateTimer = 0;
					return;
				}
			} else if (keyStates[4] < 0) {
				int tier;
				if ((tier = findNearestUnit(2)) != selectedIndex) {
					state = 4;
					previousIndex = selectedIndex;
					selectedIndex = tier;
					stateTimer = 0;
					return;
				}
			}
		} else if (state == 10) {
			if (keyStates[5] < 0 || keyStates[13] < 0) {
				// Column 3 is accepted only when the first three upgrades are done. Otherwise
				// message 203 is shown and state 13 returns here through resumeState.
				if (selectedIndex == 3) {
					if (isUnitComplete(selections[1])) {
						selections[2] = (byte)selectedIndex;
						state = (byte)(state + 1);
						stateTimer = 0;
						selectedIndex = 0;
					} else {
						showText(203, 1, -1);
						resumeState = state;
						state = 13;
						stateTimer = 0;
					}
				} else {
					selections[2] = (byte)selectedIndex;
					state = (byte)(state + 1);
					stateTimer = 0;
					selectedIndex = 0;
				}
			} else if (keyStates[14] < 0) {
				state = 9;
				// Back enters state 9 with its timer already at flags[9].
				stateTimer = LayoutTables.flags[state];
				backPressed = true;
			} else if (keyStates[1] < 0 || keyStates[3] < 0) {
				stateTimer = 0;
				// Left and right wrap over the four columns: 0 goes to 3, and 3 goes to 0.
				if (--selectedIndex < 0) {
					selectedIndex = 3;
				}
			} else if (keyStates[2] < 0 || keyStates[4] < 0) {
				stateTimer = 0;
				selectedIndex = ++selectedIndex % 4;
			}
		} else if (state == 3) {
			// Handles the automatic offer. pauseTicks 1 waits for a confirm key, and 2 acts on the
			// dialog answer.
			if (hoverIndex == -1 || isLocked(hoverIndex)) {
				state = 5;
				return;
			}
			if (pauseTicks == 1) {
				if (keyStates[5] < 0 || keyStates[13] < 0) {
					pauseTicks = 2;
				}
			} else if (pauseTicks == 2) {
				if (levelIndex == 1) {
					// A locked unit is granted without deducting score, and also sets purchased[4]
					// and bonusArmed.
					if (!isLocked(hoverIndex)) {
						totalScore -= bonusTable[hoverIndex][6];
					}
					purchased[hoverIndex] = 1;
					if (isLocked(hoverIndex)) {
						purchased[4] = 1;
						bonusArmed = true;
						syncSaveData(true);
						DataLoader.url = ((MIDlet) GloftMOTO.midlet).getAppProperty("URL-IGE");
					} else {
						state = 5;
					}
					hoverIndex = -1;
				} else if (levelIndex == -1) {
					state = 5;
					hoverIndex = -1;
				}
			}
		} else if (state == 13) {
			if (levelIndex != 0) {
				state = (byte)resumeState;
				stateTimer = 0;
			}
		} else if (state == 14) {
			if (levelIndex != 0) {
				state = 5;
				stateTimer = 0;
			}
		} else if (state == 15 && levelIndex != 0) {
			// Mission messages are chained: each dismissal shows the next one, and the browse
			// state returns only when none is left.
			if (!startMission()) {
				state = 5;
			}
		}
	}

	private static boolean startMission() {
		// Rows are tried in order 0..2. The first one not yet shown that passes checkRow gets the
		// message built from chunks 219, colorTable[i][0] and 218, and the method returns true
		// after entering state 15.
		for (int i = 0; i < 3; ++i) {
			if (shownMessages[i] != 0) {
				continue;
			}
			if (!checkRow(i)) {
				continue;
			}
			shownMessages[i] = 1;
			int n = colorTable[i][0];
			byte[] byArray = concatBytes(
					concatBytes(SoundManager.getChunk(219), SoundManager.getChunk(n)),
					SoundManager.getChunk(218));
			beginText(byArray, 1, -1);
			state = 15;
			return true;
		}
		return false;
	}

}
