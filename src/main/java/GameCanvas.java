/*
 * Runs a full-screen MIDP canvas as the game's frame loop, input layer and screen switcher, with
 * all state held in static fields shared across calls. The run thread repaints about every 71 ms,
 * and paint hands off to drawFrame, which measures the clamped frame time, calls updateState for
 * the current screen, and then advances the key counters. Key callbacks write only into buffer,
 * and updateKeyStates copies buffer into keyStates once per frame, so game logic reads a snapshot
 * that stays fixed for the whole frame. hideNotify and showNotify pause and resume the loop and
 * its music, and setGameState and its wrappers move between numbered screens.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	static final int[] keyComboA = {22, 25, 26, 27};
	static final int[] keyComboB = {1, 4, 3, 2, 5, 6};
	static final int[] keyComboC = {9, 12};
	static final int[] keyComboD = {237, 238, 239, 240, 241};
	static final int[][] bonusTable = {{0, 186, 186, 52, 87, 30, 80000, 75, 2, 197, 9, 232}, {1, 187, 187, 30, 27, 27, 50000, 87, 1, 193, 7, 228}, {2, 188, 188, 45, 136, 15, 60000, 93, 4, 195, 11, 231}, {3, 189, 190, 0, 55, 70, 0, 99, 5, 197, 12, 230}, {4, 184, 184, 60, 150, 40, 90000, 105, 3, 199, 10, 229}};
	static final int[][] itemTable = {{250, 1, 1, 6}, {256, 1, 2, 6}, {244, 0, 1}, {262, 1, 3, 6}, {242, 2}};
	static final int[][] colorTable = {{58, 3, 3, 1, 0, 0, 61}, {59, 4, 4, 3, 2, 2, 62}, {60, 2, 0, 3, 1, 2, 63}};
	static final int[][] labelIds = {{0, 80, 0}, {1, 244, 0}};
	/**
	 * Each entry is a sequence of key indices as returned by mapKeyCode, and every sequence begins
	 * with 12, the index for '#'. For example, sequence 0 is '#','9','7','3','1' through the digit
	 * mappings in mapKeyCode.
	 */
	static final int[][] cheatCodeSequences = {{12, 10, 9, 8, 7}, {12, 7, 8, 9, 10}, {12, 6, 7, 3, 9}, {12, 7, 7, 8, 8}, {12, 10, 3, 7, 1}, {12, 1, 9, 1, 9}, {12, 9, 1, 7, 9, 1, 7}};
	/**
	 * Parallel to cheatCodeSequences: entry i is how many keys of sequence i have matched so far,
	 * so both arrays must keep the same length (seven).
	 */
	static int[] cheatProgress = new int[]{0, 0, 0, 0, 0, 0, 0};
	
	/**
	 * Holds the Graphics passed to the current paint call and is set just before updateState, so
	 * it is valid only while a frame is being drawn.
	 */
	static Graphics graphics = null;
	static long startTime;
	/**
	 * Per-frame snapshot of buffer, refreshed at the end of each drawFrame; 15 entries, indexed by
	 * the values mapKeyCode returns.
	 */
	static byte[] keyStates;
	/**
	 * Written by the key callbacks between frames: 0 is idle, a positive value counts frames held,
	 * and a negative value is a release that the next update reports.
	 */
	static byte[] buffer;
	static boolean paused = false;
	static long frameStart;
	/**
	 * Gates drawFrame, which returns at once until run sets this, so no frame logic runs before
	 * the loop thread starts.
	 */
	static boolean soundOn = false;
	static int frameCounter2 = 0;
	/**
	 * Milliseconds since the previous drawn frame, capped at 150 by drawFrame.
	 */
	static int frameDelta2 = 0;
	/**
	 * Reset on resume so the first frame after a pause measures from the resume, not from the
	 * moment of pausing.
	 */
	private static long lastTickTime = 0L;
	/**
	 * Game clock built by summing the clamped deltas, so it advances at most 150 ms per frame even
	 * after a long stall.
	 */
	static long startTime2 = 0L;
	
	/**
	 * Current screen; the run loop keeps going only while this is zero or more, so exitGame ends
	 * it by setting -1.
	 */
	static int screenId;
	/**
	 * Set by setGameState to the screen that was active before the switch, and used by
	 * restorePrevState to go back.
	 */
	static int levelFlags;
	/**
	 * Return screen saved by setState and used by restoreState; setGameState itself never changes
	 * it.
	 */
	static int currentStage;
	static int lastInput;
	static byte state;
	static int stateTimer;
	static boolean needRedraw;
	/**
	 * Set by resumeGame and cleared in the next drawFrame. While it is set, pauseGame does
	 * nothing, so a hide that arrives before the first frame after a resume does not pause again.
	 */
	static boolean backRequested;
	/**
	 * Copy of backRequested taken at the start of each frame, so it is true for exactly one frame
	 * after a resume.
	 */
	static boolean drawFlag;
	/**
	 * True during the first frame drawn after a setGameState call, copied from exitRequested at
	 * the end of the previous frame.
	 */
	static boolean firstRun;
	static boolean exitRequested;
	static boolean inGame;
	static int subState;
	static long baseTime;
	static long bonusTimer;
	static long elapsedTime;
	static long[] timers;
	static int countdownMs;
	static String message;
	static int messageTimer;
	static int messageY;
	static byte[] textBuffer;
	static int stepCount;
	static int stepParity;
	static int lastStep;
	static boolean stepping;
	static int selectedOption;
	static int optionCount;
	static int optionOffset;
	static boolean optionsShown;
	
	static Image frameImage;
	static Graphics bufferGraphics;
	static DirectGraphics directGraphics;
	static Image backgroundImage;
	static Image overlayImage;
	static Image iconImage;
	static Image backgroundImage2;
	static short[][] frameTiles;
	static byte[] tileBytes;
	static int[] tileValues;
	static boolean tilesLoaded;
	static boolean[] tileFlags;
	static int entryIndex;
	static int[] cursorPos;
	static byte[] trackFlags;
	static boolean bonusEnabled;
	static boolean canUpgrade;
	static boolean ready = false;
	static boolean dirty = false;
	static int mode;
	static int pulse;
	static int scrollOffset;
	static int flashTimer;
	static int holdTimer;
	static int nextStage;
	static boolean raceEnded;
	static boolean finished2;
	static boolean finishShown;
	static int[] statValues;
	static byte[] statFlags;
	static boolean battleReady;
	static boolean battleStarted;
	static boolean demoMode;
	static int lapCount;
	static int lapTotal;
	static int trackIndex = 0;
	static int scoreSlot = 2;
	static boolean scoreSaved = false;
	static int scoreRound = 0;
	static int cursorRow;
	static int cursorCol;
	static int spawnCount;
	static int[] spawnTimes;
	static byte[] spawnTypes;
	static int[][] spawnTable;
	static int[][] cellTable;
	static byte[][][] cellData;
	static int[] cellIndex;
	static boolean allowAllItems;
	static byte[] bitFlags;
	static byte[] trackRecords;
	static byte[] trackRanks;
	static short[][] sectionData;
	static int[][] sectionOffsets;
	static int[] raceStats;
	static int[][] statTable;
	static byte[] boardState;
	static byte[] unlockedCars;
	static byte[] unlockedModes;
	static byte[] unlockedTracks;
	static byte[][][] trackLayouts;
	static int[][][] envelopeTables;
	static int[] envelopeIndex;
	static boolean fastMode;
	static boolean bonusArmed;
	static boolean backlightOn;
	static boolean bonusVisible;
	static int bonusValue;
	static int brightness;
	static int totalScore;
	static byte allUnlocked;
	static boolean bonusClaimed;
	static boolean bonusSeen;
	static boolean bonusQueued;
	static int[] bestTimes;
	static byte[] bestPlace;
	static byte[] bestFlags;
	static boolean bonusPending;
	static byte[] medalFlags;
	static short[] levelScores;
	static int blinkTimer;
	static int lineCount;
	static long scrollTimer;
	static int hitCount;
	static int pointCount;
	static boolean hitShown;
	static Sprite[] sprites;
	static Sprite[] extraSprites;
	static int[] spritePosX;
	static int[] spritePosY;
	static int[] pixelBuffer;
	static byte[][] frameBytes;
	static short[][][] frameData;
	static int[][] frameSlots;
	static int[][] frameHeights;
	static int[][] frameWidths;
	static int cacheSize;
	static int cacheUsed;
	static Sprite[] fonts;
	static Sprite cursorSprite;
	static int bonusLevel;
	static int startPos;
	static boolean eventsLoaded;
	static long[] eventTimes;
	static int[] eventOrder;
	static int cameraOffsetX;
	static boolean cameraLocked;
	static boolean cameraFollow;
	static int comboCount;
	static boolean comboActive;
	static byte[][] fontBytes;
	static short[][] fontMetrics;
	static byte[] glyphWidths;
	static byte[] glyphHeights;
	static byte[] glyphOffsets;
	static byte[] glyphSpacing;
	static byte[] glyphMap;
	static byte[] glyphFlags;
	static int[] digitSlots = new int[10];
	static int introStep;
	static int introTimer;
	static int loadCount;
	static int trackWidth;
	static int camHeight;
	static int camDepth;
	static int tilt;
	static int hitStreak;
	static int missCount;
	static int eventTimer;
	static int lastEvent;
	static int eventValue;
	static int frameBase;
	static int camAngle;
	static int camOffset;
	static int camSegment;
	static int scrollTileX;
	static int scrollTileY;
	static int boostLevel;
	static int cameraTileCopy;
	static int keyHeld;
	static int releasedKey;
	static int markerY;
	static int horizon;
	static int horizonTop;
	static int horizonBottom;
	static int horizonShift;
	static int[] roadXs;
	static int[] roadYs;
	static short[][] roadSegments;
	static int[][][] colorPairs;
	static int colorPairCount;
	static Image roadImage;
	static int activeSet;
	static int fogColor;
	static int viewVec;
	static int viewDir;
	static int viewPos;
	static int fogStart;
	static int spawnCount2;
	static int fogEnd;
	static int fogDensity;
	static int skyColor;
	static int groundColor;
	static int roadColor;
	static int lineColor;
	static int[] layerOffsets;
	static boolean[] layerVisible;
	static int eventIndex;
	static int firstKnownHub;
	static int layerCount;
	static Image[][] textures;
	static int layerWidth;
	static int layerHeight;
	static int clipColor;
	static int lightColor;
	static int tintColor;
	static byte tintMode;
	static short[] backgroundItems;
	static int eventCount;
	static int stepSize;
	static int activeBitCount;
	static int flagBits;
	static int[] backgroundOffsets;
	static int[] shapeNeedsClosing;
	static byte[] shapeColors;
	static byte[] shapeOverlayColors;
	static byte[] shapeFlags;
	static int transparentIndex;
	static int itemCount;
	static int difficultyLevel;
	static int spriteCount;
	static int spriteFrame;
	static short[] spriteParams;
	static short[][][] spriteAnimation;
	static short[][] spriteAnim2;
	static short[][] spriteX;
	static short[][] spriteY;
	static int spriteIndex;
	static int[][] pathPoints;
	static int[][] pathWidths;
	static int[][] pathColors;
	static int[] pathLengths;
	static int[] pathStarts;
	static int[][] objectPositions;
	static int[][] objectTypes;
	static short[][] objectFrames;
	static short[][] objectSizes;
	static int[] objectCounts;
	static int[] objectStarts;
	static byte[] objectFlags;
	static int edgeFlag;
	static byte[] edgeTypes;
	static short[] segmentCurves;
	static short[] segmentHills;
	static short[] segmentWidths;
	static int[] segmentX;
	static int[] segmentY;
	static int[] segmentZ;
	static int[] screenX;
	static int[] screenY;
	static int[] screenW;
	static int[] screenScale;
	static int[] clipY;
	static int[] roadLeft;
	static int[] roadRight;
	static int[] laneLeft;
	static int[] laneRight;
	static short[] sceneryTypes;
	static Racer[][] segmentRacers;
	static short[] segmentRacerCounts;
	static Racer[][] drawRacers;
	static int drawCount;
	static int[] shadowX;
	static int[] shadowY;
	static int[] shadowW;
	static int[] shadowH;
	static int spriteSpacing;
	static int shadeA;
	static int shadeB;
	static int shadeC;
	static int extraCount;
	static int[] extraColors;
	static short[] extraXs;
	static short[] extraYs;
	static int colorMain;
	static int colorAlert;
	static int colorShade;
	static int colorDark;
	static int colorBorder;
	static int colorText;
	static int colorBack;
	static int triggerCount;
	static int[] triggerXs;
	static int[] triggerYs;
	static int[] triggerTypes;
	static int sessionId;
	static int racerCount;
	static Racer player;
	static int playerSlot;
	static Racer[] racers;
	static int activeEnemies;
	static Racer[] enemies;
	static int highlightRow;
	static int spareCount;
	static int spareLimit;
	static boolean bonusReady;
	static boolean bonusActive;
	static int bonusStage;
	static int bonusRound;
	static int[][] bonusSlots = new int[5][2];
	static int stripOffset = 0;
	static int distanceTraveled;
	static int hudY;
	static int hudPhase;
	static int hudStep;
	static int hudTimer;
	static boolean hudVisible;
	static boolean hudBlink;
	static byte[][] blobData;
	static byte[][] blobMasks;
	static byte[][] blobFrames;
	static byte[][] blobPalettes;
	static byte activeBlob;
	static int[][] cacheRows;
	static int baseScore;
	static long scoreTime;
	static boolean canStart = false;
	static boolean hitsCleared;
	static int pausedSound = -1;
	static boolean logoShown;
	static int logoY;
	/**
	 * Ten entries, one for each decimal digit.
	 */
	static int[] digitWidths = new int[]{1, 2, 3, 2, 2, 1, 1, 1, 2, 2};
	static final byte[] textBytes = new byte[30];
	static int textStart = 0;
	static int textEnd = 0;
	static boolean[] menuEnabled = null;
	static boolean[] menuVisible = null;
	static boolean[] menuLocked = null;
	static boolean imageLoaded;
	static Image popupImage;
	public static boolean soundEnabled;
	public static long popupTime = 0L;
	static int popupX;
	static int popupY;
	static int popupWidth;
	static int popupHeight;
	static int popupStep = 1;
	static int popupState;
	static int touchX = 0;
	static int touchY = 0;
	public static int dirtyMask;
	public static int recordScore = -1;
	public static int recordLap = -1;
	public static long recordTime = -1L;
	public static int recordRank = -1;
	public static int recordCar = -1;
	public static int bestTimeRef = -1;
	public static int recordTrack = -1;
	public static int recordMode = -1;
	public static boolean recordChanged;
	public static int exitFlag;
	public static int boxLeft;
	public static int boxTop;
	public static int boxRight;
	public static int boxBottom;
	static int partIndex = 0;
	// x, y and layer triples for each part
	static int[] partOffsets = new int[]{-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
	/**
	 * Every index here lies in 0..8, the range of the nine triples in partOffsets.
	 */
	static int[][] partGroups = new int[][]{{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int panelValue;
	public static int panelMax;
	public static int gaugeX;
	public static int gaugeY;
	public static int gaugeWidth;
	public static int gaugeHeight;
	public static int gaugeValue;
	public static int gaugeMax;
	public static int gaugeColor;
	public static int gaugeBackColor;
	static int[] hitDistA = new int[8];
	static int[] hitDistB = new int[8];
	static int mouseX = 0;
	static int mouseY = 0;
	static long hitTime;
	static boolean fallbackState = true;
	public static int hitScore;
	static int scrollX;
	static int panOffset;
	static int hoverIndex;
	static int previousIndex = 0;
	static int resumeState = 0;
	static boolean menuOpen;
	static int menuStep = 0;
	static boolean menuMoved;
	public static int currentValue = 0;
	public static byte[] rewardFlags;
	static int textY;
	static int textX;
	static int rowsPerPage;
	static int levelScore;
	static int bonusScore;
	static int roundScore;
	static boolean scoreShown;
	static int curRow;
	static int curCol;
	static boolean dataChanged;
	static boolean dataSaved;
	static boolean endingTriggered;
	static int effectHead;
	static int[] effectX;
	static int[] effectY;
	static int[] effectFrame;
	static int[] effectLength;
	static int[] effectPalette;
	static boolean[] effectActive;
	static int particleHead;
	static int[] particleX;
	static int[] particleY;
	static int[] particleDx;
	static int[] particleDy;
	static int[] particleLife;
	static int[] particleColor;
	static boolean[] particleActive;
	static boolean particlesEnabled = true;
	static boolean particlesFrozen = false;
	static final int[] highlightColors = new int[]{16777215, 13434879, 10092543};
	static final int[] shadowColors = new int[]{13619151, 9408399, 12566463};
	/**
	 * starX, starY, starSpeed, starColor and starSize are parallel arrays of 150 entries, one
	 * entry per star.
	 */
	static int[] starX = new int[150];
	static int[] starY = new int[150];
	static byte[] starSpeed = new byte[150];
	static byte[] starColor = new byte[150];
	static byte[] starSize = new byte[150];
	static int seedOffset;
	static int level;
	static int groupCount;
	static long stateTicks;
	static int selection;
	static int lastSelection;
	static int pendingSelection;
	static int comboCount2;
	static int bonusTimer2;
	static int pendingScore;
	static int bonusDecay;
	static int roundScore2;
	static int bonusA;
	static int bonusB;
	static int streak;
	static int multiplier;
	static int heldKey;
	static boolean rowHighlight;
	static boolean rankHighlight = true;
	static boolean scoreHighlight = true;
	static int shownSelection;
	static int shownRank;
	static int shownScore;
	static int shownRound;
	static int pauseTicks;
	static int resultTimer;
	static int resultStep;
	static int resultRank;
	static int resultTime;
	static int resultLap;
	static int resultScore;
	static int resultBonus;
	static int resultTotal;
	static int resultRow;
	static int resultCol;
	static int resultCount;
	static boolean resultShown;
	static boolean resultSaved;
	
	/**
	 * Runs once on class load; the tables are locals, so they are built here and then dropped.
	 */
	static
	{
		// local tables, not referenced afterwards
		int[][] screenLayouts = {{11, 255, 159, 7, 3, 9, 10, 11, 13}, {22, 161, 159}, {11, 161, 159, -1}, {17, 161, 159, 4}, {21, 161, 159, 12}, {25, 161, 159, 6, 1, 2}, {34}, {32}, {0}, {13, 161, 159}, {14, 161, 255}, {15, 161, 255}, {20, 161, 159, 5}, {20, 255, 159, -1, 8}, {11, 255, 159, 7, 3, 15, 9, 10, 11, 13}, {11}};
		int[] carOrder = {4, 2, 0, 3, 1};
	}
	
	/**
	 * keyStates and buffer must be allocated before anything reads keys, because the key callbacks
	 * index buffer directly.
	 */
	GameCanvas()
	{
		keyStates = new byte[15];
		buffer = new byte[15];
		
		// Starts on screen 1. The levelFlags = -1 that follows overwrites the "previous screen"
		// that this call recorded from the default screenId of 0.
		GameCanvas.setGameState(1);
		levelFlags = -1;
		currentStage = -1;
		lastInput = -1;
		state = 0;
		needRedraw = true;
		this.setFullScreenMode(true);
		
		// Opens and closes the sound players once at startup. Any failure is ignored, so the
		// canvas is built even when sound cannot be set up.
		try
		{
			SoundPlayer.initPlayers();
			SoundPlayer.parseResource("/6");
			SoundPlayer.preload(0);
			SoundPlayer.close2();
			SoundPlayer.unload(0);
		}
		catch (Exception exception)
		{
		}
		
		inGame = true;
	}
	
	public final void hideNotify()
	{
		GameCanvas.pauseGame();
	}
	
	public final void showNotify()
	{
		GameCanvas.resumeGame();
	}
	
	/**
	 * Runs only once per pause. It clears all key counters so a key held while hidden does not
	 * count as held after the resume.
	 */
	private static void pauseGame()
	{
		if (!paused && !backRequested)
		{
			paused = true;
			needRedraw = true;
			GameCanvas.clearKeyStates();
			
			// remember the playing sound so it can be resumed
			try
			{
				pausedSound = SoundPlayer.getCurrentIndex();
				SoundPlayer.stopCurrent();
			}
			catch (Exception exception)
			{
			}
		}
	}
	
	/**
	 * Returns early when not paused, so a showNotify without an earlier hideNotify changes
	 * nothing.
	 */
	private static void resumeGame()
	{
		if (!paused)
		{
			return;
		}
		
		needRedraw = true;
		backRequested = true;
		GameCanvas.clearKeyStates();
		// startTime and lastTickTime both restart here, so the time spent paused never reaches
		// frameDelta2 or the run loop's pacing.
		GameCanvas.lastTickTime = System.currentTimeMillis();
		GameCanvas.startTime = GameCanvas.lastTickTime;
		GameCanvas.stepParity = GameCanvas.lastStep == 1 ? 0 : 1;
		
		try
		{
			// The sound is restarted only on screens below 40, and never when the saved index is
			// 8. On screens 44 and up the current sound is stopped instead. On screens 40 to 43
			// neither happens and pausedSound is left as it was.
			if (screenId < 40)
			{
				if (pausedSound >= 0 && pausedSound != 8)
				{
					SoundPlayer.play(pausedSound, 1);
				}
				pausedSound = -1;
			}
			else if (screenId >= 44)
			{
				SoundPlayer.stopCurrent();
			}
		}
		catch (Exception exception)
		{
		}
		
		// Cleared last, so the run loop starts repainting only after the timers and sound have
		// been reset.
		paused = false;
	}
	
	static void exitGame()
	{
		GameCanvas.screenId = -1;
	}
	
	/**
	 * Loop thread body. It ends when screenId drops below zero or an exception escapes, and in
	 * either case it then destroys the MIDlet and clears GloftMOTO.instance.
	 */
	public final void run()
	{		
		try
		{
			this.setCommandListener(null);
			GameCanvas.soundOn = true;
			
			while (GameCanvas.screenId >= 0)
			{
				System.currentTimeMillis();
				// While paused, the loop keeps spinning without repainting or sleeping until
				// resumeGame clears paused.
				if (!paused)
				{
					GameCanvas.startTime = System.currentTimeMillis();
					// draw the frame onto the screen
					this.repaint();
					// serviceRepaints blocks until paint has run, so the 71 ms wait is measured
					// from the start of a frame that has actually finished drawing, giving at most
					// about 14 frames per second.
					this.serviceRepaints();
					// wait for at least 71 ms per frame
					while (System.currentTimeMillis() - GameCanvas.startTime < 71L)
					{
						Thread.yield();
					}
				}
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		GloftMOTO.instance.destroyApp(true);
		((MIDlet)GloftMOTO.instance).notifyDestroyed();
		GloftMOTO.instance = null;
	}
	
	public final void paint(final Graphics g)
	{
		GameCanvas.drawFrame(g);
	}
	
	/**
	 * Order matters here: timing is updated first, then updateState runs with keyStates from the
	 * previous frame, and only afterwards are the key counters advanced and firstRun set for the
	 * next frame.
	 */
	private static void drawFrame(final Graphics graphics)
	{
		if (!GameCanvas.soundOn)
		{
			return;
		}
		
		if (paused)
		{
			return;
		}
		
		GameCanvas.drawFlag = GameCanvas.backRequested;
		GameCanvas.backRequested = false;
		
		GameCanvas.frameStart = System.currentTimeMillis();
		frameDelta2 = (int)(GameCanvas.frameStart - GameCanvas.lastTickTime);
		GameCanvas.lastTickTime = GameCanvas.frameStart;
		
		// Example: after a 2000 ms stall, frameDelta2 is cut to 150, so startTime2 grows by 150
		// rather than 2000.
		if (GameCanvas.frameDelta2 > 150)
		{
			GameCanvas.frameDelta2 = 150;
		}
		
		GameCanvas.startTime2 += GameCanvas.frameDelta2;
		GameCanvas.frameCounter2++;
		
		// An exception from updateState is swallowed, so one failing frame does not stop the loop,
		// but the rest of that screen's update for the frame is skipped.
		try
		{
			GameCanvas.graphics = graphics;
			GameCanvas.updateState();
		}
		catch (Exception e)
		{
		}
		System.currentTimeMillis();
		
		FontCache.preloadFont();
		GameCanvas.updateKeyStates();
		// setGameState sets exitRequested during this frame's update, so firstRun is true
		// throughout the next frame, which is the first frame of the new screen.
		GameCanvas.firstRun = GameCanvas.exitRequested;
		GameCanvas.exitRequested = false;
	}
	
	/**
	 * Runs on the platform's event thread. It updates every cheat sequence, then records the press
	 * in buffer, ignoring a key that is already counted as held.
	 */
	protected final void keyPressed(final int keyCode)
	{
		final byte CanvasKeyIndex = mapKeyCode(keyCode);
		
		for (int i = 0; i < cheatCodeSequences.length; ++i)
		{
			// A key matching the next expected element moves that sequence forward. Any other key
			// resets it to 0 without checking whether the key could start the sequence again, so
			// '#','#','9' fails for sequence 0.
			if (cheatCodeSequences[i][cheatProgress[i]] == CanvasKeyIndex)
			{
				cheatProgress[i]++;
				// A full match resets the counter first, so the same code can be entered again to
				// toggle the effect back.
				if (cheatProgress[i] == cheatCodeSequences[i].length)
				{
					// cheat unlocked
					cheatProgress[i] = 0;
					
					switch (i) {
					case 0:
						bonusEnabled = !bonusEnabled;
						break;
					case 1:
						// The 5 x 4 loop fills all 20 entries of bestPlace, whose index is j * 4 +
						// k. Setting the bitFlags bytes to -1 turns on all eight bits in each.
						for (int j = 0; j < 5; ++j)
						{
							unlockedCars[j] = 1;
							unlockedTracks[j] = 1;
							
							for (int k = 0; k < 4; ++k)
							{
								bestPlace[j * 4 + k] = 1;
							}
						}
						
						for (int j = 0; j < 5; ++j)
						{
							bitFlags[j] = -1;
						}
						
						unlockedModes[0] = 1;
						unlockedModes[1] = 1;
						allUnlocked = 1;
						break;
					case 2:
						ready = !ready;
						dirty = false;
						break;
					case 3:
						dirty = !dirty;
						ready = false;
						break;
					case 4:
						for (int j = 0; j < 5; ++j)
						{
							bestPlace[j] = 1;
						}
						break;
					case 5:
						// Dereferences player, so this code only takes effect once a race has set
						// player.
						player.lap = bonusRound + 1;
						break;
					case 6:
						canUpgrade = !canUpgrade;
						break;
					}
				}
			}
			else
			{
				cheatProgress[i] = 0;
			}
		}
		
		// A key that is already held is ignored here, which is why held keys are counted in
		// updateKeyStates rather than through keyRepeated.
		if (buffer[CanvasKeyIndex] > 0)
		{
			return;
		}
		else
		{
			// mark the other held keys as released
			for (int i = 0; i < 15; ++i)
			{
				if (buffer[i] > 0 && CanvasKeyIndex != i)
				{
					buffer[i] = (byte) (-1 * buffer[i]);
				}
			}
			
			// Overwrites even a release that is still waiting, so a quick release and press of the
			// same key within one frame reads as a fresh press.
			buffer[CanvasKeyIndex] = 1;
		}
	}
	
	// key repeats are ignored
	protected final void keyRepeated(final int keyCode) {}
	
	/**
	 * Negating the count keeps how long the key was held, and the next updateKeyStates reports
	 * that as a negative value before clearing it.
	 */
	protected final void keyReleased(final int keyCode)
	{
		final byte CanvasKeyIndex = mapKeyCode(keyCode);
		
		if (buffer[CanvasKeyIndex] > 0)
		{
			buffer[CanvasKeyIndex] = (byte) (-1 * buffer[CanvasKeyIndex]);
		}
	}
	
	// maps a device key code to an internal key index (0..14)
	private static byte mapKeyCode(final int keyCode)
	{
		// Math.abs treats negative device key codes like positive ones. Codes 6 and 7 are checked
		// before game actions and map to 13 and 14, the soft-key slots that updateKeyStates
		// releases at once.
		if (6 == Math.abs(keyCode))
		{
			return 13;
		}
		
		if (7 == Math.abs(keyCode))
		{
			return 14;
		}
		
		try {
			// Uses the MIDP game actions UP (1), LEFT (2), RIGHT (5) and DOWN (6), which become 1,
			// 3, 4 and 2. Any other action, including FIRE, falls through to the raw key code
			// checks below.
			final int gameAction = ((Canvas)GloftMOTO.canvas).getGameAction(keyCode);
			
			if (gameAction == 1)
			{
				return 1;
			}
			else if (gameAction == 2)
			{
				return 3;
			}
			else if (gameAction == 5)
			{
				return 4;
			}
			else if (gameAction == 6)
			{
				return 2;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		
		// 48 to 57 are the character codes of '0' to '9', matching the MIDP KEY_NUM constants.
		// '2', '4', '6' and '8' give the same indices as the directions, so both layouts steer the
		// same way.
		final int abs = Math.abs(keyCode);
		
		if (abs == 5)
		{
			return 5;
		}
		else if (abs == 1)
		{
			return 1;
		}
		else if (abs == 2)
		{
			return 3;
		}
		else if (abs == 5)
		{
			return 4;
		}
		else if (abs == 6)
		{
			return 2;
		}
		else if (abs == 35)
		{
			// '#'
			return 12;
		}
		else if (abs == 42)
		{
			// '*'
			return 11;
		}
		else if (abs == 48)
		{
			// 0
			return 6;
		}
		else if (abs == 49)
		{
			// 1
			return 7;
		}
		else if (abs == 50)
		{
			// 2
			return 1;
		}
		else if (abs == 51)
		{
			// 3
			return 8;
		}
		else if (abs == 52)
		{
			// 4
			return 3;
		}
		else if (abs == 53)
		{
			// 5
			return 5;
		}
		else if (abs == 54)
		{
			// 6
			return 4;
		}
		else if (abs == 55)
		{
			// 7
			return 9;
		}
		else if (abs == 56)
		{
			// 8
			return 2;
		}
		else if (abs == 57)
		{
			// 9
			return 10;
		}
		
		// An unrecognised key maps to 0. hasPressedKey skips that slot, so unmapped keys never
		// count as input there.
		return 0;
	}
	
	// positive values count the frames a key is held, negative values mark a release
	private static void updateKeyStates()
	{
		// Example for a number key: a press sets buffer to 1. The next update copies 1 into
		// keyStates and raises buffer to 2, and later updates raise it further but stop at 126.
		// After a release buffer is -n, which the next update reports in keyStates and then resets
		// to 0.
		for (int i = 0; i < 15; ++i)
		{
			GameCanvas.keyStates[i] = GameCanvas.buffer[i];
			
			if (GameCanvas.buffer[i] != 0)
			{
				if (GameCanvas.buffer[i] < 0)
				{
					GameCanvas.buffer[i] = 0;
				}
				else if (GameCanvas.buffer[i] < 126)
				{
					GameCanvas.buffer[i]++;
					
					// Slots 13 and 14 are negated right after the increment. keyStates shows 1 for
					// one frame and -2 the frame after, so a soft key acts as a single press and
					// release even while held down.
					if (i < 13)
					{} else {
						GameCanvas.buffer[i] *= -1;
					}
				}
			}
		}
	}
	
	/**
	 * Clears both the snapshot and the live buffer, so no press or release from before the call is
	 * seen afterwards.
	 */
	private static void clearKeyStates()
	{
		for (int i = 0; i < 15; ++i)
		{
			GameCanvas.keyStates[i] = 0;
			GameCanvas.buffer[i] = 0;
		}
	}
	
	/**
	 * Despite its name, this returns true when any slot from 1 to 14 reported a release (a
	 * negative value) in the last update.
	 */
	private static boolean hasPressedKey()
	{
		for (int i = 1; i < 15; ++i)
		{
			if (GameCanvas.keyStates[i] < 0)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Resets the per-screen counters (state, entryIndex, stateTimer) and sets exitRequested, which
	 * makes firstRun true for the first frame of the new screen.
	 */
	private static void setGameState(final int nextState)
	{
		GameCanvas.levelFlags = GameCanvas.screenId;
		GameCanvas.screenId = nextState;
		GameCanvas.state = 0;
		GameCanvas.entryIndex = 0;
		
		// For screen 11, entryIndex moves to the first enabled entry, wrapping from
		// MenuData.seqCount - 1 back to 0. At least one entry must be enabled, or this loop never
		// ends.
		if (nextState == 11)
		{
			while (!GameCanvas.isEntryEnabled(GameCanvas.entryIndex))
			{
				GameCanvas.entryIndex++;
				if (GameCanvas.entryIndex > MenuData.seqCount - 1)
				{
					GameCanvas.entryIndex = 0;
				}
			}
		}
		
		GameCanvas.stateTimer = 0;
		GameCanvas.needRedraw = true;
		GameCanvas.exitRequested = true;
		
		// Entering screen 49 always clears hitCount and sets hitsCleared.
		if (nextState == 49)
		{
			hitCount = 0;
			hitsCleared = true;
		}
	}
	
	/**
	 * currentStage is written after the switch because setGameState does not touch it.
	 * restoreState can then return to oldState later.
	 */
	static void setState(final int nextState, final int oldState)
	{
		GameCanvas.setGameState(nextState);
		GameCanvas.currentStage = oldState;
	}
	
	private static void restoreState()
	{
		GameCanvas.setGameState(GameCanvas.currentStage);
	}
	
	private static void restorePrevState()
	{
		GameCanvas.setGameState(GameCanvas.levelFlags);
	}
	
	/**
	 * Must run before any code that reads the progress arrays: the cheat handlers in keyPressed,
	 * for example, write into unlockedCars, bestPlace and bitFlags that are allocated here.
	 */
	private static void initGame() throws Exception
	{
		lastEvent = 0;
		comboCount = 0;
		
		baseTime = 0L;
		bonusTimer = 0L;
		elapsedTime = 0L;
		timers = new long[3];
		countdownMs = 0;
		
		Racer.boostFuel = 0;
		
		raceEnded = false;
		comboActive = false;
		finished2 = true;
		pauseTicks = -1;
		
		sprites = new Sprite[25];
		extraSprites = new Sprite[0];
		spritePosX = new int[25];
		spritePosY = new int[25];
		fonts = new Sprite[3];
		// Sprite.pixelBuffer refers to this same array, so Sprite and this class share one scratch
		// area of 14000 ints.
		pixelBuffer = new int[14000];
		Sprite.pixelBuffer = pixelBuffer;
		
		medalFlags = new byte[3];
		unlockedCars = new byte[5];
		unlockedTracks = new byte[5];
		unlockedModes = new byte[2];
		levelScores = new short[5];
		
		boardState = new byte[13];
		trackFlags = new byte[5];
		bitFlags = new byte[5];
		trackRecords = new byte[5];
		
		rewardFlags = new byte[5];
		// bestPlace and bestTimes have 20 entries, indexed as track * 4 + slot over five tracks,
		// as the unlock cheat's loop shows.
		bestPlace = new byte[20];
		bestTimes = new int[20];
		bestFlags = new byte[5];
		statValues = new int[22];
		
		eventTimes = new long[7];
		eventOrder = new int[7];
		
		initMenuState();
		
		raceStats = new int[4];
		selectedOption = -1;
		SoundPlayer.initPlayers();
		
		bonusArmed = false;
		backlightOn = false;
		
		resetState();
		holdTimer = 0;
		
		// Loading happens after resetState and the array allocation, so values read by
		// DataLoader.load are not wiped by the resets above.
		DataLoader.load(GloftMOTO.instance);
		
		String urlIge;
		// enabled when the URL-IGE property is set to anything but "0"
		canStart = (urlIge = ((MIDlet)GloftMOTO.instance).getAppProperty("URL-IGE")) != null && urlIge.trim().compareTo("0") != 0;
	}
}
