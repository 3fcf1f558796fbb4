import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.media.Player;

/*
 * Runs a full-screen MIDP canvas as the game's frame loop, input layer and screen switcher, with
 * all state held in static fields shared across calls. The run thread repaints about every 71 ms,
 * and paint hands off to drawFrame, which measures the clamped frame time, calls updateState for
 * the current screen, and then advances the key counters. Key callbacks write only into buffer,
 * and updateKeyStates copies buffer into keyStates once per frame, so game logic reads a snapshot
 * that stays fixed for the whole frame. hideNotify and showNotify pause and resume the loop and
 * its music, and setGameState and its wrappers move between numbered screens.
 */


public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	static final int[] optionsScreenTextIds = {22, 25, 26, 27};
	static final int[] keyComboB = {1, 4, 3, 2, 5, 6};
	static final int[] keyComboC = {9, 12};
	static final int[] keyComboD = {237, 238, 239, 240, 241};
	static final int[][] locationTable = {{0, 186, 186, 52, 87, 30, 80000, 75, 2, 197, 9, 232}, {1, 187, 187, 30, 27, 27, 50000, 87, 1, 193, 7, 228}, {2, 188, 188, 45, 136, 15, 60000, 93, 4, 195, 11, 231}, {3, 189, 190, 0, 55, 70, 0, 99, 5, 197, 12, 230}, {4, 184, 184, 60, 150, 40, 90000, 105, 3, 199, 10, 229}};
	static final int[][] itemTable = {{250, 1, 1, 6}, {256, 1, 2, 6}, {244, 0, 1}, {262, 1, 3, 6}, {242, 2}};
	static final int[][] cupTable = {{58, 3, 3, 1, 0, 0, 61}, {59, 4, 4, 3, 2, 2, 62}, {60, 2, 0, 3, 1, 2, 63}};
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
	// volatile: the run loop spins on it while another thread resumes the game
	static volatile boolean paused = false;
	static long frameStart;
	/**
	 * Gates drawFrame, which returns at once until run sets this, so no frame logic runs before
	 * the loop thread starts.
	 */
	static boolean loopStarted = false;
	static int drawnFrames = 0;
	/**
	 * Reset on resume so the first frame after a pause measures from the resume, not from the
	 * moment of pausing.
	 */
	private static long lastTickTime = 0L;
	/**
	 * Game clock built by summing the clamped deltas, so it advances at most 150 ms per frame even
	 * after a long stall.
	 */
	static long gameClock = 0L;
	
	/**
	 * Current screen; the run loop keeps going only while this is zero or more, so exitGame ends
	 * it by setting -1.
	 */
	static int screenId;
	/**
	 * Set by setGameState to the screen that was active before the switch, and used by
	 * restorePrevState to go back.
	 */
	static int previousScreen;
	/**
	 * Return screen saved by setState and used by restoreState; setGameState itself never changes
	 * it.
	 */
	static int returnScreen;
	static int interruptedScreen;
	static byte state;
	static int stateTimer;
	static boolean needRedraw;
	/**
	 * Set by resumeGame and cleared in the next drawFrame. While it is set, pauseGame does
	 * nothing, so a hide that arrives before the first frame after a resume does not pause again.
	 */
	static boolean resumePending;
	/**
	 * Copy of resumePending taken at the start of each frame, so it is true for exactly one frame
	 * after a resume.
	 */
	static boolean resumedThisFrame;
	/**
	 * True during the first frame drawn after a setGameState call, copied from screenChanged at
	 * the end of the previous frame.
	 */
	static boolean firstRun;
	static boolean screenChanged;
	static boolean inGame;
	static int subState;
	static long lapTime;
	static long bestLapTime;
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
	static Image scrollBackgroundImage;
	static short[][] frameTiles;
	static byte[] tileBytes;
	static int[] tileValues;
	static boolean tilesLoaded;
	static boolean[] tileFlags;
	static int[] cursorPos;
	static boolean bonusEnabled;
	static boolean canUpgrade;
	static boolean halfSizeCheat = false;
	static boolean doubleSizeCheat = false;
	static int mode;
	static int pulse;
	static int scrollOffset;
	static int flashTimer;
	static int holdTimer;
	static int nextStage;
	static boolean raceEnded;
	static boolean finishShown;
	static byte[] statFlags;
	static boolean battleReady;
	static boolean battleStarted;
	static boolean rivalsRacing;
	static int lapTotal;
	static int trackIndex = 0;
	static int scoreSlot = 2;
	static boolean scoreSaved = false;
	static int scoreRound = 0;
	static int spawnCount;
	static int[] spawnTimes;
	static byte[] spawnTypes;
	static int[][] spawnTable;
	static int[][] cellTable;
	static byte[][][] cellData;
	static int[] cellIndex;
	static boolean allowAllItems;
	static byte[] bitFlags;
	static byte[] trackRanks;
	static short[][] sectionData;
	static int[][] sectionOffsets;
	static int[][] statTable;
	static byte[] boardState;
	static byte[][][] trackLayouts;
    /**
     * Indexed by area and event; column 0 is the mode, 4 the difficulty and 5 to 7 the gold,
     * silver and bronze targets.
     */
	static int[][][] eventTables;
	static int[] envelopeIndex;
	static boolean speedInKmh;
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
	static boolean bonusPending;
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
	static short[][][] frameData;
	static int[][] frameSlots;
	static int[][] frameHeights;
	static int[][] frameWidths;
	static int cacheSize;
	static int cacheUsed;
	static Sprite[] fonts;
	static Sprite cursorSprite;
	static int knockdownCount;
	static int startPos;
	static boolean eventsLoaded;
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
    /**
     * Stage counter shared by loadMenuStep and loadRaceStep. A stage that must run again
     * decrements it so that the increment at the end of the method cancels out.
     */
	static int introStep;
	static int introTimer;
	static int loadCount;
	static int trackWidth;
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
	static int prevCamSegment;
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
	static int freeCameraSpeed;
	static byte[] edgeTypes;
	static short[] segmentHills;
	static short[] segmentWidths;
	static int[] segmentX;
	static int[] segmentY;
	static int[] segmentZ;
	static int[] screenX;
	static int[] screenW;
	static int[] clipY;
	static int[] roadRight;
	static int[] laneLeft;
	static int[] laneRight;
	static byte[] sceneryTypes;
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
	static Racer player;
	static int playerSlot;
	static int activeEnemies;
	static Racer[] enemies;
	static int spareCount;
	static int spareLimit;
	static boolean bonusReady;
	static boolean bonusActive;
	static int bonusStage;
	static int lapCount;
	static int[][] randomPoints = new int[5][2];
	static int stripOffset = 0;
	static int hudStep;
	static boolean hudVisible;
	static boolean hudBlink;
	static byte[][] blobData;
	static byte[][] blobMasks;
	static byte[][] blobFrames;
	static byte[][] blobPalettes;
	static byte nextCacheRow;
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
	public static int drawnBoostFuel = -1;
	public static int recordTrack = -1;
	public static int recordMode = -1;
	public static boolean recordChanged;
	public static boolean redrawFooter;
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
	static int[] leftSideHeights = new int[8];
	static int[] rightSideHeights = new int[8];
	static int leftSideDrop = 0;
	static int rightSideDrop = 0;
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
	public static int listTopRow = 0;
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
	static int[] effectAnimation;
	static int[] effectPalette;
	static boolean[] effectActive;
	static int fallingHead;
	static int[] particleX = new int[150];
	static int[] particleY;
	static int[] particleDx;
	static int[] particleDy;
	static int[] particleLife;
	static byte[] particleColor = new byte[150];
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
	static int trickHoldMultiplier;
	static int bonusTimer2;
	static int pendingScore;
	static int bonusDecay;
	static int currentTrickPoints;
	static int jumpPoints;
	static int streak;
	static int multiplier;
	static int scoringState;
	static boolean rowHighlight;
	static boolean rankHighlight = true;
	static boolean scoreHighlight = true;
	static int shownSelection;
	static int shownRank;
	static int shownScore;
	static int shownRound;
	static int pauseTicks;
	static long resultTimer;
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
		
		// Starts on screen 1. The previousScreen = -1 that follows overwrites the "previous screen"
		// that this call recorded from the default screenId of 0.
		GameCanvas.setGameState(1);
		previousScreen = -1;
		returnScreen = -1;
		interruptedScreen = -1;
		state = 0;
		needRedraw = true;
		this.setFullScreenMode(true);
		
		// Opens and closes the sound players once at startup. Any failure is ignored, so the
		// canvas is built even when sound cannot be set up.
		try
		{
			SoundManager.initPlayers();
			SoundManager.parseResource("/6");
			SoundManager.preload(0);
			SoundManager.closePack();
			SoundManager.unload(0);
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
		if (!paused && !resumePending)
		{
			paused = true;
			needRedraw = true;
			GameCanvas.clearKeyStates();
			
			// remember the playing sound so it can be resumed
			try
			{
				pausedSound = SoundManager.getCurrentIndex();
				SoundManager.stopCurrent();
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
		resumePending = true;
		GameCanvas.clearKeyStates();
		// startTime and lastTickTime both restart here, so the time spent paused never reaches
		// frameMillis or the run loop's pacing.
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
					SoundManager.play(pausedSound, 1);
				}
				pausedSound = -1;
			}
			else if (screenId >= 44)
			{
				SoundManager.stopCurrent();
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
			GameCanvas.loopStarted = true;
			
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
		GloftMOTO.instance.notifyDestroyed();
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
		if (!GameCanvas.loopStarted)
		{
			return;
		}
		
		if (paused)
		{
			return;
		}
		
		GameCanvas.resumedThisFrame = GameCanvas.resumePending;
		GameCanvas.resumePending = false;
		
		GameCanvas.frameStart = System.currentTimeMillis();
		frameMillis = (int)(GameCanvas.frameStart - GameCanvas.lastTickTime);
		GameCanvas.lastTickTime = GameCanvas.frameStart;
		
		// Example: after a 2000 ms stall, frameMillis is cut to 150, so gameClock grows by 150
		// rather than 2000.
		if (GameCanvas.frameMillis > 150)
		{
			GameCanvas.frameMillis = 150;
		}
		
		GameCanvas.gameClock += GameCanvas.frameMillis;
		GameCanvas.drawnFrames++;
		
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
		
		FontWarmer.preloadFont();
		GameCanvas.updateKeyStates();
		// setGameState sets screenChanged during this frame's update, so firstRun is true
		// throughout the next frame, which is the first frame of the new screen.
		GameCanvas.firstRun = GameCanvas.screenChanged;
		GameCanvas.screenChanged = false;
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
							locationUnlocked[j] = 1;
							progressFlags[j] = 1;
							
							for (int k = 0; k < 4; ++k)
							{
								bestPlace[j * 4 + k] = 1;
							}
						}
						
						for (int j = 0; j < 5; ++j)
						{
							bitFlags[j] = -1;
						}
						
						ownedFlags[0] = 1;
						ownedFlags[1] = 1;
						allUnlocked = 1;
						break;
					case 2:
						halfSizeCheat = !halfSizeCheat;
						doubleSizeCheat = false;
						break;
					case 3:
						doubleSizeCheat = !doubleSizeCheat;
						halfSizeCheat = false;
						break;
					case 4:
						for (int j = 0; j < 5; ++j)
						{
							bestPlace[j] = 1;
						}
						break;
					case 5:
						// Takes effect once a race has set player.
						if (player != null) {
							player.lap = lapCount + 1;
						}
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
			final int gameAction = GloftMOTO.mainCanvas.getGameAction(keyCode);
			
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
		
		// An unrecognised key maps to 0. anyKeyReleased skips that slot, so unmapped keys never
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
	 * Returns true when any slot from 1 to 14 reported a release (a
	 * negative value) in the last update.
	 */
	private static boolean anyKeyReleased()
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
	 * Resets the per-screen counters (state, selectedIndex, stateTimer) and sets screenChanged, which
	 * makes firstRun true for the first frame of the new screen.
	 */
	private static void setGameState(final int nextState)
	{
		GameCanvas.previousScreen = GameCanvas.screenId;
		GameCanvas.screenId = nextState;
		GameCanvas.state = 0;
		GameCanvas.selectedIndex = 0;
		
		// For screen 11, selectedIndex moves to the first enabled entry, wrapping from
		// LayoutTables.menuEntryCount - 1 back to 0. At least one entry must be enabled, or this loop never
		// ends.
		if (nextState == 11)
		{
			while (!GameCanvas.isEntryEnabled(GameCanvas.selectedIndex))
			{
				GameCanvas.selectedIndex++;
				if (GameCanvas.selectedIndex > LayoutTables.menuEntryCount - 1)
				{
					GameCanvas.selectedIndex = 0;
				}
			}
		}
		
		GameCanvas.stateTimer = 0;
		GameCanvas.needRedraw = true;
		GameCanvas.screenChanged = true;
		
		// Entering screen 49 always clears hitCount and sets hitsCleared.
		if (nextState == 49)
		{
			hitCount = 0;
			hitsCleared = true;
		}
	}
	
	/**
	 * returnScreen is written after the switch because setGameState does not touch it.
	 * restoreState can then return to oldState later.
	 */
	static void setState(final int nextState, final int oldState)
	{
		GameCanvas.setGameState(nextState);
		GameCanvas.returnScreen = oldState;
	}
	
	private static void restoreState()
	{
		GameCanvas.setGameState(GameCanvas.returnScreen);
	}
	
	private static void restorePrevState()
	{
		GameCanvas.setGameState(GameCanvas.previousScreen);
	}
	
	/**
	 * Must run before any code that reads the progress arrays: the cheat handlers in keyPressed,
	 * for example, write into locationUnlocked, bestPlace and bitFlags that are allocated here.
	 */
	private static void initGame() throws Exception
	{
		lastEvent = 0;
		comboCount = 0;
		
		raceTime = 0L;
		lapTime = 0L;
		bestLapTime = 0L;
		timers = new long[3];
		countdownMs = 0;
		
		Racer.boostFuel = 0;
		
		raceEnded = false;
		comboActive = false;
		missionOver = true;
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
		
		awardFlags = new byte[3];
		locationUnlocked = new byte[5];
		progressFlags = new byte[5];
		ownedFlags = new byte[2];
		unlockedOptions = new short[5];
		
		boardState = new byte[13];
		equippedItems = new byte[5];
		bitFlags = new byte[5];
		selectedItems = new byte[5];
		
		rewardClaimed = new byte[5];
		// bestPlace and bestTimes have 20 entries, indexed as track * 4 + slot over five tracks,
		// as the unlock cheat's loop shows.
		bestPlace = new byte[20];
		bestTimes = new int[20];
		autoOffered = new byte[5];
		stats = new int[22];
		
		rivalResults = new long[7];
		trackingOffsets = new int[7];
		sourceWidths = new int[26];
		raceSetup = new byte[5];
		shownMessages = new byte[3];
		listOffsets = new byte[6];
		sourceHeights = new int[26];
		
		initMenuState();
		
		baseStats = new int[4];
		selectedOption = -1;
		SoundManager.initPlayers();
		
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

	static void fillClippedRect(int x, int y, int w, int h) {
		int clipX;
		int right = (clipX = graphics.getClipX()) + graphics.getClipWidth();
		int clipY;
		int bottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
		if (x < right && x + w >= clipX && y < bottom && y + h >= clipY) {
			if (x < clipX) {
				int d = clipX - x;
				x += d;
				w -= d;
			}
			if (x + w >= right) {
				w -= x + w - right;
			}
			if (y < clipY) {
				int d = clipY - y;
				y += d;
				h -= d;
			}
			if (y + h >= bottom) {
				h -= y + h - bottom;
			}
			graphics.fillRect(x, y, w, h);
			return;
		}
	}

	static void drawTriangleSafe(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x1 > 176 && x2 > 176 && x3 > 176) || (y1 > 208 && y2 > 208 && y3 > 208) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 < 0 && x2 < 0 && x3 < 0)) {
			return;
		}
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Fills a triangle, splitting it at the screen's left or right edge when some vertex lies
	 * outside 0..175. A triangle already fully inside horizontally is handed over unchanged.
	 */
	static void fillTriangleClipped(int x1, int y1, int x2, int y2, int x3, int y3) {
		if (x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 < 176 && x2 < 176 && x3 < 176) {
			drawTriangleSafe(x1, y1, x2, y2, x3, y3);
			return;
		}
		int slopeA = 0;
		int slopeB = 0;
		int slopeC = 0;
		int midX = 0;
		int rightX = 0;
		int leftY = 0;
		int midY = 0;
		int rightY = 0;
		int leftX;
		// Orders the vertices by x into left, mid and right. On equal x, the earlier vertex wins
		// the left slot.
		if (x1 < x2) {
			leftX = x1;
		} else {
			leftX = x2;
		}
		if (x3 < leftX) {
			leftX = x3;
		}
		if (leftX == x1) {
			leftY = y1;
			if (x2 < x3) {
				midX = x2;
				midY = y2;
				rightX = x3;
				rightY = y3;
			} else {
				midX = x3;
				midY = y3;
				rightX = x2;
				rightY = y2;
			}
		} else if (leftX == x2) {
			leftY = y2;
			if (x1 < x3) {
				midX = x1;
				midY = y1;
				rightX = x3;
				rightY = y3;
			} else {
				midX = x3;
				midY = y3;
				rightX = x1;
				rightY = y1;
			}
		} else if (leftX == x3) {
			leftY = y3;
			if (x1 < x2) {
				midX = x1;
				midY = y1;
				rightX = x2;
				rightY = y2;
			} else {
				midX = x2;
				midY = y2;
				rightX = x1;
				rightY = y1;
			}
		}
		// Slopes are in 22.10 fixed point. When two vertices share an x, every slope stays 0 and
		// no division happens.
		if (midX == leftX) {
			slopeA = 0;
		} else if (leftX == rightX) {
			slopeB = 0;
		} else if (midX == rightX) {
			slopeC = 0;
		} else {
			slopeA = (leftY - midY << 10) / (midX - leftX);
			slopeB = (rightY - leftY << 10) / (leftX - rightX);
			slopeC = (rightY - midY << 10) / (midX - rightX);
		}
		int xa;
		int xb;
		int xc;
		// Edge heights at the cut: x = 0 when the right vertex is on screen, x = 175 otherwise.
		if (rightX < 176) {
			xa = (slopeB * rightX >> 10) + rightY;
			xb = (slopeA * midX >> 10) + midY;
			xc = (slopeC * rightX >> 10) + rightY;
		} else {
			xa = rightY - (slopeB * (175 - rightX) >> 10);
			xb = midY - (slopeA * (175 - midX) >> 10);
			xc = midY - (slopeC * (175 - midX) >> 10);
		}
		// Left vertex off-screen, other two on: the visible part is split into two triangles
		// against x = 0.
		if (leftX < 0 && midX >= 0 && rightX >= 0) {
			drawTriangleSafe(0, xa, midX, midY, rightX, rightY);
			drawTriangleSafe(0, xa, 0, xb, midX, midY);
			return;
		}
		// Left and mid off-screen: one triangle against x = 0 remains.
		if (leftX < 0 && midX < 0 && rightX >= 0) {
			drawTriangleSafe(0, xa, 0, xc, rightX, rightY);
			return;
		}
		// Right vertex past the edge: two triangles against x = 175. When all three lie off the
		// same side, no branch matches and nothing is drawn.
		if (leftX < 176 && midX < 176 && rightX >= 176) {
			drawTriangleSafe(leftX, leftY, midX, midY, 175, xc);
			drawTriangleSafe(leftX, leftY, 175, xa, 175, xc);
			return;
		}
		if (leftX < 176 && midX >= 176 && rightX >= 176) {
			drawTriangleSafe(leftX, leftY, 175, xa, 175, xb);
		}
	}

	static void drawTriangleOutline(int x1, int y1, int x2, int y2, int x3, int y3) {
		if ((x1 > 176 && x2 > 176 && x3 > 176) || (y1 > 208 && y2 > 208 && y3 > 208) || (y1 < 0 && y2 < 0 && y3 < 0) || (x1 < 0 && x2 < 0 && x3 < 0)) {
			return;
		}
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}

	/**
	 * Returns a copy of text in which each break position chosen by wrapText(text, font, start,
	 * width) becomes a newline byte (10). The input array is not changed. If no progress is made
	 * from the start index, the loop ends there.
	 */
	static final byte[] wrapText(byte[] text, int font, int width) {
		int i = 0;
		int length;
		byte[] result = new byte[length = text.length];
		System.arraycopy(text, 0, result, 0, length);
		int next;
		for (; i < length; i = next + 1) {
			if ((next = wrapText(text, font, i, width)) == i) {
				next = length;
			}
			if (next < length) {
				result[next] = 10;
			}
		}
		return result;
	}

	// Index of the last space (or the newline, or the end) from start that keeps the line within width pixels; start if none.
	static int wrapText(byte[] text, int font, int start, int width) {
		int brk = start;
		for (int i = start; i <= text.length; i++) {
			if (i == text.length || text[i] == 32 || text[i] == 10) {
				byte[] line = new byte[i - start];
				System.arraycopy(text, start, line, 0, i - start);
				if (fonts[font].textWidth(line) > width) {
					return brk;
				}
				if (i == text.length || text[i] == 10) {
					return i;
				}
				brk = i;
			}
		}
		return brk;
	}

	static final void drawTextResource(int id, int font, int x, int y, int anchor) {
		drawTextBytes(SoundManager.getChunk(id), font, x, y, anchor);
	}

	/**
	 * Each char is cut to its low 8 bits.
	 */
	static final void drawText(String text, int font, int x, int y, int anchor) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < text.length(); i++) {
			bytes[i] = (byte) text.charAt(i);
		}
		drawTextBytes(bytes, font, x, y, anchor);
	}

	static final void drawTextBytes(byte[] text, int font, int x, int y, int anchor) {
		fonts[font].drawText(graphics, text, x, y, anchor);
	}

	static final void drawTextBlock(byte[] text, int font, int x, int y, int anchor) {
		fonts[font].drawText(graphics, text, x, y, anchor);
	}

	/**
	 * Reads each level's stage records from the block given by locationTable[t][0]. Fields arrive in
	 * file order 0,7,6,5,1,2,3,4,8,9,10, followed by 32 text bytes and one skipped byte.
	 */
	static final void loadEventTables() throws Exception {
		eventOutlines = new byte[5][][];
		eventTables = new int[5][][];
		SoundManager.parseResource("/1");
		for (int t = 0; t < 5; t++) {
			SoundManager.seekEntry(locationTable[t][0]);
			int count = SoundManager.readUnsignedByte();
			eventOutlines[t] = new byte[count][32];
			eventTables[t] = new int[count][11];
			for (int i = 0; i < count; i++) {
				eventTables[t][i][0] = SoundManager.readUnsignedByte();
				eventTables[t][i][7] = SoundManager.readUnsignedShort();
				eventTables[t][i][6] = SoundManager.readUnsignedShort();
				eventTables[t][i][5] = SoundManager.readUnsignedShort();
				eventTables[t][i][1] = SoundManager.readUnsignedByte();
				eventTables[t][i][2] = SoundManager.readUnsignedShort();
				eventTables[t][i][3] = SoundManager.readUnsignedByte();
				eventTables[t][i][4] = SoundManager.readUnsignedByte();
				eventTables[t][i][8] = SoundManager.readUnsignedByte();
				eventTables[t][i][9] = SoundManager.readUnsignedByte();
				eventTables[t][i][10] = SoundManager.readUnsignedByte();
				// These 32 bytes drive drawEventOutline. The low 5 bits of each byte are an amplitude
				// and the high bits a lift.
				SoundManager.readBytes(eventOutlines[t][i], 0, 32);
				SoundManager.readUnsignedByte();
			}
		}
		SoundManager.closePack();
	}

/*
 * Holds the game's state in static fields and implements two things on it: an upgrade economy and
 * a software renderer for scaled and warped sprites. resetState seeds a new game, and loadData
 * fills the per-category upgrade tables from a binary resource. computeStats and computeMaxStats
 * turn those tables into 12-bit fixed-point bonuses, and applyToStats applies them to a Racer. A
 * purchase calls canAfford, then purchase, which sets an ownership bit in bitFlags and deducts the
 * price from totalScore. On the drawing side, renderFrameImage pre-renders shrinking copies of a
 * frame for drawSprite, while buildIndexMap and cacheRow flatten a frame into a palette-index map
 * plus shared palette rows; drawColumns and drawWarped then sample these into pixelBuffer, so the
 * tables must be built before any draw, and clearData and clearCache release them.
 */

    static int[] partBaseValues;
    static byte[] upgradeCounts;
    /**
     * Per category and option: option 0 holds a full 16-bit value from the resource, other options
     * only the low 12 bits of their packed word.
     */
    static int[][] upgradeValues;
    /**
     * Indexed [category][option][stat] with signed values from -15 to 15. Option 0 is never
     * filled, so it always adds nothing to any stat.
     */
    static byte[][][] upgradeStats;
    /**
     * Each resource byte multiplied by 10; computeStats divides by 10000 after scaling, so a scale
     * of 200 turns one stat point into 2%.
     */
    static int[] statScales;
    static byte[] progressFlags;
    static byte phase;
    static boolean extraFlag;
    static byte[] awardFlags;
    static Sprite[] actorSprites;
    /**
     * Holds two layouts: renderFrameImage stores an x,y byte pair per scale step, while
     * buildIndexMap stores width, height, minx, miny. Width and height are read back masked with
     * 255 so sizes up to 255 survive the byte.
     */
    static byte[][] frameOffsets;
    static int[][] rawPixels;
    /**
     * Textures for negative indices in drawWarped, each read as 64 by 16 texels.
     */
    static int[][][] textureAtlas;
    static byte[][] indexMaps;
    /**
     * Per index map and frame, the cacheRows slot holding that frame's palette row.
     */
    static byte[][] paletteSlots;
    /**
     * Per sprite and frame, the cacheRows slot already holding its palette row, or -1 if none;
     * actorPaletteSlots does the same for actorSprites so the two sets never share lookups.
     */
    static byte[][] spritePaletteSlots;
    static byte[][] actorPaletteSlots;

    private static void resetState() {
        GameCanvas.totalScore = 1000;
        raceSetup[1] = 3;
        raceSetup[2] = 0;
        raceSetup[0] = 0;
        raceSetup[3] = 0;
        raceSetup[4] = 0;
        GameCanvas.bonusPending = false;
        GameCanvas.bonusArmed = false;
        // Category 0 gets every bit (-1), so all its options count as owned; the other four
        // categories own only option 0.
        int i = 0;
        while (i < 5) {
            equippedItems[i] = 0;
            if (i != 0) {
                GameCanvas.bitFlags[i] = 1;
            } else {
                GameCanvas.bitFlags[i] = -1;
            }
            ++i;
        }
        i = 0;
        while (i < bestPlace.length) {
            GameCanvas.bestPlace[i] = 0;
            ++i;
        }
        i = 0;
        while (i < boardState.length) {
            GameCanvas.boardState[i] = 0;
            ++i;
        }
        GameCanvas.boardState[0] = -1;
        GameCanvas.boardState[1] = -1;
        i = 0;
        while (i < bestTimes.length) {
            GameCanvas.bestTimes[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 3) {
            GameCanvas.awardFlags[i] = 0;
            ++i;
        }
        i = 0;
        while (i < 5) {
            GameCanvas.unlockedOptions[i] = 1;
            ++i;
        }
        GameCanvas.speedInKmh = true;
        i = 0;
        // progressFlags is cleared in the same loop, so it must be at least as long as
        // locationUnlocked.
        while (i < locationUnlocked.length) {
            GameCanvas.locationUnlocked[i] = (byte)(locationTable[i][3] == 0 ? 1 : 0);
            GameCanvas.progressFlags[i] = 0;
            ++i;
        }
        GameCanvas.ownedFlags[0] = 1;
        GameCanvas.ownedFlags[1] = 0;
        lastArea = 0;
        lastEvent = 0;
        GameCanvas.phase = 0;
        GameCanvas.bonusClaimed = false;
        GameCanvas.extraFlag = false;
    }

    /**
     * Reads entry 5 of resource "/0": four scale bytes, then for each of five categories a ushort
     * base value, a count byte, a ushort for option 0, and for each further option a packed
     * ushort, an int price and a ushort of four 4-bit stat magnitudes.
     */
    private static void loadData() throws Exception {
        SoundManager.parseResource("/0");
        SoundManager.seekEntry(5);
        statScales = new int[4];
        int i = 0;
        while (i < 4) {
            GameCanvas.statScales[i] = 10 * SoundManager.readUnsignedByte();
            ++i;
        }
        int categoryCount = 5;
        partBaseValues = new int[categoryCount];
        upgradeCounts = new byte[categoryCount];
        upgradeValues = new int[categoryCount][];
        cellTable = new int[categoryCount][];
        upgradeStats = new byte[categoryCount][][];
        int category = 0;
        while (category < 5) {
            GameCanvas.partBaseValues[category] = SoundManager.readUnsignedShort();
            // A count of 0 would make the write to option 0 below throw, so every category needs
            // at least one option.
            GameCanvas.upgradeCounts[category] = (byte)SoundManager.readUnsignedByte();
            GameCanvas.upgradeValues[category] = new int[GameCanvas.upgradeCounts[category]];
            GameCanvas.upgradeStats[category] = new byte[GameCanvas.upgradeCounts[category]][4];
            GameCanvas.cellTable[category] = new int[GameCanvas.upgradeCounts[category]];
            GameCanvas.upgradeValues[category][0] = SoundManager.readUnsignedShort();
            int option = 1;
            while (option < GameCanvas.upgradeCounts[category]) {
                int packed = SoundManager.readUnsignedShort();
                // The packed word splits into a 12-bit value and four sign bits. For example,
                // statBits 0x0312 with signBits 0100 gives stats 2, 1, -3, 0.
                GameCanvas.upgradeValues[category][option] = packed & 0xFFF;
                GameCanvas.cellTable[category][option] = SoundManager.readInt();
                // the top four bits mark which of the four stats are negative
                int signBits = packed >> 12;
                int statBits = SoundManager.readUnsignedShort();
                int stat = 0;
                while (stat < 4) {
                    GameCanvas.upgradeStats[category][option][stat] = (byte)(statBits >> stat * 4 & 0xF);
                    if ((signBits >> stat & 1) != 0) {
                        GameCanvas.upgradeStats[category][option][stat] = (byte)(-GameCanvas.upgradeStats[category][option][stat]);
                    }
                    ++stat;
                }
                ++option;
            }
            ++category;
        }
        SoundManager.closePack();
    }

    /**
     * After this, computeStats, computeMaxStats, purchase and the price checks fail until loadData
     * runs again.
     */
    private static void clearData() {
        GameCanvas.statScales = null;
        GameCanvas.partBaseValues = null;
        GameCanvas.upgradeCounts = null;
        GameCanvas.upgradeValues = null;
        GameCanvas.cellTable = null;
        GameCanvas.upgradeStats = null;
    }

    /**
     * Picks frame 35 when column 3 is from 30 to 49, and 36 when it is 50 or more but not 999;
     * anything else, including 999, gets 34. For example, 45 gives 35 and 999 gives 34.
     */
    private static int getUnitFrame(int unit) {
        if (locationTable[unit][3] >= 30 && locationTable[unit][3] != 999) {
            int unitFrame;
            if (locationTable[unit][3] < 50) {
                unitFrame = 35;
            } else {
                unitFrame = 36;
            }
            return unitFrame;
        }
        return 34;
    }

    /**
     * Sums each stat's delta over the option chosen in each of the five categories, then converts
     * the sum to 12-bit fixed point as sum times scale times 4096 over 10000. For example, a sum
     * of 5 with scale 200 gives 4096000 / 10000 = 409, roughly 0.1. Every index must be a valid
     * option for its category.
     */
    private static void computeStats(int[] stats, byte[] indices) {
        int stat = 0;
        while (stat < 4) {
            stats[stat] = 0;
            ++stat;
        }
        int category = 0;
        while (category < 5) {
            stat = 0;
            while (stat < 4) {
                stats[stat] = stats[stat] + GameCanvas.upgradeStats[category][indices[category]][stat];
                ++stat;
            }
            ++category;
        }
        stat = 0;
        while (stat < 4) {
            // The multiply binds tighter than the shift, so this is (stat times scale) shifted
            // left by 12.
            int computed = stats[stat] * GameCanvas.statScales[stat] << 12;
            stats[stat] = computed / 10000;
            ++stat;
        }
    }

    /**
     * Same scaling as computeStats, but each category contributes its highest delta. Because best
     * starts at 0, a category whose options are all negative adds nothing.
     */
    private static void computeMaxStats(int[] stats) {
        for (int stat = 0; stat < 4; stat++) {
            stats[stat] = 0;
        }
        for (int stat = 0; stat < 4; stat++) {
            for (int category = 0; category < 5; category++) {
                int best = 0;
                for (int idx = 0; idx < GameCanvas.upgradeCounts[category]; idx++) {
                    best = Math.max(best, GameCanvas.upgradeStats[category][idx][stat]);
                }
                stats[stat] += best;
            }
        }
        for (int stat = 0; stat < 4; stat++) {
            int computed = stats[stat] * GameCanvas.statScales[stat] << 12;
            stats[stat] = computed / 10000;
        }
    }

    /**
     * Returns value times (1 + bonus/4096), with the bonus negated for stats 1 and 2. With value
     * 1000 and bonus 409 this gives 1000 + 99 = 1099 for stat 0. For stat 1 the arithmetic shift
     * of -409000 rounds down to -100, giving 900.
     */
    private static int applyBonus(int value, int stat, int[] stats) {
        int bonus = stats[stat];
        if (stat == 1 || stat == 2) {
            bonus = -bonus;
        }
        return value + (value * bonus >> 12);
    }

    /**
     * Restores the parts from selectedItems, then writes listTopRow, truncated to a byte, into the
     * save slot chosen by cursorPos[2] before syncing.
     */
    private static void saveState() {
        for (int n = 0; n < 5; n++) {
            equippedItems[n] = selectedItems[n];
        }

        GameCanvas.listOffsets[cursorPos[2]] = (byte) listTopRow;
        syncSaveData(true);
    }

    private static void revertSelectedItems() {
        for (int n = 0; n < 5; n++) {
            selectedItems[n] = equippedItems[n];
        }
    }

    private static boolean isFlagSet(int index, int bit) {
        if ((bitFlags[index] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Deducts without checking the balance, so callers must check canAfford first or totalScore
     * can go negative.
     */
    private static void purchase(int slot, int level) {
        GameCanvas.setFlag(slot, level);
        GameCanvas.totalScore -= cellTable[slot][level];
    }

    private static void setFlag(int index, int bit) {
        GameCanvas.bitFlags[index] = (byte)(GameCanvas.bitFlags[index] | 1 << bit);
    }

    private static boolean canAfford(int slot, int level) {
        // Price 1 is excluded because those options are unlocked through isFreeUnlock rather than
        // bought.
        if (cellTable[slot][level] <= GameCanvas.totalScore && GameCanvas.cellTable[slot][level] != 1) {
            return true;
        }
        return false;
    }

    private static boolean isFreeUnlock(int index, int bit) {
        if (cellTable[index][bit] == 1 && !GameCanvas.isFlagSet(index, bit)) {
            return true;
        }
        return false;
    }

    /**
     * Each call compounds on the racer's current values, so applying it twice applies the bonuses
     * twice. Gear targets use stat 0, while power and accel use the inverted stats 2 and 1.
     */
    private static void applyToStats(Racer racer, int[] stats) {
        for (int i = 0; i < 5; ++i) {
            racer.gearTargets[i] = GameCanvas.applyBonus(racer.gearTargets[i], 0, stats);
        }
        racer.power = GameCanvas.applyBonus(racer.power, 2, stats);
        racer.accel = GameCanvas.applyBonus(racer.accel, 1, stats);
    }

    /**
     * Pre-renders steps copies of a frame, optionally with an overlay frame, at sizes from 1/steps
     * up to full size. It draws onto bufferGraphics over a magenta fill, reads the result back as
     * 4444 pixels, and resamples each step from that image by nearest neighbour.
     */
    private static void renderFrameImage(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, int steps) {
        int overlayX = 0;
        int overlayY = 0;
        int[] bounds = new int[4];
        GameCanvas.sprites[spriteIndex].getBounds(bounds, frame, 0, 0, 0);
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - minX;
        int height = bounds[3] - minY;
        // The overlay is placed relative to the main frame's top-left corner, and the working
        // rectangle grows to the union of both bounds.
        if (overlayIndex >= 0) {
            GameCanvas.sprites[overlayIndex].getBounds(bounds, overlayFrame, 0, 0, 0);
            overlayX = minX;
            overlayY = minY;
            bounds[0] = bounds[0] + overlayX;
            bounds[2] = bounds[2] + overlayX;
            bounds[1] = bounds[1] + overlayY;
            bounds[3] = bounds[3] + overlayY;
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) {
                width = bounds[2] - minX;
            }
            if (bounds[3] > minY + height) {
                height = bounds[3] - minY;
            }
        }
        short[] source = new short[width * height];
        GameCanvas.bufferGraphics.setColor(16711935);
        // Only the captured area, width by height, is reset.
        GameCanvas.bufferGraphics.setClip(0, 0, width, height);
        GameCanvas.bufferGraphics.fillRect(0, 0, width, height);
        try {
            if (overlayIndex >= 0) {
                GameCanvas.sprites[overlayIndex].drawFrame(GameCanvas.bufferGraphics, overlayFrame, -minX + overlayX, -minY + overlayY, 0);
            }
            GameCanvas.sprites[spriteIndex].drawFrame(GameCanvas.bufferGraphics, frame, -minX, -minY, 0);
            GameCanvas.directGraphics.getPixels(source, 0, width, 0, 0, width, height, 4444);
        }
        catch (Exception exception) {
            // ignore
        }
        short[] scaled = new short[width * height];
        byte[] offsets = new byte[steps << 1];
        short[][] frames = new short[steps][];
        int step = 0;
        while (step < steps) {
            short[] scaledFrame;
            // With steps 4 the scales are 1024, 2048, 3072 and 4096, so a 40-pixel-wide frame
            // becomes 10, 20, 30 and 40 pixels wide.
            int scale = (step + 1 << 12) / steps;
            int scaledW = width * scale >> 12;
            int scaledH = height * scale >> 12;
            // Each step is kept at least one pixel in each dimension so very small steps still
            // produce a frame.
            if (scaledW < 1) {
                scaledW = 1;
            }
            if (scaledH < 1) {
                scaledH = 1;
            }
            // Stored as bytes, so scaled offsets must lie between -128 and 127.
            offsets[step << 1] = (byte)(minX * scale >> 12);
            offsets[(step << 1) + 1] = (byte)(minY * scale >> 12);
            int row = 0;
            while (row < scaledH) {
                int col = 0;
                while (col < scaledW) {
                    // Samples outward from the centre. For width 40 at scale 2048 (scaledW 20),
                    // column 0 maps to -20 + 20 = 0 and column 19 to 18 + 20 = 38.
                    int srcX = (col - (scaledW >> 1) << 12) / scale + (width >> 1);
                    int srcY = (row - (scaledH >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    short pixel = source[srcX + srcY * width];
                    // the magenta background becomes fully transparent
                    if ((pixel & 0xFFF) == 3855) {
                        pixel = 3855;
                    }
                    scaled[col + row * scaledW] = pixel;
                    ++col;
                }
                ++row;
            }
            // scaled is reused across steps, so each step is copied into its own exact-size array.
            frames[step] = scaledFrame = new short[scaledW * scaledH];
            System.arraycopy(scaled, 0, scaledFrame, 0, scaledW * scaledH);
            GameCanvas.frameSlots[slot][step] = scaledW;
            GameCanvas.frameHeights[slot][step] = scaledH;
            ++step;
        }
        GameCanvas.frameOffsets[slot] = offsets;
        GameCanvas.frameData[slot] = frames;
    }

    /**
     * Chooses a step as (frameCount times scale - 1) >> 12 after clamping scale to 4096. With 4
     * steps, scale 2048 gives frame 1 and 4096 gives frame 3. A scale of 0 yields -1, so scale
     * must be at least 1. Returns the step drawn.
     */
    static int drawSprite(int slot, int scale, int x, int y, int paletteIndex) {
        int frameCount = GameCanvas.frameData[slot].length;
        if (scale > 4096) {
            scale = 4096;
        }
        int frame = frameCount * scale - 1 >> 12;
        int offsetIndex = frame << 1;
        int drawX = x + GameCanvas.frameOffsets[slot][offsetIndex];
        int drawY = y + GameCanvas.frameOffsets[slot][offsetIndex + 1];
        short[] pixels = GameCanvas.frameData[slot][frame];
        try {
            // The Sprite.flipTable entry is passed in the manipulation position of
            // DirectGraphics.drawPixels. Drawing errors are swallowed, but the frame index is
            // still returned.
            DirectUtils.getDirectGraphics(GameCanvas.graphics).drawPixels(pixels, true, 0, GameCanvas.frameSlots[slot][frame], drawX, drawY, GameCanvas.frameSlots[slot][frame], GameCanvas.frameHeights[slot][frame], Sprite.flipTable[paletteIndex], 4444);
        }
        catch (Exception exception) {
            // ignore
        }
        return frame;
    }

    private static void clearCache() {
        GameCanvas.indexMaps = null;
        GameCanvas.cacheRows = null;
        GameCanvas.paletteSlots = null;
        GameCanvas.spritePaletteSlots = null;
        nextCacheRow = 0;
    }

    /**
     * Composites every part of one frame into a width by height map of palette indices. useActorSprites
     * selects actorSprites instead of sprites. It then registers palette rows for all frames
     * (array null) or only the listed ones, and records the frame's size and corner in
     * frameOffsets.
     */
    private static void buildIndexMap(int index, int partIndex, int part, int[] array, boolean useActorSprites) {
        Sprite sprite;
        if (useActorSprites) {
            sprite = GameCanvas.actorSprites[partIndex];
        } else {
            sprite = GameCanvas.sprites[partIndex];
        }

        // decode the frame's parts into one map of palette indices
        int[] bounds = new int[4];
        sprite.getBounds(bounds, part, 0, 0, 0);
        int minx = bounds[0];
        int miny = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        int[] indexMap = new int[width * height];
        int partCount = sprite.partCounts[part];

        // Each part record is four shorts: image index, x, y and transform, where bit 0 flips
        // horizontally and bit 1 vertically.
        int ptr = sprite.partIndex[part] << 2;
        for (int piece = 0; piece < partCount; piece++) {
            short pixelIndex = sprite.partData[ptr++];
            int x = sprite.partData[ptr++] - minx;
            int y = sprite.partData[ptr++] - miny;
            short transform = sprite.partData[ptr++];
            int w = sprite.widths[pixelIndex];
            int h = sprite.heights[pixelIndex];
            boolean flipVertically = (transform & 2) != 0;
            boolean flipHorizontally = (transform & 1) != 0;

            if (sprite.cache != null) {
                sprite.cachePart(pixelIndex, 0);
            }

            // ii restarts at 0 for every part, so each part's pixels are read from the start of
            // pixelBuffer.
            int ii = 0;
            // A vertical flip walks the destination rows bottom-up while the source is still read
            // in order.
            int sy = flipVertically ? (h - 1) : 0;
            int ey = flipVertically ? -1 : h;
            int sign = flipVertically ? -1 : 1;
            while (sy != ey) {
                int dst = (y + sy) * width + x;
                int column;
                if (flipHorizontally) {
                    // A horizontal flip jumps to the row's last pixel and reads backwards. With w
                    // = 3, ii goes to 2, reads 2, 1, 0, then steps to 3 for the next row.
                    ii += w - 1;
                    column = 0;
                    while (column < w) {
                        // A pixel whose colour in frame 0's row equals that row's first colour is
                        // treated as transparent and leaves the earlier part's index in place.
                        if (sprite.rows[0][pixelBuffer[ii - column]] != sprite.rows[0][0]) {
                            indexMap[dst] = pixelBuffer[ii - column];
                        }
                        column++;
                        dst++;
                    }
                    ii++;
                } else {
                    column = w;
                    while (true) {
                        if (column-- <= 0) break;
                        if (sprite.rows[0][pixelBuffer[ii]] != sprite.rows[0][0]) {
                            indexMap[dst] = pixelBuffer[ii];
                        }
                        ii++;
                        dst++;
                    }
                }
                sy += sign;
            }
        }

        // Indices are narrowed to bytes; readers mask them with 255.
        GameCanvas.indexMaps[index] = new byte[indexMap.length];
        for (int i = 0; i < indexMap.length; i++) {
            GameCanvas.indexMaps[index][i] = (byte) indexMap[i];
        }
        if (array == null) {
            for (int i = 0; i < sprite.paletteCount; i++) {
                GameCanvas.cacheRow(index, partIndex, i, useActorSprites);
            }
        } else {
            for (int i = 0; i < array.length; i++) {
                GameCanvas.cacheRow(index, partIndex, array[i], useActorSprites);
            }
        }
        GameCanvas.frameOffsets[index] = new byte[4];
        GameCanvas.frameOffsets[index][0] = (byte) width;
        GameCanvas.frameOffsets[index][1] = (byte) height;
        GameCanvas.frameOffsets[index][2] = (byte) minx;
        GameCanvas.frameOffsets[index][3] = (byte) miny;
    }

    /**
     * Makes paletteSlots[index][part] name a cacheRows slot holding a copy of the sprite's palette
     * row for that frame. A row is copied only once per sprite, and later maps of the same sprite
     * reuse its slot.
     */
    private static void cacheRow(int index, int partIndex, int part, boolean useActorSprites) {
        Sprite sprite;
        if (useActorSprites) {
            sprite = GameCanvas.actorSprites[partIndex];
        } else {
            sprite = GameCanvas.sprites[partIndex];
        }
        boolean firstVisit = !useActorSprites && GameCanvas.spritePaletteSlots[partIndex] == null
                || useActorSprites && GameCanvas.actorPaletteSlots[partIndex] == null;

        // On the first visit for a sprite, this allocates its lookup with every frame set to -1
        // and a fresh paletteSlots row for this map.
        if (firstVisit) {
            if (useActorSprites) {
                GameCanvas.actorPaletteSlots[partIndex] = new byte[sprite.paletteCount];
            } else {
                GameCanvas.spritePaletteSlots[partIndex] = new byte[sprite.paletteCount];
            }
            GameCanvas.paletteSlots[index] = new byte[sprite.paletteCount];
            int i = 0;
            while (i < sprite.paletteCount) {
                if (useActorSprites) {
                    GameCanvas.actorPaletteSlots[partIndex][i] = -1;
                } else {
                    GameCanvas.spritePaletteSlots[partIndex][i] = -1;
                }
                i++;
            }
        }
        // True when the row is not yet copied: it checks the sprite lookup for sprites and the
        // actor lookup for actors.
        if ((useActorSprites || GameCanvas.spritePaletteSlots[partIndex][part] == -1)
                && (!useActorSprites || GameCanvas.actorPaletteSlots[partIndex][part] == -1)) {
            GameCanvas.cacheRows[GameCanvas.nextCacheRow] =
                    new int[sprite.rows[part].length];

            System.arraycopy(sprite.rows[part], 0,
                    GameCanvas.cacheRows[GameCanvas.nextCacheRow], 0, sprite.rows[part].length);

            if (useActorSprites) {
                GameCanvas.actorPaletteSlots[partIndex][part] = GameCanvas.nextCacheRow;
            } else {
                GameCanvas.spritePaletteSlots[partIndex][part] = GameCanvas.nextCacheRow;
            }
            if (GameCanvas.paletteSlots[index] == null) {
                GameCanvas.paletteSlots[index] = new byte[sprite.paletteCount];
            }
            GameCanvas.paletteSlots[index][part] =
                    useActorSprites ? GameCanvas.actorPaletteSlots[partIndex][part] : GameCanvas.spritePaletteSlots[partIndex][part];

            nextCacheRow++;
            return;
        }
        // This path reuses an existing slot and only allocates this map's row if it is missing.
        if (GameCanvas.paletteSlots[index] == null) {
            GameCanvas.paletteSlots[index] = new byte[sprite.paletteCount];
        }
        GameCanvas.paletteSlots[index][part] =
                useActorSprites ? GameCanvas.actorPaletteSlots[partIndex][part] : GameCanvas.spritePaletteSlots[partIndex][part];
    }

    /**
     * Draws an index map (or rawPixels for index 39) scaled by part in 12-bit fixed point, using
     * frame flipY's palette. y is the bottom edge and flipX bit 0 mirrors horizontally. Output is
     * clipped to a 176 by 208 area; spans of 14000 pixels or more are skipped.
     */
    private static void drawColumns(int index, int part, int x, int y, int flipX, int flipY) {
        int[] palette = null;
        byte[] indexMap = null;
        int[] intBuf = null;
        if (index != 39) {
            palette = GameCanvas.cacheRows[GameCanvas.paletteSlots[index][flipY]];
            indexMap = GameCanvas.indexMaps[index];
        } else {
            intBuf = GameCanvas.rawPixels[index];
        }
        int origW = GameCanvas.frameOffsets[index][0] & 255;
        int origH = GameCanvas.frameOffsets[index][1] & 255;
        byte offsetX = GameCanvas.frameOffsets[index][2];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // For example, origW 40 with part 2048 gives scaleX 20; a zero size in either direction
        // draws nothing.
        int scaleX = origW * part >> 12;
        int scaleY = origH * part >> 12;
        if (scaleX == 0 || scaleY == 0) {
            return;
        }
        int offsetXP = offsetX * part >> 12;
        int bufPos = 0;
        int bufStep = 1;
        int drawX = 0;
        if ((flipX & 1) == 0) {
            if (x + scaleX + offsetXP > 176) {
                right = x + scaleX + offsetXP - 176;
            }
            if (x + offsetXP < 0) {
                left = -(x + offsetXP);
                x = -offsetXP;
            }
            bufPos = 0;
            bufStep = 1;
            drawX = x + offsetXP;
        } else {
            if (x - offsetXP > 176) {
                left = x - offsetXP - 176;
            }
            if (x - scaleX - offsetXP < 0) {
                right = -(x - scaleX - offsetXP);
                x += right;
            }
            bufPos = scaleX - 1 - left - right;
            bufStep = -1;
            drawX = x - (scaleX + offsetXP);
        }
        int bufRow = 0;
        int bufRowStep = 1;
        int drawY = 0;
        if ((flipX & 2) == 0) {
            if (y > 208) {
                bottom = y - 208;
            }
            if (y - scaleY < 0) {
                top = -(y - scaleY);
                y = scaleY;
            }
            bufRow = 0;
            bufRowStep = 1;
            drawY = y - scaleY;
        } else {
            bufRow = scaleY - 1;
            bufRowStep = -1;
            drawY = y - scaleY;
        }
        if ((scaleX - left - right) * (scaleY - top - bottom) >= 14000) {
            return;
        }
        if (scaleX - left - right <= 0 || scaleY - top - bottom <= 0) {
            return;
        }
        int texStartX = bufPos;
        int texStartY = bufRow;
        // Texels per screen pixel in 12-bit fixed point. Rows use the same step, which matches
        // because both sizes scale by the same factor.
        int texStepX = (origW << 12) / scaleX;
        int affXStep = texStepX;
        int affX = left * affXStep;
        int affYStep = texStepX;
        int affY = top * affYStep;

        // A mirrored draw starts at the right end of the first output row and walks left.
        bufRow = texStartX + texStartY * (scaleX - left - right);
        int stride = bufRowStep * (scaleX - left - right);

        int skip = 0;
        int outRow = top;
        while (outRow < scaleY - bottom) {
            int curY = (affY >> 12);
            int curX = affX;
            int u = curY * origW;
            int rowStart = bufRow;
            // Rows sampling past the bottom of the source are counted and trimmed from the drawn
            // height.
            if (curY < 0 || curY >= origH) {
                if (curY >= 0) {
                    ++skip;
                }
            } else {
                int col = left;
                while (col < scaleX - right) {
                    int srcX = curX >> 12;
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= origW) {
                        srcX = origW - 1;
                    }

                    if (index != 39) {
                        GameCanvas.pixelBuffer[bufRow] = palette[indexMap[srcX + u] & 255];
                    } else {
                        GameCanvas.pixelBuffer[bufRow] = intBuf[srcX + u];
                    }
                    bufRow += bufStep;
                    curX += texStepX;
                    ++col;
                }
            }
            bufRow = rowStart + stride;
            affY += affYStep;
            ++outRow;
        }
        GameCanvas.drawArgbPixels(GameCanvas.graphics, GameCanvas.pixelBuffer, 0, scaleX - left - right, drawX, drawY, scaleX - left - right, scaleY - top - bottom - skip, true);
    }

    /**
     * Maps a texture onto a trapezoid whose top edge runs topLeft to topRight at row top and
     * bottom edge bottomLeft to bottomRight at row bottom. Both edges and the texture row are
     * stepped per scanline in 12-bit fixed point. flip bit 0 mirrors horizontally and bit 1
     * vertically; row selects the palette frame.
     */
    private static void drawWarped(int index, int bottomLeft, int bottom, int topLeft, int top, int topRight, int bottomRight, int flip, int row) {
        int[] rowAtlas = null;
        byte[] indexMap = null;
        int[] proceduralAtlas = null;

        int texW, texH;
        if (index < 0) {
            // negative indices select one of the built-in textures
            proceduralAtlas = GameCanvas.textureAtlas[-(index % 10 + 1)][-(index / 10 + 1)];
            texW = 64;
            texH = 16;
        } else {
            rowAtlas = GameCanvas.cacheRows[GameCanvas.paletteSlots[index][row]];
            indexMap = GameCanvas.indexMaps[index];
            texW = GameCanvas.frameOffsets[index][0] & 255;
            texH = GameCanvas.frameOffsets[index][1] & 255;
        }
        if (bottom - top == 0) {
            return;
        }
        // rows that fall outside the screen
        int topmost = 0;
        if (top < 0) {
            topmost = -top;
        }
        if (bottom >= 208) {
            topmost += bottom - 208 + 1;
        }

        // The buffer spans the shape's full horizontal extent, clamped to 0 through 176.
        int startX = Math.min(bottomLeft, topLeft) < 0 ? 0 : Math.min(bottomLeft, topLeft);
        int endX = Math.max(topRight, bottomRight) > 176 ? 176 : Math.max(topRight, bottomRight);
        int drawWidth = endX - startX;
        int shapeHeight = bottom - top;
        int visibleHeight = shapeHeight - topmost;
        if (visibleHeight * drawWidth >= 14000 || drawWidth <= 0 || shapeHeight <= 0) {
            return;
        }
        // Clearing first leaves 0 wherever a scanline does not cover the buffer.
        for (int i = 0; i < visibleHeight * drawWidth; i++) {
            GameCanvas.pixelBuffer[i] = 0;
        }

        int leftEdge = topLeft << 12;
        int rightEdge = topRight << 12;
        int leftStep = (bottomLeft - topLeft << 12) / shapeHeight;
        int rightStep = (bottomRight - topRight << 12) / shapeHeight;

        // The texture row advances texH/height per scanline. A vertical flip starts at the last
        // row and steps backwards.
        int minStep = (texH << 12) / shapeHeight;
        int invMinStep = 0;
        int tv = 0;  // texture row
        if ((flip & 2) != 0) {
            tv = texH - 1;
            invMinStep = (texH - 1) << 12;
            minStep = -minStep;
        }
        // Rows above the screen are skipped by advancing both edges and the texture row by the
        // hidden count. For example, top = -4 adds 4 steps to each.
        if (top < 0) {
            leftEdge -= leftStep * top;
            rightEdge -= rightStep * top;

            invMinStep -= minStep * top;
            tv = invMinStep >> 12;
            shapeHeight += top;
            top = 0;
        }
        if (bottom >= 208) {
            shapeHeight -= bottom - 208 + 1;
            bottom = 207;
        }

        int dstOffset = 0;
        for (int scanY = top; scanY < bottom; scanY++) {
            // A span narrower than one pixel ends the whole draw, not just this scanline.
            if ((rightEdge - leftEdge) >> 12 == 0) {
                break;
            }

            int texXStepFixed = (texW << 12) / ((rightEdge - leftEdge) >> 12);

            if (tv >= texH) {
                tv = texH - 1;
            }
            if (tv < 0) {
                tv = 0;
            }

            int srcXFixed;
            int texXStart;
            // A span starting right of column 0 is offset into its row. One clipped at 0 begins
            // sampling partway into the texture, at step times the hidden width.
            if ((leftEdge >> 12) > 0) {
                dstOffset = (leftEdge >> 12) - startX + (scanY - top) * drawWidth;
                srcXFixed = 0;
                texXStart = leftEdge;

                // mirror horizontally
                if ((flip & 1) != 0) {
                    srcXFixed = texW << 12;
                    texXStart = leftEdge;
                    texXStepFixed = -texXStepFixed;
                }
            } else {
                dstOffset = (scanY - top) * drawWidth;
                srcXFixed = texXStepFixed * (-leftEdge) >> 12;
                texXStart = 0;
                if ((flip & 1) != 0) {
                    srcXFixed = (texW << 12) - (texXStepFixed * (-leftEdge) >> 12);
                    texXStart = 0;
                    texXStepFixed = -texXStepFixed;
                }
            }

            // j tracks the screen column so the span stops at its right edge or at column 176.
            int j = texXStart >> 12;
            do {
                // stop at the right edge of the span or the screen
                if (j < (rightEdge >> 12) && j < 176) {
                    if ((srcXFixed >> 12) >= texW) {
                        srcXFixed = (texW - 1) << 12;
                    }
                    if ((srcXFixed >> 12) < 0) {
                        srcXFixed = 0;
                    }

                    if (index >= 0) {
                        GameCanvas.pixelBuffer[dstOffset] = rowAtlas[indexMap[(srcXFixed >> 12) + tv * texW] & 255];
                    } else {
                        GameCanvas.pixelBuffer[dstOffset] = proceduralAtlas[(srcXFixed >> 12) + tv * texW];
                    }
                } else {
                    break;
                }

                dstOffset++;
                j++;
                srcXFixed += texXStepFixed;
            } while (true);
            leftEdge += leftStep;
            rightEdge += rightStep;
            invMinStep += minStep;
            tv = invMinStep >> 12;
        }
        if (bottom - top <= 0) {
            return;
        }
        // Draws only the rows that survived clipping, using the shape's clamped width as both
        // stride and width.
        GameCanvas.drawArgbPixels(GameCanvas.graphics, GameCanvas.pixelBuffer, 0, drawWidth, startX, top, drawWidth, shapeHeight, true);
    }

    /**
     * Settings and progress are one record in the record store "GloftMOTO": save writes them,
     * otherwise they are read back. With no record yet, languageIndex becomes -1, so the boot picks
     * the language from the phone locale or the language menu. A failure leaves the data as it was.
     */
    static void syncSaveData(boolean save) {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("GloftMOTO", true);
            byte[][] arrays = {bitFlags, equippedItems, bestPlace, boardState, locationUnlocked, progressFlags, ownedFlags, raceSetup, awardFlags, autoOffered, rewardClaimed, shownMessages, listOffsets};
            if (save) {
                java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
                int[] values = {languageIndex, totalScore, lastArea, lastEvent, bonusCount, phase, soundEnabled ? 1 : 0, speedInKmh ? 1 : 0, bonusPending ? 1 : 0, bonusArmed ? 1 : 0, bonusClaimed ? 1 : 0, extraFlag ? 1 : 0, unlockRewarded ? 1 : 0};
                for (int i = 0; i < values.length; i++) {
                    out.writeInt(values[i]);
                }
                for (int i = 0; i < arrays.length; i++) {
                    out.write(arrays[i]);
                }
                for (int i = 0; i < bestTimes.length; i++) {
                    out.writeInt(bestTimes[i]);
                }
                for (int i = 0; i < 5; i++) {
                    out.writeShort(unlockedOptions[i]);
                }
                byte[] record = bytes.toByteArray();
                if (store.getNumRecords() == 0) {
                    store.addRecord(record, 0, record.length);
                } else {
                    store.setRecord(1, record, 0, record.length);
                }
            } else if (store.getNumRecords() == 0) {
                languageIndex = -1;
            } else {
                java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                languageIndex = in.readInt();
                totalScore = in.readInt();
                lastArea = in.readInt();
                lastEvent = in.readInt();
                bonusCount = in.readInt();
                phase = (byte) in.readInt();
                soundEnabled = in.readInt() != 0;
                speedInKmh = in.readInt() != 0;
                bonusPending = in.readInt() != 0;
                bonusArmed = in.readInt() != 0;
                bonusClaimed = in.readInt() != 0;
                extraFlag = in.readInt() != 0;
                unlockRewarded = in.readInt() != 0;
                for (int i = 0; i < arrays.length; i++) {
                    in.readFully(arrays[i]);
                }
                for (int i = 0; i < bestTimes.length; i++) {
                    bestTimes[i] = in.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    unlockedOptions[i] = in.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number text: kinds 51 and 85 put text `kind` before the digits, any other kind of 0 or more
     * puts a space and text `kind` after them, and kind 85 or a negative kind groups the digits in
     * threes with commas. A '.' goes in after decimalAt digits: 1234 with decimalAt 2 gives "12.34".
     * A minus sign comes first, so -1500 with kind 85 reads '-', text 85, "1,500".
     */
    static byte[] buildNumberText(int value, int kind, int decimalAt) {
        byte[] digits = new byte[16];
        int pos = digits.length;
        int count = 0;
        int rest = Math.abs(value);
        do {
            digits[--pos] = (byte) (rest % 10 + 48);
            rest /= 10;
            if (++count == decimalAt) {
                digits[--pos] = 46;
            }
            if (rest > 0 && (kind == 85 || kind < 0) && count % 3 == 0) {
                digits[--pos] = 44;
            }
        } while (rest > 0);
        byte[] text = new byte[digits.length - pos];
        System.arraycopy(digits, pos, text, 0, text.length);
        if (kind == 51 || kind == 85) {
            text = concatBytes(SoundManager.getChunk(kind), text);
        } else if (kind >= 0) {
            text = concatBytes(text, concatBytes(new byte[] {32}, SoundManager.getChunk(kind)));
        }
        return value < 0 ? concatBytes(new byte[] {45}, text) : text;
    }

    static void drawNumber(int value, int kind, int decimalAt, int font, int x, int y, int anchor) {
        drawTextBytes(buildNumberText(value, kind, decimalAt), font, x, y, anchor);
    }

    static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    // A text has one line more than it has newline bytes (10).
    static int countLines(byte[] text) {
        int lines = 1;
        for (int i = 0; i < text.length; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        return lines;
    }

    /**
     * Bike `car` (labelIds column 0) races with /4 sprite 20 + car, which is returned, and sprite
     * 15 + car as its vehicle sprite. No bike table survives, so every bike gets the same
     * handling: speeds for throttle modes 0 to 4 up to the top speed 227555, coast-down power and
     * ease rate per second, steering divisors (dims 0, 1), half-width (8) and length (13), and
     * the ramp launch that reaches its full height from the pumped speed gearTargets[2] on.
     */
    static int assignCar(int car, Racer racer) {
        vehicleSpriteId = 15 + car;
        racer.gearTargets = new int[] { 0, 170000, 190000, 210000, 227555 };
        racer.power = 60000;
        racer.accel = 2048;
        racer.zoneData = new int[0];
        racer.dims = new short[16];
        racer.dims[0] = racer.dims[1] = 1000;
        racer.dims[8] = 60;
        racer.dims[13] = 41;
        Racer.minJumpSpeed = 100000;
        Racer.maxJumpSpeed = 190000;
        // boost fuel added per pumping frame: the 49152 meter fills (and overheats) in about 5 s
        boostGain = 160;
        // one flame layout per lean step; none survives, so the bike shows no flames
        Racer.flameLayouts = new byte[10][];
        return 20 + car;
    }

    // Mode 1 keeps the entry id as sectionId; nothing draws from it, so only the id comes back.
    static int loadSectionEntry(int id, boolean build) {
        return id;
    }

    // Hands the menu's off-screen buffer to the code that knows it as frameImage and reads its
    // pixels back through directGraphics (renderFrameImage).
    static void prepareScreenBuffer() {
        frameImage = screenBuffer;
        directGraphics = bufferDirectGraphics;
    }

    // Stages with nothing left to do in this version: no code reads what they would load or
    // free, and no data for them survives.
    static void prepareMenu() {
    }

    // the event records, parts and section tables that the menu's races, shop and progress read
    static void loadMenuData() throws Exception {
        loadEventTables();
        loadData();
        loadSectionTables();
    }

    static void loadMenuText() {
    }

    static void loadFontTables() {
    }

    // The bikes' base stats drawStatusPanel reads; no data for them survives, so they stay 0.
    static void loadSectionTables() {
        sectionData = new short[2][4];
    }

    static void clearFontTable(int font) {
    }

    static void releaseResources(int slot) {
    }

    static void resetRaceState() {
        introPhase = 0;
    }

/*
 * Reads one level record from a packed binary resource into static fields, then turns part of that
 * data into sprite state and strip images. loadLevel walks the resource strictly in order through
 * SoundManager's sequential reads, so every field depends on the exact byte count of everything
 * read before it. updateSprites uses the object tables that loadLevel fills. loadTileSet uses the
 * packed palettes plus skyColors, dimColor and levelParams, so loadLevel has to run first. All
 * state is static, so one level is shared by every caller, and the next load replaces it.
 */
/**
 * Level data is held in static fields, so every GameCanvas sees the same loaded level and each
 * loadLevel call overwrites what the previous one left.
 */

    static int[] workBuffer;
    /**
     * Twelve entries. Index 0 and 1 come from the bytes after the map records, 2 to 7 are three
     * pairs that follow the sky colours, 8 to 10 are three shorts, and 11 is the last byte of the
     * selected map record.
     */
    static int[] levelParams;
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
    /**
     * Taken from three bits of a flag byte, so it ranges from 0 to 7.
     */
    static byte laneCount;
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
    static short[][] objectSprites;
    static int[] objectXs;
    static int[] objectYs;
    static int markerCount;
    static byte[] markerTypes;
    static short[] pathOffsetX;
    static short[] pathIndex;
    static short[] pathOffsetY;
    /**
     * The low four bits pick a segment's blob type, and bit 0x10 restarts the stripe pattern.
     */
    static int[] segmentFlags;
    static int shadeLimit;
    static int colorA;
    static int colorC;
    static int colorD;
    static int cameraHeight;
    static int[] tuningLimits;
    static int[] tuningScales;
    static int[] tuningOffsets;
    static byte[][] frameShades;
    static byte[][] extraFrames;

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
            railWidth = SoundManager.readUnsignedShort();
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
                    requestAsset(SoundManager.readUnsignedByte());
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
                        byte commandType = (byte) SoundManager.readUnsignedByte();
                        // Type 0 takes three single-byte operands in slots 1 to 3.
                        if (commandType == 0) {
                            spriteCommands[q][o] = new short[4];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedByte();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedByte();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedByte();
                        } else if (commandType == 1) {
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 2) {
                            // Seven shorts fill slots 1 to 7, and slots 8 to 10 stay 0.
                            spriteCommands[q][o] = new short[11];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 5)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 6)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 7)] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 4) {
                            // Reads s groups of six shorts into slots 1 + 6g to 6 + 6g, and the
                            // last slot stays 0. Example: s = 2 gives 14 slots, with 12 shorts in
                            // slots 1 to 12 and slot 13 left at 0.
                            spriteCommands[q][o] = new short[s * 6 + 2];
                            spriteCommands[q][o][w] = commandType;
                            for (y1 = 0; y1 < s; ++y1) {
                                spriteCommands[q][o][(w + (1 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (2 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (3 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (4 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (5 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                                spriteCommands[q][o][(w + (6 + y1 * 6))] = (short) SoundManager.readUnsignedShort();
                            }
                        } else if (commandType == 13) {
                            spriteCommands[q][o] = new short[6];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][(w + 1)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 2)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 3)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 4)] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][(w + 5)] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 14 || commandType == 15) {
                            spriteCommands[q][o] = new short[10];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 2] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 5] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 7] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 8] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 9] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 12) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 5) {
                            // Reads s groups of three bytes. Example: s = 2 gives 8 slots, with
                            // slots 1 to 6 filled and slot 7 left at 0.
                            spriteCommands[q][o] = new short[s * 3 + 2];
                            spriteCommands[q][o][w] = commandType;
                            for (y1 = 0; y1 < s; ++y1) {
                                spriteCommands[q][o][(w + (1 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                                spriteCommands[q][o][(w + (2 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                                spriteCommands[q][o][(w + (3 + y1 * 3))] = (short) SoundManager.readUnsignedByte();
                            }
                        } else if (commandType == 8) {
                            // The first byte goes to slot 1 and becomes the group count s for
                            // later type 4 and 5 commands. The second byte goes to slot 4, and
                            // slots 2 and 3 stay 0.
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                            s = spriteCommands[q][o][w + 1];
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedByte();
                        } else if (commandType == 9) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                        } else if (commandType == 6) {
                            // Types 6 and 7 share one layout: four shorts in slots 1, 3, 4 and 6,
                            // with slots 2 and 5 left at 0.
                            spriteCommands[q][o] = new short[7];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 7) {
                            spriteCommands[q][o] = new short[7];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 3] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 4] = (short) SoundManager.readUnsignedShort();
                            spriteCommands[q][o][w + 6] = (short) SoundManager.readUnsignedShort();
                        } else if (commandType == 10) {
                            spriteCommands[q][o] = new short[2];
                            spriteCommands[q][o][w] = commandType;
                            spriteCommands[q][o][w + 1] = (short) SoundManager.readUnsignedByte();
                        } else if (commandType == 3) {
                            spriteCommands[q][o] = new short[5];
                            spriteCommands[q][o][w] = commandType;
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

            segmentFlags = new int[trackSegmentCount];

            int stripePhase = 0, stripeColor = 0, stripeExtra = 0, stripeMode = 0, stripeToggle = 0;

            for (int t = 0; t < trackSegmentCount; t++) {
                // The low nibble indexes blobTypes, so segmentCount must be above 0 and above that
                // nibble. Otherwise the exception ends the load. Only the first 16 segments can be
                // referenced.
                segmentFlags[t] = SoundManager.readUnsignedShort();
                byte blobType = blobTypes[segmentFlags[t] & 0xF];
                // With blob type 0, trackStripes[t] stays 0 and the stripe phase does not advance.
                if (blobType == 0)
                    continue;
                // Bit 0x10 starts a new stripe pattern
                if ((segmentFlags[t] & 0x10) == 16) {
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
            frameOffsets = new byte[y1][];
            indexMaps = new byte[y1][];
            cacheRows = new int[y1][];
            frameShades = new byte[y1][];
            spritePaletteSlots = new byte[25][];
            extraFrames = new byte[0][];
            nextCacheRow = 0;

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
            SoundManager.closePack();

        } catch (Exception e) {
            // The failure is only printed, so the caller gets no signal that loading stopped part
            // way.
            e.printStackTrace();
        }
    }

    /**
     * When renderFrames is true, the method renders each object's frame into slot 55 + i and then resets
     * frames and sprites. When renderFrames is false, it only passes frame ids and sprite ids to markLoaded.
     * Either way objectFrames must already have been assigned by a loadLevel call with objects.
     */
    private static void updateSprites(boolean renderFrames) {
        int imageSprite, imageFrame, objectSpriteId;
        for (int i = 0; i < objectFrames.length; i++) {
            if (objectFrames[i] != null) {
                imageSprite = objectFrames[i][0];
                imageFrame = objectFrames[i][1];
                if (renderFrames) {
                    // The slot 55 + i lines up with the frame arrays, which loadLevel sizes to 55
                    // + pathCount + cacheSize.
                    renderFrameImage(55 + i, imageSprite, imageFrame, -1, -1, 5);
                } else {
                    markSpriteNeeded(imageSprite);
                }

                // In this pass, an object's sprite is considered only when its frame entry is
                // present.
                if (objectSprites[i] != null) {
                    objectSpriteId = objectSprites[i][0];
                    if (objectSpriteId >= 0 && !renderFrames)
                        markSpriteNeeded(objectSpriteId);
                }
            }
        }

        if (renderFrames) {
            // Reset the frames and sprites of every placed object
            for (int i = 0; i < objectFrames.length; i++) {
                if (objectFrames[i] != null) {
                    releaseSprite(objectFrames[i][0]);
                }
                if (objectSprites[i] != null) {
                    Sprite sprite = sprites[objectSprites[i][0]];
                    // Sprites whose frames are null are left untouched.
                    if (sprite.cache != null) {
                        sprite.buildPalette(0, 0, -1, -1);
                        sprite.finishBuild();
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
        for (int i = 0; i < roadData[tile].length; ++i) {
            lineBuffer[i] = nibblesToColor(roadData[tile][i]);
        }
        // Once this entry is nulled, a second call for the same tile throws NullPointerException,
        // so each tile can be loaded only once.
        roadData[tile] = null; // free source data
        // The loaded levelParams[9] is passed as skyMidY, [10] as skyBottomY and [8] as skyTopY.
        // The strips span widths 22 to 460 and blend towards skyColors[0] and dimColor.
        buildRowImages(lineBuffer, tile, 22, 460, skyColors[0], dimColor, levelParams[9], levelParams[10], levelParams[8]);
    }

    /**
     * Builds a two-pixel-high strip image for every width from startY to endY in steps of 8. Strips at or
     * beyond skyBottomY are blended towards skyTopColor, strips at or below skyMidY towards skyBottomColor.
     */
    private static void buildRowImages(int[] texture, int tileIndex, int startY, int endY, int skyTopColor, int skyBottomColor, int skyMidY, int skyBottomY, int skyTopY) {
        int count;
        int colorslice = 0;
        // With the arguments from loadTileSet, y takes the values 22, 30 and so on up to 454,
        // because 22 + 8 × 55 = 462 passes 460. That makes 55 strips, so roadStrips[tileIndex]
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
            buildGradient(texture, pixelBuffer, y, patternSlot, 2, skyColor, ratio);
            // Each strip is y pixels wide and 2 high, stored at index (y - startY) / 8.
            roadStrips[tileIndex][colorslice++] = Image.createRGBImage(pixelBuffer, y, 2, false);
        }
        // Runs once, after every strip of the tile has been created.
        System.gc();
    }

    // Racer's steering, rev, tilt and shake state, read and written only by Racer.
    static int steerHold;
    static int steerDeadZone;
    static int steerRecover;
    static int revLevel;
    static int tiltAmount;
    // Flipped on every boost pump, so it must start at 1 or -1.
    static int shakeDirection = 1;
    // Read by Racer; no code sets doubleScale yet. autopilot rides the player through the chase.
    static boolean doubleScale;
    static boolean autopilot;
    static int boostGain;
    static byte[] settings = new byte[1];

/*
 * Holds the game's whole state in static fields and fills and clears it in stages. The menu loader
 * and the race loader each do one stage per call, selected by introStep. Each call returns false
 * until it reaches its final stage, so the caller keeps calling it until it gets true. The release
 * methods drop the references those loaders set and unload the same resource entries. Screen shake
 * moves the shared graphics through setViewOffset, and the clip helpers subtract that offset
 * again. updateHudFlags compares the current race values with the last shown ones and sets one
 * dirty bit for each change.
 */

    /**
     * Indexed by track id, which is raceSetup[1] or overrideTrackId. Column 0 is passed to
     * loadLevel and column 10 to loadSectionEntry.
     */
    /**
     * Indexed by raceSetup[0]. Column 0 is the value handed to assignCar when the player's
     * Racer is built.
     */
    static int[] colorData;
    static byte[] primaryData;
    static byte[] secondaryData;
    static int frameCounter;
    static int previousState;
    static int nextState;
    /**
     * Read by loadMenuStep together with subState and introSkipped to decide whether the menu
     * background gets its effect in place.
     */
    static int stateCounter;
    static boolean running;
    static boolean introSkipped;
    static long raceTime;
    static int hudMode;
    static int languageIndex;
    static int viewMode;
    static Image screenBuffer;
    static DirectGraphics bufferDirectGraphics;
    /**
     * Entry 0 picks the car, entry 1 the track and entry 2 the variant that loadLevel receives,
     * unless overrideTrack is set.
     */
    static int menuSelection;
    static int trackPackIndex;
    static byte[] menuBytes;
    /**
     * When true, the race loader uses overrideTrackId and overrideTrackVariant in place of
     * raceSetup[1] and [2]. It also uses overrideTrackId as the palette for sprite 17.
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
    static byte[] menuData;
    static short[][] shortGrid;
    static int[][] menuLayout;
    static byte[][][] menuFrames;
    static int[][][] menuCoords;
    static int[] menuValues;
    /**
     * One bitmask per option; bit n is set once value n has been used in a race.
     */
    static short[] unlockedOptions;
    /**
     * Allocated once with 14000 ints and shared with Sprite through Sprite.pixelBuffer.
     */
    static byte[][] trackBytes;
    static short[][][] trackShapes;
    static int[][] trackPoints;
    static Sprite hudSprite;
    static int colorIndex;
    static boolean shakeDisabled;
    /**
     * Stage counter shared by loadMenuStep and loadRaceStep. A stage that must run again
     * decrements it so that the increment at the end of the method cancels out.
     */
    /**
     * Inner counter for stages that repeat, such as road parts, road strips and sprite slots. Each
     * such stage resets it to 0 when it finishes.
     */
    static int loadIndex;
    /**
     * Entry 1 is the track texture id; entries from 2 onward are the ids read as road shorts, two
     * per road part.
     */
    static int[] lineBuffer;
    static short[][] roadData;
    static int[][][] roadPixels;
    static int roadPartCount;
    static int extraSpriteId;
    /**
     * Two rows of 55 two-pixel-high images whose width is 22 + 8 * index. For example, strip 0 is
     * 22 pixels wide and strip 54 is 454. They are created once and reused by later races.
     */
    static Image[][] roadStrips;
    static byte stripScale = 1;
    /**
     * Each strip's width divided by stripScale, filled in stage 8 of the race loader.
     */
    static short[] stripWidths;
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
    static byte[] checkpointTypes;
    static short[] checkpointStart;
    static short[] checkpointEnd;
    static short[] checkpointTimes;
    static int[] checkpointDistances;
    /**
     * Eight lists of up to ten Racer references each; sortedRacers has the same shape.
     */
    static Racer[][] nearbyRacers;
    static Racer[][] sortedRacers;
    static int[] effectTimes;
    static int[] trailX;
    static int[] trailY;
    static int[] trailZ;
    static int playerSpriteId;
    static int vehicleSpriteId;
    static int paletteId;
    static Racer[] opponents;
    static Racer[] obstacles;
    static byte[][] mapLayers;
    static byte[][] mapFlags;
    static byte[][] mapHeights;
    static byte[][] mapTypes;
    static int[][] mapColors;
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
     * effect can be applied without changing backgroundImage.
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
     * Last values the HUD was told about. A difference from the live value raises the matching
     * dirty bit.
     */
    public static int shownRacePosition;
    public static int shownLap;
    public static long shownTime;
    public static int shownSpeed;
    public static int shownBoost;
    public static int shownKnockdownCount;
    /**
     * Rectangle stored by setClipBounds that clipToBounds intersects with.
     */
    public static int boundsX;
    public static int boundsY;
    public static int boundsWidth;
    public static int boundsHeight;
    static int bonusPoints;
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
     * Reads the data for id through SoundManager and loads it into a new Sprite. If buildPalettes is
     * set, every palette is built for the from..to range and the build is finished; otherwise the
     * caller must build palettes later.
     */
    static Sprite createSprite(int id, boolean buildPalettes, int from, int to) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(SoundManager.getEntryBytes(id), 0, from, to);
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
     * Runs one menu-loading stage, chosen by introStep, then advances introStep. Numbers without a
     * case only advance. Step 18 returns true without advancing. An exception returns false and
     * leaves introStep unchanged, so the same stage is tried again on the next call.
     */
    private static boolean loadMenuStep() {
        try {
            switch (introStep) {
                case 1:
                    prepareMenu();
                    break;
                case 2:
                    {
                        // The pixel buffer is made once and handed to Sprite, so later loads reuse
                        // it.
                        if (pixelBuffer == null) {
                            pixelBuffer = new int[14000];
                            Sprite.pixelBuffer = pixelBuffer;
                        }
                        // This archive stays open through stages 3 to 5, and stage 5 closes it.
                        SoundManager.parseResource("/4");
                        break;
                    }
                case 3:
                    // Font 1 is skipped if it is already loaded with its third palette built,
                    // which is the state this stage leaves it in.
                    if (null != fonts[1] && fonts[1].pixels[2] != null) {
                        break;
                    }
                    fonts[1] = createSprite(0, false, 0, -1);
                    fonts[1].buildPalette(0, 0, -1, -1);
                    fonts[1].buildPalette(1, 0, -1, -1);
                    fonts[1].buildPalette(2, 0, -1, -1);
                    fonts[1].finishBuild();
                    break;
                case 4:
                    // Font 0 is built only on the first menu load; the release methods never clear
                    // it.
                    if (null == fonts[0]) {
                        fonts[0] = createSprite(1, false, 0, -1);
                        fonts[0].buildPalette(1, 0, -1, -1);
                        fonts[0].buildPalette(2, 0, -1, -1);
                        fonts[0].buildPalette(0, 0, -1, -1);
                        fonts[0].finishBuild();
                    }
                    break;
                case 5:
                    loadSprite(5, true);
                    sprites[5].finishBuild();
                    SoundManager.closePack();
                    break;
                case 6:
                    {
                        SoundManager.parseResource("/2");
                        // Loads text table 0 in the current language.
                        SoundManager.loadDeltaStrings(0, languageIndex);
                        SoundManager.closePack();
                        break;
                    }
                case 7:
                    {
                        syncSaveData(true);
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
                        SoundManager.parseResource("/7");
                        iconImage = SoundManager.createImage(24);
                        break;
                    }
                case 10:
                    copyBackground = false;
                    if (backgroundImage == null) {
                        // The buffer may still hold a clip from earlier drawing, so the full
                        // 176x208 area is reset before the background image is drawn.
                        bufferGraphics.setClip(0, 0, 176, 208);
                        bufferGraphics.drawImage(SoundManager.createImage(23), 0, 0, 0);
                        // backgroundImage refers to screenBuffer itself, not to a copy, so later
                        // drawing into the buffer also changes it.
                        backgroundImage = screenBuffer;
                        // On the first pass through the intro state, the effect is applied
                        // directly to the background. In every other case it is left unchanged and
                        // stage 11 makes a processed copy instead.
                        if (!introSkipped && screenId == 11 && subState != 1) {
                            grayscaleImage(backgroundImage, 2048);
                        } else {
                            copyBackground = true;
                        }
                    }
                    overlayImage = SoundManager.createImage(0);
                    logoY = overlayImage.getHeight();
                    SoundManager.closePack();
                    break;
                case 11:
                    if (copyBackground) {
                        // The copy lets the menu have both the plain and the processed background
                        // at the same time.
                        menuBackgroundCopy = Image.createImage(176, 208);
                        menuBackgroundCopy.getGraphics().drawImage(backgroundImage, 0, 0, 0);
                        grayscaleImage(menuBackgroundCopy, 2048);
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
                        SoundManager.parseResource("/6");
                        SoundManager.preload(0);
                        SoundManager.preload(8);
                        SoundManager.closePack();
                        break;
                    }
                case 18:
                    return true;
                default:
                    break;
            }
            introStep++;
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
        backgroundImage = null;
        menuBackgroundCopy = null;
        overlayImage = null;
        SoundManager.stopCurrent();
        // These are the two entries that stage 15 of loadMenuStep loaded.
        SoundManager.unload(0);
        SoundManager.unload(8);
        clearData();
        menuLayout = null;
        menuData = null;
        menuFrames = null;
        menuCoords = null;
        menuValues = null;
        overlayImage = null;
        iconImage = null;
        menuBytes = null;
    }

    /**
     * Runs one race-loading stage per call with the same contract as loadMenuStep: numbers without
     * a case only advance, step 31 returns true, and an exception keeps introStep so the stage is
     * retried. Several stages repeat by decrementing introStep.
     */
    private static boolean loadRaceStep() {
        try {
            switch (introStep) {
                case 1:
                    {
                        SoundManager.stopCurrent();
                        for (int option = 0; option < 5; option++) {
                            // Records the option values chosen for this race. For example,
                            // equippedItems[2] == 3 sets bit 3 (value 8) in unlockedOptions[2].
                            unlockedOptions[option] |= 1 << equippedItems[option];
                        }
                        syncSaveData(true);
                        // The need flags start empty for each race, and the following stages mark
                        // what must be loaded.
                        spriteNeeded = new boolean[25];
                        assetNeeded = new boolean[0];
                        promoNeeded = new boolean[3];
                        anyPromoNeeded = false;
                        SoundManager.parseResource("/2");
                        SoundManager.loadDeltaStrings(1, languageIndex);
                        break;
                    }
                case 2:
                    {
                        // Track 0 uses entry 1, track 1 uses entry 2, and so on. releaseRaceData
                        // unloads the same entry.
                        trackPackIndex = 1 + (overrideTrack ? overrideTrackId : raceSetup[1]);
                        SoundManager.parseResource("/6");
                        SoundManager.preload(trackPackIndex);
                        SoundManager.preload(6);
                        SoundManager.preload(7);
                        SoundManager.preload(8);
                        SoundManager.preload(9);
                        drawSegment = new int[8];
                        // Some per-racer arrays have nine slots and others eight; their sizes must
                        // stay in line with the code that indexes them.
                        drawX = new int[9];
                        drawY = new int[9];
                        drawZ = new int[9];
                        drawCurve = new int[8];
                        drawAngle = new int[8];
                        drawDeltaA = new int[8];
                        drawDeltaB = new int[8];
                        drawScale = new int[9];
                        clipBottoms = new int[8];
                        clipLeft = new int[9];
                        clipWidth = new int[9];
                        segmentRacerCounts = new short[8];
                        nearbyRacers = new Racer[8][10];
                        segmentEntityCounts = new short[8];
                        sortedRacers = new Racer[8][10];
                        screenX = new int[9];
                        bottomY = new int[9];
                        screenWidth = new int[9];
                        break;
                    }
                case 3:
                    // An override track id also picks the row of locationTable, so it must be a valid
                    // index there.
                    if (overrideTrack) {
                        loadLevel(locationTable[overrideTrackId][0], overrideTrackVariant);
                        break;
                    }
                    loadLevel(locationTable[raceSetup[1]][0], raceSetup[2]);
                    break;
                case 4:
                    {
                        SoundManager.parseResource("/7");
                        // The texture id comes from trackResources[1]. The archive opened here is
                        // closed in stage 9.
                        background = SoundManager.loadFrameImage(levelParams[1]);
                        break;
                    }
                case 5:
                    // A scratch buffer of 1024 pixels for each part and side. It is freed at the
                    // end of stage 7, once the strips have been built from it.
                    roadPixels = new int[colorPairCount][2][1024];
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
                    // Each pass reads the pair of road ids at 2 + 2 * loadIndex and 3 + 2 * loadIndex
                    // into the two roadData slots, replacing the previous pass.
                    roadData[0] = SoundManager.loadFrameData(levelParams[2 + 2 * loadIndex]);
                    roadData[1] = SoundManager.loadFrameData(levelParams[3 + 2 * loadIndex]);
                    loadIndex++;
                    if (loadIndex < colorPairCount) {
                        // The stage repeats once for each road part. For example, with
                        // roadPartCount 3 it runs for loadIndex 0, 1 and 2, then resets loadIndex
                        // and moves on.
                        introStep--;
                        break;
                    }
                    loadIndex = 0;
                    break;
                case 7:
                    // Runs twice, with index 0 and then 1, before the pixel scratch buffer is
                    // dropped.
                    loadTileSet(loadIndex++);
                    if (loadIndex < 2) {
                        introStep--;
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
                    SoundManager.closePack();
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
                    if (activeSet > 0) {
                        markSpriteNeeded(activeSet);
                    }
                    break;
                case 13:
                    {
                        player = new Racer(0);
                        // The car's sprite slot comes back from assignCar, and both it and
                        // vehicleSpriteId are flagged for stage 14 to load.
                        playerSpriteId = assignCar(labelIds[raceSetup[0]][0], player);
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
                            opponents[index].dims[13] /= 2;
                        }
                        loadIndex = 0;
                        // This archive stays open while stage 14 loads the flagged sprites, and
                        // stage 14 closes it.
                        SoundManager.parseResource("/4");
                        if (mode == 1) {
                            // Only game mode 1 loads a section entry; its id is later saved in
                            // lastSectionId when the race is released.
                            sectionId = loadSectionEntry(locationTable[raceSetup[1]][10], true);
                        }
                        fonts[2] = createSprite(2, false, 0, -1);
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
                        introStep--;
                        break;
                    }
                    loadIndex = 0;
                    SoundManager.closePack();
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
                            trackId = raceSetup[1];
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
                    if (activeSet > 0) {
                        sprites[activeSet].buildPalette(0, 0, -1, -1);
                        sprites[activeSet].finishBuild();
                    }
                    break;
                case 17:
                    // Shares the loaded sprites with Racer through static fields. This must come
                    // after their palettes are built and before racing starts.
                    hudSprite = sprites[19];
                    Racer.extraSprite = sprites[18];
                    Racer.bodySprite = sprites[playerSpriteId];
                    Racer.flameSprite = sprites[24];
                    break;
                case 18:
                    {
                        paletteId = equippedItems[0];
                        System.out.println("PALETTE" + paletteId);
                        // Palette choice: paletteId 5 gives 0 and anything else gives 5. Game mode
                        // 1 overrides this with paletteOffset plus 4 for car 2 or 14 for other
                        // cars. The sprite's current palette is that value plus 1; for example,
                        // paletteId 3 outside mode 1 gives palette 6.
                        int palette = paletteId == 5 ? 0 : 5;
                        if (mode == 1) {
                            palette = paletteOffset + (raceSetup[0] == 2 ? 4 : 14);
                        }
                        sprites[playerSpriteId].currentPalette = palette + 1;
                        int firstFrame = sprites[playerSpriteId].getAnimFrame(8, 0);
                        // Four animation frames are drawn in that temporary palette, each rendered
                        // into one of the frame images 0 to 3.
                        renderFrameImage(0, playerSpriteId, firstFrame, -1, -1, 4);
                        int secondFrame = sprites[playerSpriteId].getAnimFrame(7, 0);
                        renderFrameImage(1, playerSpriteId, secondFrame, -1, -1, 4);
                        int thirdFrame = sprites[playerSpriteId].getAnimFrame(49, 4);
                        renderFrameImage(2, playerSpriteId, thirdFrame, -1, -1, 4);
                        int fourthFrame = sprites[playerSpriteId].getAnimFrame(20 + colorIndex, 1);
                        renderFrameImage(3, playerSpriteId, fourthFrame, -1, -1, 4);
                        break;
                    }
                case 20:
                    {
                        Sprite carSprite = sprites[playerSpriteId];
                        // Puts the car sprite back on the player's chosen palette after stage 18
                        // switched it to draw those frames.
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
                    applyToStats(player, baseStats);
                    break;
                case 26:
                    initLevel();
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
            introStep++;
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
            SoundManager.unload(entry);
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
        levelParams = null;
        SoundManager.stopCurrent();
        // Uses trackPackIndex, so it must still hold the value set when the race was loaded.
        SoundManager.unload(trackPackIndex);
        SoundManager.unload(6);
        SoundManager.unload(7);
        SoundManager.unload(8);
        SoundManager.unload(9);
        drawSegment = null;
        drawX = null;
        drawY = null;
        drawZ = null;
        drawCurve = null;
        drawAngle = null;
        drawDeltaA = null;
        drawDeltaB = null;
        drawScale = null;
        clipBottoms = null;
        clipLeft = null;
        clipWidth = null;
        segmentRacerCounts = null;
        segmentEntityCounts = null;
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
        bottomY = null;
        screenWidth = null;
        background = null;
        segmentX = null;
        segmentY = null;
        trackCurves = null;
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
        Racer.extraSprite = null;
        Racer.bodySprite = null;
        Racer.flameSprite = null;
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
        SoundManager.resetStrings();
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
        Racer.flameLayouts = null;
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
        if (!hudSlideOut) {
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
        dirtyMask &= ~0xff;
        if (shownRacePosition != finishPosition) {
            shownRacePosition = finishPosition;
            dirtyMask |= 1;
        }
        if (shownLap != player.lap) {
            shownLap = player.lap;
            dirtyMask |= 2;
        }
        // Only the seconds within the minute are compared. For example, 1000 ms and 61000 ms both
        // give 1, so that change raises no flag.
        if (shownTime / 1000L % 60L != raceTime / 1000L % 60L) {
            shownTime = raceTime;
            dirtyMask |= 4;
        }
        // Speeds are compared after conversion to display units, so a change too small to show
        // raises no redraw.
        if (scaleToFixed(shownSpeed) != scaleToFixed(player.speed)) {
            shownSpeed = player.speed;
            dirtyMask |= 8;
        }
        if (shownBoost != boostLevel) {
            shownBoost = boostLevel;
            dirtyMask |= 0x10;
        }
        // drawnBoostFuel is not updated in this method, so bit 0x20 is raised on every call
        // until it matches Racer.boostFuel.
        if (drawnBoostFuel != Racer.boostFuel) {
            dirtyMask |= 0x20;
        }
        if (shownKnockdownCount != knockdownCount) {
            shownKnockdownCount = knockdownCount;
            dirtyMask |= 0x40;
        }
        // The score shown is the sum of base and bonus points; a change in either one that keeps
        // the same sum raises no flag.
        if (shownScore != jumpPoints + bonusPoints) {
            shownScore = jumpPoints + bonusPoints;
            dirtyMask |= 0x80;
        }
    }

/*
 * Draws the in-game top panel, the timed overlays and the projected road, all through static state
 * that the methods share. drawRacePanel is the entry point for the panel. It uses dirtyMask to choose
 * between a full repaint (all of bits 0–7 set) and a partial one, where each single bit selects
 * one field. It then runs the overlay updaters in a fixed order: stage result, text reveal box,
 * bonus popup. computeProjection fills the per-row arrays (screenX, bottomY, screenWidth,
 * drawScale, drawSegment and the delta arrays), and drawTrack then reads them from the nearest row
 * to the farthest, so computeProjection must run first in each frame. Screen coordinates use a 176
 * by 208 area, with a 46-pixel panel at the top and a 24-pixel footer starting at y 184.
 */


  static int frameDelta;

  static String label;

  static int dialogType;

  static int dialogAnswer;

  static int frameCount;

  static int tickCount;

  static int selectedIndex;

  static int cameraTargetX;

  static Image background;

  static int backgroundY;






  /**
   * This array and the other per-row projection arrays hold one entry per road row, plus a ninth
   * entry at index 8 that computeProjection and drawTrack write after their loops, so each must
   * hold at least 9 elements.
   */
  static int[] drawSegment;

  static int[] drawX;

  static int[] drawY;

  static int[] drawZ;

  static int[] drawCurve;

  static int[] drawDeltaA;

  static int[] drawDeltaB;

  static int[] drawScale;

  static int[] clipBottoms;

  static int[] clipLeft;

  static int[] clipWidth;

  static short[] segmentEntityCounts;

  /**
   * The lowest screen line that farther rows may still paint. drawTrack starts it at 184 and moves
   * it up after each row it draws, so nearer road hides farther road.
   */
  static int horizonCut;

  static int[] drawAngle;

  static int[] bottomY;

  static int[] screenWidth;

  static boolean hudSlideOut;

  static int leanOffset;

  public static int prevScreen;

  static boolean hudNeedsClear;

  /**
   * Phase of the text reveal box: -1 closed, 0 growing, 1 open with text, 2 shrinking.
   */
  static int textTimer;

  static int cooldown;

  static int boxY;

  static int boxHeight;

  static int textId;

  static int bonusIndex;

  static int bonusFade;

  static int bonusDir;

  /**
   * Runs at the end of drawRacePanel, after drawBoostBar, so the next bar update still knows the width
   * that was drawn before.
   */
  private static void storeDrawnBoostFuel() {
    if ((GameCanvas.dirtyMask & 32) != 0)
      GameCanvas.drawnBoostFuel = Racer.boostFuel;
  }

  private static void drawRacePanel() throws Exception {
    // A previous screen of 38 or 42, or a pending redraw, makes the footer strip get repainted
    // further down in this frame.
    if (GameCanvas.prevScreen == 38 || GameCanvas.prevScreen == 42 || GameCanvas.needRedraw)
      GameCanvas.redrawFooter = true;
    // updateHudFlags sets individual dirty bits only when the screen is unchanged, the panel
    // has finished sliding (meterDirection 0) and no back or redraw request is pending. In every other case
    // the low eight bits are all set, and every field is repainted from the base sprite.
    if (GameCanvas.screenId == GameCanvas.prevScreen && GameCanvas.meterDirection == 0 && !GameCanvas.resumedThisFrame && !GameCanvas.needRedraw)
      GameCanvas.updateHudFlags();
    else
      GameCanvas.dirtyMask |= 255;
    GameCanvas.fonts[0].currentPalette = 1;
    GameCanvas.setViewOffset(0, 0);
    GameCanvas.setClip(0, 0, 176, 46);
    GameCanvas.setClipBounds(0, 0, 176, 46);
    // hud anim
    if (GameCanvas.meterDirection == 0 && GameCanvas.meterValue >= 3276 && !GameCanvas.hudSlideOut) {
      // Once the panel has settled, meterValue has reached 3276 and the panel is not sliding
      // out, the panel is not drawn. Its area is filled black only once, while hudNeedsClear is
      // set.
      if (GameCanvas.hudNeedsClear) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 176, 46);
        GameCanvas.hudNeedsClear = false;
      }
    } else {
      // A nonzero hudStep means the panel is mid-slide. Sliding out clears the panel, forces a
      // full repaint and shifts drawing up by hudStep. Sliding in clips drawing to the rows below
      // hudStep.
      if (GameCanvas.hudStep != 0) {
        GameCanvas.graphics.setColor(0);
        if (GameCanvas.hudSlideOut) {
          GameCanvas.graphics.fillRect(0, 0, 176, 46);
          GameCanvas.dirtyMask |= 255;
          GameCanvas.setViewOffset(0, -GameCanvas.hudStep);
        }
        else {
          GameCanvas.setClip(0, GameCanvas.hudStep, 176, 46 - GameCanvas.hudStep);
          GameCanvas.setClipBounds(0, GameCanvas.hudStep, 176, 46 - GameCanvas.hudStep);
        }
      }
      GameCanvas.clipToBounds(0, 0, 176, 46);
      // On a full repaint, sprite frame 0 is drawn across the whole panel as the base that
      // drawPanelRegion later restores field by field.
      if ((GameCanvas.dirtyMask & 255) == 255)
        GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
      // Mode 4 replaces the timer, bar, lap and level fields with a single text line and one
      // number. Knockdown count appears only in mode 2, and the race position appears in every mode
      // except 2 and 3.
      if (GameCanvas.mode != 4) {
        GameCanvas.drawBoostBar();
        GameCanvas.drawTimer();
        GameCanvas.drawLapCount();
        if (GameCanvas.mode == 2)
          GameCanvas.drawKnockdownCount();
        if (GameCanvas.mode != 3 && GameCanvas.mode != 2)
          GameCanvas.drawRacePosition();
      }
      else {
        GameCanvas.fonts[0].currentPalette = 0;
        if ((GameCanvas.dirtyMask & 255) == 255) {
          // With battleStarted set and boardState[0] equal to 2, resource 144 and the raw sum
          // jumpPoints + bonusPoints are shown. Otherwise resource 143 is shown with the sum divided by 10,
          // so a sum of 1234 is passed as 123.
          if (GameCanvas.battleStarted && GameCanvas.boardState[0] == 2)
            GameCanvas.drawTextResource(144, 0, 73, 5, 1);
          else
            GameCanvas.drawTextResource(143, 0, 73, 5, 1);
        }
        if ((GameCanvas.dirtyMask & 128) != 0) {
          GameCanvas.drawPanelRegion(31, 20, 84, 11);
          if (GameCanvas.battleStarted && GameCanvas.boardState[0] == 2)
            GameCanvas.drawText("" + (GameCanvas.bonusPoints + GameCanvas.jumpPoints), 0, 73, 20, 1);
          else
            GameCanvas.drawNumber((GameCanvas.bonusPoints + GameCanvas.jumpPoints) / 10, 51, 0, 0, 73, 20, 1);
        }
      }
      GameCanvas.drawCounterDigits();
      // The offset is reset so that the black bands below are placed in unshifted screen
      // coordinates.
      GameCanvas.setViewOffset(0, 0);
      // A black band hides the rows the slide has not reached yet. On slide-out this is a strip of
      // scheduleCounter rows ending at y 184; on slide-in it is the top hudStep rows.
      if (GameCanvas.hudStep != 0) {
        GameCanvas.setClip(0, 0, 176, 208);
        GameCanvas.graphics.setColor(0);
        if (GameCanvas.hudSlideOut)
          GameCanvas.graphics.fillRect(0, 184 - GameCanvas.scheduleCounter, 176, 0 + GameCanvas.scheduleCounter);
        else
          GameCanvas.graphics.fillRect(0, 0, 176, GameCanvas.hudStep);
      }
    }
    // end of hud anim

    if (GameCanvas.redrawFooter) {
      // Repainting the footer clears the 24-pixel strip from y 184, which also erases any
      // stage-result text drawn there. The footer sprite is left off on screens 42 and 39.
      GameCanvas.graphics.setColor(0);
      GameCanvas.setClip(0, 184, 176, 24);
      GameCanvas.graphics.fillRect(0, 184, 176, 24);
      if (GameCanvas.screenId != 42 && GameCanvas.screenId != 39)
        GameCanvas.drawFooter();
      GameCanvas.redrawFooter = false;
    }
    // The overlays run after the panel so they draw on top of it. updateStageResult may set
    // redrawFooter again, which then clears the footer next frame.
    GameCanvas.updateStageResult();
    GameCanvas.updateTextReveal();
    GameCanvas.drawRevealBox();
    GameCanvas.updateBonusFade();
    GameCanvas.drawBonusPopup();
    // prevScreen is stored last so the screen-change test at the top of the next frame compares
    // against this frame's screen.
    GameCanvas.prevScreen = GameCanvas.screenId;
    GameCanvas.storeDrawnBoostFuel();
  }

  /**
   * On a partial repaint, restores the base under one field by clipping to its rectangle and
   * redrawing frame 0. On a full repaint frame 0 already covers the panel, so nothing is drawn.
   */
  private static void drawPanelRegion(int x, int y, int width, int height) {
    if ((GameCanvas.dirtyMask & 255) != 255) {
      GameCanvas.clipToBounds(x, y, width, height);
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 0, 0, 0, 0);
    }
  }

  /**
   * The bar is 112 pixels at 49152 and scales linearly. With boostFuel 24576 the bar is 56 pixels
   * wide. If drawnBoostFuel was 36864 (84 pixels), frame 1 first covers x 15 to 98, and then frame 8
   * draws over x 15 to 70.
   */
  private static void drawBoostBar() {
    if ((GameCanvas.dirtyMask & 32) != 0) {
      int peakWidth = 112 * Math.max(GameCanvas.drawnBoostFuel, Racer.boostFuel) / 49152;
      int fuelWidth = 112 * Racer.boostFuel / 49152;
      // On a full repaint the clip is already the whole panel, so frame 1 is drawn unclipped.
      if ((GameCanvas.dirtyMask & 255) != 255)
        GameCanvas.clipToBounds(15, 33, peakWidth, 5);
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
      GameCanvas.clipToBounds(15, 33, fuelWidth, 5);
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 8, 0, 0, 0);
      GameCanvas.clipToBounds(0, 0, 176, 46);
    }
  }

  private static void drawCounterDigits() {
    if ((GameCanvas.dirtyMask & 255) == 255) {
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 9, 0, 0, 0);
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, GameCanvas.speedInKmh ? 3 : 2, 147, 12, 0);
    }
    // The speed value is first passed through scaleToFixed and then clamped to 0–500, so 620
    // prints as "500" and -5 as "0". Frame 9 is redrawn under the clip first, as the backing for
    // the digits.
    if ((GameCanvas.dirtyMask & 8) != 0) {
      GameCanvas.clipToBounds(136, 18, 24, 11);
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 9, 0, 0, 0);
      GameCanvas.fonts[0].currentPalette = 0;
      int speed = GameCanvas.player.speed;
      GameCanvas.drawTextBytes(("" + Math.min(Math.max(GameCanvas.scaleToFixed(speed), 0), 500)).getBytes(), 0, 160, 18, 24);
    }
  }

  /**
   * The full repaint draws "/" followed by itemCount + 1; itemCount 7 gives "/8". Bit 1 redraws
   * only highlightRow + 1 in font 2, so highlightRow 2 shows "3".
   */
  private static void drawRacePosition() {
    if ((GameCanvas.dirtyMask & 255) == 255) {
      GameCanvas.fonts[0].currentPalette = 2;
      GameCanvas.drawTextBytes(("/" + (GameCanvas.totalGhosts + 1)).getBytes(), 0, 24, 7, 0);
    }
    if ((GameCanvas.dirtyMask & 1) != 0) {
      GameCanvas.drawPanelRegion(11, 7, 13, 22);
      GameCanvas.fonts[2].currentPalette = 0;
      GameCanvas.drawTextBytes((GameCanvas.finishPosition + 1 + "").getBytes(), 2, 24, 7, 8);
    }
  }

  /**
   * Shows player.lap clamped to the range 1 to lapCount, followed by lapCount. With lapCount
   * 3, lap 0 shows "1/3" and lap 4 shows "3/3".
   */
  private static void drawLapCount() {
    GameCanvas.fonts[0].currentPalette = 0;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 4, 54, 7, 0);
    if ((GameCanvas.dirtyMask & 2) != 0) {
      GameCanvas.drawPanelRegion(56, 18, 25, 11);
      int lap = Math.min(Math.max(GameCanvas.player.lap, 1), GameCanvas.lapCount);
      GameCanvas.drawTextBytes((lap + "/" + GameCanvas.lapCount).getBytes(), 0, 56, 18, 0);
    }
  }

  private static void drawKnockdownCount() {
    GameCanvas.fonts[0].currentPalette = 2;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 6, 12, 7, 0);
    if ((GameCanvas.dirtyMask & 64) != 0) {
      GameCanvas.drawPanelRegion(31, 18, 18, 11);
      GameCanvas.drawTextBytes((GameCanvas.knockdownCount + "").getBytes(), 0, 31, 18, 0);
    }
  }

  /**
   * Resource 54 is the fixed caption, drawn only on a full repaint. Bit 4 redraws just the
   * formatted raceTime below it.
   */
  private static void drawTimer() {
    GameCanvas.fonts[0].currentPalette = 1;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.drawTextResource(54, 0, 90, 7, 0);
    if ((GameCanvas.dirtyMask & 4) != 0) {
      GameCanvas.drawPanelRegion(90, 18, 28, 11);
      GameCanvas.drawText(GameCanvas.formatMillis(GameCanvas.raceTime), 0, 90, 18, 0);
    }
  }

  private static void updateStageResult() throws Exception {
    // Does nothing while the reveal box is in use, on any screen other than 44, or in any mode
    // other than 0, 1 and 3.
    if (GameCanvas.textTimer != -1)
      return;
    if (44 != GameCanvas.screenId)
      return;
    if (GameCanvas.mode == 3 || GameCanvas.mode == 0 || GameCanvas.mode == 1) {
      // A lap change is detected when prevLap is positive and differs from lap. The finished lap's
      // time goes into timers[prevLap - 1], and bestLapTime keeps the smallest time, with 0
      // meaning none yet. Example: with prevLap 2, lap 3 and lapCount 3, timers[1] gets
      // lapTime and the countdown becomes 7998, double the usual 3999.
      if (GameCanvas.player.prevLap > 0 && GameCanvas.player.lap != GameCanvas.player.prevLap) {
        GameCanvas.countdownMs = 3999 * (GameCanvas.player.lap == GameCanvas.lapCount ? 2 : 1);
        GameCanvas.label = SoundManager.getStringAt(55) + " " + GameCanvas.formatMillis(GameCanvas.lapTime);
        if (GameCanvas.bestLapTime == 0L || GameCanvas.lapTime < GameCanvas.bestLapTime)
          GameCanvas.bestLapTime = GameCanvas.lapTime;
        GameCanvas.timers[GameCanvas.player.prevLap - 1] = GameCanvas.lapTime;
        GameCanvas.lapTime = 0L;
        GameCanvas.dirtyMask |= 256;
      }
      // Trick scoring cancels the message at once, and its text is erased before the scoring
      // panel is drawn over the footer.
      if (GameCanvas.scoringState != 0 && GameCanvas.countdownMs > 0) {
        GameCanvas.countdownMs = 0;
        GameCanvas.setClip(0, 184, 176, 24);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 184, 176, 24);
        GameCanvas.drawFooter();
      }
      if (GameCanvas.countdownMs > 0 && !GameCanvas.missionOver) {
        // The message blinks: it is drawn only while countdownMs modulo 1000 is below 700. Bit 256
        // is then cleared, so the text is drawn once per visible phase rather than every frame.
        if ((GameCanvas.dirtyMask & 256) != 0 && GameCanvas.countdownMs % 1000 < 700) {
          GameCanvas.setClip(0, 0, 176, 208);
          GameCanvas.fonts[0].currentPalette = 0;
          // On the last lap, even whole seconds of the countdown show resource 59 and odd ones
          // show the lap and best times. For example, 6500 gives resource 59 and 5500 gives the
          // times. Mode 1 never shows the times.
          if (GameCanvas.player.lap == GameCanvas.lapCount && GameCanvas.countdownMs / 1000 % 2 == 0)
            GameCanvas.drawTextResource(59, 0, 88, 196, 3);
          else if (GameCanvas.mode != 1) {
            GameCanvas.drawText(GameCanvas.label, 0, 88, 185, 1);
            GameCanvas.drawText(SoundManager.getStringAt(56) + " " + GameCanvas.formatMillis(GameCanvas.bestLapTime), 0, 88, 197, 1);
          }
          GameCanvas.dirtyMask &= -257;
        }
        // The shift applies to the product: frameDelta 205 gives 205000 >> 12 = 50.
        GameCanvas.countdownMs -= GameCanvas.frameDelta * 1000 >> 12;
        // Entering the hidden part of a second, or running out, sets redrawFooter so the footer
        // repaint erases the text, and sets bit 256 again for the next visible phase.
        if (GameCanvas.countdownMs % 1000 > 700 || GameCanvas.countdownMs <= 0) {
          GameCanvas.redrawFooter = true;
          GameCanvas.dirtyMask |= 256;
        }
      }
    }
  }

  /**
   * Each row is 18 pixels, plus one more for the button bar unless both label ids are negative.
   * With 3 rows and labels, the height is 72 and top = (208 - 72) / 2 + 11 = 79. The box is 166
   * wide (left 5), or 110 wide (left 33) on screen 41. The returned top is what drawMenuItem
   * expects.
   */
  private static int drawMenuBox(int rowCount, int fillColor, int rightTextId, int leftTextId) {
    GameCanvas.setClip(0, 0, 176, 208);
    int height = 18 * (rowCount + 1);
    if (leftTextId < 0 && rightTextId < 0)
      height = 18 * rowCount;
    int width = 166;
    if (41 == GameCanvas.screenId)
      width = 110;
    int left = (176 - width) / 2;
    int top = (208 - height) / 2 + 11;
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(0, 184, 176, 24);
    GameCanvas.drawFramedRect(left, top, width, height, fillColor, 16777215);
    if (leftTextId < 0 && rightTextId < 0)
      return top;
    // The divider sits 18 pixels above the box bottom. Both labels are placed 9 pixels above the
    // bottom, the right one 2 pixels in from the right edge and the left one 2 pixels in from the
    // left edge.
    GameCanvas.graphics.setColor(16777215);
    GameCanvas.graphics.drawLine(left, top + height - 18, left + width, top + height - 18);
    int right = rightTextId;
    int leftLabel = leftTextId;
    int rightLabel = right;
    GameCanvas.fonts[0].currentPalette = 0;
    if (rightLabel >= 0)
      GameCanvas.drawTextResource(rightLabel, 0, left + width - 2, top + height - 9, 10);
    if (leftLabel >= 0)
      GameCanvas.drawTextResource(leftLabel, 0, left + 2, top + height - 9, 6);
    return top;
  }

  /**
   * Uses the same width rule as drawMenuBox so the highlight lines up with it. Rows are 19 pixels
   * apart on screen 5 and 18 elsewhere, so with top 79, row 2 starts at 119 or 117.
   */
  private static void drawMenuItem(int top, int index, int color) {
    int width = 166;
    if (41 == GameCanvas.screenId)
      width = 110;
    int left = (176 - width) / 2;
    if (5 == GameCanvas.screenId)
      GameCanvas.drawFramedRect(left + 5, top + 19 * index + 2, width - 10, 14, color, 0);
    else
      GameCanvas.drawFramedRect(left + 5, top + 18 * index + 2, width - 10, 14, color, 0);
  }

  private static void drawFooter() {
    GameCanvas.hudSprite.drawFrame(GameCanvas.graphics, 7, 0, 208, 1);
  }

  /**
   * Opens the box in the growing phase. pauseTicks then collects frameDelta until it reaches
   * SizeTables.boxPhaseDurations for the current phase.
   */
  private static void startTextScroll(int id) {
    GameCanvas.textTimer = 0;
    GameCanvas.textId = id;
    GameCanvas.pauseTicks = 0;
  }

  private static void updateTextReveal() {
    switch(GameCanvas.textTimer) {
    case -1 :
      // While the box is closed, only cooldown counts down.
      if (GameCanvas.cooldown > 0)
        GameCanvas.cooldown -= GameCanvas.frameDelta;
      return;
    case 0 :
      // The box grows from 1 to 34 pixels high through easeOut over the phase duration. boxY keeps
      // it centred on y 87, so a height of 20 gives boxY 77. On screens 17 and 28 the top is fixed
      // at 65.
      GameCanvas.boxHeight = GameCanvas.easeOut(GameCanvas.pauseTicks, SizeTables.boxPhaseDurations[GameCanvas.textTimer], 1, 34);
      GameCanvas.boxY = GameCanvas.screenId == 17 || GameCanvas.screenId == 28 ? 65 : 70 + (34 - GameCanvas.boxHeight >> 1);
      break;
    case 2 :
      GameCanvas.boxHeight = GameCanvas.easeOut(GameCanvas.pauseTicks, SizeTables.boxPhaseDurations[GameCanvas.textTimer], 34, 1);
      GameCanvas.boxY = GameCanvas.screenId == 17 || GameCanvas.screenId == 28 ? 65 : 70 + (34 - GameCanvas.boxHeight >> 1);
      break;
    }
    // Phase 1 leaves the height unchanged and only waits out its duration. When a phase's time is
    // up, pauseTicks restarts and the phase advances. After phase 2 the box closes (-1).
    if (GameCanvas.pauseTicks >= SizeTables.boxPhaseDurations[GameCanvas.textTimer]) {
      // On screens 28 and 17 the only advance allowed is from phase 0 to phase 1. The box then
      // stays open until stopTextScroll.
      if (GameCanvas.screenId == 28 || GameCanvas.screenId == 17) {
        // on these screens the box stays open after it has grown
        if (GameCanvas.textTimer <= 0) {
          GameCanvas.pauseTicks = 0;
          ++GameCanvas.textTimer;
        }
      }
      else {
        GameCanvas.pauseTicks = 0;
        ++GameCanvas.textTimer;
      }
      if (GameCanvas.textTimer > 2)
        GameCanvas.textTimer = -1;
    }
    else
      GameCanvas.pauseTicks = GameCanvas.pauseTicks + GameCanvas.frameDelta;
  }

  private static void drawRevealBox() {
    if (GameCanvas.textTimer == -1)
      return;
    GameCanvas.setClip(0, 0, 176, 208);
    GameCanvas.fonts[1].currentPalette = 0;
    GameCanvas.graphics.setColor(0);
    // The box starts at x 38 on screen 28 and x 43 elsewhere. It is 160 wide on screen 17 and 100
    // elsewhere.
    GameCanvas.graphics.fillRect((GameCanvas.screenId == 28 ? 38 : 43) + 0, GameCanvas.boxY, GameCanvas.screenId == 17 ? 160 : 100, GameCanvas.boxHeight);
    GameCanvas.graphics.setColor(8355711);
    GameCanvas.graphics.drawRect((GameCanvas.screenId == 28 ? 38 : 43) + 0, GameCanvas.boxY, GameCanvas.screenId == 17 ? 160 : 100, GameCanvas.boxHeight);
    // Text appears only in phase 1. It is wrapped to the box width minus 10 and starts 8 pixels
    // in, at the box's vertical middle.
    if (GameCanvas.textTimer == 1) {
      byte[] wrapped;
      GameCanvas.drawTextBytes(wrapped = GameCanvas.wrapText(SoundManager.getChunk(GameCanvas.textId), 1, (GameCanvas.screenId == 17 ? 160 : 100) - 10), 1, (GameCanvas.screenId == 28 ? 38 : 43) + 0 + 8, GameCanvas.boxY + (GameCanvas.boxHeight >> 1), 6);
    }
  }

  /**
   * The only way the box leaves phase 1 on screens 17 and 28.
   */
  private static void stopTextScroll() {
    GameCanvas.textTimer = -1;
  }

  /**
   * bonusFade rises by 1638 per call while bonusDir is positive. From 16384 upward the direction
   * flips and it falls by 1170 per call. Any value below 4096 ends the popup, whether rising or
   * falling. For example, falling from 18018 ends it after 12 calls (3978).
   */
  private static void updateBonusFade() {
    if (GameCanvas.bonusIndex >= 0) {
      if (GameCanvas.bonusDir > 0)
        GameCanvas.bonusFade = GameCanvas.bonusFade + (GameCanvas.bonusDir * 1638);
      else
        GameCanvas.bonusFade = GameCanvas.bonusFade + (GameCanvas.bonusDir * 1170);
      if (GameCanvas.bonusFade >= 16384)
        GameCanvas.bonusDir = -1;
      else if (GameCanvas.bonusFade < 4096)
        GameCanvas.bonusIndex = -1;
    }
  }

  private static void drawBonusPopup() throws Exception {
    if (GameCanvas.bonusIndex >= 0) {
      GameCanvas.setClip(0, 0, 176, 208);
      GameCanvas.fonts[0].currentPalette = 0;
      // The popup text is resource 121 + bonusIndex, drawn at x 88, y 164 while bonusIndex is
      // non-negative.
      GameCanvas.drawTextResource(121 + GameCanvas.bonusIndex, 0, 88, 164, 33);
    }
  }

  // projects the eight road segments ahead of the camera to screen space
  private static void computeProjection() throws Exception {
    int scratch = 0;
    int nextX = 0;
    int nextDepth = 0;
    int nextHeight = 0;
    // Tracks the lowest row height for the background placement at the end.
    int minHeight = 9999;
    int segment = GameCanvas.camSegment;
    int angle = GameCanvas.camAngle;
    int slope = GameCanvas.trackSlopes[segment] - GameCanvas.camOffset;
    // Positions start as the negated camera position, so each row is stored relative to the
    // camera.
    int x = -GameCanvas.cameraTargetX;
    int depth = -GameCanvas.cameraOffsetX;
    int camZ = -GameCanvas.cameraHeight;
    int rise;
    // Table indices such as 512 - a & 2047 parse as (512 - a) & 2047, which wraps into a
    // 2048-entry table. When the camera is following after the finish, the rise comes from
    // cameraOffsetX. Otherwise it comes from the player's offset on its own segment.
    if (GameCanvas.cameraFollow && GameCanvas.missionOver) {
      int offsetRise;
      rise = (offsetRise = GameCanvas.cameraOffsetX * SoundManager.sinTable[512 - (GameCanvas.trackSlopes[GameCanvas.camSegment] - GameCanvas.camOffset) & 2047] >> 12) + (SoundManager.sinTable[512 - (GameCanvas.trackSlopes[GameCanvas.camSegment] - GameCanvas.camOffset) & 2047] << 10 >> 12);
    }
    else {
      rise = GameCanvas.player.segOffset * SoundManager.sinTable[512 - (GameCanvas.trackSlopes[GameCanvas.player.trackSeg] - GameCanvas.camOffset) & 2047] >> 12;
      // A player on a different segment from the camera adds a fixed 1024-length term from the
      // camera segment's slope.
      if (GameCanvas.player.trackSeg != GameCanvas.camSegment)
        rise += SoundManager.sinTable[512 - (GameCanvas.trackSlopes[GameCanvas.camSegment] - GameCanvas.camOffset) & 2047] << 10 >> 12;
    }
    // Also lowers the eye by boostLevel and the player's hitOffset.
    int height = camZ - (rise + GameCanvas.boostLevel + GameCanvas.player.heightOffset);
    int roadWidth = GameCanvas.layerWidth << 1;
    short depthStep = 0;
    int leftBase = height;
    int rightBase = height;
    int leftFirst = 1;
    int rightFirst = 1;
    int type = GameCanvas.segmentFlags[segment] & 15;
    int leftSide = 0;
    int rightSide;
    // A negative side profile makes leftSideDrop (left side) and rightSideDrop (right side) grow each time the
    // camera enters a new segment on screens from 44 up. The growth is a quarter of the previous
    // segment's table value, and the previous index wraps to the last segment at 0. A non-negative
    // profile resets the accumulator.
    if ((leftSide = GameCanvas.segmentOffsets[type][0]) < 0) {
      if (GameCanvas.camSegment != GameCanvas.prevCamSegment && GameCanvas.screenId >= 44)
        GameCanvas.leftSideDrop += SoundManager.sinTable[512 - GameCanvas.trackSlopes[segment - 1 < 0 ? GameCanvas.trackSegmentCount - 1 : segment - 1] & 2047] >> 2;
    }
    else
      GameCanvas.leftSideDrop = 0;
    if ((rightSide = GameCanvas.segmentOffsets[type][1]) < 0) {
      if (GameCanvas.camSegment != GameCanvas.prevCamSegment && GameCanvas.screenId >= 44)
        GameCanvas.rightSideDrop += SoundManager.sinTable[512 - GameCanvas.trackSlopes[segment - 1 < 0 ? GameCanvas.trackSegmentCount - 1 : segment - 1] & 2047] >> 2;
    }
    else
      GameCanvas.rightSideDrop = 0;
    int row;
    for (row = 0; row < 8; ++row) {
      int rowType = GameCanvas.segmentFlags[segment] & 15;
      // A negative profile becomes profile × 10 + leftBase − leftSideDrop, where leftBase is the height
      // of the first such row. A positive profile becomes profile × 25, and zero stays 0. For
      // example, -3 with leftBase -200 and leftSideDrop 40 gives -270, and 4 gives 100.
      GameCanvas.leftSideHeights[row] = GameCanvas.segmentOffsets[rowType][0];
      if (GameCanvas.leftSideHeights[row] < 0) {
        if (leftFirst != 0) {
          leftBase = height;
          leftFirst = 0;
        }
        // Keeps the accumulator from adding height.
        if (GameCanvas.leftSideDrop < 0)
          GameCanvas.leftSideDrop = 0;
        GameCanvas.leftSideHeights[row] *= 10;
        GameCanvas.leftSideHeights[row] += leftBase - GameCanvas.leftSideDrop;
      }
      else if (GameCanvas.leftSideHeights[row] > 0)
        GameCanvas.leftSideHeights[row] *= 25;
      GameCanvas.rightSideHeights[row] = GameCanvas.segmentOffsets[rowType][1];
      if (GameCanvas.rightSideHeights[row] < 0) {
        if (rightFirst != 0) {
          rightBase = height;
          rightFirst = 0;
        }
        if (GameCanvas.rightSideDrop < 0)
          GameCanvas.rightSideDrop = 0;
        GameCanvas.rightSideHeights[row] *= 10;
        GameCanvas.rightSideHeights[row] += rightBase - GameCanvas.rightSideDrop;
      }
      else if (GameCanvas.rightSideHeights[row] > 0)
        GameCanvas.rightSideHeights[row] *= 25;
      GameCanvas.segmentRacerCounts[row] = 0;
      GameCanvas.segmentEntityCounts[row] = 0;
      // The curve uses the track's factor and divisor and the current accumulated angle. Here
      // division, not a shift, scales the result.
      int curve = -TrackInfo.curveFactors[GameCanvas.trackIndex] * SoundManager.sinTable[512 - angle & 2047] / TrackInfo.curveDivisors[GameCanvas.trackIndex];
      GameCanvas.drawAngle[row] = angle;
      depthStep = SoundManager.sinTable[slope & 2047];
      short heightStep = SoundManager.sinTable[512 - slope & 2047];
      GameCanvas.drawSegment[row] = segment;
      GameCanvas.drawX[row] = x;
      GameCanvas.drawY[row] = depth;
      GameCanvas.drawZ[row] = height;
      if (GameCanvas.drawZ[row] < minHeight)
        minHeight = GameCanvas.drawZ[row];
      GameCanvas.drawCurve[row] = curve;
      GameCanvas.drawDeltaA[row] = depthStep;
      GameCanvas.drawDeltaB[row] = heightStep;
      // The near end is moved left by layerWidth, so x refers to the road's left edge while
      // roadWidth covers both halves.
      int nearX = x - GameCanvas.layerWidth;
      int nearDepth = depth;
      int nearHeight = height;
      // Each row advances by a quarter of the segment's step.
      x += curve >> 2;
      depth += depthStep >> 2;
      height += heightStep >> 2;
      nextX = x - GameCanvas.layerWidth;
      nextDepth = depth;
      nextHeight = height;
      GameCanvas.screenWidth[row] = 0;
      GameCanvas.drawScale[row] = 0;
      // Rows whose far end is closer than depth 500 keep width and scale 0, and drawTrack treats
      // those rows as missing.
      if (nextDepth >= 500) {
        // clip the near end against the near plane
        if (nearDepth < 500) {
          // Interpolation example: nearDepth 300 and nextDepth 700 give a factor of 200/400, so
          // nearX and nearHeight move halfway toward the far values.
          nearX += (nextX - nearX) * (500 - nearDepth) / (nextDepth - nearDepth);
          nearHeight += (nextHeight - nearHeight) * (500 - nearDepth) / (nextDepth - nearDepth);
          nearDepth = 500;
        }
        // With trackWidth 100 and depth 1024, scale is 400. A height of -512 then projects to
        // horizon + 50, since -204800 >> 12 = -50. 88 is the horizontal centre of the 176-pixel
        // view.
        int scale = (GameCanvas.trackWidth << 12) / nearDepth;
        int projY = GameCanvas.horizon - (nearHeight * scale >> 12);
        int projX = 88 + (nearX * scale >> 12);
        int projWidth = roadWidth * scale >> 12;
        // Rounds up to even, so 101 becomes 102 and 100 stays 100. drawTrack steps two lines at a
        // time.
        int evenY = projY + 1 & -2;
        // Narrow roads are widened to 22 around the same centre: a width of 10 shifts projX by -6.
        // Widths over 460 are capped, and the excess is split half evenly plus a share
        // proportional to cameraTargetX over 2 × layerWidth.
        if (projWidth < 22) {
          projX += projWidth - 22 >> 1;
          projWidth = 22;
        }
        else if (projWidth > 460) {
          int excess = projWidth - 460;
          projX += (excess >> 1) + excess * GameCanvas.cameraTargetX / (GameCanvas.layerWidth << 1);
          projWidth = 460;
        }
        GameCanvas.screenX[row] = projX;
        GameCanvas.bottomY[row] = evenY;
        GameCanvas.screenWidth[row] = projWidth;
        // The nearest row always reaches at least the footer line.
        if (row == 0 && GameCanvas.bottomY[row] < 184)
          GameCanvas.bottomY[row] = 184;
        GameCanvas.drawScale[row] = scale;
      }
      if (++segment >= GameCanvas.trackSegmentCount)
        segment = 0;
      // The angle accumulates the turn of each newly entered segment.
      angle += GameCanvas.trackCurves[segment];
      slope = GameCanvas.trackSlopes[segment] - GameCanvas.camOffset;
    }
    // row is 8 here, so these fill the ninth entry, the far end of the last row. They are set only
    // when it lies past the near plane and the last depth step was positive.
    GameCanvas.screenWidth[row] = 0;
    GameCanvas.drawScale[row] = 0;
    if (nextDepth >= 500 && depthStep > 0) {
      int scale = (GameCanvas.trackWidth << 12) / nextDepth;
      int projY = GameCanvas.horizon - (nextHeight * scale >> 12);
      int projX = 88 + (nextX * scale >> 12);
      int projWidth = roadWidth * scale >> 12;
      int evenY = projY + 1 & -2;
      GameCanvas.drawX[row] = x;
      GameCanvas.drawY[row] = depth;
      GameCanvas.drawZ[row] = height;
      if (projWidth < 22) {
        projX += projWidth - 22 >> 1;
        projWidth = 22;
      }
      GameCanvas.screenX[row] = projX;
      GameCanvas.bottomY[row] = evenY;
      GameCanvas.screenWidth[row] = projWidth;
      GameCanvas.drawScale[row] = scale;
    }
    // Places the background so its bottom meets the lowest road height scaled by row 7.
    // drawScale[7] is 0 when row 7 was not projected.
    GameCanvas.backgroundY = -GameCanvas.background.getHeight() + GameCanvas.horizon - (minHeight * GameCanvas.drawScale[7] >> 12);
  }

  // draws the road from near to far, each segment clipped against what is already drawn
  private static void drawTrack() {
    int leftEdge = 0, rightEdge = 0, edgesStarted = 0, repeatedStrip = 0;
    int segment = GameCanvas.camSegment;
    GameCanvas.horizonCut = 184;
    int clipBottom = 184;
    // The horizontal viewport shifts left by leanOffset.
    int viewLeft = 0 - GameCanvas.leanOffset;
    int scratch = 0;
    GameCanvas.clipToPlayArea();
    int row = 0;
    while (row < 8) {
      int rowSegment = GameCanvas.drawSegment[row];
      int flags;
      int type = (flags = GameCanvas.segmentFlags[rowSegment]) & 15;
      // Edge colours are passed to shadeColor with twice the row index, so each row farther away
      // gets a larger value.
      int leftColorA = GameCanvas.blendColorPercent(GameCanvas.edgeColorsA[type][0], 0, row << 1);
      int rightColorA = GameCanvas.blendColorPercent(GameCanvas.edgeColorsA[type][1], 0, row << 1);
      int leftColorB = GameCanvas.blendColorPercent(GameCanvas.edgeColorsB[type][0], 0, row << 1);
      int rightColorB = GameCanvas.blendColorPercent(GameCanvas.edgeColorsB[type][1], 0, row << 1);
      // Bits 6–8 of the segment flags select a fill style: 256, 128, or 320/384. Any style
      // replaces the textured strips and edge wedges with one solid rectangle in leftColorA.
      int fillStyleA = (flags & 448) == 256 ? 1 : 0;
      int fillStyleB = (flags & 448) == 128 ? 1 : 0;
      int fillStyleC = (flags & 448) != 320 && (flags & 448) != 384 ? 0 : 1;
      // A row is drawn only when both its near and far ends were projected.
      if (GameCanvas.screenWidth[row] != 0 && GameCanvas.screenWidth[row + 1] != 0) {
        GameCanvas.clipBottoms[row] = clipBottom;
        GameCanvas.clipLeft[row] = viewLeft;
        GameCanvas.clipWidth[row] = 176;
        int nearX = GameCanvas.screenX[row];
        int nearY = GameCanvas.bottomY[row];
        int nearWidth = GameCanvas.screenWidth[row];
        int farX = GameCanvas.screenX[row + 1];
        int farY = GameCanvas.bottomY[row + 1];
        int farWidth = GameCanvas.screenWidth[row + 1];
        int startX = nearX;
        int endX = farX;
        int startWidth = nearWidth;
        int endWidth = farWidth;
        int cursorFlags = GameCanvas.segmentFlags[segment];
        // The row must overlap the band between the panel bottom (46) and the footer (184).
        if (nearY >= 46 && farY <= 184) {
          int viewRight = viewLeft + 176;
          // A far end lower on screen than the near end means the road is hidden behind a crest.
          // Only the clip bottom for this row is updated.
          if (nearY < farY) {
            if (nearY < clipBottom)
              clipBottom = nearY + 1;
            GameCanvas.clipBottoms[row] = clipBottom;
          }
          else if (nearY >= farY) {
            // Drawing starts just above what nearer rows already covered, or at 182 at most.
            int lineY = nearY;
            if (nearY >= GameCanvas.horizonCut)
              lineY = GameCanvas.horizonCut - 2;
            else if (lineY >= 184)
              lineY = 182;
            if (farY < 46)
              farY = 46;
            if (lineY >= farY && GameCanvas.clipWidth[row] > 0) {
              if (fillStyleA == 0 && fillStyleB == 0 && fillStyleC == 0) {
                int farScale = GameCanvas.drawScale[row + 1];
                // The edge lines are 250 depth units wide at each end. The first drawn row after a
                // reset seeds them from its near end, and later rows continue from the previous
                // far edges, so the wedges join up.
                if (edgesStarted == 0) {
                  int margin = 250 * GameCanvas.drawScale[row] >> 12;
                  leftEdge = startX - margin;
                  rightEdge = startX + startWidth + margin;
                  edgesStarted = 1;
                }
                int margin = 250 * farScale >> 12;
                int prevLeft = leftEdge;
                int newLeft;
                leftEdge = newLeft = endX - margin;
                GameCanvas.drawClippedWedge(prevLeft, newLeft, startX + 4, endX + 4, GameCanvas.horizonCut, farY, viewLeft, leftColorB, leftColorA);
                int maxX = Math.max(startX, endX);
                int prevRight = rightEdge;
                int newRight;
                rightEdge = newRight = endX + endWidth + margin;
                GameCanvas.drawMirroredWedge(prevRight, newRight, startX + startWidth - 4, endX + endWidth - 4, GameCanvas.horizonCut, farY, maxX, viewRight, rightColorB, rightColorA);
              }
              else {
                GameCanvas.graphics.setColor(leftColorA);
                GameCanvas.fillClippedRect(0, farY, 176, nearY - farY);
              }
              // 16.16 fixed-point steps per scanline. The sign follows farY − nearY − 1, which is
              // negative for a visible row, so subtracting the doubled steps moves toward the far
              // end.
              int stepX = (farX - nearX << 16) / (farY - nearY - 1);
              int stepWidth = (farWidth - nearWidth << 16) / (farY - nearY - 1);
              int posX = (nearX << 16) + (lineY - nearY) * stepX;
              int posWidth = (nearWidth << 16) + (lineY - nearY) * stepWidth;
              int doubleStepX = stepX << 1;
              int doubleStepWidth = stepWidth << 1;
              // The two image sets alternate by segment parity.
              Image[] images = GameCanvas.roadStrips[segment & 1];
              int lastStrip = -1;
              while (lineY >= farY) {
                int stripWidth;
                // The strip index is (lineWidth − 22) >> 3, so a width of 62 picks strip 5. A
                // width below 22 ends the row.
                int lineWidth = stripWidth = posWidth >> 16;
                stripWidth -= 22;
                int strip;
                if ((strip = stripWidth >> 3) < 0)
                  break;
                int width;
                int imageX = (posX >> 16) - ((width = images[strip].getWidth()) - lineWidth >> 1);
                int cropLeft = 0;
                int overLeft;
                // The cropped width only decides whether anything is visible. The image is still
                // drawn at its uncropped x, and the graphics clip trims it.
                if ((overLeft = imageX - GameCanvas.clipLeft[row]) < 0) {
                  width += overLeft;
                  cropLeft = 0 - overLeft;
                  imageX = GameCanvas.clipLeft[row];
                }
                int overRight;
                if ((overRight = GameCanvas.clipLeft[row] + GameCanvas.clipWidth[row] - (imageX + width)) < 0)
                  width += overRight;
                if (width > 0 && fillStyleA == 0 && fillStyleB == 0 && fillStyleC == 0)
                  GameCanvas.graphics.drawImage(images[strip], imageX - cropLeft, lineY, 0);
                lineY -= 2;
                posX -= doubleStepX;
                posWidth -= doubleStepWidth;
                // Once two consecutive lines use the same strip, repeatedStrip stays set for the
                // rest of the call, and drawWedges runs after each drawn row.
                if (lastStrip == strip)
                  repeatedStrip = 1;
                lastStrip = strip;
              }
              // Farther rows now paint only above the last line drawn here.
              GameCanvas.horizonCut = lineY + 2;
              if (repeatedStrip != 0) {
                GameCanvas.drawWedges();
              }
            }
          }
        }
        if (++segment >= GameCanvas.trackSegmentCount)
          segment = 0;
        // Flag bit 32 makes the next drawn row seed its edges again instead of continuing them.
        if ((cursorFlags & 32) != 0)
          edgesStarted = 0;
      }
      else {
        if (++segment >= GameCanvas.trackSegmentCount)
          segment = 0;
      }
      ++row;
    }
    // Fills the ninth clip entry so readers of index row + 1 find a full-width viewport.
    GameCanvas.clipLeft[8] = viewLeft;
    GameCanvas.clipWidth[8] = 176;
    GameCanvas.setClip(0, 0, 176, 208);
  }

	static int shakeTicks;
	static byte[] dialogText;
	static boolean bonusWon;

/*
 * Runs the race view each frame. updateScene moves the player, rivals and traffic, settles their
 * collisions and rankings, then moves a chase camera along the track. drawScene paints the sky
 * fill, a sideways-scrolling backdrop, the road, roadside decor, racers and speed lines. All state
 * is static and shared by the two passes, so updateScene must run first for the camera fields
 * (camSegment, camSegOffset, horizon, spawnCount2) to match the frame drawn. The track is a ring
 * of segments whose offsets wrap at 1024, and drawing works on eight projected strips, 0 nearest
 * and 7 farthest, painted far to near so nearer things overdraw farther ones.
 */

    static int[] intBuffer;
    static byte[] byteBuffer;
    static boolean enabled;
    static byte[] byteData;
    static int counter;
    static int selected;
    static boolean visible;
    static int step;
    static int camSegOffset;
    static int frameA;
    static int frameB;
    static int frameC;
    static int distance;
    static int lineShiftY;
    static int blockGap;
    static int railWidth;
    /**
     * Each entry holds an angle into SoundManager.sinTable and a length term for one speed
     * line.
     */
    static int[][] speedLines = new int[5][2];

    ///------------------- Per-frame scene update -------------------///

    private static void updateScene(int dt) throws Exception {
        // Order matters: racers move first, then steer and collide, then the camera follows the
        // player's new position.
        frameCounter++;
        updateMeter(dt);
        if (screenId != 49) {
            player.updatePlayer(dt);
            player.updateCrash(dt);
            // Mode 3 runs only rivals[0]; otherwise rivals run only while rivalsRacing is set and they are
            // not hidden.
            if (mode == 3) {
                opponents[0].updateAi(dt);
            } else if (rivalsRacing && !noEnemies) {
                for (int i = 0; i < totalGhosts; i++) {
                    opponents[i].updateAi(dt);
                    opponents[i].updateCrash(dt);
                }
            }
            for (int i = 0; i < obstacles.length; i++) {
                obstacles[i].advance(dt);
            }
            if (!cameraLocked) {
                player.checkTrack();
            }
            // Collisions and rival AI are skipped while the player is scripted, so a cut-scene
            // cannot be disturbed.
            if (!player.inCrash) {
                for (int i = 0; i < obstacles.length; i++) {
                    if (obstacles[i].active) {
                        obstacles[i].collideWith(player);
                    }
                }
                if (!missionOver && rivalsRacing && !noEnemies) {
                    for (int i = 0; i < totalGhosts; i++) {
                        if (opponents[i].active && opponents[i].following) {
                            opponents[i].checkTrack();
                            opponents[i].collideWith(player);
                        }
                    }
                    for (int i = 0; i < totalGhosts; i++) {
                        if (opponents[i].active && opponents[i].following) {
                            // Each unordered pair of following rivals is tested once, since j
                            // starts above i.
                            for (int j = i + 1; j < totalGhosts; j++) {
                                if (opponents[j].active && opponents[j].following) {
                                    opponents[i].collideWith(opponents[j]);
                                }
                            }
                        }
                    }
                    // Ranking compares every pair, including inactive rivals, so positions stay
                    // consistent for the whole field.
                    for (int i = 0; i < totalGhosts; i++) {
                        for (int j = i + 1; j < totalGhosts; j++) {
                            opponents[i].sortRank(opponents[j]);
                        }
                    }
                }
            }
        }
        // Uses the tilt from the end of the previous frame; the tilt change below shows up next
        // frame.
        horizon = 120 + tilt;
        // Taken before camSegment is updated, so it holds the previous frame's segment.
        prevCamSegment = camSegment;
        // Eases toward -turnRate>>4 by clamp(dt,0,4096)/4096 of the gap. For example, dt 1024,
        // offset 0 and target 40 give 0 + (1024*40>>12) = 10.
        cameraOffsetX = cameraOffsetX + (Math.min(Math.max(dt, 0), 4096) * ((-player.turnRate >> 4) - cameraOffsetX) >> 12);
        if (Math.abs(cameraOffsetX) > 150) {
            cameraOffsetX = (cameraOffsetX >= 0 ? 1 : -1) * 150;
        }
        cameraOffsetX = 0;
        // The camera follows the player unless follow mode is on, the race is finished and the
        // player has slowed below half of gearTargets[1]; then it rolls on by itself.
        if (!cameraFollow || !missionOver || player.speed >= (player.gearTargets[1] >> 1)) {
            if (!player.inCrash) {
                if (boostLevel - player.altitude > 0) {
                    boostLevel = player.altitude;
                }
                if (!player.airborne && (boostLevel - player.altitude) < -200) {
                    boostLevel = player.altitude - 200;
                } else if (player.airborne && (boostLevel - player.altitude) < -100) {
                    boostLevel = player.altitude - 100;
                }
            }
            camSegment = player.trackSeg;
            // The camera sits frameBase+640 units behind the player. With segOffset 300 and
            // frameBase 0 this gives -340, which the wrap below turns into 684 in the previous
            // segment, rolling the segment index over to trackSegmentCount-1 past zero.
            camSegOffset = player.segOffset - (frameBase + 640);
            if (camSegOffset < 0) {
                camSegOffset += 1024;
                camSegment--;
                if (camSegment < 0) {
                    camSegment += trackSegmentCount;
                }
                // When the camera is in the previous segment, its angle is built from the player's
                // curve times segOffset, and two table steps pull cameraTargetX back along both
                // segments.
                camAngle = (-(trackCurves[player.trackSeg] * player.segOffset)) >> 10;
                cameraTargetX = player.posX;
                // The & 0x7ff keeps every angle index inside the 2048-entry table, wrapping
                // negative angles.
                cameraTargetX -= (SoundManager.sinTable[(512 - camAngle) & 0x7ff] << 10) >> 12;
                cameraTargetX -= (SoundManager.sinTable[(512 - (camAngle + trackCurves[player.trackSeg])) & 0x7ff] * player.segOffset) >> 12;
            } else {
                // Same segment: the angle grows with the part of the segment still ahead, (1024 -
                // segOffset)/1024 of the curve.
                camAngle = (trackCurves[player.trackSeg]) * (1024 - player.segOffset) >> 10;
                cameraTargetX = player.posX;
                cameraTargetX -= (SoundManager.sinTable[(512 - camAngle) & 0x7ff] * player.segOffset) >> 12;
            }
        } else {
            if (freeCameraSpeed == 0) {
                // Latches the player's speed once; after that the free camera keeps its own speed.
                freeCameraSpeed = player.speed;
            }
            if (player.speed == 0) {
                // With the player stopped, the camera speed eases toward gearTargets[1] at a rate
                // set by accel, and boostLevel eases toward 300 by 50/4096 of the gap each frame.
                freeCameraSpeed += Math.min(Math.max(((player.accel >> 1) * dt) >> 12, 0), 4096) * (player.gearTargets[1] - freeCameraSpeed) >> 12;
                boostLevel += Math.min(Math.max(50, 0), 4096) * (300 - boostLevel) >> 12;
            }
            // Distance this frame. For example, freeCameraSpeed 4000 and dt 4096 give 4000/80 = 50, and
            // the offset moves twice that.
            int camStep = ((freeCameraSpeed * dt) >> 12) / 80;
            camSegOffset += camStep * 2;
            // A large step can cross several segments, so the loop wraps until the offset is back
            // in range.
            while (camSegOffset >= 1024) {
                camSegOffset -= 1024;
                camSegment++;
                if (camSegment >= trackSegmentCount) {
                    camSegment = 0;
                }
            }
            camOffset = 0;
            camAngle = -(trackCurves[camSegment] * camSegOffset) >> 10;
            scrollTileY += Math.min(Math.max(dt, 0), 4096) * ((trackCurves[camSegment] * -4) - scrollTileY) >> 12;
            cameraTargetX = player.posX;
            // On curves the backdrop (spawnCount2) and distance pan by the step times the curve
            // over 580, so the scenery turns with the free camera.
            skyScroll += (camStep * trackCurves[camSegment]) / 580;
            distance += (camStep * trackCurves[camSegment]) / 580;
        }
        // Braking while drifting leans the horizon: past half of maxAltitude it tilts 2 per frame up
        // to -80, otherwise it recovers toward 0 by 2 per frame.
        if (player.verticalSpeed < 0 && player.altitude > 0) {
            if (player.altitude > (player.maxAltitude >> 1)) {
                tilt -= 2;
                if (tilt < -80) {
                    tilt = -80;
                }
            } else {
                tilt += 2;
                if (tilt > 0) {
                    tilt = 0;
                }
            }
        } else if (tilt < 0) {
            tilt += 2;
            if (tilt > 0) {
                tilt = 0;
            }
        }
        // Scripted frames and type-170 segments pin the camera to fixed values, overriding
        // everything computed above.
        if (player.inCrash) {
            tilt = 0;
            frameBase = 0;
            cameraHeight = 280;
            boostLevel = 0;
        }
        if (trackCurves[player.trackSeg] == 170) {
            tilt = 0;
            frameBase = 200;
            cameraHeight = 280;
            boostLevel = 0;
        }
        updateShake(dt);
        updateBonusFade();
    }

    ///------------------- Perspective road projection -------------------///

    private static void drawTrackObjects() throws Exception {
        int prevWallTop = 0;
        int prevWallLeft = 0;
        int prevWallRight = 0;
        int prevWallSet = 0;
        // Used by drawScene for the speed lines, so it must be set before those are drawn.
        stripOffset = (drawX[3] - drawX[0]) / 10;
        // Far to near, so strip+1 has always been handled before strip, and the wall state in
        // prevWallTop, prevWallLeft, prevWallRight and prevWallSet below holds that farther strip's edges.
        for (int strip = 7; strip >= 0; strip--) {
            clipToPlayArea();
            // Each strip is clipped to its own column, so scenery cannot spill over nearer strips
            // painted later.
            graphics.clipRect(clipLeft[strip], 46, clipWidth[strip], clipBottoms[strip] - 46);
            int stripSegment = drawSegment[strip];
            int stripX = drawX[strip];
            int stripDepth = drawY[strip];
            int stripZ = drawZ[strip];
            int roadScale = drawScale[strip];
            // Fog weight 0..256 grows linearly from fogStart to 8192. For example, fogStart 4096
            // and depth 6144 give (2048<<8)/4096 = 128.
            int fogWeight = stripDepth > fogStart ? ((stripDepth - fogStart) << 8) / (8192 - fogStart) : 0;
            // checkered start line on segment 0
            if (stripSegment == 0 && stripDepth > 500) {
                int boardTopZ = stripZ + 800;
                int boardBottomZ = stripZ + 500;
                int boardLeft = screenX[strip];
                int boardRight = boardLeft + screenWidth[strip];
                int boardTopY = horizon - (((boardTopZ) * roadScale) >> 12);
                int boardBottomY = horizon - (((boardBottomZ) * roadScale) >> 12);
                int boardRow = 0;
                // Two rows of eight cells between heights +500 and +800; each row's first colour
                // comes from its parity, so the rows are offset into a checkerboard.
                while (boardRow < 2) {
                    boolean cellWhite = (boardRow & 1) != 0;
                    for (int boardCell = 0; boardCell < 8; boardCell++) {
                        if (!cellWhite) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClippedRect(boardLeft + (((boardRight - boardLeft) * boardCell) >> 3), boardTopY + (((boardBottomY - boardTopY) * boardRow) >> 1), ((boardRight - boardLeft) >> 3) + 1, ((boardBottomY - boardTopY) >> 1) + 1);
                        cellWhite = !cellWhite;
                    }
                    boardRow++;
                }
                graphics.setColor(0);
                // Posts from the board's top down to the strip bottom at both road edges.
                graphics.drawLine(boardLeft, boardTopY, boardLeft, bottomY[strip]);
                graphics.drawLine(boardRight, boardTopY, boardRight, bottomY[strip]);
            }
            int wallFlags = segmentFlags[stripSegment];
            if (wallFlags != 0) {
                if ((wallFlags & 448) == 192) {
                    int wallRight;
                    int wallTop;
                    int wallLeft;
                    // The nearest strip spans the whole screen width, shifted by leanOffset, up to
                    // row 46; farther strips span the road with the top at wallHeight.
                    if (strip == 0) {
                        wallLeft = 0 - leanOffset;
                        wallRight = 176 - leanOffset;
                        wallTop = 46;
                    } else {
                        int roadLeft = screenX[strip];
                        wallLeft = roadLeft;
                        wallTop = horizon - (((stripZ + triggerCount) * roadScale) >> 12);
                        wallRight = roadLeft + screenWidth[strip];
                    }
                    // prevWallSet set means the farther strip left its edges, so the gap between the two
                    // strips is filled: a top band and two side pieces, with colours alternating
                    // by segment parity.
                    if (prevWallSet != 0) {
                        int gapSideColor = (stripSegment & 1) == 0 ? colorA : colorC;
                        int gapTopColor = (stripSegment & 1) == 0 ? colorAlert : colorD;
                        if (fogWeight > 0) {
                            gapSideColor = blendColor(fogColor, gapSideColor, fogWeight);
                            gapTopColor = blendColor(fogColor, gapTopColor, fogWeight);
                        }
                        int gapBottom = bottomY[strip + 1];
                        graphics.setColor(gapTopColor);
                        fillClippedRect(wallLeft, wallTop, wallRight - wallLeft, prevWallTop - wallTop);
                        graphics.setColor(gapSideColor);
                        fillClippedRect(wallLeft, prevWallTop, prevWallLeft - wallLeft, gapBottom - prevWallTop);
                        fillClippedRect(prevWallRight, prevWallTop, wallRight - prevWallRight, gapBottom - prevWallTop);
                    }
                    // Saves this strip's edges for the next nearer strip.
                    prevWallLeft = wallLeft;
                    prevWallRight = wallRight;
                    prevWallTop = wallTop;
                    prevWallSet = 1;
                    // Rail: posts railWidth/1024 of the span wide, rising above the wall top by
                    // railHeight/wallHeight of the wall's height. Clearing prevWallSet stops the next strip
                    // from filling the gap to it.
                    if ((wallFlags & 16) != 0) {
                        int postWidth = ((wallRight - wallLeft) * railWidth) >> 10;
                        int railBottom = bottomY[strip];
                        int railTop = prevWallTop - (((railBottom - prevWallTop) * eventCount) / triggerCount);
                        int railColor = colorBorder;
                        if (fogWeight > 0) {
                            railColor = blendColor(fogColor, railColor, fogWeight);
                        }
                        graphics.setColor(railColor);
                        fillClippedRect(wallLeft - postWidth, railTop, postWidth, railBottom - railTop);
                        fillClippedRect(wallRight, railTop, postWidth, railBottom - railTop);
                        fillClippedRect(wallLeft, railTop, wallRight - wallLeft, prevWallTop - railTop);
                        prevWallSet = 0;
                    }
                }
            }
            // decor kind in the top four bits, mirror flag in bit 11, index in the low bits
            int decor = pathOffsetY[stripSegment];
            if (decor != 0 && stripDepth > 500) {
                // Kind 3 is a list of parts. Part type 0 sets the colour from three components;
                // types 1–3 draw in the colour set last, black until one is set.
                if ((decor & 61440) == 12288) {
                    int decorMirrored = (decor & 2048) != 0 ? 1 : 0;
                    int decorIndex = decor & 2047;
                    int partColor = 0;
                    for (int part = 0; part < spriteCounts[decorIndex]; part++) {
                        short[] command = spriteCommands[decorIndex][part];
                        if (command[0] != 0) {
                            if (command[0] == 1) {
                                int partLeft;
                                int partRight;
                                // Mirroring flips the part to the other side of the strip's x,
                                // keeping its width.
                                if (decorMirrored != 0) {
                                    partRight = stripX - command[1];
                                    partLeft = partRight - command[3];
                                } else {
                                    partLeft = stripX + command[1];
                                    partRight = partLeft + command[3];
                                }
                                int partBottomZ = stripZ + command[2];
                                int partTopZ = partBottomZ + command[4];
                                // 88 is the screen's centre column, so x projects as 88 +
                                // x*scale>>12 and heights as horizon - z*scale>>12.
                                int rectLeft = 88 + (((partLeft) * roadScale) >> 12);
                                int rectRight = 88 + (((partRight) * roadScale) >> 12);
                                int rectTop = horizon - (((partTopZ) * roadScale) >> 12);
                                int rectBottom = horizon - (((partBottomZ) * roadScale) >> 12);
                                graphics.setColor(partColor);
                                fillClippedRect(rectLeft, rectTop, rectRight - rectLeft, rectBottom - rectTop);
                            } else if (command[0] == 2) {
                                // Each vertex picks its strip from the bits above 14 and adds the
                                // low 13 bits as height, so a triangle can span strips; it is
                                // dropped if any strip is out of range or has zero scale.
                                int stripA = strip + (command[2] >> 14);
                                int stripB = strip + (command[4] >> 14);
                                int stripC = strip + (command[6] >> 14);
                                if (stripA < 8 && stripB < 8 && stripC < 8) {
                                    int scaleA = drawScale[stripA];
                                    int scaleB = drawScale[stripB];
                                    int scaleC = drawScale[stripC];
                                    if (!(scaleA == 0 || scaleB == 0 || scaleC == 0)) {
                                        int zA = drawZ[stripA] + (command[2] & 8191);
                                        int zB = drawZ[stripB] + (command[4] & 8191);
                                        int zC = drawZ[stripC] + (command[6] & 8191);
                                        int xA = decorMirrored != 0 ? drawX[stripA] - command[1] : drawX[stripA] + command[1];
                                        int xB = decorMirrored != 0 ? drawX[stripB] - command[3] : drawX[stripB] + command[3];
                                        int xC = decorMirrored != 0 ? drawX[stripC] - command[5] : drawX[stripC] + command[5];
                                        int sxA = 88 + (((xA) * scaleA) >> 12);
                                        int sxB = 88 + (((xB) * scaleB) >> 12);
                                        int sxC = 88 + (((xC) * scaleC) >> 12);
                                        int syA = horizon - (((zA) * scaleA) >> 12);
                                        int syB = horizon - (((zB) * scaleB) >> 12);
                                        int syC = horizon - (((zC) * scaleC) >> 12);
                                        graphics.setColor(partColor);
                                        fillTriangleClipped(sxA, syA, sxB, syB, sxC, syC);
                                    }
                                }
                            } else if (command[0] == 3) {
                                int stripA = strip + (command[2] >> 14);
                                int stripB = strip + (command[4] >> 14);
                                if (stripA <= 8 && stripB <= 8) {
                                    int scaleA = drawScale[stripA];
                                    int scaleB = drawScale[stripB];
                                    if (!(scaleA == 0 || scaleB == 0)) {
                                        int zA = drawZ[stripA] + (command[2] & 8191);
                                        int zB = drawZ[stripB] + (command[4] & 8191);
                                        int xA = decorMirrored != 0 ? drawX[stripA] - command[1] : drawX[stripA] + command[1];
                                        int xB = decorMirrored != 0 ? drawX[stripB] - command[3] : drawX[stripB] + command[3];
                                        int sxA = 88 + (((xA) * scaleA) >> 12);
                                        int sxB = 88 + (((xB) * scaleB) >> 12);
                                        int syA = horizon - (((zA) * scaleA) >> 12);
                                        int syB = horizon - (((zB) * scaleB) >> 12);
                                        graphics.setColor(partColor);
                                        graphics.drawLine(sxA, syA, sxB, syB);
                                    }
                                }
                            }
                        } else {
                            // Colour part: components 1, 2 and 3 go to bits 16, 8 and 0.
                            partColor = command[3] + (command[2] << 8) + (command[1] << 16);
                            if (fogWeight != 0) {
                                partColor = blendColor(fogColor, partColor, fogWeight);
                            }
                        }
                    }
                }
                if ((decor & 61440) == 8192) {
                    // Kind 2 needs the next farther strip, so strip 7 skips it.
                    if (strip >= 7) {
                        continue;
                    }
                    boolean blockMirrored = (decor & 2048) != 0;
                    int blockIndex = (decor & 2047);
                    // The block stands roadEdge+blockGap out from the strip's x, extraXs wide;
                    // mirrored, it spans from -(roadEdge+blockGap)-width to -(roadEdge+blockGap).
                    int blockLeft = layerWidth + blockGap;
                    short blockWidth = extraXs[blockIndex];
                    if (blockMirrored) {
                        blockLeft = (-blockLeft) - blockWidth;
                    }
                    int blockRight = blockLeft + blockWidth;
                    int nearLeft = 88 + (((stripX + blockLeft) * roadScale) >> 12);
                    int nearRight = 88 + (((stripX + blockRight) * roadScale) >> 12);
                    int nearTop = horizon - (((stripZ + extraYs[blockIndex]) * roadScale) >> 12);
                    int nearBottom = horizon - (((stripZ) * roadScale) >> 12);
                    int farScale = drawScale[strip + 1];
                    int nextZ = drawZ[strip + 1];
                    int farTop = horizon - (((nextZ + extraYs[blockIndex]) * farScale) >> 12);
                    int farBottom = horizon - (((nextZ) * farScale) >> 12);
                    // The front face is mixed with black using shadeA, then fogged.
                    int frontColor = blendColor(extraColors[blockIndex], 0, shadeA);
                    if (fogWeight != 0) {
                        frontColor = blendColor(fogColor, frontColor, fogWeight);
                    }
                    graphics.setColor(frontColor);
                    fillClippedRect(nearLeft, nearTop, nearRight - nearLeft, nearBottom - nearTop);
                    int farRight = 88 + (((drawX[strip + 1] + blockRight) * farScale) >> 12);
                    int farLeft = 88 + (((drawX[strip + 1] + blockLeft) * farScale) >> 12);
                    // When the far face's right edge projects right of the near face's right edge,
                    // the side toward it is visible and drawn mixed with white using shadeC;
                    // otherwise the other side is drawn mixed with black using shadeB. Each side
                    // is two triangles.
                    if (farRight > nearRight) {
                        int lightSideColor = blendColor(extraColors[blockIndex], 16777215, shadeC);
                        if (fogWeight != 0) {
                            lightSideColor = blendColor(fogColor, lightSideColor, fogWeight);
                        }
                        graphics.setColor(lightSideColor);
                        fillTriangleClipped(nearRight, nearTop, farRight, farTop, nearRight, nearBottom);
                        fillTriangleClipped(farRight, farTop, nearRight, nearBottom, farRight, farBottom);
                    } else {
                        int darkSideColor = blendColor(extraColors[blockIndex], 0, shadeB);
                        if (fogWeight != 0) {
                            darkSideColor = blendColor(fogColor, darkSideColor, fogWeight);
                        }
                        graphics.setColor(darkSideColor);
                        fillTriangleClipped(farLeft, farTop, nearLeft, nearTop, farLeft, farBottom);
                        fillTriangleClipped(nearLeft, nearTop, farLeft, farBottom, nearLeft, nearBottom);
                    }
                }
                if ((decor & 61440) == 4096) {
                    // The flag is read the other way round here: a clear bit 11 selects the
                    // flipped drawing.
                    boolean decorFlipped = (decor & 2048) == 0;
                    int markerIndex = (decor & 2047);
                    int markerX = pathIndex[markerIndex];
                    int objectType = markerTypes[markerIndex] & 255;
                    int objectWidth = objectXs[objectType];
                    switch (objectFlags[objectType]) {
                        case 0:
                            int objectX = stripX + markerX;
                            int objectZ = objectYs[objectType] + stripZ;
                            // Scale is (640+frameBase)<<12 times 100 over depth, shifted right by
                            // 5. For example, frameBase 0 and depth 2560 give 262144000/2560 >> 5
                            // = 3200.
                            drawSprite(55 + objectType, (((640 + frameBase) << 12) * 100) / stripDepth >> 5, 88 + ((objectX * roadScale) >> 12), horizon - ((objectZ * roadScale) >> 12), decorFlipped ? 1 : 0);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Warped decor spans from strip to strip+2, so it needs strip <= 5 and a
                            // nonzero width.
                            if (objectWidth != 0 && strip + 2 <= 7) {
                                int warpTopLeft = 88 + (((drawX[strip + 2] + markerX) * drawScale[strip + 2]) >> 12);
                                int warpTopRight = 88 + (((drawX[strip + 2] + markerX + objectWidth) * drawScale[strip + 2]) >> 12);
                                int warpBottomRight = 88 + (((drawX[strip] + markerX + objectWidth) * roadScale) >> 12);
                                int warpBottom = horizon - (((drawZ[strip]) * roadScale) >> 12);
                                int warpTop = horizon - (((drawZ[strip + 2]) * drawScale[strip + 2]) >> 12);
                                drawWarped(55 + objectType, 88 + (((drawX[strip] + markerX) * roadScale) >> 12), warpBottom, warpTopLeft, warpTop, warpTopRight, warpBottomRight, decorFlipped ? 2 : 0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Racers are drawn only on strips 0..4, and not at all on screen 49 while the camera
            // follows.
            if (strip > 4 || (screenId == 49 && cameraFollow)) {
                continue;
            } else {
                // Indicators for a strip are drawn before its cars, so cars cover them.
                Racer[] markers = sortedRacers[strip];
                int shadowCount = segmentEntityCounts[strip];
                for (int j = 0; j < shadowCount; j++) {
                    markers[j].drawShadow();
                }
                Racer[] racers = nearbyRacers[strip];
                int racerCount = segmentRacerCounts[strip];
                for (int j = 0; j < racerCount; j++) {
                    // Cars of any other kind stay in the strip clip. Kind 0 is drawn under the
                    // full viewport clip, and the strip clip is restored afterwards. Since &&
                    // binds tighter than ||, the test holds whenever follow mode is off or the
                    // race is not finished.
                    if (racers[j].kind != 0) {
                        racers[j].draw();
                    } else if (screenId != 49 && (player.trackSeg >= camSegment || Racer.crashSeg >= camSegment) || !cameraFollow || !missionOver) {
                        clipToPlayArea();
                        racers[j].draw();
                        graphics.clipRect(clipLeft[strip], 46, clipWidth[strip], clipBottoms[strip] - 46);
                    }
                }
            }
        }
        // Leaves the full viewport clip for what drawScene draws next.
        clipToPlayArea();
    }

    ///------------------- Scene composition / entry -------------------///

    private static void drawScene() throws Exception {
        setViewOffset(0, 0);
        computeProjection();
        clipToPlayArea();
        background.getHeight();
        clipToPlayArea();
        int backdropHeight = background.getHeight();
        // Fills the band between row 46 and the backdrop with fgColor; clipping to the full
        // 176×208 screen first lets the fill reach outside the viewport clip.
        if (backgroundY > 0) {
            setClip(0, 0, 176, 208);
            graphics.setColor(fgColor);
            graphics.fillRect(0, 46, 176, backgroundY - 46);
            clipToPlayArea();
        }
        int backdropScroll = skyScroll - leanOffset;
        int backdropWidth = background.getWidth();
        // Java's % keeps the sign, so negatives are lifted into 0..width-1. For example, width 176
        // and -30 give 146.
        int backdropX = backdropScroll % backdropWidth;
        if (backdropX < 0) {
            backdropX += backdropWidth;
        }
        if (backdropHeight > 0) {
            // Three copies at -width, 0 and +width around the wrapped offset cover the screen
            // wherever the seam falls; anchor 0 places each copy by its top-left corner.
            graphics.drawRegion(background, 0, 0, backdropWidth, backdropHeight, 0, backdropX, backgroundY, 0);
            graphics.drawRegion(background, 0, 0, backdropWidth, backdropHeight, 0, backdropX - backdropWidth, backgroundY, 0);
            graphics.drawRegion(background, 0, 0, backdropWidth, backdropHeight, 0, backdropX + backdropWidth, backgroundY, 0);
        }
        // Up to three overlay layers from the active sprite set, drawn at the same scroll; layers
        // 1 and 2 appear only when their frame is not negative.
        if (activeSet > 0) {
            sprites[activeSet].drawAnimFrame(graphics, 0, frameA, backdropX, backgroundY, 0);
            sprites[activeSet].drawAnimFrame(graphics, 0, frameA, backdropX - backdropWidth, backgroundY, 0);
            if (frameB >= 0) {
                sprites[activeSet].drawAnimFrame(graphics, 1, frameB, backdropX, backgroundY, 0);
                sprites[activeSet].drawAnimFrame(graphics, 1, frameB, backdropX - backdropWidth, backgroundY, 0);
            }
            if (frameC >= 0) {
                sprites[activeSet].drawAnimFrame(graphics, 2, frameC, backdropX, backgroundY, 0);
                sprites[activeSet].drawAnimFrame(graphics, 2, frameC, backdropX - backdropWidth, backgroundY, 0);
            }
        }
        clipToPlayArea();
        drawTrack();
        // Racers are registered after drawTrack and before drawTrackObjects, so the per-strip lists are
        // filled before they are read. The player goes last, so on equal offsets it lands behind
        // the others in its list and is drawn over them.
        if (!bonusActive) {
            for (int i = 0; i < obstacles.length; i++) {
                registerRacer(obstacles[i]);
            }
        }
        if (mode == 3) {
            if (opponents[0].following) {
                registerRacer(opponents[0]);
            }
        } else if (rivalsRacing && !noEnemies) {
            for (int i = 0; i < totalGhosts; i++) {
                if (opponents[i].following) {
                    registerRacer(opponents[i]);
                }
            }
        }
        registerRacer(player);
        drawTrackObjects();
        if (!bonusActive && player.throttleMode > 1) {
            clipToPlayArea();
            clipRect(1, 47, 174, 136);
            for (int line = 0; line < 5; line++) {
                // Each speed line runs outward from radius 20 around (88, 114+lineShiftY), with
                // both table values scaled up by 16.
                int dirX = SoundManager.sinTable[(512 - speedLines[line][0]) & 0x7ff] << 4;
                int dirY = SoundManager.sinTable[(speedLines[line][0]) & 0x7ff] << 4;
                // Outer radius. For example, lineShiftY 0 and length 340 give (60+340)/10 = 40.
                int outerRadius = (60 - lineShiftY + speedLines[line][1]) / 10;
                // Angles outside 624..1416 use lightColor; the rest use clipColor.
                if (speedLines[line][0] < 624 || speedLines[line][0] > 1416) {
                    graphics.setColor(lightColor);
                } else {
                    graphics.setColor(clipColor);
                }
                graphics.drawLine(88 + ((dirX * 20) >> 12), 114 + lineShiftY + ((dirY * 20) >> 12), 88 + stripOffset + ((dirX * outerRadius) >> 12), 114 + lineShiftY + ((dirY * outerRadius) >> 12));
            }
        }
    }

    // Files a racer into the per-segment draw lists, sorted by its offset within the segment.
    private static void registerRacer(Racer racer) {
        if (!racer.active) {
            return;
        }
        // Strip index counted from the nearest drawn segment, wrapped past the lap end.
        int strip = racer.trackSeg - drawSegment[0];
        if (strip < 0) {
            strip += trackSegmentCount;
        }
        // Strips 0..6 are accepted, and strip 7 only when the racer is short of the camera's
        // offset. projectSprite runs only for racers in range and can still reject the racer.
        if (!((strip < 7 || (strip == 7 && racer.segOffset < camSegOffset)) && racer.project(strip))) {
            return;
        }
        short racerCount = segmentRacerCounts[strip];
        Racer[] racers = nearbyRacers[strip];
        // A full list drops the racer from the car list, but it can still be added as a marker
        // below.
        if (racerCount < racers.length) {
            int insertAt = 0;
            // Insertion keeps offsets in descending order, so farther racers are drawn first. For
            // example, [900, 500, 200] plus 600 becomes [900, 600, 500, 200]; a racer with an
            // equal offset goes after the existing ones.
            while (insertAt < racerCount && racers[insertAt].segOffset >= racer.segOffset) {
                insertAt++;
            }
            for (int j = racerCount; j > insertAt; j--) {
                racers[j] = racers[j - 1];
            }
            racers[insertAt] = racer;
            segmentRacerCounts[strip] = (short) (segmentRacerCounts[strip] + 1);
        }
        // Markers are kept in arrival order, with no sorting.
        if (racer.surfaceSolid && racer.kind != 4) {
            sortedRacers[strip][segmentEntityCounts[strip]] = racer;
            segmentEntityCounts[strip] = (short) (segmentEntityCounts[strip] + 1);
        }
    }

/*
 * Runs the race and menu side of the game from static state that every method reads and writes
 * directly. initLevel must run before a race: it zeroes the timers and counters, spawns the player
 * and places the opponents and their schedules according to mode. The two wedge painters draw the
 * clipped side shapes of the road and store their unclipped corners, and drawWedges later paints a
 * thin strip from those stored corners. The menu helpers draw the title, level and banner screens,
 * step option values and the selected entry from keyStates, and use LayoutTables to decide which
 * entries can be chosen.
 */
/**
 * Every field is static, so all methods share one set of race and menu state, and anything set by
 * one call stays in place until another method or initLevel overwrites it.
 */

    static int[] rgbBuffer;
    static long lastFrameTime;
    static byte[] keyEvents;
    static long pauseTime;
    static boolean paintRequested;
    static int menuScroll;
    static int timeAdder;
    static long elapsed;
    static int maxTime;
    static int menuTimer;
    static boolean finished;
    static int viewWidth;
    static int viewHeight;
    static Image bufferImage;
    static byte[] bannerText = new byte[0];
    /**
     * Per-option cursor positions stepped by adjustOption; allocated with 10 slots by
     * initMenuState, which must run first.
     */
    static boolean menuActive;
    /**
     * Set by adjustOption whenever a step key is handled, even if the value was already at a
     * clamped end.
     */
    static int menuPage;
    static boolean steeringLeft;
    static boolean steeringRight;
    static boolean accelerating;
    static int[] cpY = new int[0];
    static int menuOffset;
    static boolean allowJobControl;
    static byte[][][] levelData;
    static byte[] mapBytes;
    static boolean redrawRequested;
    static int gear;
    static int maxGear;
    static long dropTimer;
    static int dropCounter;
    static int cOffY;
    static int drawItemsCount2;
    static boolean overtaking;
    /**
     * A permutation of 0..totalGhosts-1, reset to identity and then shuffled in modes 2, 3 and 4.
     */
    static int[] trackingOffsets;
    static int lapIndex;
    static int bonusCount;
    static byte[] hintText;
    static byte[] levelDescription;
    static byte[] levelTitle;
    static int cameraShake;
    static int crashTimer;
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
    static int animTimer;
    static int groundPart;
    static int dust;
    static int cOffX;
    static int dirState;
    static int totalGhosts;
    static int minGhosts;
    static int activeGhosts;
    static boolean bonusShown;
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
    static boolean isFinal;
    static int selectedColumn;

    private static void initLevel() throws Exception {
        resetRaceState();
        trackWidth = 128;
        cameraHeight = 1080;
        dirState = 0;
        steeringLeft = false;
        steeringRight = false;
        accelerating = false;
        elapsed = 0L;
        timeOfDay = 0L;
        lapTime = 0L;
        raceTime = 0L;
        timers = new long[3];
        maxTime = 0;
        bonusPoints = 0;
        points = 0;
        isFinal = false;
        scoringState = 0;
        Racer.boostFuel = 0;
        baseScore = 0;
        bonusScore = 0;
        baseScore = 0;
        raceTime = 0L;
        // The loop body runs once and only touches obstacles[0], whatever the loop index.
        for (int i = 0; i < 1; i++) {
            obstacles[0].active = false;
            obstacles[0].timeDis = -1;
        }
        // The player starts five segments before the end of the track, i.e. at totalSegments - 5.
        player.spawn(0, trackSegmentCount - 10 + 5, 1023, 0);
        player.maxEnergy = 200;
        player.energy = player.maxEnergy;
        player.modelId = 61;
        player.loadModel();
        Racer.finalGear = -1;
        // In mode 1 the player and the single opponent start side by side, at +150 and -150.
        if (mode == 1) player.posX = 150;
        int startSeg = player.trackSeg;
        // Look a few segments ahead of the start for a tile of type 170
        for (int i = 0; i <= 8; i++) {
            // The modulo wraps the look-ahead past the last segment back to segment 0.
            if (trackCurves[(startSeg + i) % trackSegmentCount] == 170) isFinal = true;
        }
        player.segmentOffset = 0;
        player.windRate = 0;
        player.resCounter = 0;
        player.active = true;
        player.setHandling(30);
        Racer.totalDepotItems = -1;
        camAngle = 0;
        scrollOffY = 0;
        scrollIdx = player.trackSeg;
        // The camera starts 640 units behind the player; when that goes negative a full 1024-unit
        // segment is borrowed below. For example, a position of 100 gives -540, which becomes 484
        // in the previous segment, wrapping to the last segment if the index drops below 0.
        scrollRem = player.segOffset - 640;
        cameraX = player.posX;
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
            if (scrollIdx < 0) scrollIdx += trackSegmentCount;
        }
        dust = 0;
        groundPart = 0;
        horizon = 120;
        maxGear = 8;
        gear = 0;
        resultRow = 0;
        resultTimer = 0L;
        bonusPoints = 0;
        bonusShown = false;
        knockdownCount = 0;
        drawItemsCount2 = 0;
        overtaking = false;
        totalGhosts = 7;
        minGhosts = 4;
        finishPosition = totalGhosts;
        rivalsRacing = true;
        cameraLocked = false;
        autopilot = false;
        cameraFollow = true;
        lapCount = 3;
        lapIndex = 0;

        // Identity order; some modes shuffle it below
        for (int i = 0; i < totalGhosts; i++) {
            rivalResults[i] = -1;
            trackingOffsets[i] = i;
        }

        if (mode == 0) {
            finishPosition = 4;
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
            finishPosition = 1;
            lapCount = 2;
            totalGhosts = 1;
            minGhosts = 1;
            drawItemsCount2 = startPos;
        } else if (mode == 3) {
            cameraLocked = true;
            rivalsRacing = false;
            // gap works out to 20 * difficulty. With trackSegmentCount 100 and difficulty 0,
            // the first time is 200000000 / 8500 = 23529, and each later entry adds between 1800
            // and 2800 (at least 1000 once gap grows).
            int gap = 100 * difficulty / 5;
            rivalResults[0] = trackSegmentCount * 1000 * 1000 * 2 / (8500 + gap);
            for (int i = 1; i < totalGhosts; i++) {
                rivalResults[i] = rivalResults[i - 1] + Math.max(1000, SoundManager.randomRange(0, 1000) + 1800 - gap);
            }
            for (int i = 0; i < totalGhosts; i++) {
                int j;
                for (j = SoundManager.randomRange(0, totalGhosts - 1); j == i; j = SoundManager.randomRange(0, totalGhosts - 1)) ;
                trackingOffsets[i] ^= trackingOffsets[j];
                trackingOffsets[j] ^= trackingOffsets[i];
                trackingOffsets[i] ^= trackingOffsets[j];
            }
            // 4645 / 1024 truncates to 4 and times 6 gives 24, so the player starts at segment
            // trackSegmentCount - 28.
            long flightDistance = 4645L;
            long segmentSteps = flightDistance / 1024L;
            long startOffset = segmentSteps * 6L;
            player.trackSeg = (int) (trackSegmentCount - startOffset - 4L);

            opponents[0].spawn(0, 0, 0, 0);
            opponents[0].active = true;
            opponents[0].following = false;
            opponents[0].raceIndex = 0;
            opponents[0].posX = 0;
            opponents[0].lapProgress = 0;
            opponents[0].surfaceSolid = false;
        } else if (mode == 4) {
            lapCount = 2;
            cameraFollow = false;
            rivalsRacing = false;
            // Both branches leave the times decreasing with index. With battleStarted the values are
            // running sums of 1..3 stored from the last index backwards; otherwise entry 0 is 220
            // * difficulty plus up to 3000, and each next entry is 300 to 1500 smaller.
            if (battleStarted) {
                int tb = 0;
                for (int i = 0; i < totalGhosts; i++) {
                    tb += SoundManager.randomRange(1, 3);
                    rivalResults[totalGhosts - i - 1] = tb;
                }
            } else {
                rivalResults[0] = 220 * difficulty + SoundManager.randomRange(0, 3000);
                for (int i = 1; i < totalGhosts; i++) {
                    rivalResults[i] = rivalResults[i - 1] - SoundManager.randomRange(300, 1500);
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
        // Only modes 0, 1 and 2 leave rivalsRacing set, so opponents are placed here only in those
        // modes and only when allowJobControl is off.
        if (rivalsRacing && !allowJobControl) {
            activeGhosts = 0;
            for (int d = 0; d < totalGhosts; d++) {
                if (mode == 1) {
                    opponents[d].spawn(0, trackSegmentCount - 10 + 5, 1023, 0);
                    opponents[d].following = true;
                    opponents[d].behindPlayer = false;
                    opponents[d].posX = -150;
                } else if (d < finishPosition - minGhosts) {
                    opponents[d].spawn(1, SoundManager.randomRange(1, 10) + 5, 0, 0);
                    opponents[d].following = false;
                    opponents[d].behindPlayer = false;
                    opponents[d].posX = SoundManager.randomRange(20, 2 * layerWidth - 20);
                } else if (d < finishPosition) {
                    // spread evenly across the road
                    opponents[d].spawn(0, SoundManager.randomRange(trackSegmentCount - 7 + 5, trackSegmentCount - 2), 0, 0);
                    opponents[d].following = true;
                    opponents[d].behindPlayer = false;
                    // With layerWidth 600 and minGhosts 4 the step is 800 / 4 = 200, so grid slots
                    // 0..3 get -200, 0, 200 and 400.
                    opponents[d].posX = (2 * layerWidth - 400) / minGhosts * activeGhosts - layerWidth + 400;
                    activeGhosts++;
                } else {
                    opponents[d].spawn(0, SoundManager.randomRange(trackSegmentCount - 20, trackSegmentCount - 30) + 5, 0, 0);
                    // Chasers also count toward activeGhosts, and they are marked inCity only
                    // until minGhosts is reached.
                    if (activeGhosts < minGhosts) {
                        opponents[d].following = true;
                        activeGhosts++;
                    } else {
                        opponents[d].following = false;
                    }
                    opponents[d].behindPlayer = true;
                    opponents[d].posX = SoundManager.randomRange(20, 2 * layerWidth - 20);
                }
                // With difficulty 50, max energy comes out as 150 in mode 1, 110 in mode 2 and
                // 75 otherwise.
                if (mode == 1) {
                    opponents[d].maxEnergy = 100 + 10 * difficulty / 10;
                } else if (mode == 2) {
                    opponents[d].maxEnergy = 75 + 7 * difficulty / 10;
                } else {
                    opponents[d].maxEnergy = 50 + 5 * difficulty / 10;
                }
                opponents[d].active = true;
                opponents[d].energy = opponents[d].maxEnergy;
                opponents[d].raceIndex = d;
                opponents[d].gPos = 0;
                opponents[d].zPos = 0;
                opponents[d].rank = d;
                opponents[d].surfaceSolid = true;
                opponents[d].setHandling(30);
                if (mode == 1) {
                    // The >> 6 divides by 64. The level's rivalSpeedFactors entry scales the player's
                    // resSpeeds[1] speed, and a non-negative bonusFlags entry chooses brake class
                    // 3.
                    opponents[d].baseSpeed = (player.gearTargets[1] * PlaybackTables.rivalSpeedFactors[raceSetup[4]]) >> 6;
                    if (PlaybackTables.dodgeDelays[raceSetup[4]] >= 0) opponents[d].aiMode = 3;
                    else opponents[d].aiMode = 0;
                } else {
                    int speedFactor = 23 + difficulty / 15;
                    if (mode == 2) speedFactor += 4;
                    // Lower indices get a larger factor and so move faster. With difficulty
                    // 30, speedFactor is 25: opponent 0 of 7 gets (25 + 7) / 32, the full
                    // resSpeeds[1], and opponent 6 gets 26 / 32 of it.
                    opponents[d].baseSpeed = (player.gearTargets[1] * (speedFactor + totalGhosts - d)) >> 5;
                    int mi = 3, mt = 1;
                    if (mode == 2) {
                        mi = 5;
                        mt = 3;
                    }
                    // The brake class repeats by index. With mi 3 and mt 1 it runs 1, 2, 0; in
                    // mode 2 (mi 5, mt 3) it runs 1, 1, 1, 2, 0.
                    if (d % mi < mt) opponents[d].aiMode = 1;
                    else if (d % mi == mt) opponents[d].aiMode = 2;
                    else opponents[d].aiMode = 0;
                }
            }
            for (int i = 0; i < totalGhosts; i++) {
                // Each unordered pair of opponents is ranked exactly once.
                for (int j = i + 1; j < totalGhosts; j++) opponents[i].sortRank(opponents[j]);
            }
        }
        if (!allowJobControl) {
            if (mode == 1) {
                // Opponent model ids start at 62; in mode 1 the lone opponent's model is offset by
                // the second player choice.
                opponents[0].modelId = 62 + raceSetup[1];
                opponents[0].loadModel();
            } else {
                for (int j = 0; j < totalGhosts; j++) {
                    opponents[j].modelId = 62 + j;
                    opponents[j].loadModel();
                }
            }
        }
        randomizeSpeedLines();
        dropTimer = 0L;
        dropCounter = 0;
        for (int i = 0; i < cpY.length; i++) {
            cpY[i] = 0;
        }
        cOffY = 0;
        // cOffX starts 20 past baseOffset rather than at zero.
        cOffX = baseOffset + 20;
        dust = 0;
        groundPart = 0;
        shakeTicks = 0;
        bonusActive = false;
        crashTimer = 0;
        resetSpawns();
        messageTimer = 0;
        collisionTimer = 0;
        shakeTimer = 0;
        Racer.impactTimer = 0;
        Racer.boostActive = false;
        updateSpriteFlags();
        dragX = 0;
        dragY = 0;
        animTimer = 0;
        frameA = 0;
        frameB = -1;
        frameC = -1;
        meterValue = 0;
        scheduleCounter = 0;
        hudStep = 0;
        meterDirection = 0;
        stopTextScroll();
        bonusIndex = -1;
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
        int leftTopX = Math.max(leftWedgeX4 - 6, leftWedgeX2);
        graphics.fillTriangle(leftWedgeX3, leftWedgeBottom, leftTopX, leftWedgeTop, leftWedgeX4, leftWedgeTop);
        int leftBottomX = Math.max(leftWedgeX3 - 6, leftWedgeX1);
        graphics.fillTriangle(leftWedgeX3, leftWedgeBottom, leftBottomX, leftWedgeBottom, leftTopX, leftWedgeTop);
        graphics.setColor(rightWedgeColor);
        int rightTopX = Math.min(rightWedgeX4 + 6, rightWedgeX2);
        graphics.fillTriangle(rightWedgeX3, rightWedgeBottom, rightTopX, rightWedgeTop, rightWedgeX4, rightWedgeTop);
        int rightBottomX = Math.min(rightWedgeX3 + 6, rightWedgeX1);
        graphics.fillTriangle(rightWedgeX3, rightWedgeBottom, rightBottomX, rightWedgeBottom, rightTopX, rightWedgeTop);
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
        int fillLeft;
        if ((fillLeft = Math.min(x3, x4)) < clipX) {
            if (fillLeft < outerX) {
                graphics.setColor(fillColor);
                // Only the left edge of the fill is clamped to minX; its right edge stays at
                // innerX.
                if (fillLeft < minX) {
                    fillLeft = minX;
                }
                graphics.fillRect(fillLeft, top, innerX - fillLeft, bottom - top);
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
            frameA = (frameA + 1) % sprites[activeSet].getFrameCount(0);
            // frameB at -1 means idle, and each call has about a 10 in 1000 chance to start it at
            // frame 0. Once started it cycles and nothing here sets it back; initLevel resets it
            // to -1.
            if (frameB < 0) {
                int rnd = SoundManager.randomRange(0, 1000);
                if (rnd >= 10) {
                    frameB = -1;
                } else {
                    frameB = (frameB + 1) % sprites[activeSet].getFrameCount(1);
                }
            } else {
                frameB = (frameB + 1) % sprites[activeSet].getFrameCount(1);
            }
            if (player.slowed) {
                // frameC runs while the player boosts and restarts from frame 0 after returning to
                // -1.
                frameC = (frameC + 1) % sprites[activeSet].getFrameCount(2);
            } else {
                frameC = -1;
            }
        }
        animTimer += timeAdder;
    }

    /**
     * Mixes two 0xRRGGBB colours channel by channel, with percent as the percentage of color2. With
     * 0xFF0000, 0x0000FF and 25, red is 255 * 75 / 100 = 191 and blue is 63, giving 0xBF003F. The
     * top byte is dropped, and any channel outside 0..255 becomes 255.
     */
    private static int blendColorPercent(int color1, int color2, int percent) {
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

        nRed = (sR * (100 - percent) + dR * percent) / 100;
        nGreen = (sG * (100 - percent) + dG * percent) / 100;
        nBlue = (sB * (100 - percent) + dB * percent) / 100;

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
        menuCursor = new int[10];
        menuDirty = new boolean[10];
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
            sprites[5].drawFrame(graphics, frame, 88, 208, 0);
        }
        fonts[1].currentPalette = 0;
        // The translation is subtracted so the text lands on row 206, while the sprite above is
        // drawn at 208 in translated coordinates.
        drawTextResource(id, 1, textX, 206 - graphics.getTranslateY(), anchor);
    }

    private static void drawFrameSprite(int col, int row, boolean attached, int mirrorFlags) {
        int anim = attached ? 0 : 1;
        // attached chooses animation 0, otherwise 1; the frame follows the global frameCounter, so
        // every sprite drawn this way stays in step.
        int size = sprites[6].getFrameCount(anim);
        sprites[6].drawAnimFrame(graphics, anim, frameCounter % size, col, row, mirrorFlags);
    }

    private static void drawStatusLine(int id) {
        // The same id is passed as both the first and the third argument of drawLabel.
        buildIndexMap(id, 9, id, null, false);
    }

    private static void drawHeaderScreen() {
        // The clip covers the full 176x208 screen.
        setClip(0, 0, 176, 208);
        drawBanner(0, 185);
    }

    private static void drawMenuScreen(int textSet) {
        setClip(0, 0, 176, 208);
        drawBanner(0, 185);
        // textSet 0 shows the general menu texts; any other value shows the level texts prepared by
        // loadLevelData.
        if (textSet == 0) {
            fonts[0].currentPalette = 2;
            drawTextBytes(areaName, 0, 88, 24, 33);
            fonts[0].currentPalette = 0;
            drawTextBytes(headerText, 0, 88, 36, 17);
            fonts[0].currentPalette = 0;
            drawTextBlock(missionDescription, 0, 88, 145, 33);
            return;
        }
        fonts[0].currentPalette = 2;
        drawTextBlock(levelTitle, 0, 88, 5, 17);
        fonts[0].currentPalette = 0;
        drawTextBlock(levelDescription, 0, 88, 52, 3);
        fonts[1].currentPalette = 0;
        drawTextBlock(hintText, 1, 88, 165, 33);
    }

    private static void drawBanner(int x, int y) {
        graphics.setColor(0);
        // Clears the whole screen to black before the 13-pixel grey strip, so callers must draw
        // the banner before anything else.
        fillClippedRect(0, 0, 176, 208);
        graphics.setColor(0x484848);
        fillClippedRect(x, y, 176, 13);
        fonts[1].currentPalette = 0;
        // Anchor 3 combines HCENTER and VCENTER, so the text is centred on the strip.
        drawTextBytes(bannerText, 1, x + 88, y + 6, 3);
    }

    private static void drawProgressBar(int x, int y, int progress, int max) {
        // The red width scales progress over max across 176 pixels: progress 3 of max 4 gives 132. The bar is
        // drawn over whatever is already there, with no clearing.
        if (progress > 0) {
            graphics.setColor(0xff0000);
            fillClippedRect(x, y + 1, progress * 176 / max, 11);
        }
        fonts[1].currentPalette = 0;
        drawTextBytes(bannerText, 1, x + 88, y + 6, 3);
    }

    /**
     * Loads the texts shown for the given level and records which digits appear in its title.
     */
    private static void loadLevelData(int day) {
        try {
            // Screens 42 and 14 wrap at 196 pixels; all others wrap at 156.
            int wrapWidth = 196;
            if ((screenId != 42) && (screenId != 14)) {
                wrapWidth = 156;
            }
            String descriptionString;
            if (screenId != 42) {
                // The hint is drawn at random from chunks 105..114.
                hintText = wrapText(SoundManager.getChunk(SoundManager.randomRange(105, 114)), 0, wrapWidth);
                levelDescription = wrapText(SoundManager.getChunk(114 + day), 0, wrapWidth);
                levelTitle = SoundManager.getChunk(122 + day);
                // Digits are read from the string at the description's index, 114 + day, not the
                // title's index, 122 + day.
                descriptionString = SoundManager.getStringAt(114 + day);
            } else {
                levelDescription = wrapText(SoundManager.getChunk(29 + day), 0, wrapWidth);
                levelTitle = SoundManager.getChunk(37 + day);
                descriptionString = SoundManager.getStringAt(29 + day);
            }
            // Every slot is cleared to -1, then each digit d found marks slot d with d, so "Day 3"
            // leaves only digitSlots[3] = 3.
            for (int ki = 0; ki < digitSlots.length; ki++) digitSlots[ki] = -1;
            for (int ki = 0; ki < descriptionString.length(); ki++) {
                if (Character.isDigit(descriptionString.charAt(ki))) {
                    int digit = Character.digit(descriptionString.charAt(ki), 10);
                    digitSlots[digit] = digit;
                }
            }
        } catch (Exception ex) {
            // A failure is printed and swallowed, and any text fields already assigned in this
            // call keep their new values.
            ex.printStackTrace();
        }
    }

    private static boolean adjustOption(int option, int valueCount, int downKey, int upKey, boolean wrap) {
        // When the menu is active and key 5 or 13 is negative, the method returns true before any
        // step is applied.
        if ((menuActive) && ((keyStates[5] < 0) || (keyStates[13] < 0))) return true;
        // Stepping down from 0 wraps to valueCount - 1 when wrap is set and otherwise stays at 0; stepping
        // up mirrors this at valueCount - 1. With valueCount 3 and wrap set, 0 steps down to 2. Both keys can apply
        // in one call.
        if (keyStates[downKey] == 1) {
            if (menuCursor[option] == 0) {
                if (wrap) menuCursor[option] = valueCount - 1;
            } else --menuCursor[option];
            menuDirty[option] = true;
        }
        if (keyStates[upKey] == 1) {
            if (menuCursor[option] == valueCount - 1) {
                if (wrap) menuCursor[option] = 0;
            } else ++menuCursor[option];
            menuDirty[option] = true;
        }
        return false;
    }

    private static void requestRedraw() {
        redrawRequested = true;
    }

    private static boolean updateMenuSelection() {
        // Moves past a disabled current entry by just one position.
        if (!isEntryEnabled(selectedIndex)) selectedIndex++;

        // Outside a game, previousScreen 6 forces the menu onto state 2, page 1, unless it is already
        // at 2 or above.
        if (!inGame && (previousScreen == 6) && (state < 2)) {
            state = 2;
            menuPage = 1;
        }

        if (state == 4) {
            if (keyStates[1] < 0) {
                menuScroll = 0;
                // Steps upward with wrap-around until an enabled entry is found, which requires at
                // least one enabled entry.
                do {
                    --selectedIndex;
                    if (selectedIndex < 0) selectedIndex = LayoutTables.menuEntryCount - 1;
                } while (!isEntryEnabled(selectedIndex));
            } else if (keyStates[2] < 0) {
                menuScroll = 0;
                do {
                    ++selectedIndex;
                    if (selectedIndex > LayoutTables.menuEntryCount - 1) selectedIndex = 0;
                } while (!isEntryEnabled(selectedIndex));
            } else if ((keyStates[11] < 0) && bonusEnabled) {
                setGameState(43);
            }
            // A selection also fires when finished is set. A non-zero action or finished returns
            // true; otherwise the menu switches to screen 9 and sets screenChanged.
            if ((keyStates[5] < 0) || (keyStates[13] < 0) || finished) {
                if (LayoutTables.menuEntryScreens[selectedIndex] != 0) {
                    return true;
                }
                if (finished) {
                    return true;
                }
                screenId = 9;
                screenChanged = true;
            }
        }
        return false;
    }

    private static boolean isEntryEnabled(int entry) {
        // The menuEntryLabels value is the entry type: type 1 needs lastArea to be non-zero, type 4
        // anyComplete() and type 5 DataLoader.colorsMode; every other type is always enabled.
        switch (LayoutTables.menuEntryLabels[entry]) {
            case 1:
                if (lastArea == 0) return false;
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
     * Counts enabled entries from fromEntry to toEntry inclusive, walking forward and wrapping. With menuEntryCount
     * 5, fromEntry 3 and toEntry 1 it visits 3, 4, 0 and 1; fromEntry equal to toEntry checks one entry. Either index out
     * of range gives -1.
     */
    private static int countEnabledBetween(int fromEntry, int toEntry) {
        if ((fromEntry < 0) || (fromEntry > LayoutTables.menuEntryCount - 1)) {
            return -1;
        }
        if ((toEntry < 0) || (toEntry > LayoutTables.menuEntryCount - 1)) {
            return -1;
        }
        int enabledCount = 0;
        int entry = fromEntry;
        do {
            if (isEntryEnabled(entry)) enabledCount++;
            if (entry == toEntry) {
                return enabledCount;
            }
            entry = (entry + 1) % LayoutTables.menuEntryCount;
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

/*
 * Runs the menu and shop front end on a 176x208 screen through static state shared by all methods.
 * The byte `state` selects what renderState draws and what updateGameState accepts as input.
 * stateTimer counts frames within the current state and is reset to 0 whenever `state` changes.
 * runLoadStep treats `state` as a loading step counter. Units are rows 0..4 of locationTable, with
 * ownership in purchased and four upgrade flags per unit in bestPlace.
 */
/**
 * Every member is static, so the drawing, loading and input methods exchange data only through
 * these fields and never through an instance.
 */

	static int[] intValues;
	static boolean blinkSuppressed;
	static byte[] extraBytes;
	static boolean[] extraFlags;
	/**
	 * Index 1 holds the unit being upgraded and index 2 the chosen upgrade column.
	 */
	/**
	 * Set to 1 once a unit has been offered automatically, so no unit is offered twice.
	 */
	static byte[] autoOffered;
	/**
	 * One flag per cupTable row; set when that row's message is shown, so each message appears
	 * at most once.
	 */
	static byte[] shownMessages;
	static Image pendingBackground;
	public static int cursorY;

	private static void renderState(boolean advance) {
		int i;
		// A full black clear happens only on a requested redraw or on the first frame of states
		// 0..4 entered with stateTimer set to 0.
		if (!finished && (needRedraw || (state < 5 && stateTimer == 0))) {
			graphics.setColor(0);
			setClip(0, 0, 176, 208);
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
				// The prompt is drawn during the first 256 of every 512 units of gameClock, so it
				// blinks.
				if ((gameClock & 511) <= 255) {
					drawTextResource(0, 0, 88, 193, 33);
				}
				if (anyKeyReleased()) {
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
				// The info bar slides from y=208 up to its resting y=180 over menuStateTimes[3] frames.
				i = easeOut(stateTimer, LayoutTables.menuStateTimes[3], 208, 180);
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
					setClip(0, 180, 176, 14);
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
				// cursorY stays 0 until drawUnitList has drawn the entry with menuEntryLabels value 5,
				// so the marker waits for that row.
				if (cursorY == 0 || blinkSuppressed) {
					break;
				}
				int selectedRow = countEnabledBetween(0, 4) - 1;
				graphics.setClip(148, cursorY, 20, 9);
				// blinking marker next to the list entry
				if (drawnFrames % 6 < 3) {
					sprites[5].drawFrame(graphics, 14, 166, cursorY, 0);
					break;
				}
				// In the off phase the background is repainted inside the 20x9 clip, which erases
				// the marker. When entry 4 is selected, its highlight is drawn again.
				graphics.drawImage(backgroundImage, 0, 0, 0);
				if (state == 4 && 4 == selectedIndex) {
					sprites[5].drawFrame(graphics, 12, 0, 50 + selectedRow * 14 - 1, 0);
				}
				graphics.setClip(0, 0, 176, 208);
				break;
			case 6:
				// The selected entry is mapped through menuEntryScreens. Ids 13 to 15 switch state
				// directly, 17 and 19 free images with false before setState, and every other id
				// frees images with true before switching.
				if ((i = LayoutTables.menuEntryScreens[selectedIndex]) == 15) {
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
					// Sprite.pixelBuffer before its state starts.
					releaseSprite(5);
					clearFontTable(1);
					clearFontTable(0);
					fonts[0] = null;
					fonts[1] = null;
					pixelBuffer = null;
					Sprite.pixelBuffer = null;
				}
				setGameState(LayoutTables.menuEntryScreens[selectedIndex]);
				break;
		}
		// && binds tighter than ||, so `advance` alone always moves on. Otherwise the timer must
		// reach menuStateTimes[state], and -1 there disables the timed advance. Example:
		// menuStateTimes[state]=30 moves to the next state after 30 frames.
		if (advance || (state < LayoutTables.menuStateTimes.length && stateTimer >= LayoutTables.menuStateTimes[state])
				&& LayoutTables.menuStateTimes[state] != -1) {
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
		int slideX = 0;
		for (int i = 0; i < LayoutTables.menuEntryCount; ++i) {
			// Font frame 0 is normal and 2 marks the menuEntryLabels 5 entry. Frame 1 marks the
			// selection and overrides both.
			fonts[0].currentPalette = 0;
			if (isEntryEnabled(i)) {
				if (LayoutTables.menuEntryLabels[i] == 5) {
					fonts[0].currentPalette = 2;
				}
				if (i == selectedIndex) {
					fonts[0].currentPalette = 1;
				}
				if (state == 3) {
					// Each row's slide starts n frames after the previous row's, so rows arrive
					// one after another. Outside state 3, slideX stays 0 and rows sit at x=20.
					slideX = easeOut(stateTimer - n, LayoutTables.menuStateTimes[state] - LayoutTables.menuEntryCount, 156, 0);
				}
				int rowX = 20 + slideX;
				int rowY = 50 + n * 14;
				if (state == 4 && i == selectedIndex) {
					sprites[5].drawFrame(graphics, 12, 0, rowY - 1 - 0, 0);
				}
				drawTextResource(LayoutTables.menuEntryLabels[i], 0, rowX, rowY - 0, 0);
				if (state == 4) {
					if (LayoutTables.menuEntryLabels[i] == 5) {
						// Records the row of the menuEntryLabels 5 entry for the blinking marker drawn
						// in renderState.
						cursorY = rowY;
					}
					else if (LayoutTables.menuEntryLabels[i] == 3) {
						fonts[1].currentPalette = 0;
						// Anchor 24 is TOP|RIGHT, so the percentage ends at x=166.
						drawText(new StringBuffer().append(getProgressPercent()).append("%").toString(), 1,
								166, rowY - 0, 24);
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
		int n = (176 + (fonts[1].textWidth(SoundManager.getChunk(LayoutTables.menuEntryHints[selectedIndex]))) + 10) / 2;
		if (drawText) {
			fonts[1].currentPalette = 0;
			// scrolling caption
			drawTextResource(LayoutTables.menuEntryHints[selectedIndex], 1, 184 - stateTimer % n * 2, drawY + 3, 0);
		}
	}

	// Picks the unit closest to the current one in the given direction; 999999 marks units outside it.
	private static int findNearestUnit(int direction) {
		// One slot per unit. 999999 stays in slots outside the direction, and the search starts at
		// 999998, so such slots never win.
		int[] distances = new int[5];
		for (int i = 0; i < distances.length; ++i) {
			distances[i] = 999999;
		}
		int bestDistance = 999998;
		int candidateCount = 0;
		switch (direction) {
			case 0: {
				// Directions 0 and 2 compare column 4 only, strictly smaller or larger. With no
				// candidate they wrap to unit 4 or unit 1.
				for (int i = 0; i < distances.length; ++i) {
					if (locationTable[i][4] >= locationTable[selectedIndex][4]) {
						continue;
					}
					distances[i] = Math.abs(locationTable[i][4] - locationTable[selectedIndex][4]);
					++candidateCount;
				}
				if (candidateCount == 0) {
					return 4;
				}
				break;
			}
			case 2: {
				for (int i = 0; i < distances.length; ++i) {
					if (locationTable[i][4] <= locationTable[selectedIndex][4]) {
						continue;
					}
					distances[i] = Math.abs(locationTable[i][4] - locationTable[selectedIndex][4]);
					++candidateCount;
				}
				if (candidateCount == 0) {
					return 1;
				}
				break;
			}
			case 1: {
				for (int i = 0; i < distances.length; ++i) {
					// Directions 1 and 3 filter on column 5 and rank by the summed distance over
					// columns 4 and 5. With no candidate, selectedIndex is returned and the cursor
					// stays.
					if (locationTable[i][5] >= locationTable[selectedIndex][5]) {
						continue;
					}
					distances[i] = Math.abs(locationTable[i][4] - locationTable[selectedIndex][4])
							+ Math.abs(locationTable[i][5] - locationTable[selectedIndex][5]);
				}
				break;
			}
			case 3: {
				for (int i = 0; i < distances.length; ++i) {
					if (locationTable[i][5] <= locationTable[selectedIndex][5]) {
						continue;
					}
					distances[i] = Math.abs(locationTable[i][4] - locationTable[selectedIndex][4])
							+ Math.abs(locationTable[i][5] - locationTable[selectedIndex][5]);
				}
				break;
			}
		}
		int nearest = selectedIndex;
		for (int i = 0; i < distances.length; ++i) {
			// The strict comparison keeps the lowest index among equal distances. The current unit
			// is never a candidate because equal coordinates are excluded.
			if (bestDistance <= distances[i]) {
				continue;
			}
			nearest = i;
			bestDistance = distances[i];
		}
		return nearest;
	}

	private static void runLoadStep(int loadStep) {
		try {
			// Each call prints free memory, repaints the loading screen, runs step loadStep and then
			// advances `state` by one.
			System.out.println(new StringBuffer().append("FM : ").append(Runtime.getRuntime().freeMemory()).append(" Step : ").append(loadStep).toString());
			drawHeaderScreen();
			drawProgressBar(0, 185, state, 15);
			switch (loadStep) {
				case 0:
					SoundManager.stopCurrent();
					// The old images are released before the next resource is parsed, so both sets
					// are not held at once.
					backgroundImage = null;
					overlayImage = null;
					iconImage = null;
					loadCount = 0;
					SoundManager.parseResource("/2");
					SoundManager.loadDeltaStrings(0, languageIndex);
					SoundManager.closePack();
					break;
				case 1:
					loadEventTables();
					loadData();
					loadSectionTables();
					break;
				case 2: {
					SoundManager.parseResource("/7");
					scrollBackgroundImage = SoundManager.createImage(25);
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
						frameTiles[loadCount] = SoundManager.loadFrameData(locationTable[loadCount][8]);
						frameTiles[loadCount] = resampleShorts(
								frameTiles[loadCount], locationTable[loadCount][8], 176, 29);
						loadCount++;
						// Undoing the increment that follows makes the same step run again on the
						// next call until loadCount reaches 5.
						state = (byte)(state - 1);
					}
					break;
				}
				case 5: {
					SoundManager.closePack();
					indexMaps = new byte[20][];
					frameOffsets = new byte[20][];
					cacheRows = new int[20][];
					paletteSlots = new byte[20][];
					spritePaletteSlots = new byte[25][];
					nextCacheRow = 0;
					break;
				}
				case 6: {
					SoundManager.parseResource("/4");
					loadSprite(9, false);
					int line = 0;
					while (line < 2) {
						drawStatusLine(line);
						++line;
					}
					// Sprite 9 is needed only to draw the two status lines, so it is cleared right
					// after.
					releaseSprite(9);
					break;
				}
				case 8: {
					loadSprite(7, true);
					break;
				}
				case 9: {
					loadSprite(14, true);
					break;
				}
				case 10: {
					loadSprite(11, true);
					break;
				}
				case 11: {
					loadSprite(13, true);
					break;
				}
				case 12: {
					loadSprite(12, true);
					break;
				}
				case 13: {
					loadSprite(5, true);
					break;
				}
				case 14: {
					loadSprite(10, true);
					SoundManager.closePack();
					break;
				}
				case 15: {
					allowAllItems = false;
					rewinding = false;
					panOffset = 0;
					// The automatic offer is skipped when hoverIndex names the locked unit, or
					// when returnScreen is 28 and curCol is 3.
					if (!isLocked(hoverIndex) && (returnScreen != 28 || curCol != 3)) {
						hoverIndex = -1;
						int i2 = 0;
						int cost = 999999;
						int bestIndex = 999999;
						// cheapest unit not yet bought or offered
						int index4 = 0;
						while (index4 < 5) {
							if (autoOffered[index4] == 0) {
								if (locationUnlocked[index4] == 0 && locationTable[index4][3] < cost
										&& !isLocked(index4)) {
									cost = locationTable[index4][3];
									bestIndex = index4;
								}
							}
							++index4;
						}
						// bestIndex stays 999999 when no unit qualifies, and the `< 5` test guards
						// that case. The offer also requires enough score and no pending bonus.
						if (bestIndex < 5 && totalScore >= locationTable[bestIndex][6]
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
						raceSetup[1] = (byte)hoverIndex;
					}
					// The first pass without a hovered unit selects entry 3 and sets
					// fallbackState. Later passes restore the unit kept in raceSetup[1].
					if (!fallbackState && hoverIndex == -1) {
						selectedIndex = 3;
						fallbackState = true;
						return;
					}
					selectedIndex = raceSetup[1];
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
		if (totalScore >= locationTable[index][6]) {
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
			drawTextResource(51 + eventTables[raceSetup[1]][selectedIndex][0], 0, 88, 80, 1);
		}
		fonts[1].currentPalette = 0;
		drawTextResource(48, 1, 8, 167, 20);
		// Example: field 3 equal to 4 is shown as 4000.
		drawNumber(eventTables[raceSetup[1]][selectedIndex][3] * 1000, 85, 0, 0, 171, 167, 8);
	}

	private static void drawUpgradeRows(int rowY) {
		sprites[7].drawFrame(graphics, 27, 0, rowY, 0);
		rowY += 3;
		sprites[5].drawFrame(graphics, 4, 0, rowY + 11, 0);
		sprites[5].drawFrame(graphics, 3, 176, rowY + 11, 0);
		for (int column = 0; column < 4; ++column) {
			// Columns start at x=18, 53, 88 and 123, each 34 pixels wide.
			int baseX = 18 + column * 140 / 4 + 0;
			int category = eventTables[raceSetup[1]][column][0];
			graphics.setColor(column == selectedIndex ? 16287752 : 4347489);
			graphics.fillRect(baseX, rowY + 1, 34, 32);
			sprites[14].currentPalette = 0;
			sprites[14].drawFrame(graphics, 23, baseX, rowY, 0);
			sprites[14].currentPalette = column == selectedIndex ? 0 : 1;
			// The icon frame is 13+category*2, plus 1 for the selected column.
			sprites[14].drawFrame(graphics, 13 + category * 2 + (column == selectedIndex ? 1 : 0), baseX, rowY, 0);
			setClip(0, 0, 176, 208);
			sprites[7].drawFrame(graphics, 22 + bestPlace[raceSetup[1] * 4 + column], baseX + 34, rowY + 32, 0);
			// the last upgrade stays locked until the first three are done
			if (column == 3 && !isUnitComplete(raceSetup[1])) {
				sprites[7].drawFrame(graphics, 26, baseX + 34, rowY + 32, 0);
			}
			setClip(0, 0, 176, 208);
		}
		if (state == 10) {
			drawTextResource(51 + eventTables[raceSetup[1]][selectedIndex][0], 0, 88, rowY + 36, 1);
		}
	}

	private static int getProgressPercent() {
		int n = 0;
		int stagesDone = 0;
		int stageCount = 0;
		// Each done upgrade is worth 4 points, up to 80.
		for (int i = 0; i < 20; ++i) {
			if (bestPlace[i] == 0)
				continue;
			++n;
		}
		// upgrades make up 80%, cleared stages the other 20%
		n = n * 80 / 20;
		for (int i = 1; i < 5; ++i) {
			// Stages j from 1 to upgradeCounts[i]-1 of groups 1..4 are counted. Example: 10 upgrades
			// give 40 and 6 of 12 stages give 10, for 50; integer division truncates.
			for (int j = 1; j < upgradeCounts[i]; ++j) {
				++stageCount;
				if (!isFlagSet(i, j)) {
					continue;
				}
				++stagesDone;
			}
		}
		return n + stagesDone * 20 / stageCount;
	}

	private static void drawTooltip() {
		int cardX;
		if (state == 2) {
			// In state 2 the card slides in from x=176 to x=66 over flags[2] frames.
			drawFramedRect(cardX = easeOut(stateTimer, LayoutTables.mapStateTimes[state], 176, 66),
					138, 100, 37, 0, -10853817);
			drawUnitCard(cardX, 138, selectedIndex);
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

	private static void drawUnitCard(int x, int y, int unit) {
		int bestUpgrade = 0;
		int labelId = getUnitFrame(unit);
		for (int i = 0; i < 4; ++i) {
			// bestUpgrade is the highest upgrade value of the unit. Its badge appears only when all four
			// upgrades are done.
			bestUpgrade = Math.max(bestUpgrade, bestPlace[unit * 4 + i]);
		}
		if (isUnitFullyUpgraded(unit)) {
			sprites[7].drawFrame(graphics, 22 + bestUpgrade, x + 100 - 2, y + 37 - 6, 0);
		}
		fonts[1].currentPalette = 0;
		drawTextResource(44, 1, x + 4, y + 4 + 0, 0);
		drawTextResource(47, 1, x + 4, y + 4 + 10, 0);
		if (locationUnlocked[unit] == 0) {
			drawTextResource(46, 1, x + 4, y + 4 + 20, 0);
		}
		// Frame 1 is used when the unit is affordable and unlocked, already owned, or locked with
		// at least 5 upgrades; otherwise frame 2.
		fonts[1].currentPalette = hasEnoughGold(unit) && !isLocked(unit) || locationUnlocked[unit] > 0 || isLocked(unit) && countOwnedUnits() >= 5 ? 1 : 2;
		drawTextResource(locationTable[unit][2], 1, x + 4 + 36, y + 4, 0);
		drawTextResource(labelId, 1, x + 4 + 36, y + 4 + 10, 0);
		if (locationUnlocked[unit] > 0) {
			drawTextResource(50, 1, x + 4 + 36, y + 4 + 20, 0);
		}
		else if (isLocked(unit)) {
			drawTextResource(49, 1, x + 4 + 36, y + 4 + 20, 0);
		}
		else {
			drawNumber(locationTable[unit][6], 85, 0, 1, x + 4 + 36, y + 4 + 20, 0);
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
		fonts[0].currentPalette = 0;
		drawNumber(totalScore, -1, 0, 0, 24, drawY + 3, 20);
		fonts[1].currentPalette = 0;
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
					if (locationUnlocked[i] == 1) {
						continue;
					}
					locationUnlocked[i] = 1;
					break;
				}
			}
			if (keyStates[10] < 0 && state == 10) {
				for (int i = 0; i < 4; ++i) {
					if (bestPlace[raceSetup[1] * 4 + i] == 1) {
						continue;
					}
					bestPlace[raceSetup[1] * 4 + i] = 1;
					break;
				}
			}
		}
		if (state == 6) {
			// dialogAnswer is the dialog answer: 1 confirms, -1 cancels, and 0 keeps waiting.
			if (dialogAnswer == 1) {
				totalScore -= locationTable[selectedIndex][6];
				locationUnlocked[selectedIndex] = 1;
				// After a purchase, a pending mission message takes priority. Otherwise the
				// upgrade screen (state 8) opens for the bought unit, and the save is synced
				// either way.
				if (!startMission()) {
					battleReady = false;
					battleStarted = false;
					raceSetup[1] = (byte)selectedIndex;
					raceSetup[2] = 0;
					state = 8;
					stateTimer = 0;
					selectedIndex = 0;
				}
				syncSaveData(true);
			}
			else if (dialogAnswer == -1) {
				state = 5;
			}
		}
		else if (state == 7) {
			if (dialogAnswer == 1) {
				locationUnlocked[4] = 1;
				bonusArmed = true;
				syncSaveData(true);
				// Reads the URL-IGE property of the running MIDlet into DataLoader.url.
				DataLoader.url = ((MIDlet) GloftMOTO.instance).getAppProperty("URL-IGE");
			}
			else if (dialogAnswer == -1) {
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
			else if (locationUnlocked[selectedIndex] > 0) {
				battleReady = false;
				battleStarted = false;
				raceSetup[1] = (byte)selectedIndex;
				raceSetup[2] = 0;
				state = 8;
				stateTimer = 0;
				selectedIndex = 0;
			}
			else if (isLocked(selectedIndex)) {
				if (countOwnedUnits() >= 5) {
					raceSetup[1] = (byte)selectedIndex;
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
				byte[] byArray = concatBytes(concatBytes(SoundManager.getChunk(148), buildNumberText(locationTable[selectedIndex][6], 85, 0)), SoundManager.getChunk(149));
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
					if (isUnitComplete(raceSetup[1])) {
						raceSetup[2] = (byte)selectedIndex;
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
					raceSetup[2] = (byte)selectedIndex;
					state = (byte)(state + 1);
					stateTimer = 0;
					selectedIndex = 0;
				}
			} else if (keyStates[14] < 0) {
				state = 9;
				// Back enters state 9 with its timer already at flags[9].
				stateTimer = LayoutTables.mapStateTimes[state];
				rewinding = true;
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
				if (dialogAnswer == 1) {
					// A locked unit is granted without deducting score, and also sets locationUnlocked[4]
					// and bonusArmed.
					if (!isLocked(hoverIndex)) {
						totalScore -= locationTable[hoverIndex][6];
					}
					locationUnlocked[hoverIndex] = 1;
					if (isLocked(hoverIndex)) {
						locationUnlocked[4] = 1;
						bonusArmed = true;
						syncSaveData(true);
						DataLoader.url = ((MIDlet) GloftMOTO.instance).getAppProperty("URL-IGE");
					} else {
						state = 5;
					}
					hoverIndex = -1;
				} else if (dialogAnswer == -1) {
					state = 5;
					hoverIndex = -1;
				}
			}
		} else if (state == 13) {
			if (dialogAnswer != 0) {
				state = (byte)resumeState;
				stateTimer = 0;
			}
		} else if (state == 14) {
			if (dialogAnswer != 0) {
				state = 5;
				stateTimer = 0;
			}
		} else if (state == 15 && dialogAnswer != 0) {
			// Mission messages are chained: each dismissal shows the next one, and the browse
			// state returns only when none is left.
			if (!startMission()) {
				state = 5;
			}
		}
	}

	private static boolean startMission() {
		// Rows are tried in order 0..2. The first one not yet shown that passes checkRow gets the
		// message built from chunks 219, cupTable[i][0] and 218, and the method returns true
		// after entering state 15.
		for (int i = 0; i < 3; ++i) {
			if (shownMessages[i] != 0) {
				continue;
			}
			if (!checkRow(i)) {
				continue;
			}
			shownMessages[i] = 1;
			int n = cupTable[i][0];
			byte[] byArray = concatBytes(
					concatBytes(SoundManager.getChunk(219), SoundManager.getChunk(n)),
					SoundManager.getChunk(218));
			beginText(byArray, 1, -1);
			state = 15;
			return true;
		}
		return false;
	}

/*
 * Drives a location-select and upgrade-shop screen. Each frame, runStateMachine draws the screen
 * for the current `state` and then moves `state` forward once `stateTimer` reaches the limit for
 * that state. handleInput reads `keyStates` and changes `cursorPos`, `state`, the preview in
 * `selectedItems` and purchases. All of this is shared through static fields, so the draw helpers
 * read whatever cursor and state the last input pass left behind. handleInput recomputes
 * `raceSetup[0]` from `cursorPos[0]` before anything else, and later code relies on that value
 * being current.
 */

    static int[] valueTable;
    static byte[] inputBuffer;
    static boolean statusFlag;
    static long timeStamp;
    static boolean toggleFlag;
    static int offsetValue;
    static boolean secondaryFlag;
    static boolean tertiaryFlag;
    static byte[] byteTable;
    static boolean[] slotFlags;
    static boolean optionFlag;
    /**
     * Equipped item per slot, the baseline the preview stats are compared against.
     */
    static byte[] equippedItems;
    /**
     * Item currently highlighted per slot, used to compute the preview stats.
     */
    static byte[] selectedItems;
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
     * Indexed [raceSetup[1]][selectedIndex]; each of the 32 bytes packs a radius in its low 5 bits
     * and a height in the bits above.
     */
    static byte[][][] eventOutlines;
    static boolean rewinding;
    /**
     * Set by the first confirm press on an affordable item; the next confirm press buys it.
     */
    static boolean confirmPending;
    /**
     * The first visible list row for each slot tab, loaded into listTopRow when the tab changes.
     */
    public static byte[] listOffsets;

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
 * Draws the header, the location's pixel strip and its caption at y topY. States below 9
 * and states 14 and 15 use the full layout, which has text 38, sprite frame 30 and a caption from
 * column 1 at +44. The other states use the compact layout with text 39, frame 34 and column 2 at
 * +32.
 */
private static void drawSelectionPanel(int topY, int line) {
	int fullPanel;
	
	sprites[5].drawFrame(graphics, 7, 0, topY, 0);
	
	if((state < 9 || state == 15) || state == 14) {
		fullPanel = 1;
	} else {
		fullPanel = 0;
	}
	
	fonts[1].currentPalette = 0;
	
	if(state != 14) {
		drawTextResource(fullPanel != 0? 38 : 39, 1, 2, topY + 2, 20);
	} else {
		drawTextResource(38, 1, 2, topY + 2, 20);
	}
		
	// Clips to the top 40 rows so the strip copies cannot spill below the panel; the full 176x208
	// clip is restored right after.
	setClip(0, 0, 176, 40);
	// two copies of the strip so the scrolling view wraps around
        DirectUtils.getDirectGraphics(graphics).drawPixels(frameTiles[line], false, 0, 176, panOffset % 176, topY + 13, 176, 29, 0, 4444);
        DirectUtils.getDirectGraphics(graphics).drawPixels(frameTiles[line], false, 0, 176, panOffset % 176 - 176, topY + 13, 176, 29, 0, 4444);
	
	graphics.setColor(11314330);
	graphics.drawLine(0, topY + 40, 176, topY + 40);
	setClip(0, 0, 176, 208);
	if(state != 9) {
		final int index;
		if(fullPanel != 0) {
			index = 30;
		} else {
			index = 34;
		}

		sprites[7].drawFrame(graphics, index, 0, topY + 40, 0);
	}

	fonts[0].currentPalette = 0;
	
	if(state != 9) {
		final int textId;
		
		if(fullPanel != 0) {
			textId = 1;
		} else {
			textId = 2;
		}

		drawTextResource(locationTable[line][textId], 0, 176 / 2, topY + (fullPanel != 0 ? 44 : 32), 17);
	}
	
}

private static void drawEventOutline() {
	int prevX = 0;
	int prevY = 0;
	final byte[] shape = eventOutlines[raceSetup[1]][selectedIndex];
        final int[] colors = eventTables[raceSetup[1]][selectedIndex];

	// projects a rotating ring of 32 points and joins them with thick lines
	for(int step = 0; step <= 32; step++) {
		// `+` binds tighter than `<<`, so this is ((time>>8)+step)<<6. Each step moves 64 of the
		// table's 2048 entries, so 32 steps make one full turn and step 32 lands back on sample 0,
		// closing the ring.
		final int angle = (int)(gameClock >> 8) + step << 6;
		final int sample = step & 0x1f;
		
		// Radius in 12-bit fixed point: a low field of 7 gives 4096, which is 1.0.
		final int radius = ((shape[sample] & 0x1f) << 12) / 7;
		// Reads as ((field-1)<<12)>>2, negated: a field of 3 gives -2048. The byte is signed, so
		// bytes with the top bit set give negative fields.
		final int height = -((shape[sample] >> 5) - 1 << 12 >> 2);
		final int sinPart = (radius * SoundManager.sinTable[angle & 0x7ff]) >> 12;
		// Reads 512 entries, a quarter of the 2048-entry table, away from the mirrored angle,
		// which gives the second axis of the rotation.
		final int cosPart = (radius * SoundManager.sinTable[512 - angle & 0x7ff]) >> 12;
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
						shakeX = SoundManager.randomRange(-1, 2);
						shakeY = SoundManager.randomRange(-1, 2);
					} else {
						shakeX = 0;
						shakeY = 0;
					}

					int frame = locationUnlocked[location] == 1 ? 0 : 5;
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + locationTable[location][4] + shakeX, 72 + locationTable[location][5] + shakeY, 0);
				}

				// Crosshair through the selected marker, with the horizontal line at the same
				// 72-based y as the markers.
				graphics.drawLine(0, 72 + locationTable[selectedIndex][5], 176, 72 + locationTable[selectedIndex][5]);
				graphics.drawLine(locationTable[selectedIndex][4], 0, locationTable[selectedIndex][4], 208);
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
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				}
			}

			graphics.drawLine(0, 72 + locationTable[selectedIndex][5], 176, 72 + locationTable[selectedIndex][5]);
			graphics.drawLine(locationTable[selectedIndex][4], 0, locationTable[selectedIndex][4], 208);
			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawMessageDialog();
			drawTooltip();
			break;
		case 7:
			graphics.setColor(658023);
			graphics.fillRect(0, 0, 176, 208);
			drawScrollBackground(scrollX);
			graphics.setColor(16777215);
			graphics.drawLine(0, 72 + locationTable[selectedIndex][5], 176, 72 + locationTable[selectedIndex][5]);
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
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				}
			}

			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawMessageDialog();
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
				drawSelectionPanel(0, raceSetup[1]);
				drawHud(72 + 105);
				drawPanelItem(159, false);
				drawPanelItem(161, true);
			}

			drawUpgradeScreen();
			drawEventOutline();
			break;
		// Leaves for game state 20 with a new cursor that keeps only the column parity, and allows
		// menu row 0 from then on.
		case 11:
			allowAllItems = true;
			cursorPos = new int[4];
			cursorPos[0] = (raceSetup[0]);
			setGameState(20);
			revertSelectedItems();
			break;
		// Drops the background, strips and sprites 7 and 10 before setState, and returns before
		// the clock below.
		case 12:
			
			scrollBackgroundImage = null;
			frameTiles = null;
			releaseSprite(7);
			releaseSprite(10);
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
			drawSelectionPanel(0, raceSetup[1]);
			drawEventOutline();
			drawHud(72 + 105);
			drawMessageDialog();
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
					sprites[7].drawAnimFrame(graphics, frame, stateTimer % 6, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				} else {
					sprites[7].drawAnimFrame(graphics, frame, 0, scrollX + locationTable[location][4], 72 + locationTable[location][5], 0);
				}
			}

			drawHud(72 + 105);
			drawSelectionPanel(0, selectedIndex);
			drawTooltip();
			drawMessageDialog();
			break;
		default:
			break;
	}

	if(!rewinding) {
		// Advances when the timer reaches the state's limit. A limit of -1 means the state waits
		// for input, and the last three states never advance this way. After an advance the timer
		// is reset to 0 and then incremented, so the new state's first frame sees 1.
		if(state < LayoutTables.mapStateTimes.length - 3 && stateTimer >= LayoutTables.mapStateTimes[state] && LayoutTables.mapStateTimes[state] != -1) {
			state++;
			stateTimer = 0;
		}

		stateTimer++;
	} else {
		// Rewinding counts the timer down; once it goes below 0, control returns to state 5 with
		// the location taken from raceSetup[1].
		stateTimer--;
		if(stateTimer < 0) {
			state = 5;
			selectedIndex = raceSetup[1];
			stateTimer = (0);
			rewinding = (false);
		}
	}

}

/**
 * Draws the background at y 72 and a second copy directly to its right.
 */
private static void drawScrollBackground(int offset) {
	graphics.drawImage(scrollBackgroundImage, 0, 72, 0);
	if(0 < scrollBackgroundImage.getWidth()) {
		graphics.drawImage(scrollBackgroundImage, 0 + scrollBackgroundImage.getWidth(), 72, 0);
	}
}

private static void handleInput() {
    // Reduces to 0 or 1 even for negative values: -3 % 2 is -1, plus 2 gives 1, and 1 % 2 stays 1.
    raceSetup[0] = (byte)((cursorPos[0] % 2 + 2) % 2);
	// Adds 25000 on every frame the key is held, not once per press.
	if(keyStates[11] < 0 && bonusEnabled) {
		totalScore += 25000;
	}

	if(keyStates[10] < 0 && canUpgrade) {
		if(state == 2) {
			ownedFlags[1] = 1;
		}

		// Each press raises bonusCount by one, up to 4, and applies that level's event.
		if(state == 5 && bonusCount < 4) {
			bonusCount++;
			applyStageEvent();
		}
	}

	if(state == 2) {
		
		// The state 2 menu ignores input while dialogAnswer is 0.
		if(dialogAnswer != 0) {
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
						if(ownedFlags[raceSetup[0]] == 1) {
							scrollBackgroundImage = null;
							frameTiles = null;
							randomArea = false;
							challengeMode = false;
							setGameState(34);
						} else {
							showText(205, 1, -1);
						}
						break;
					case 1:
						if(ownedFlags[raceSetup[0]] == 1) {
							state = 3;
							stateTimer = 0;
							cursorPos[2] = 0;
							// Opening the shop always starts at slot 0 with that slot's saved
							// scroll row.
							listTopRow = listOffsets[0];
						} else {
							showText(205, 1, -1);
						}
						break;
					case 2:
						setGameState(17);
						selectedIndex = raceSetup[1];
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
		// Key 14 undoes the preview through revertSelectedItems and goes back to the state 2 menu.
		if(keyStates[14] < 0) {
			revertSelectedItems();
			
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
			revertSelectedItems();
			// Left and right cycle tabs 0..5 with wraparound and drop any armed purchase.
			// listTopRow is only reloaded when listOffsets has an entry for the new tab.
			if(cursorPos[2] < 5) {
				cursorPos[2]++;
				confirmPending = false;
			} else {
				cursorPos[2] = 0;
				confirmPending = false;
			}

			stateTimer = 0;
			if(cursorPos[2] < listOffsets.length) {
				listTopRow = listOffsets[cursorPos[2]];
				return;
			}
		} else if(keyStates[3] < 0) {
			revertSelectedItems();
			if(cursorPos[2] > 0) {
				cursorPos[2]--;
				confirmPending = false;
			} else {
				cursorPos[2] = 5;
				confirmPending = false;
			}

			stateTimer = 0;
			if(cursorPos[2] < listOffsets.length) {
				listTopRow = listOffsets[cursorPos[2]];
				return;
			}
		} else if(keyStates[2] < 0 && cursorPos[2] < 5) {
			// Stops at the slot's last item: with 6 items, row 5 is the last.
			if(cursorPos[3] >= upgradeCounts[cursorPos[2]] - 1) {
				return;
			}

			cursorPos[3]++;
			confirmPending = false;
			stateTimer = 0;
			// keep the selected row inside the four visible rows
			if(cursorPos[3] > listTopRow + 4 - 1) {
				listTopRow++;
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
			if(cursorPos[3] < listTopRow) {
				listTopRow--;
			}

			// The moved-to row becomes the slot's preview, which drawStatusPanel compares against
			// the equipped set.
			selectedItems[cursorPos[2]] = ((byte)cursorPos[3]);
		}
	}
}

/**
 * Applies the event for the current bonusCount, so bonusCount must be at least 1. Kind 0 grants an
 * owned flag, kind 1 sets an item flag, and kind 2 grants the one-time bonus, which also sets
 * endingTriggered when extras are enabled. dataChanged is set only when something was newly
 * granted; repeats change nothing.
 */
private static void applyStageEvent() {
	switch(itemTable[bonusCount - 1][1]) {
		case 0:
			if(ownedFlags[itemTable[bonusCount - 1][2]] != 1) {
				dataChanged = true;
				ownedFlags[itemTable[bonusCount - 1][2]] = 1;
				return;
			}
			break;
		case 1:
			if(!isFlagSet(itemTable[bonusCount - 1][2], itemTable[bonusCount - 1][3])) {
				setFlag(itemTable[bonusCount - 1][2], itemTable[bonusCount - 1][3]);
				dataChanged = true;
				return;
			}
			break;
		case 2:
			if(!bonusClaimed) {
				bonusClaimed = true;
				dataChanged = true;
				if(DataLoader.colorsMode) {
					endingTriggered = true;
				}

			}
			break;
		default:
			break;
	}

}

private static void drawStatusPanel(int topY) {
    topY += 0;
	fonts[1].currentPalette = 0;
	sprites[7].drawFrame(graphics, 28, 0, topY, 0);
	sprites[5].drawFrame(graphics, 7, 0, topY, 0);
	drawTextResource(40, 1, 2, topY + 2, 0);
	fonts[1].currentPalette = 0;
	drawTextResource(168, 1, 8, topY + 154 + 0, 4);
	drawTextResource(169, 1, 8, topY + 154 + 13, 4);
	drawTextResource(170, 1, 93, topY + 154 + 0, 4);
	drawTextResource(171, 1, 93, topY + 154 + 13, 4);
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
        sprites[5].drawFrame(graphics, 10, 80, topY - 0 + 36 + 17 * cursorPos[1] - 3, 0);
		fonts[1].currentPalette = cursorPos[1] == 0 ? 1 : 0;
        drawTextResource(41, 1, 100, topY - 0 + 36 + 0, 0);
		fonts[1].currentPalette = cursorPos[1] == 1 ? 1 : 0;
        drawTextResource(42, 1, 100, topY - 0 + 36 + 17, 0);
		fonts[1].currentPalette = cursorPos[1] == 2 ? 1 : 0;
        drawTextResource(43, 1, 100, topY - 0 + 36 + 34, 0);
	}

	fonts[0].currentPalette = 0;
	drawTextResource(labelIds[labelRow][1], 0, 55, topY + 15, 1);
	fonts[1].currentPalette = 0;
    // Each value is colored by how the preview differs from the equipped set. Stats 1 and 2 pass
    // flipped = true, so for them a lower value gets palette 1.
    setIndicatorPaint(previewValue0 - baseValue0, false);
    // Outside speedInKmh the value is scaled by 1000/1609 and drawn with format 82: 161 becomes 100.
    drawNumber(speedInKmh ? previewValue0 : previewValue0 * 1000 / 1609, speedInKmh ? 81 : 82, 0, 1, 41, topY + 154 + 0, 0);
    setIndicatorPaint(previewValue1 - baseValue1, true);
    drawNumber(previewValue1, 83, 1, 1, 41, topY + 154 + 13, 0);
    setIndicatorPaint(previewValue2 - baseValue2, true);
    drawNumber(previewValue2, 83, 1, 1, 136, topY + 154 + 0, 0);
    setIndicatorPaint(previewValue3 - baseValue3, false);
    drawNumber(previewValue3, 84, 0, 1, 136, topY + 154 + 13, 0);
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
		offsetX = stateTimer < LayoutTables.shopStateTimes[state] / 2 ? 0 : easeOut(stateTimer - LayoutTables.shopStateTimes[state] / 2, LayoutTables.shopStateTimes[state] / 2, 0, 50);
		offsetY = easeOut(stateTimer, LayoutTables.shopStateTimes[state] / 2, 0, -50);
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
 * Draws four rows of the selected slot, 14 pixels apart, starting at row listTopRow, with arrows
 * when more rows lie above or below.
 */
private static void drawItemList(int topY, int xPos) {
	final int slot = cursorPos[2];
	if(cursorPos[3] > 0) {
		sprites[5].drawFrame(graphics, 2, xPos + 20, topY + 40 + 5, 0);
	}

	if(cursorPos[3] < upgradeCounts[cursorPos[2]] - 1) {
		// The down arrow sits below the last visible row: with 3 items it is 3*14 pixels down, and
		// with 9 items it is capped at 4*14.
		sprites[5].drawFrame(graphics, 5, xPos + 20, topY + 40 + 0 + 14 * (upgradeCounts[slot] > 4 ? (byte)4 : upgradeCounts[slot]), 0);
	}

	// In state 5 the window is pulled up if the cursor is above it, so the highlighted row is
	// always drawn.
	if(listTopRow > cursorPos[3] && state == 5) {
		listTopRow = (cursorPos[3]);
	}

	for(int row = listTopRow; row < listTopRow + 4 && row < upgradeCounts[slot]; row++) {
		if(row == (cursorPos[3]) && state == 5) {
			sprites[5].drawFrame(graphics, 10, xPos - 7, topY - 0 + 40 + 14 * (row - listTopRow) - 3, 0);
		}

		// The right-hand column shows, first match wins: text 95 for a free unlock, 96 for
		// equipped, 93 for owned, otherwise the price from cellTable. Affordable prices use
		// palette 1, others palette 2.
		if(isFreeUnlock(slot, row)) {
			fonts[1].currentPalette = 0;
			drawTextResource(upgradeValues[slot][row], 1, 19 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
			fonts[1].currentPalette = 2;
			drawTextResource(95, 1, 79 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
		} else if(row == equippedItems[slot]) {
			fonts[1].currentPalette = 0;
			drawTextResource(upgradeValues[slot][row], 1, 19 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
			fonts[1].currentPalette = 0;
			drawTextResource(96, 1, 79 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
		} else if(isFlagSet(slot, row)) {
			fonts[1].currentPalette = 1;
			drawTextResource(upgradeValues[slot][row], 1, 19 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
			drawTextResource(93, 1, 79 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
		} else if(canAfford(slot, row)) {
			fonts[1].currentPalette = 0;
			drawTextResource(upgradeValues[slot][row], 1, 19 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
			fonts[1].currentPalette = 1;
			
			drawNumber(cellTable[slot][row], 85, 0, 1, 79 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
		} else {
			fonts[1].currentPalette = 0;
			drawTextResource(upgradeValues[slot][row], 1, 19 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
			fonts[1].currentPalette = 2;
			drawNumber(cellTable[slot][row], 85, 0, 1, 79 + xPos, topY - 0 + 40 + 14 * (row - listTopRow), 0);
		}
	}

}

/**
 * Palette 0 means no change, 1 means better and 2 means worse. flipped reverses the sign: a diff
 * of -3 gives 1 when flipped and 2 when not.
 */
private static void setIndicatorPaint(int diff, boolean flipped) {
	if(diff == 0) {
		fonts[1].currentPalette = 0;
		return;
	}
	if(!flipped && diff > 0 || flipped && diff < 0) {
		fonts[1].currentPalette = 1;
		return;
	}
	fonts[1].currentPalette = 2;

}

/**
 * Draws six tabs 28 pixels apart at x 3, 31, ... 143. The selected tab gets a different fill,
 * palette 0 and the odd icon frame slot*2+1. Below the tabs it writes the slot's label, or text
 * 161 for the leave tab 5.
 */
private static void drawSlotRow(int y) {
	final int selectedSlot = cursorPos[2];
	sprites[7].drawFrame(graphics, 29, 0, y + 0, 0);
	fonts[1].currentPalette = 0;
	sprites[5].drawFrame(graphics, 7, 0, y, 0);
	drawTextResource(42, 1, 2, y + 2, 20);
	int slotX = 3;

	for(int slot = 0; slot <= 5; slot++) {
		graphics.setColor(slot == selectedSlot ? 16287752 : 4347489);
		graphics.fillRect(slotX + 1, y + 16, 27, 23);
		sprites[14].currentPalette = 0;
		sprites[14].drawFrame(graphics, 12, slotX, y + 16, 0);
		sprites[14].currentPalette = slot == selectedSlot ? 0 : 1;
		sprites[14].drawFrame(graphics, 0 + slot * 2 + (selectedSlot == slot ? 1 : 0), slotX, y + 16, 0);
		slotX += 28;
	}

	if(cursorPos[2] == 5) {
		drawTextResource(161, 0, 88, y + 44, 1);
		return;
	}
	drawTextResource(partBaseValues[cursorPos[2]], 0, 88, y + 44, 1);

}

/*
 * Runs the post-race result sequence on a 176x208 screen: it scores the finished stage, animates a
 * reveal of the score lines, shows rewards and a two-choice dialog, and releases graphics on the
 * way out. renderPhase handles key input and state changes. On firstRun it computes levelScore,
 * bonusScore, roundScore and totalScore, and it allocates the effect and particle pools.
 * drawResultScreen draws the current state each frame and moves to the next state when that
 * state's entry in LayoutTables.resultStateTimes runs out. drawMessageDialog draws a popup and records the
 * player's confirmation in dialogAnswer. All of these share the static fields, mainly state,
 * stateTimer, keyStates, fonts and sprites.
 */
/**
 * Every field and method shown is static, so drawing and state changes work on one shared set of
 * values, whichever instance is on screen.
 */

    // Reward table, indexed by bonus count - 1: {text id, display mode, icon id}
    /**
     * Graphics target used by every drawing method below; it must be set before any of them runs.
     */
    static long lastTime;
    /**
     * Cursor of the state-5 dialog: 0 for the first option, 1 for the second.
     */
    static int menuChoice;
    static boolean needsRedraw;
    static int[] scratchValues;
    static byte[] scratchBytes;
    static boolean showHud;
    static boolean inputLocked;
    static boolean updatePending;
    static int scrollLimit;
    static int cursorX;
    static boolean unlockRewarded;
    /**
     * Zero-based place in the race; it is shown and divided as finishPosition + 1.
     */
    static int finishPosition;
    /**
     * When set, levelScore is halved because the stage was already cleared at this place or
     * better.
     */
    static boolean alreadyCleared;
    static int[] fallingX;
    static int[] fallingDrift;
    static int[] fallingY;
    static int[] fallingStep;
    static int[] fallingAnim;
    static int[] psx;
    static boolean[] fallingActive;

    /**
     * Draws an animated popup box with wrapped text and, for dialogType 0, two options with a
     * selector. Once the box has fully opened, it also reads the keys. A confirm is reported
     * through dialogAnswer and stateTimer, not through a return value.
     */
    private static void drawMessageDialog()
    {
        // Repaints the title image and the logo only in these game states. Anchor 3 centres the
        // logo at x 88.
        if(screenId == 27 || screenId == 9 || screenId == 19 && (state == 0 || state == 2) && backgroundImage != null && overlayImage != null)
        {
            setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            graphics.drawImage(overlayImage, 88, logoY / 2, 3);
        }
        // frameCount drives the opening animation: the box size goes through easeOut over 8
        // frames, and content appears only from frame 8.
        frameCount++;
        boolean noMob = screenId > 37;
        // Text is wrapped to 160 px. For dialogType 0, three extra lines make room for the two
        // option rows and a gap.
        byte btext[] = wrapText(dialogText, 0, 160);
        int menuItems = countLines(btext);
        if(dialogType == 0)
            menuItems += 3;
        int textH = fonts[0].metrics[1];
        int lineH = textH + fonts[0].metrics[2];
        // Box height is lines times line pitch, plus 16 padding, minus one trailing spacing.
        // Example: textH 10, spacing 2, 6 lines gives 12 * 6 + 16 - 10 = 78.
        int totalH = lineH * menuItems + 16 - textH;
        int x = easeOut(frameCount, 8, 0, 160);
        int y = easeOut(frameCount, 8, 0, totalH);
        // 88 and 104 are the screen centre, so the growing box stays centred.
        int midX = 88 - (x >> 1);
        int midY = 104 - (y >> 1);
        if(screenId == 17)
            midY += 0;
        setClip(0, 0, 176, 208);
        drawFramedRect(midX, midY, x, y, 0, -10853817);
        fonts[0].currentPalette = 0;
        if(dialogAnswer == 0 && frameCount >= 8)
        {
            // Clears the 13 px soft-key strip at the bottom before drawPanelItem paints a label
            // there.
            graphics.setColor(0);
            graphics.fillRect(0, 195, 176, 13);
            drawTextBytes(btext, 0, 88, midY + 8, 17);
            if(dialogType == 0)
            {
                // The two option rows take the last two line slots of the box.
                int optionAY = midY + 8 + (menuItems - 2) * lineH;
                int optionBY = midY + 8 + (menuItems - 1) * lineH;
                fonts[0].currentPalette = 1;
                // Text ids depend on whether screenId is above 37. Game state 8 instead uses ids
                // offset by languageIndex.
                int txtA = noMob ? 24 : 139;
                int txtB = noMob ? 22 : 138;
                if(screenId == 8)
                {
                    txtA = 30 + languageIndex;
                    txtB = 35 + languageIndex;
                }
                drawTextResource(txtA, 0, 88, optionAY, 17);
                drawTextResource(txtB, 0, 88, optionBY, 17);
                // Holds the y of the selected row, not a width; the selector arrow is placed 4 px
                // below it.
                int selectedRowY = dialogChoice != 0 ? optionBY : optionAY;
                graphics.setColor(0xff8a00);
                drawSelector(73, selectedRowY + 4);
            }
            if(dialogType == 0)
            {
                int selB = noMob ? 28 : 159;
                if(screenId == 8)
                    selB = 5 + languageIndex;
                drawPanelItem(selB, false);
            } else
            if(dialogType == 1)
                drawPanelItem(noMob ? 23 : 153, false);
            // Keys 5 and 13 confirm. stateTimer -1 and dialogAnswer mark the choice, and returning
            // skips the up/down handling in the same frame.
            if(keyStates[5] < 0 || keyStates[13] < 0)
            {
                stateTimer = -1;
                dialogAnswer = dialogChoice == 0 ? 1 : -1;
                return;
            }
            // Up and down keys move selection and wrap between the two options; dialogType 1 has no
            // options to move through.
            if(keyStates[1] < 0 && dialogType == 0)
            {
                dialogChoice--;
                if(dialogChoice < 0)
                {
                    dialogChoice = 1;
                    return;
                }
            } else
            if(keyStates[2] < 0 && dialogType == 0)
            {
                dialogChoice++;
                if(dialogChoice > 1)
                    dialogChoice = 0;
            }
        }
    }

    /**
     * Draws a right-pointing arrow that ends 5 px left of x: a 10 px tall triangle spanning x-13
     * to x-5, filled and then outlined in white. Example: x 73 gives a tip at 68.
     */
    private static void drawSelector(int x, int y)
    {
        graphics.setColor(0xff8a00);
        fillTriangleClipped(x - 13, y - 5, x - 13, y + 5, x - 5, y);
        graphics.setColor(0xffffff);
        drawTriangleOutline(x - 13, y - 5, x - 13, y + 5, x - 5, y);
    }

    private static void renderPhase()
    {
        // Row of the stage just raced. Entry 0 picks the scoring rule below, and entry 3 is the
        // score base.
        int yy[] = eventTables[curRow][curCol];
        // Scoring runs once per entry. The flags cleared here are set later by the scoring code
        // and read by the state transitions.
        if(firstRun)
        {
            endingTriggered = false;
            bonusWon = false;
            dataChanged = false;
            bonusPending = false;
            switch(yy[0])
            {
            case 0:
            {
                // The index assumes at most four columns per row, matching the layout of
                // bestPlace.
                int idx = curRow * 4 + curCol;
                // A new record is stored only when the stage is unplayed or the new place is
                // better. Example: previous best 2 and finishPosition 2 (third) gives 2 <= 3, so
                // the stage counts as already cleared and the record is kept.
                if(bestPlace[idx] != 0 && bestPlace[idx] <= finishPosition + 1)
                {
                    alreadyCleared = true;
                } else
                {
                    alreadyCleared = false;
                    bestPlace[idx] = (byte)(finishPosition + 1);
                }
                // Integer division. Example: yy[3] 5 and finishPosition 1 give 5000 / 2 = 2500, or
                // 1250 if already cleared.
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                // The bonus combines a tenth of bonusPoints, baseScore, and 500 per knockdownCount.
                // The other stage types leave out some of these terms.
                bonusScore = bonusPoints / 10 + baseScore + knockdownCount * 500;
                roundScore = levelScore + bonusScore;
                break;
            }

            case 1:
            {
                int idx = curRow * 4 + curCol;
                // A type-1 stage ignores the finishing place for the record. Only the first clear
                // counts, and that clear raises bonusCount, which picks the reward shown in state
                // 4.
                if(bestPlace[idx] == 0)
                {
                    bonusCount++;
                    bestPlace[idx] = 1;
                    alreadyCleared = false;
                } else
                {
                    alreadyCleared = true;
                }
                hoverIndex = -1;
                bonusScore = bonusPoints / 10 + baseScore + knockdownCount * 500;
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                roundScore = levelScore + bonusScore;
                showRaceMessage(3, 100);
                startTextScroll(locationTable[curRow][11]);
                applyStageEvent();
                break;
            }

            case 2:
            {
                int idx = curRow * 4 + curCol;
                if(bestPlace[idx] != 0 && bestPlace[idx] <= finishPosition + 1)
                {
                    alreadyCleared = true;
                } else
                {
                    alreadyCleared = false;
                    bestPlace[idx] = (byte)(finishPosition + 1);
                }
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                // Type 2 leaves bonusPoints out of the bonus.
                bonusScore = baseScore + knockdownCount * 500;
                roundScore = levelScore + bonusScore;
                break;
            }

            case 3:
            {
                int idx = curRow * 4 + curCol;
                if(bestPlace[idx] != 0 && bestPlace[idx] <= finishPosition + 1)
                {
                    alreadyCleared = true;
                } else
                {
                    alreadyCleared = false;
                    bestPlace[idx] = (byte)(finishPosition + 1);
                }
                // Type 3 gives no bonus, so the round score is the level score alone.
                bonusScore = 0;
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                roundScore = levelScore;
                break;
            }

            case 4:
            {
                int idx = curRow * 4 + curCol;
                if(bestPlace[idx] != 0 && bestPlace[idx] <= finishPosition + 1)
                {
                    alreadyCleared = true;
                } else
                {
                    alreadyCleared = false;
                    bestPlace[idx] = (byte)(finishPosition + 1);
                }
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                // Type 4 leaves out the knockdownCount term.
                bonusScore = bonusPoints / 10 + baseScore;
                roundScore = levelScore + bonusScore;
                break;
            }

            default:
                break;
            }
            // Grants the all-units reward once: unlockRewarded stops it from repeating, and the
            // save keeps that across sessions.
            if(canStart && countOwnedUnits() == 5 && !unlockRewarded)
            {
                bonusWon = true;
                unlockRewarded = true;
                syncSaveData(true);
            }
            totalScore += roundScore;
            cursorX = 0;
            cursorY = 0;
            // Saves after totalScore is updated so the new total is kept.
            syncSaveData(true);
            stateTimer = 0;
            // The pools must exist before drawResultScreen calls addEffect, spawnFallingParticle or the
            // update methods in state 1.
            initEffectSlots();
            initFallingParticles();
        }
        // Confirm in states 0 to 2 skips to state 3 with the timer at 120, past the last reveal
        // threshold of 100, so every score line shows at once.
        if(keyStates[5] < 0 || keyStates[13] < 0)
            if(state < 3)
            {
                state = 3;
                stateTimer = 120;
            } else
            if(state == 3)
            {
                // In state 3, a first confirm only completes the reveal. A later one goes to the
                // reward box (a type-1 first clear that changed data), then the unlock dialog, and
                // otherwise leaves to game state 17.
                if(stateTimer >= 120)
                    if(yy[0] == 1 && dataChanged)
                    {
                        state = 4;
                        stateTimer = 0;
                    } else
                    if(bonusWon)
                    {
                        state = 5;
                        stateTimer = 0;
                        menuChoice = 0;
                    } else
                    {
                        setGameState(17);
                        menuChoice = raceSetup[1];
                        state = 5;
                    }
                else
                    stateTimer = 120;
            } else
            if(state == 4 && stateTimer > 2)
                if(bonusWon)
                {
                    state = 5;
                    menuChoice = 0;
                    stateTimer = 0;
                } else
                if(endingTriggered)
                {
                    state = 6;
                    showText(140, 1, -1);
                    stateTimer = 0;
                    endingTriggered = false;
                } else
                {
                    setGameState(17);
                    menuChoice = raceSetup[1];
                    state = 5;
                }
        if(state == 5)
        {
            // Input is read only after the dialog panel has fully opened, at the same
            // LayoutTables.resultPanelTimes[2] point where drawResultScreen starts drawing its options.
            if(stateTimer > LayoutTables.resultPanelTimes[2])
            {
                // Up and down move the choice only while no confirm key is held, so a confirm
                // never moves the cursor in the same frame.
                if(keyStates[5] >= 0 && keyStates[13] >= 0)
                {
                    if(keyStates[1] < 0)
                    {
                        menuChoice--;
                        if(menuChoice < 0)
                        {
                            menuChoice = 1;
                            return;
                        }
                    } else
                    if(keyStates[2] < 0)
                    {
                        menuChoice++;
                        if(menuChoice > 1)
                        {
                            menuChoice = 0;
                            return;
                        }
                    }
                } else
                {
                    if(menuChoice == 0)
                    {
                        // Choosing the first option sets save flag 4 and bonusArmed, saves them,
                        // and stores the "URL-IGE" application property of the running MIDlet in
                        // DataLoader.url.
                        locationUnlocked[4] = 1;
                        bonusArmed = true;
                        syncSaveData(true);
                        DataLoader.url = ((MIDlet)GloftMOTO.instance).getAppProperty("URL-IGE");
                        return;
                    }
                    if(menuChoice == 1)
                    {
                        setGameState(17);
                        menuChoice = raceSetup[1];
                        state = 5;
                        return;
                    }
                }
            }
        } else
        if(state == 6 && dialogAnswer != 0)
        {
            try
            {
                scrollBackgroundImage = null;
                frameTiles = (short[][])null;
                releaseSprite(7);
                clearCache();
                releaseImages(true);
                releaseSprite(5);
                clearFontTable(0);
                fonts[0] = null;
                fonts[1] = null;
                pixelBuffer = null;
                Sprite.pixelBuffer = null;
            }
            catch(Exception exception)
            {
                // A failure while releasing resources is printed and ignored, so the move to game
                // state 3 still happens.
                exception.printStackTrace();
            }
            setGameState(3);
        }
    }


    // ── Effect and particle slots ────────────────────────────────────────────
    private static void initEffectSlots()
    {
        effectHead = 0;
        effectX = new int[5];
        effectY = new int[5];
        effectFrame = new int[5];
        effectAnimation = new int[5];
        effectPalette = new int[5];
        effectActive = new boolean[5];
        for(int i = 0; i < 5; i++)
            effectActive[i] = false;
    }

    private static void initFallingParticles()
    {
        fallingHead = 0;
        fallingX = new int[30];
        fallingDrift = new int[30];
        fallingY = new int[30];
        fallingStep = new int[30];
        fallingAnim = new int[30];
        psx = new int[30];
        fallingActive = new boolean[30];
        for(int i = 0; i < 30; i++)
            fallingActive[i] = false;
    }

    /**
     * Writes into the next ring slot even if it is still active, so the sixth effect replaces the
     * oldest. animation is the sprites[13] animation to play, and palette is set as that sprite's palette when
     * drawing.
     */
    private static void addEffect(int x, int y, int animation, int palette)
    {
        effectX[effectHead] = x;
        effectY[effectHead] = y;
        effectPalette[effectHead] = palette;
        effectFrame[effectHead] = 0;
        effectAnimation[effectHead] = animation;
        effectActive[effectHead] = true;
        effectHead = (effectHead + 1) % 5;
    }

    /**
     * Spawns at most one particle per call. If the head slot is still falling, nothing spawns
     * until it leaves the screen, which limits the pool to thirty live particles.
     */
    private static void spawnFallingParticle()
    {
        if(fallingActive[fallingHead])
            return;
        // Starts at a random x across the screen width and a y up to 40 px above the top, with a
        // small sideways drift taken from randomRange(-1, 2).
        fallingX[fallingHead] = SoundManager.randomRange(0, 176);
        fallingDrift[fallingHead] = SoundManager.randomRange(-1, 2);
        fallingY[fallingHead] = SoundManager.randomRange(-40, 0);
        psx[fallingHead] = 0;
        fallingStep[fallingHead] = 0;
        fallingAnim[fallingHead] = 0;
        fallingActive[fallingHead] = true;
        fallingHead = (fallingHead + 1) % 30;
    }

    /**
     * Draws each live particle, then moves it 5 px down and by its drift sideways. The animation
     * loops, and the slot is freed once y passes the 208 px screen bottom.
     */
    private static void updateFallingParticles()
    {
        for(int i = 0; i < 30; i++)
            if(fallingActive[i])
            {
                sprites[11].drawAnimFrame(graphics, fallingAnim[i], fallingStep[i], fallingX[i], fallingY[i], 0);
                fallingStep[i]++;
                fallingY[i] += 5;
                fallingX[i] += fallingDrift[i];
                if(fallingStep[i] >= sprites[11].getFrameCount(fallingAnim[i]))
                    fallingStep[i] = 0;
                if(fallingY[i] > 208)
                    fallingActive[i] = false;
            }

    }

    /**
     * Plays each effect once: it is drawn at its current frame, advanced, and freed after the last
     * frame of its sprites[13] animation.
     */
    private static void updateEffects()
    {
        for(int i = 0; i < 5; i++)
            if(effectActive[i])
            {
                sprites[13].currentPalette = effectPalette[i];
                sprites[13].drawAnimFrame(graphics, effectAnimation[i], effectFrame[i], effectX[i], effectY[i], 0);
                effectFrame[i]++;
                if(effectFrame[i] >= sprites[13].getFrameCount(effectAnimation[i]))
                    effectActive[i] = false;
            }

    }

    /**
     * Formats milliseconds as minutes, two-digit seconds and tenths. Example: 83456 gives 1:23.4
     * and 5050 gives 0:05.0; minutes are not padded.
     */
    private static String formatMillis(long ms)
    {
        String minutes;
        String sec;
        String msec;
        sec = (new StringBuffer()).append("").append((ms / 1000L) % 60L).toString();
        minutes = (new StringBuffer()).append("").append((ms / 1000L) / 60L).toString();
        msec = (new StringBuffer()).append("").append((ms % 1000L) / 100L).toString();
        if(sec.length() == 1)
            sec = (new StringBuffer()).append("0").append(sec).toString();
        return (new StringBuffer()).append(minutes).append(":").append(sec).append(".").append(msec).toString();
    }

    // Draws the race result sequence; each state runs for its duration in LayoutTables.resultStateTimes
    private static void drawResultScreen()
    {
        // While paused, nothing is drawn and stateTimer does not advance, so the sequence holds
        // its place.
        if(screenChanged)
            return;
        switch(state)
        {
        case 0:
            setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // nextStage is set to 1 while the background is shown in state 0.
            nextStage = 1;
            break;

        case 1:
        {
            // The placing graphic slides in from x 176 to x 20 over the first quarter of state 1's
            // duration.
            int slideX = easeOut(stateTimer, LayoutTables.resultStateTimes[state] >> 2, 176, 20);
            // Frames 0 and 1 are for first and second place; every place from third on shares
            // frame 2.
            sprites[12].currentPalette = finishPosition < 3 ? finishPosition : 2;
            setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            sprites[12].drawFrame(graphics, 0, slideX, 35, 0);
            // Each LayoutTables.resultEffects row is {frame, x, y, animation, palette}. An effect fires
            // on the exact frame where stateTimer equals that row's first entry.
            for(int i = 0; i < LayoutTables.resultEffects.length; i++)
                if(LayoutTables.resultEffects[i][0] == stateTimer)
                    addEffect(LayoutTables.resultEffects[i][1], LayoutTables.resultEffects[i][2], LayoutTables.resultEffects[i][3], LayoutTables.resultEffects[i][4]);

            spawnFallingParticle();
            updateEffects();
            updateFallingParticles();
            break;
        }

        case 2:
        {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            sprites[12].drawFrame(graphics, 0, 20, 35, 0);
            updateFallingParticles();
            break;
        }

        case 3:
        {
            int stage[] = eventTables[curRow][curCol];
            int type = stage[0];
            graphics.drawImage(backgroundImage, 0, 0, 0);
            sprites[12].drawFrame(graphics, 0, 20, 35, 0);
            updateFallingParticles();
            // Lines appear at timer thresholds of 20, 40, 60, 80 and 100. Each break stops drawing
            // the later rows until their threshold is reached.
            if(stateTimer < 100)
                drawPanelItem(164, false);
            if(stateTimer < 20)
                break;
            switch(type)
            {
            case 0:
            case 2:
            case 3:
            case 4:
                fonts[0].currentPalette = 0;
                drawTextResource(211, 0, 88, 15, 3);
                drawTextResource(locationTable[curRow][1], 0, 88, 30, 3);
                // The subtitle text id is 51 plus the stage type.
                drawTextResource(stage[0] + 51, 0, 88, 45, 3);
                break;

            case 1:
                fonts[0].currentPalette = 0;
                drawTextResource(211, 0, 88, 15, 3);
                drawTextResource(locationTable[curRow][1], 0, 88, 30, 3);
                drawTextResource(stage[0] + 51, 0, 88, 45, 3);
                break;

            default:
                break;
            }
            if(stateTimer < 40)
                break;
            fonts[0].currentPalette = 1;
            switch(type)
            {
            case 0:
            case 4:
            {
                drawTextResource(212, 0, 10, 52, 20);
                drawTextResource(214, 0, 10, 67, 20);
                fonts[0].currentPalette = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawNumber(levelScore, 85, 0, 0, 166, 67, 24);
                break;
            }

            case 1:
            {
                drawTextResource(214, 0, 10, 52, 20);
                fonts[0].currentPalette = 0;
                drawNumber(levelScore, 85, 0, 0, 166, 52, 24);
                break;
            }

            case 2:
            {
                drawTextResource(206, 0, 10, 52, 20);
                drawTextResource(214, 0, 10, 67, 20);
                fonts[0].currentPalette = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawNumber(levelScore, 85, 0, 0, 166, 67, 24);
                break;
            }

            // Type 3 shows the race time where the other types show the level score.
            case 3:
                drawTextResource(210, 0, 10, 52, 20);
                drawTextResource(207, 0, 10, 67, 20);
                fonts[0].currentPalette = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawText(formatMillis(raceTime), 0, 166, 67, 24);
                break;

            default:
                break;
            }
            if(stateTimer < 60)
                break;
            fonts[0].currentPalette = 1;
            switch(type)
            {
            case 0:
            {
                drawTextResource(222, 0, 10, 82, 20);
                drawTextResource(208, 0, 10, 97, 20);
                drawTextResource(224, 0, 10, 112, 20);
                fonts[0].currentPalette = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 82, 24);
                drawNumber(knockdownCount * 500, 85, 0, 0, 166, 97, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 112, 24);
                break;
            }

            case 1:
            {
                drawTextResource(222, 0, 10, 67, 20);
                drawTextResource(208, 0, 10, 82, 20);
                drawTextResource(224, 0, 10, 97, 20);
                fonts[0].currentPalette = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 67, 24);
                drawNumber(knockdownCount * 500, 85, 0, 0, 166, 82, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 97, 24);
                break;
            }

            case 2:
            {
                drawTextResource(208, 0, 10, 82, 20);
                drawTextResource(224, 0, 10, 97, 20);
                fonts[0].currentPalette = 0;
                drawNumber(knockdownCount * 500, 85, 0, 0, 166, 82, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 97, 24);
                break;
            }

            case 3:
            {
                drawTextResource(209, 0, 88, 110, 3);
                drawTextResource(220, 0, 10, 155, 20);
                fonts[0].currentPalette = 0;
                drawNumber(levelScore, 85, 0, 0, 166, 155, 24);
                break;
            }

            case 4:
            {
                drawTextResource(222, 0, 10, 82, 20);
                fonts[0].currentPalette = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 82, 24);
                break;
            }

            default:
                break;
            }
            if(stateTimer < 80)
                break;
            fonts[0].currentPalette = 1;
            switch(type)
            {
            case 0:
            case 2:
            case 4:
            {
                fonts[0].currentPalette = 1;
                drawTextResource(223, 0, 10, 127, 20);
                fonts[0].currentPalette = 2;
                // Font frame 2 is used to set the bonus total apart from the line items above it.
                drawNumber(bonusScore, 85, 0, 0, 166, 127, 24);
                break;
            }

            case 1:
            {
                fonts[0].currentPalette = 1;
                drawTextResource(223, 0, 10, 127, 20);
                fonts[0].currentPalette = 2;
                drawNumber(bonusScore, 85, 0, 0, 166, 127, 24);
                break;
            }

            default:
                break;
            }
            if(stateTimer < 100)
                break;
            fonts[0].currentPalette = 1;
            switch(type)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            {
                // The final rows show this round's score and the new running total, with a rule at
                // y 180 between them.
                drawTextResource(215, 0, 10, 168, 20);
                drawTextResource(213, 0, 10, 183, 20);
                fonts[0].currentPalette = 0;
                graphics.setColor(0xffffff);
                graphics.drawLine(0, 180, 176, 180);
                drawNumber(roundScore, 85, 0, 0, 166, 168, 24);
                drawNumber(totalScore, 85, 0, 0, 166, 183, 24);
                break;
            }

            default:
                break;
            }
            if(stateTimer < 100)
                break;
            drawPanelItem(155, false);
            break;
        }

        case 4:
        {
            int w = easeOut(stateTimer, 10, 0, 156);
            int h = easeOut(stateTimer, 10, 0, 136);
            int left = 88 - (w >> 1);
            int top = 104 - (h >> 1);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawFramedRect(left, top, w, h - 0, 0, -10853817);
            // The box grows for 10 frames before its content is drawn. itemTable's display mode
            // (entry 1) picks the layout, and the icon id (entry 2) picks the prize graphic.
            if(stateTimer > 10)
                switch(itemTable[bonusCount - 1][1])
                {
                case 0:
                    drawTextResource(219, 0, left + (w >> 1), top + 8, 1);
                    drawTextResource(itemTable[bonusCount - 1][0], 0, left + (w >> 1), top + 22, 1);
                    drawTextResource(216, 0, left + (w >> 1), top + 110, 1);
                    drawTextResource(217, 0, left + (w >> 1), top + 120, 1);
                    drawColumns(itemTable[bonusCount - 1][2], 4096, left + (w >> 1), top + 105, 0, 0);
                    break;

                case 1:
                    drawTextResource(219, 0, left + (w >> 1), top + 8, 1);
                    drawTextResource(itemTable[bonusCount - 1][0], 0, left + (w >> 1), top + 22, 1);
                    drawTextResource(216, 0, left + (w >> 1), top + 110, 1);
                    drawTextResource(217, 0, left + (w >> 1), top + 120, 1);
                    graphics.setColor(0xf88808);
                    graphics.fillRect(left + (w >> 1) - 13 - 1, top + (h >> 1) - 11 - 1 + 0, 27, 23);
                    // Frame 2 * icon id of sprites[14] is the icon, and frame 12 is drawn on top
                    // of it as a frame.
                    sprites[14].drawFrame(graphics, 0 + itemTable[bonusCount - 1][2] * 2, left + (w >> 1) - 13 - 1,
                            top + (h >> 1) - 11 + 0 - 1, 0);
                    sprites[14].drawFrame(graphics, 12, left + (w >> 1) - 13 - 1, top + (h >> 1) - 11 + 0 - 1, 0);
                    break;

                case 2:
                    drawTextBlock(SoundManager.getChunk(166), 0, left + (w >> 1), top + 8 + 0, 1);
                    sprites[12].currentPalette = 0;
                    sprites[12].drawFrame(graphics, 0, 88, top + h * 3 / 5 + 0, 0);
                    break;

                default:
                    break;
                }
            break;
        }

        case 5:
        {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // The panel opens in three phases set by LayoutTables.resultPanelTimes. The top bar drops until
            // step 0, the icon slides in until step 1, and the body text box expands until step 2,
            // when the options appear.
            int panelY = easeOut(stateTimer, LayoutTables.resultPanelTimes[0], 0, 90);
            if(stateTimer > LayoutTables.resultPanelTimes[1])
                drawBox(5, panelY + 2, 166, easeOut(stateTimer - LayoutTables.resultPanelTimes[1], LayoutTables.resultPanelTimes[2] - LayoutTables.resultPanelTimes[1], 0, 96), true);
            if(stateTimer > LayoutTables.resultPanelTimes[2])
            {
                drawTextBlock(wrapText(SoundManager.getChunk(144), 0, 164), 0, 88, panelY + 10, 17);
                int width = fonts[0].textWidth(SoundManager.getChunk(menuChoice == 0 ? 142 : 141));
                drawTextResource(142, 0, 88, panelY + 63, 1);
                drawTextResource(141, 0, 88, panelY + 78, 1);
                // The arrow sits 4 px left of the centred label. Its width comes from the text of
                // the option currently selected.
                drawSelector((176 - width) / 2 + 4, panelY + (menuChoice == 0 ? 63 : 78) + 4);
            }
            graphics.setColor(0);
            // Paints black over everything above the dropping bar so the title image is covered
            // there.
            graphics.fillRect(0, 0, 176, panelY);
            graphics.setColor(0x7f7f7f);
            graphics.fillRect(0, panelY - 3, 176, 2);
            if(stateTimer < LayoutTables.resultPanelTimes[0])
                break;
            int slideX = easeOut(stateTimer - LayoutTables.resultPanelTimes[0], LayoutTables.resultPanelTimes[1] - LayoutTables.resultPanelTimes[0], 176, 13);
            sprites[14].drawFrame(graphics, 15, slideX, 29, 0);
            if(stateTimer < LayoutTables.resultPanelTimes[1])
                break;
            drawTextBlock(wrapText(SoundManager.getChunk(145), 1, 117), 1, 117, 43, 3);
            break;
        }

        case 6:
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(backgroundImage, 0, 0, 0);
            drawMessageDialog();
            break;

        default:
            break;
        }
        if(state != 3 && state != 6)
        {
            // Soft-key label: 164 in states 0 to 2, 155 in state 4, and 153 in state 5. States 3
            // and 6 draw their own labels.
            int softKey = state >= 3 ? 155 : 164;
            if(state == 5)
                softKey = 153;
            drawPanelItem(softKey, false);
        }
        stateTimer++;
        // The last state never advances on its own, and a duration of -1 keeps a state until
        // renderPhase moves on after a key press.
        if(state < LayoutTables.resultStateTimes.length - 1 && stateTimer >= LayoutTables.resultStateTimes[state] && LayoutTables.resultStateTimes[state] != -1)
        {
            state++;
            stateTimer = 0;
        }
    }

    /**
     * Returns value plus 5 when withOffset is set and value unchanged otherwise, by calling addOffset.
     */
    private static int applyOffset(int value, boolean withOffset)
    {
        return addOffset(value, withOffset);
    }

    /**
     * Example: 10 with true gives 15; 10 with false gives 10.
     */
    private static int addOffset(int value, boolean withOffset)
    {
        if(withOffset)
            value += 5;
        return value;
    }

/*
 * Advances and draws one frame of the game. updateState() reads screenId, runs the matching screen
 * handler, draws into the shared static graphics and reads per-key values from keyStates. All game
 * state sits in static fields shared by the handlers. A handler moves on by calling setGameState()
 * or setState(), or by writing screenId, while the field state counts steps inside one screen.
 * Frame time becomes frameDelta, where 4096 is one second, and it paces animations, timers, slow
 * motion and camera easing. Screens chain from boot and logo (1, 2) through language and loading
 * to race setup (31 to 35), countdown (47), race (44), results (49), chase (50) and exit handling
 * (36), with the pause menu (38 to 42) reachable from the race screens.
 */
/**
 * Keeps every piece of game state in static fields, so the screen handlers in updateState() share
 * data without passing objects between them; screenId picks the handler that runs and state counts
 * the steps inside it.
 */


    // Text ids of the pause menu entries
    static final int[] pauseMenuTextIds = {1, 4, 3, 2, 5, 6};
    // Text ids of the options menu entries
    static final int[] optionTextIds = {9, 12};

    static long lastTick;
    /**
     * Length of the last frame in milliseconds; updateState() turns it into frameDelta and feeds
     * the unslowed fixed-point counters of the logo and the race start display.
     */
    static int frameMillis;
    /**
     * Its bits gate the blinking prompt shown under a completed results table in case 49.
     */
    static long clockMillis;
    /**
     * Read after drawMessageDialog(): 1 confirms, -1 cancels and 0 leaves the dialog open.
     */
    static int redrawFlag;
    /**
     * Fixed-point time (4096 per second) that paces the logo animation and the two-second wait
     * after loading in case 2.
     */
    static int frameAccumulator;
    static int animFrame;
    static boolean languageLoaded;
    static Image extraImage;
    static byte[] languageData;
    /**
     * Element 0 is the selected row of the pause and options menus; adjustOption() moves it and
     * the hidden challenge-mode entry is stepped over in case 38.
     */
    static int[] menuCursor;
    static boolean selectionMade;
    /**
     * Element 0 marks the pause or options menu for a repaint, so those menus are drawn only when
     * something changed.
     */
    static boolean[] menuDirty;
    /**
     * Language active when the language menu first drew; the back key in case 5 restores it.
     */
    static int savedLanguage;
    /**
     * Race choice: element 0 is shown as VEHICLE in the debug screen, 1 is the area, 2 the event,
     * and 4 steps through 0 to 6 each time a race is set up.
     */
    static byte[] raceSetup;
    /**
     * Gold, silver and bronze thresholds from eventTables columns 5 to 7; modes 2 and 5 compare
     * knockdownCount or points against them, gold being the highest.
     */
    static int goldTarget;
    static int silverTarget;
    static int bronzeTarget;
    static boolean missionPassed;
    static boolean missionOver;
    /**
     * Ends the mission on the next race frame whatever the finish test says.
     */
    static boolean forceFinish;
    /**
     * Element 0 collects reward points, 15 is incremented once per respawn, and 16 takes the
     * points of a passed mission.
     */
    static int[] stats;
    /**
     * Set for random and debug races: case 34 then reads areaIndex and eventIndex instead of
     * raceSetup, and the best score goes to slot areaIndex * 4.
     */
    static boolean randomArea;
    static boolean challengeMode;
    static int areaIndex;
    /**
     * Adjusted only in the debug screen 43, where it is kept between 0 and 6.
     */
    static int jumpFactor;
    static boolean noEnemies;
    /**
     * Selected row of the debug screen 43, kept between 0 and 4.
     */
    static int debugRow;
    /**
     * Stored as raceSetup[1] + 1 in case 34, so case 31 subtracts 1 to replay the last area.
     */
    static int lastArea;
    static int currentArea;
    static int[] hudValues;
    static int[] auxTable;
    static int[] auxValues;
    static int[][] auxGrid;
    static int points;
    static boolean restartPending;
    static int respawnTimer;
    static boolean chaseStarted;
    /**
     * Rival results by position; index 2 is the pass limit in modes 3 and 4, and indices 0 to 2
     * set the medals there.
     */
    static long[] rivalResults;
    /**
     * Remaining slow-motion time in the fixed-point scale; while it is positive and the mission is
     * running, each race frame's step is divided by 3.
     */
    static int slowMotionTimer;
    static boolean slowMotion;
    static byte[] areaName;
    static byte[] headerText;
    static byte[] missionDescription;
    static byte[] textCache;
    static int loadTotal;
    static int cameraDepth;
    static int turnRate;
    static int lateralSpeed;
    static int steerOffset;
    static int driftX;
    static int steerVelocity;
    static int shake;
    static int cameraLane;
    static int curveRate;
    static int curveAccum;
    /**
     * Remaining camera easing time; each race frame the camera moves toward the targets of
     * player.speedMode by the share cameraBlend / 6144.
     */
    static int cameraBlend;
    static int skyOffset;
    static int skyScroll;
    static int menuTint;
    static int difficulty;
    /**
     * Camera targets per player.speedMode; cameraHeight, cameraDepth and horizon ease toward them
     * while cameraBlend is positive.
     */
    static int[] cameraHeights;
    static int[] cameraDepths;
    static int[] horizons;
    /**
     * Step of the start countdown in case 47, from 0 to 8; phases 5 to 7 show HUD frames 8, 9 and
     * 10.
     */
    static int introPhase;
    /**
     * Set when the race starts; case 44 then shows HUD frame 11 and starts the race music once its
     * unslowed timer passes 14742.
     */
    static boolean showGo;
    static boolean respawning;
    /**
     * Counts down in screen 45 before the black respawn screen 48 starts.
     */
    static int respawnDelay;
    static int scrollY;
    /**
     * Grows by frameDelta on each race frame and returns to 0 whenever isFlagSet() is true.
     */
    static long idleTime;
    static boolean curtainClosing;
    static boolean introSoundStarted;
    /**
     * System time in milliseconds when screen 35 first drew the mission text; the page switch at 4
     * s and the 8 s minimum are measured from it.
     */
    static long missionShownAt;
    static boolean resultsShown;
    /**
     * Set once the countdown sound has started; case 37 uses it so that resuming the countdown
     * from pause restarts the music only after that sound.
     */
    static boolean introSoundDone;
    static int boostCooldown;
    static int collectTimer;
    static boolean tutorialEvent;

    /**
     * Runs the current screen for one frame; most screens advance one step or counter per call, so
     * it is meant to be called once per frame. Work common to all screens runs first: the
     * pending-load check, the computation of frameDelta and the pause shortcut. The switch then
     * runs exactly one screen handler.
     */
    private static void updateState() throws Exception {
        int viewW = 0;
        int menuWidth = 0;
        int columnIndex = 0;

        // Whenever DataLoader.url is set, setGameState(-1) is called before the screen
        // handler runs.
        if (DataLoader.url != null) {
            setGameState(-1);
        }

        if (resumedThisFrame) {
            // With resumedThisFrame set, the step is the constant 292 instead of the measured frame
            // time.
            frameDelta = 292;
        } else {
            // Example: a 40 ms frame gives (40 << 12) / 1000 = 163, while a full second would give
            // 4096.
            frameDelta = (frameMillis << 12) / 1000; // delta en ms transformado a tiempo fijo (2^12)
        }

        // Race screens from 44 upward, except the results table 49, open the pause menu on
        // resumedThisFrame or a negative keyStates[13]; the interrupted screen is kept in interruptedScreen
        // so that case 37 can resume it.
        if (screenId >= 44 && screenId != 49 && (resumedThisFrame || keyStates[13] < 0)) {
            SoundManager.stopCurrent();
            if (screenId != 40) {
                interruptedScreen = screenId;
                setGameState(38);
                clearKeyStates();
            }
        }

        switch (screenId) {
            case 0:
                // On state 0, screen 0 stops any playing sound, saves with syncSaveData(true),
                // quits the application and sets state -1.
                if (state == 0) {
                    if (SoundManager.getCurrentIndex() >= 0) {
                        SoundManager.stopCurrent();
                    }
                    syncSaveData(true);
                    exitGame();
                    setGameState(-1);
                    return;
                }
                break;

            case 1:
                // Screen 1 clears to black every pass; on the pass where state is 1 it initialises
                // the game and loads sprite slot 3 from resource /4, then hands over to screen 2.
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);

                if (state == 1) {
                    initGame();
                    SoundManager.parseResource("/4");
                    loadSprite(3, true);
                    SoundManager.closePack();
                    setGameState(2);
                }

                state++;
                return;

            case 2: {
                if (resumedThisFrame) {
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);
                }

                // State 0 clears the screen and resets the logo animation counters.
                if (state == 0) {
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);

                    frameAccumulator = 0;
                    animFrame = 0;

                    state++;
                    return;
                } else if (state == 1) {
                    // Borrar pantalla
                    graphics.setColor(0x000000);
                    setClip(0, 0, 176, 208);
                    fillClippedRect(0, 0, 176, 208);

                    // Dibujar sprite
                    if (animFrame >= 13) {
                        // From logo frame 13 on, a clip window centred on x 88 grows 10 pixels per
                        // side per animation frame and reveals frame 0 of animation 1; at
                        // animFrame 15 the window starts at x 68 and is 40 wide.
                        int rectSize = (animFrame - 13) * 10;

                        setClip(88 - rectSize, 0, rectSize << 1, 208);
                        sprites[3].drawAnimFrame(graphics, 1, 0, 88, 104, 0);
                    }

                    setClip(0, 0, 176, 208);
                    // The clip is reset to full screen first, so the animated frame is never cut
                    // by the reveal window.
                    sprites[3].drawAnimFrame(graphics, 0, animFrame, 88, 104, 0);

                    // Avanzar frame del sprite
                    if (frameAccumulator > 40) {
                        // The counter is tested before this pass's time is added, and 40 is well
                        // below one frame (a 50 ms frame adds 204), so after the first pass the
                        // logo advances one frame per pass.
                        animFrame++;
                        frameAccumulator = 0;

                        // Sprite completado
                        if (animFrame >= sprites[3].getFrameCount(0)) {
                            // When all frames of animation 0 have been shown, state 2 takes over.
                            state++;
                        }
                    }

                    frameAccumulator += (frameMillis << 12) / 1000;
                    return;
                } else if (state == 2) {
                    // State 2 shows the final logo image until the counter passes 40 once more,
                    // then restarts the counter for the loading steps.
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);

                    sprites[3].drawAnimFrame(graphics, 1, 0, 88, 104, 0);

                    frameAccumulator += frameDelta;
                    if (frameAccumulator > 40) {
                        frameAccumulator = 0;
                        state++;
                    }

                    return;
                }

                // From state 3 the counter keeps running while resources load, so the two-second
                // wait below counts from the end of the logo.
                frameAccumulator += (frameMillis << 12) / 1000;

                // After resumedThisFrame the final logo is redrawn on a cleared full screen.
                if (resumedThisFrame) {
                    setClip(0, 0, 176, 208);

                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);

                    sprites[3].drawAnimFrame(graphics, 1, 0, 88, 104, 0);
                }

                // Cargar un recurso por paso
                switch (introStep) {
                    // Each parseResource() is followed by loads and a closeResource() in later
                    // steps, so these steps must run in this order; steps 0, 7 and 16 do nothing.
                    case 1:
                        syncSaveData(false);
                        break;
                    case 2:
                        SoundManager.parseResource("/0");
                        break;
                    case 3:
                        SoundManager.loadTables(0, -1, -1);
                        break;
                    case 4:
                        loadFontTables();
                        SoundManager.closePack();
                        break;
                    case 5:
                        SoundManager.parseResource("/2");
                        break;
                    case 6:
                        SoundManager.loadStrings(2);
                        SoundManager.closePack();
                        break;
                    case 8:
                        SoundManager.parseResource("/4");
                        break;
                    case 9:
                        fonts[1] = createSprite(0, false, 0, -1);
                        break;
                    case 10:
                        fonts[1].buildPalette(0, 0, -1, -1);
                        fonts[1].buildPalette(1, 0, -1, -1);
                        break;
                    case 11:
                        fonts[1].buildPalette(2, 0, -1, -1);
                        fonts[1].finishBuild();
                        break;
                    case 12:
                        fonts[0] = createSprite(1, false, 0, -1);
                        break;
                    case 13:
                        fonts[0].buildPalette(1, 0, -1, -1);
                        fonts[0].buildPalette(2, 0, -1, -1);
                        break;
                    case 14:
                        fonts[0].buildPalette(0, 0, -1, -1);
                        fonts[0].finishBuild();
                        break;
                    case 15:
                        loadSprite(6, true);
                        SoundManager.closePack();
                        break;
                    default:
                        break;
                }

                // introStep runs from 0 to 17, one step per frame, before the wait below is
                // checked.
                if (introStep <= 16) {
                    introStep++;
                    return;
                }

                // 8192 is two seconds on the 4096-per-second scale.
                if (frameAccumulator > 8192) {
                    // A stored index of 5 or more is replaced by -1 and detection from the phone
                    // locale; an index already between 0 and 4 skips detection.
                    if (languageIndex >= 5) {
                        languageIndex = -1;
                    }

                    if (languageIndex == -1) {
                        // Determinar el idioma según lo que ha devuelto el teléfono
                        String locale = SoundManager.getLocale();
                        // Only the first two letters of the locale, in upper case, are compared: a
                        // locale starting with fr gives FR and index 1, and any unknown prefix
                        // leaves the index at -1.
                        String temp = locale.substring(0, 2).toUpperCase();

                        if (temp.compareTo("FR") == 0) {
                            languageIndex = 1;
                        }
                        if (temp.compareTo("IT") == 0) {
                            languageIndex = 2;
                        }
                        if (temp.compareTo("DE") == 0) {
                            languageIndex = 0;
                        }
                        if (temp.compareTo("ES") == 0) {
                            languageIndex = 3;
                        }
                    }

                    // With no match the language menu (screen 5) opens with entry 0 selected; with
                    // a match the text chunk 20 + index is loaded and screen 8 follows.
                    if (languageIndex == -1) {
                        languageIndex = 0;
                        setGameState(5);
                    } else {
                        languageData = SoundManager.getChunk(20 + languageIndex);
                        setGameState(8);
                    }

                    releaseSprite(3);
                    return;
                }

                break;
            }

            case 3: {
                if (firstRun) {
                    // On the first pass the sound stops, the save is written, and the language
                    // bytes are decoded as Windows-1252 and handed to DataLoader with the
                    // one-based index languageIndex + 1; an encoding exception leaves
                    // updateState(), which declares throws Exception.
                    SoundManager.stopCurrent();
                    languageLoaded = true;
                    syncSaveData(true);
                    DataLoader.loadLanguage(new String(languageData, "Windows-1252"), languageIndex + 1);
                }

                DataLoader.drawLoading(graphics);

                int acc = 0;

                // The first pressed key in this chain, tested in order, picks the code passed to
                // DataLoader.hasEntry(); with no key pressed the code is 0.
                if (keyStates[13] < 0) {
                    acc = 25;
                } else if (keyStates[14] < 0) {
                    acc = 26;
                } else if (keyStates[1] < 0) {
                    acc = 21;
                } else if (keyStates[2] < 0) {
                    acc = 32;
                } else if (keyStates[3] < 0) {
                    acc = 23;
                } else if (keyStates[4] < 0) {
                    acc = 24;
                } else if (keyStates[6] < 0) {
                    acc = 1;
                } else if (keyStates[7] < 0) {
                    acc = 2;
                } else if (keyStates[1] < 0) {
                    acc = 3;
                } else if (keyStates[8] < 0) {
                    acc = 4;
                } else if (keyStates[3] < 0) {
                    acc = 5;
                } else if (keyStates[5] < 0) {
                    acc = 6;
                } else if (keyStates[4] < 0) {
                    acc = 7;
                } else if (keyStates[9] < 0) {
                    acc = 8;
                } else if (keyStates[2] < 0) {
                    acc = 9;
                } else if (keyStates[10] < 0) {
                    acc = 10;
                }

                boolean done;
                if (done = DataLoader.hasEntry(acc)) {
                    // When DataLoader reports an entry for the code, the loader screen 6 runs and
                    // then stage 11.
                    setState(6, 11);
                    return;
                }
                break;
            }

            case 4:
                // resumedThisFrame drops the loaded strings and restarts the sequence from state 0.
                if (resumedThisFrame) {
                    SoundManager.resetStrings();
                    state = 0;
                }

                // One step per frame: draw the header, release backgroundImage when previousScreen is
                // 2, reload strings from resource /2, then open screen 5 through the loader with
                // stage 13. The progress bar shows state out of 4 after each step.
                if (state == 0) {
                    drawHeaderScreen();
                    state++;
                } else if (state == 1) {
                    if (previousScreen == 2) {
                        backgroundImage = null;
                    }
                    state++;
                } else if (state == 2) {
                    SoundManager.parseResource("/2");
                    SoundManager.loadStrings(2);
                    SoundManager.closePack();
                    state++;
                } else if (state == 3) {
                    setState(5, 13);
                }
                drawProgressBar(0, 185, state, 4);
                return;

            case 5:
                setClip(0, 0, 176, 208);

                if (backgroundImage != null) {
                    // The overlay image is centred at x 88 and y logoY / 2 over the background;
                    // without a background image the screen is plain black.
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.drawImage(overlayImage, 88, logoY / 2, 3);
                } else {
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);
                }

                menuWidth = 166;

                drawBox(5, 49, menuWidth, 120, true);

                // colorMode 1 draws the title in the highlight style, and resetting it to 0 keeps
                // the list below in the normal style.
                fonts[0].currentPalette = 1;
                drawTextResource(0 + languageIndex, 0, 88, 61, 3);
                fonts[0].currentPalette = 0;

                // Five language names, one every 19 pixels from y 80; the selected one gets its
                // highlight bar first so that its text is drawn on top.
                for (int i = 0; i < 5; i++) {
                    // Resaltar opción de idioma
                    if (i == languageIndex) {
                        drawMenuItem(70, i, 13760209);
                    }
                    // Dibujar nombre del idioma
                    drawTextResource(15 + i, 0, 88, 80 + 19 * i, 3);
                }

                // Both flags are cleared every frame and set again only by the key handling below.
                needRedraw = false;
                selectionMade = false;
                if (firstRun) {
                    savedLanguage = languageIndex;
                }

                // Panel items are chosen by the current language, so they change as the selection
                // moves; the back item 10 + index is hidden when previousScreen is 2.
                drawPanelItem(5 + languageIndex, false);
                if (previousScreen != 2) {
                    drawPanelItem(10 + languageIndex, true);
                }

                // Permitir al jugador seleccionar otro idioma
                if (keyStates[1] < 0) {
                    // Moving up from entry 0 wraps to 4, and moving down from 4 wraps to 0.
                    languageIndex--;
                    if (languageIndex < 0) {
                        languageIndex += 5;
                    }
                    needRedraw = true;
                }
                if (keyStates[2] < 0) {
                    languageIndex++;
                    if (languageIndex >= 5) {
                        languageIndex -= 5;
                    }
                    needRedraw = true;
                }

                // Back with keyStates[14] is offered only when previousScreen is not 2: it restores
                // the saved language, reloads its strings from resource /2 and returns to screen
                // 13.
                if (previousScreen != 2 && keyStates[14] < 0) {
                    // Volver al idioma guardado
                    languageIndex = savedLanguage;
                    textCache = null;
                    SoundManager.resetStrings();
                    SoundManager.parseResource("/2");
                    SoundManager.loadDeltaStrings(0, languageIndex);
                    SoundManager.closePack();
                    selectionMade = true;
                    setGameState(13);
                }

                // Confirmation needs a negative keyStates[5] or keyStates[13]. The chosen chunk 20
                // + index is then loaded; with previousScreen 2 the language is saved and screen 8
                // follows, otherwise the strings are dropped and the loader leads to stage 11.
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    break;
                }

                selectionMade = true;
                textCache = null;
                languageData = SoundManager.getChunk(20 + languageIndex);
                if (previousScreen == 2) {
                    syncSaveData(true);
                    setGameState(8);
                    return;
                }

                SoundManager.resetStrings();
                setState(6, 11);
                return;

            case 6:
                // State 0 resets the loading counters, stops any sound and jumps straight to state
                // 2; state 1 is never used here.
                if (state == 0) {
                    state = 2;
                    introStep = 0;
                    loadCount = 0;
                    SoundManager.stopCurrent();
                    return;
                }

                if (state == 2) {
                    if (needRedraw) {
                        needRedraw = false;
                    }

                    // runLoadStep() is called once per frame until it returns true; the header and
                    // the progress bar (introStep out of 18) are drawn only once fonts[1] exists.
                    loadTotal = 18;

                    if (null != fonts[1]) {
                        drawHeaderScreen();
                        drawProgressBar(0, 185, introStep, loadTotal);
                    }

                    if (loadMenuStep()) {
                        // When loading completes, keys are cleared, sound 0 starts if the next
                        // stage is 11, and restoreState() resumes the stored stage.
                        clearKeyStates();
                        if (returnScreen == 11) {
                            SoundManager.play(0, 1);
                        }

                        restoreState();
                        return;
                    }
                }
                break;

            case 7:
                // Unloading takes two frames: the first draws the header except before stage 35,
                // whose screen draws its own, and the second calls unloadAssets() and resumes the
                // stored stage.
                introStep = 0;

                if (returnScreen != 35) {
                    drawHeaderScreen();
                }

                if (state == 1) {
                    releaseMenu();
                    restoreState();
                    return;
                }

                state++;
                return;

            case 8:
                // A yes or no dialog with text 25 + languageIndex set on the first frame; any
                // answer sets soundEnabled (true for 1), drops the strings and loads stage 11.
                if (resumedThisFrame) {
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);
                    redrawFlag = 1;
                }

                if (firstRun) {
                    graphics.setColor(0x000000);
                    setClip(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    showText(25 + languageIndex, 0, -1);
                }

                drawMessageDialog();
                if (dialogAnswer != 0) {
                    soundEnabled = dialogAnswer == 1;
                    SoundManager.resetStrings();
                    setState(6, 11);
                    return;
                }
                break;

            case 9:
                // The answer to dialog 151 is kept in finished (true for 1), and screen 11 is
                // entered by writing screenId directly.
                if (firstRun) {
                    showText(151, 0, -1);
                }

                drawMessageDialog();

                if (dialogAnswer != 0) {
                    screenId = 11;
                    needRedraw = true;

                    if (dialogAnswer == 1) {
                        finished = true;
                        return;
                    }
                    finished = false;
                    return;
                }
                break;

            case 11:
                // Screens 11 to 28 delegate to pairs of helpers, an update call followed by its
                // draw call.
                renderState(updateMenuSelection());
                return;

            case 13:
                updateOptionsMenu();
                drawOptionsMenu();
                return;

            case 14:
                updateHelpPages();
                drawHelpPage();
                return;

            case 15:
                updateCreditsScreen();
                drawCreditsScreen();
                return;

            case 16:
                runLoadStep(state);
                return;

            case 17:
                updateGameState();
                runStateMachine();
                return;

            case 18:
                runStep(state);
                return;

            case 19:
                updateCupScreen();
                drawCupScreen();
                return;

            case 20:
                handleInput();
                updateShop();
                return;

            case 27:
                // Confirming dialog 152 calls resetState() and saves before returning to screen
                // 13; cancelling returns to screen 13 with no changes.
                if (firstRun) {
                    showText(152, 0, -1);
                }

                drawMessageDialog();

                // 1 = confirmar, -1 = cancelar
                if (dialogAnswer == 1) {
                    resetState();
                    syncSaveData(true);
                    screenId = 13;
                    return;
                }
                if (dialogAnswer == -1) {
                    screenId = 13;
                    return;
                }
                break;

            case 28:
                drawResultScreen();
                renderPhase();
                return;

            case 31:
                // Replays the last normal event; lastArea holds the area plus one, so 1 is
                // subtracted back.
                randomArea = false;
                challengeMode = false;
                eventIndex = (byte) lastEvent;
                raceSetup[1] = (byte) (lastArea - 1);
                raceSetup[2] = (byte) eventIndex;
                setGameState(34);
                return;

            case 32:
                randomArea = true;
                challengeMode = false;
                // Random areas are drawn until one with a non-zero locationUnlocked entry comes up,
                // and the event is always 0.
                areaIndex = -1;
                // Elegir un área desbloqueada al azar
                while (areaIndex == -1 || locationUnlocked[areaIndex] == 0) {
                    areaIndex = (byte) SoundManager.randomRange(0, 5);
                }
                eventIndex = 0;
                raceSetup[1] = (byte) areaIndex;
                raceSetup[2] = (byte) eventIndex;
                setGameState(34);
                return;

            case 33: {
                randomArea = false;
                challengeMode = true;
                // The menu value is the area. With boardState[0] equal to 1 and area 3, tutorial
                // event 0 is used; otherwise cupTable[boardState[0]][5] gives the event.
                int menuSelection = currentCupLocation();

                eventIndex = 0;
                raceSetup[1] = (byte) menuSelection;
                tutorialEvent = false;
                if (boardState[0] == 1 && menuSelection == 3) {
                    raceSetup[2] = 0;
                    tutorialEvent = true;
                } else {
                    raceSetup[2] = (byte) cupTable[boardState[0]][5];
                }
                setGameState(34);
                return;
            }

            case 34: {
                // Random races read area and event from areaIndex and eventIndex, the others from
                // raceSetup; only normal races update the remembered last event.
                int raceArea = randomArea ? areaIndex : raceSetup[1];
                int raceEvent = randomArea ? eventIndex : raceSetup[2];
                SoundManager.stopCurrent();

                if (!randomArea && !challengeMode) {
                    lastArea = raceSetup[1] + 1;
                    lastEvent = raceSetup[2];
                    curRow = raceSetup[1];
                    curCol = raceSetup[2];
                }

                currentArea = raceSetup[1];

                // raceSetup[4] steps through 0 to 6 and wraps, so 6 becomes 0.
                raceSetup[4] = (byte) ((raceSetup[4] + 1) % 7);
                // The tutorial forces mode 2 with targets 4, 3 and 2, while its difficulty still
                // comes from the table.
                if (tutorialEvent) {
                    tutorialEvent = false;
                    mode = 2;
                    goldTarget = 4;
                    silverTarget = 3;
                    bronzeTarget = 2;
                } else {
                    mode = eventTables[raceArea][raceEvent][0];
                    goldTarget = eventTables[raceArea][raceEvent][5];
                    silverTarget = eventTables[raceArea][raceEvent][6];
                    bronzeTarget = eventTables[raceArea][raceEvent][7];
                }

                difficulty = eventTables[raceArea][raceEvent][4];
                // startPos is 0 except in mode 1, where it takes the silver target.
                startPos = 0;

                // Obtener la misión
                int hintChunk = SoundManager.randomRange(105, 114);
                if (mode == 0) {
                    hintChunk = SoundManager.randomRange(105, 114);
                } else if (mode == 1) {
                    startPos = silverTarget;
                }

                wrapText(SoundManager.getChunk(hintChunk), 0, 132);

                // Mission screen texts: the area name from locationTable, header chunk 128, and
                // description chunk 237 + mode, passed through wrapText() with 156.
                areaName = SoundManager.getChunk(locationTable[raceSetup[1]][1]);
                headerText = SoundManager.getChunk(128);
                missionDescription = SoundManager.getChunk(237 + eventTables[raceSetup[1]][raceSetup[2]][0]);
                missionDescription = wrapText(missionDescription, 0, 156);

                // Seleccionar fondo aleatorio
                loadLevelData(SoundManager.randomRange(0, 4));

                // The loading counter is reset, and the mission loading screen 35 runs after the
                // unloading screen 7.
                loadCount = 0;
                setState(7, 35);
                return;
            }

            case 35: {
                if (needRedraw) {
                    needRedraw = false;
                }

                // Mission loading has 31 steps. State 0 opens resource /4, records when the
                // mission text first appeared and draws page 0.
                loadTotal = 31;

                if (state == 0) {
                    SoundManager.parseResource("/4");

                    // Mostrar mensaje de inicio
                    missionShownAt = System.currentTimeMillis();
                    drawMenuScreen(0);

                    loadCount = 0;
                    introStep = 0;

                    state++;
                    return;
                }

                // Page 0 stays for the first 4 s and page 1 follows.
                if ((System.currentTimeMillis() - missionShownAt) > 4000L) {
                    drawMenuScreen(1);
                } else {
                    drawMenuScreen(0);
                }

                drawProgressBar(0, 185, introStep, loadTotal);

                boolean showMission = (System.currentTimeMillis() - missionShownAt) >= 8000L;

                // loadRaceStep() is evaluated first, so loading advances every frame even before 8
                // s have passed; the countdown 47 starts only when both loading is done and 8 s
                // are over.
                if (loadRaceStep() && showMission) {
                    setGameState(47);
                    return;
                }
                break;
            }

            case 36:
                // Exit handling takes two frames: a header frame, then releaseRace() and a
                // choice of the next screen by outcome.
                drawHeaderScreen();

                if (state == 1) {
                    releaseRace();

                    // After a finished mission, random races go to stage 11, challenge races to 18
                    // and 19 with resultPending set, passed missions to 16 and 28, and failed
                    // ones to 16 and 17; leaving mid-mission goes to stage 11.
                    if (missionOver) {
                        if (randomArea) {
                            setState(6, 11);
                            return;
                        }
                        if (challengeMode) {
                            setState(18, 19);
                            resultPending = true;
                            return;
                        }
                        if (missionPassed) {
                            setState(16, 28);
                            return;
                        }
                        setState(16, 17);
                        return;
                    }
                    setState(6, 11);
                    return;
                }

                state++;
                return;

            case 37:
                if (resumedThisFrame) {
                    setGameState(38);
                    clearKeyStates();
                    return;
                }

                // Resuming from pause: if the end phase had started (resultTimer above 0) the pass
                // or fail sound restarts; otherwise the race music restarts, except when resuming
                // the countdown before its sound has played.
                if (resultTimer > 0L) {
                    SoundManager.play(missionPassed ? 6 : 7, 1);
                } else if (47 != interruptedScreen || introSoundDone) {
                    SoundManager.play(trackPackIndex, 0);
                }

                setGameState(interruptedScreen);
                clearKeyStates();
                return;

            case 38: {
                if (needRedraw) {
                    // On a full repaint the cursor returns to the first entry when screenChanged,
                    // firstRun or resumedThisFrame is set.
                    if (screenChanged || firstRun || resumedThisFrame) {
                        menuCursor[0] = 0;
                    }
                    menuDirty[0] = true;
                }

                if (menuDirty[0]) {
                    drawScene();
                    drawRacePanel();
                    setClip(0, 0, 176, 208);
                    // The box has six rows, or five in challenge mode for the hidden entry;
                    // drawMenuBox() gives the top y, and rows start 9 below it and lie 18 apart.
                    int bkHeight = 6 - (challengeMode ? 1 : 0);

                    bkHeight = drawMenuBox(bkHeight, menuTint, 26, 28);
                    bkHeight += 9;

                    for (int i = 0; i < 6; i++) {
                        // Dibujar marco de opción seleccionada
                        if (i == menuCursor[0]) {
                            drawMenuItem(bkHeight - 9, i, 13760209);
                        }

                        // In challenge mode the entry with text 4 is not drawn and later rows move
                        // up 18: with it at i = 1, row 2 is drawn at bkHeight - 18 + 36, where row
                        // 1 would have been.
                        if (challengeMode && pauseMenuTextIds[i] == 4) {
                            // Esta opción no se muestra en el modo desafío
                            fonts[0].currentPalette = 2;
                            bkHeight -= 18;
                        } else {
                            fonts[0].currentPalette = 0;
                            drawTextResource(pauseMenuTextIds[i], 0, 88, bkHeight + 18 * i, 3);
                        }
                    }

                    needRedraw = false;
                    menuDirty[0] = false;
                }

                // adjustOption() moves the cursor and returns true on confirmation; if the cursor
                // lands on the hidden entry it is pushed one more step in the direction of travel,
                // read from a keyStates value of 1.
                boolean allowed = adjustOption(0, pauseMenuTextIds.length, 1, 2, true);
                // Saltar la opción oculta
                if (challengeMode && pauseMenuTextIds[menuCursor[0]] == 4) {
                    if (keyStates[1] == 1) {
                        menuCursor[0]--;
                    } else if (keyStates[2] == 1) {
                        menuCursor[0]++;
                    }
                }

                if (allowed) {
                    // Entry 0 resumes through 37, 2 opens options 40 and 3 the list 42. Entries 1,
                    // 4 and 5 set a confirmation text and open dialog 39, which acts on the same
                    // cursor value; entry 1 does nothing in challenge mode.
                    switch (menuCursor[0]) {
                        case 0:
                            setGameState(37);
                            break;
                        case 1:
                            if (!challengeMode) {
                                showText(19, 0, -1);
                                setGameState(39);
                            }
                            break;
                        case 2:
                            setGameState(40);
                            break;
                        case 3:
                            setGameState(42);
                            break;
                        case 4:
                            showText(18, 0, -1);
                            setGameState(39);
                            break;
                        case 5:
                            showText(20, 0, -1);
                            setGameState(39);
                            break;
                        default:
                            break;
                    }
                }

                if (keyStates[14] < 0) {
                    setGameState(37);
                    return;
                }
                break;
            }

            case 39:
                setClip(0, 0, 176, 208);
                drawScene();
                drawRacePanel();
                drawMessageDialog();

                // Both end flags are cleared first, so exit handling 36 treats leaving as a
                // mid-mission quit. Confirm restarts the level and countdown for entry 1, leaves
                // the mission for 4, and quits the application through screen 0 for 5; cancel
                // returns to the pause menu.
                if (dialogAnswer == 1) {
                    missionPassed = false;
                    missionOver = false;

                    switch (menuCursor[0]) {
                        case 1:
                            initLevel();
                            setGameState(47);
                            break;
                        case 4:
                            setGameState(36);
                            return;
                        case 5:
                            setGameState(0);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                if (dialogAnswer == -1) {
                    setGameState(38);
                    return;
                }
                break;

            case 40:
                if (needRedraw) {
                    if (screenChanged || firstRun) {
                        menuCursor[0] = 0;
                    }
                    menuDirty[0] = true;
                    needRedraw = false;
                }
                if (menuDirty[0]) {
                    drawScene();
                    drawRacePanel();
                    setClip(0, 0, 176, 208);
                    int bkHeight = 3;

                    bkHeight = drawMenuBox(bkHeight, menuTint, 26, 28);
                    bkHeight += 9;
                    fonts[0].currentPalette = 1;
                    drawTextResource(3, 0, 88, bkHeight, 3);
                    fonts[0].currentPalette = 0;
                    bkHeight += 18;
                    // Dibujar el menú de opciones
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursor[0]) {
                            drawMenuItem(bkHeight - 9, i, 13760209);
                        }

                        int valueText = -1;
                        if (i == 0) {
                            // Sound shows text 17 when enabled and 13 otherwise, the speed unit shows
                            // 52 or 53, and concatBytes() joins each value to its label.
                            valueText = soundEnabled ? 17 : 13;
                        }
                        if (i == 1) {
                            valueText = speedInKmh ? 52 : 53;
                        }

                        drawTextBytes(concatBytes(SoundManager.getChunk(optionTextIds[i]), SoundManager.getChunk(valueText)), 0, 88, bkHeight + 18 * i, 3);
                    }
                    needRedraw = false;
                    menuDirty[0] = false;
                }
                // Without a confirm key, back saves the settings and returns to the pause menu,
                // and other input only moves the cursor; a confirm key toggles the selected option
                // and marks the menu for a repaint.
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    if (keyStates[14] < 0) {
                        syncSaveData(true);
                        setGameState(38);
                        return;
                    }
                    adjustOption(0, optionTextIds.length, 1, 2, true);
                    return;
                }
                handleAction(menuCursor[0]);
                menuDirty[0] = true;
                return;

            case 41:
                // Retry dialog after a failure: sound stops, confirm restarts the level into the
                // countdown, and cancel leaves through exit handling 36.
                SoundManager.stopCurrent();

                setClip(0, 0, 176, 208);

                if (needRedraw) {
                    drawScene();
                    drawRacePanel();
                }

                drawMessageDialog();

                if (dialogAnswer == 1) {
                    initLevel();
                    setGameState(47);
                    return;
                }
                if (dialogAnswer == -1) {
                    setGameState(36);
                    return;
                }
                break;

            case 42:
                if (needRedraw) {
                    needRedraw = false;
                }

                drawScene();
                drawRacePanel();
                updateHelpPages();

                // The list is drawn shifted up by scrollY through setViewOffset(), and the
                // offset is reset afterwards so later drawing is not shifted.
                if (scrollY != 0) {
                    setViewOffset(0, -scrollY);
                }

                drawHelpPage();

                setViewOffset(0, 0);
                return;

            case 43:
                setClip(0, 0, 176, 208);

                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);

                graphics.setColor(255);

                // Debug race setup in plain system text: the selected row is drawn green and the
                // others red.
                graphics.setColor(debugRow != 0 ? 0xFF0000 : 0x00FF00);
                graphics.drawString("AREA", 88, 20, 17);
                graphics.drawString("" + areaIndex, 88, 35, 17);

                graphics.setColor(debugRow != 1 ? 0xFF0000 : 0x00FF00);
                graphics.drawString("EVENT", 88, 50, 17);
                graphics.drawString("" + eventIndex, 88, 65, 17);

                graphics.setColor(debugRow != 2 ? 0xFF0000 : 0x00FF00);
                graphics.drawString("SUPER JUMP HEIGHT FACTOR", 88, 80, 17);
                graphics.drawString("" + jumpFactor, 88, 95, 17);

                graphics.setColor(debugRow != 3 ? 0xFF0000 : 0x00FF00);
                graphics.drawString("VEHICLE", 88, 110, 17);
                graphics.drawString("" + raceSetup[0], 88, 125, 17);

                graphics.setColor(debugRow != 4 ? 0xFF0000 : 0x00FF00);
                graphics.drawString("USE ENEMIES?", 88, 140, 17);
                graphics.drawString(noEnemies ? "no" : "yes", 88, 155, 17);

                graphics.setColor(255);
                graphics.drawString("(PRESS 5 TO START)", 88, 200, 17);

                // keyStates[2] and keyStates[1] move the row within 0 to 4. keyStates[4] and
                // keyStates[3] raise or lower its value within its range: area 0 to 6, event 0 to
                // 3, jump factor 0 to 6, vehicle 0 to 1, while the enemies row toggles either way.
                if (keyStates[2] < 0) {
                    debugRow++;
                }
                if (keyStates[1] < 0) {
                    debugRow--;
                }
                if (debugRow > 4) {
                    debugRow = 4;
                }
                if (debugRow < 0) {
                    debugRow = 0;
                }

                if (keyStates[4] < 0) {
                    switch (debugRow) {
                        case 0:
                            areaIndex++;
                            if (areaIndex > 4) {
                                areaIndex = 4;
                            }
                            break;
                        case 1:
                            eventIndex++;
                            if (eventIndex > 3) {
                                eventIndex = 3;
                            }
                            break;
                        case 2:
                            jumpFactor++;
                            if (jumpFactor > 6) {
                                jumpFactor = 6;
                            }
                            break;
                        case 3:
                            raceSetup[0]++;
                            if (raceSetup[0] > 1) {
                                raceSetup[0] = 1;
                            }
                            break;
                        case 4:
                            noEnemies = !noEnemies;
                            break;
                        default:
                            break;
                    }
                }
                if (keyStates[3] < 0) {
                    switch (debugRow) {
                        case 0:
                            areaIndex--;
                            if (areaIndex < 0) {
                                areaIndex = 0;
                            }
                            break;
                        case 1:
                            eventIndex--;
                            if (eventIndex < 0) {
                                eventIndex = 0;
                            }
                            break;
                        case 2:
                            jumpFactor--;
                            if (jumpFactor < 0) {
                                jumpFactor = 0;
                            }
                            break;
                        case 3:
                            raceSetup[0]--;
                            if (raceSetup[0] < 0) {
                                raceSetup[0] = 0;
                            }
                            break;
                        case 4:
                            noEnemies = !noEnemies;
                            break;
                        default:
                            break;
                    }
                }

                // A positive keyStates[5] starts a race with randomArea set, so case 34 uses
                // areaIndex and eventIndex exactly as chosen here.
                if (keyStates[5] > 0) {
                    randomArea = true;
                    raceSetup[1] = (byte) areaIndex;
                    raceSetup[2] = (byte) eventIndex;
                    setGameState(34);
                    return;
                }
                break;

            case 44: {
                if (anyKeyReleased()) {
                    // idleTime uses the unslowed step and returns to 0 whenever isFlagSet() is
                    // true.
                    idleTime = 0L;
                } else {
                    idleTime += frameDelta;
                }

                // The mission ends when the player passes finishLine. Mode 4 also needs no active
                // tricks, and mode 2 also ends once knockdownCount reaches rivalCount while
                // collectTimer is negative.
                missionOver = player.lap > lapCount;
                if (mode == 4) {
                    missionOver = missionOver && scoringState == 0;
                } else if (mode == 2) {
                    missionOver = missionOver || knockdownCount >= totalGhosts && collectTimer < 0;
                }

                if (forceFinish) {
                    missionOver = true;
                }

                // Cámara lenta temporal
                if (slowMotionTimer > 0) {
                    // Slow motion counts down by the real step and divides this frame's step by 3,
                    // so 204 becomes 68; it stops early once the mission is over and forces a full
                    // repaint.
                    slowMotionTimer -= frameDelta;
                    if (slowMotionTimer > 0 && !missionOver) {
                        frameDelta /= 3;
                        slowMotion = true;
                    } else {
                        slowMotionTimer = 0;
                        needRedraw = true;
                        slowMotion = false;
                    }
                } else {
                    slowMotion = false;
                }
                // player.slowed divides the step again on its own, so with both active the step is
                // divided by 9.
                if (player.slowed) {
                    frameDelta /= 3;
                    slowMotion = true;
                }

                if (!missionOver) {
                    // The race clocks stop once the mission is over; the shift turns the
                    // fixed-point step back into milliseconds, 204 * 1000 >> 12 = 49.
                    raceTime += frameDelta * 1000 >> 12;
                    lapTime += frameDelta * 1000 >> 12;
                }

                if (shake > 0) {
                    // Shake falls by 200 units per second of scaled time and stops at zero; a 204
                    // step removes 200 * 204 >> 12 = 9.
                    shake -= 200 * frameDelta >> 12;
                    if (shake < 0) {
                        shake = 0;
                    }
                }

                // The scene and timers get the step after any slow-motion division.
                updateScene(frameDelta);
                updateJumpScoring(frameDelta);

                if (restartPending) {
                    restartPending = false;
                }

                randomizeSpeedLines();
                drawScene();

                if (showGo) {
                    // introTimer uses the unslowed frame time, so in slow motion this display
                    // keeps its real duration: HUD frame 11 shows below 4914 (about 1.2 s), and
                    // after 14742 (about 3.6 s) the race music starts unless it is already the
                    // current sound.
                    introTimer += (frameMillis << 12) / 1000;
                    clipToPlayArea();

                    if (introTimer < 4914) {
                        Racer.extraSprite.drawFrame(graphics, 11, 88, 104, 0);
                    }
                    if (introTimer > 14742) {
                        showGo = false;

                        // Inicia la música de fondo
                        if (SoundManager.getCurrentIndex() != trackPackIndex) {
                            SoundManager.stopCurrent();
                            SoundManager.play(trackPackIndex, 0);
                        }
                    }
                }

                drawRacePanel();
                drawTrickPanel();

                // Transición suave de la cámara hacia los valores del modo actual
                if (cameraBlend > 0) {
                    // cameraBlend shrinks by the step and each value becomes target + (current -
                    // target) * cameraBlend / 6144: target 280, current 480 and cameraBlend 3072
                    // give 380, and at 0 the value equals the target.
                    cameraBlend -= frameDelta;
                    if (cameraBlend < 0) {
                        cameraBlend = 0;
                    }

                    int targetHeight = cameraHeights[player.throttleMode];
                    cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraBlend / 6144;
                    int targetDepth = cameraDepths[player.throttleMode];
                    cameraDepth = targetDepth + (cameraDepth - targetDepth) * cameraBlend / 6144;
                    int targetHorizon = horizons[player.throttleMode];
                    horizon = targetHorizon + (horizon - targetHorizon) * cameraBlend / 6144;
                }

                if (missionOver) {
                    // On the first end frame, with resultTimer still 0, openMeter() runs and the
                    // sound stops, except for a mode 1 win by an unscripted player, which
                    // continues into the chase.
                    if (resultTimer == 0L) {
                        if (mode != 1 || finishPosition != 0 || player.inCrash) {
                            SoundManager.stopCurrent();
                        }
                        openMeter();
                    }

                    // missionPassed is recomputed every end frame: mode 1 needs first place, mode
                    // 0 a top-three rank, modes 2 and 5 the bronze target, mode 3 a time no worse
                    // than rivalResults[2], and mode 4 a trick score of at least rivalResults[2].
                    missionPassed = false;

                    if (mode == 1) {
                        missionPassed = finishPosition == 0;
                        // An unscripted mode 1 win goes straight to the chase screen 50 with
                        // Racer.chaseArmed cleared, skipping the medal and results code below.
                        if (missionPassed && !player.inCrash) {
                            Racer.caughtUp = false;
                            setGameState(50);
                            return;
                        }
                    } else if (mode == 2) {
                        missionPassed = knockdownCount >= bronzeTarget;
                    } else if (mode == 0) {
                        missionPassed = finishPosition <= 2;
                    } else if (mode == 5) {
                        missionPassed = points >= bronzeTarget;
                    } else if (mode == 3) {
                        missionPassed = bestLapTime <= rivalResults[2];
                    } else if (mode == 4) {
                        missionPassed = bonusPoints >= rivalResults[2];
                    }

                    clipToPlayArea();
                    if (missionPassed) {
                        // frameIndex starts as the rank, so modes 0 and 1 use their place
                        // directly; the other modes map their thresholds to 0 for gold, 1 for
                        // silver and 2 for bronze.
                        int frameIndex = finishPosition;

                        // Seleccionar la medalla a mostrar
                        if (mode == 2) {
                            if (knockdownCount >= goldTarget) {
                                frameIndex = 0;
                            } else if (knockdownCount >= silverTarget) {
                                frameIndex = 1;
                            } else if (knockdownCount >= bronzeTarget) {
                                frameIndex = 2;
                            }
                        } else if (mode == 5) {
                            if (points >= goldTarget) {
                                frameIndex = 0;
                            } else if (points >= silverTarget) {
                                frameIndex = 1;
                            } else if (points >= bronzeTarget) {
                                frameIndex = 2;
                            }
                        } else if (mode == 3) {
                            if (bestLapTime <= rivalResults[0]) {
                                frameIndex = 0;
                            } else if (bestLapTime <= rivalResults[1]) {
                                frameIndex = 1;
                            } else if (bestLapTime <= rivalResults[2]) {
                                frameIndex = 2;
                            }
                        } else if (mode == 4) {
                            if (bonusPoints >= rivalResults[0]) {
                                frameIndex = 0;
                            } else if (bonusPoints >= rivalResults[1]) {
                                frameIndex = 1;
                            } else if (bonusPoints >= rivalResults[2]) {
                                frameIndex = 2;
                            }
                        }

                        // Medal frames run in reverse: gold (0) draws frame 10, silver 9 and
                        // bronze 8.
                        Racer.extraSprite.drawAnimFrame(graphics, 8 + (2 - frameIndex), 0, 88, 113, 0);
                    }

                    fonts[0].currentPalette = 1;
                    // Frame 14 of sprite 18 is drawn for a pass and frame 13 for a failure.
                    sprites[18].drawFrame(graphics, missionPassed ? 14 : 13, 88, 123, 0);

                    // The lap list, the end sound and leaving this screen all wait until the
                    // player has stopped.
                    if (player.speed == 0) {
                        if (mode == 3) {
                            // Listado de tiempos por vuelta
                            int lineY = 117;
                            for (int i = 0; i < timers.length; i++) {
                                // Each row first moves down by the font's sizes[1] + sizes[2], so
                                // the first row lands below y 117.
                                lineY += fonts[0].metrics[1] + fonts[0].metrics[2];
                                drawText(SoundManager.getStringAt(58), 0, 68, lineY, 10);
                                drawText("" + (i + 1), 0, 88, lineY, 10);
                                drawText(formatMillis(timers[i]), 0, 138, lineY, 10);
                            }
                        }

                        // The pass or fail sound starts only on the first stopped frame, while
                        // resultTimer is still 0.
                        if (resultTimer == 0L) {
                            SoundManager.play(missionPassed ? 6 : 7, 1);
                        }
                        // && binds first: the screen is left once no sound is playing and more
                        // than 16384 (4 s) have passed, or after 24576 (6 s) in any case.
                        if (SoundManager.getCurrentIndex() < 0 && resultTimer > 16384L || resultTimer > 24576L) {
                            SoundManager.stopCurrent();

                            if (missionPassed) {
                                int newRank = 0;
                                // Modes 0 and 1 keep their race rank; the other modes turn their
                                // score into a rank, and some add reward points to stats[0].
                                if (mode != 0 && mode != 1) {
                                    if (mode == 2) {
                                        // Recompensa
                                        newRank = 3;
                                        // Mode 2 pays 10000, 5000 or 2500 to stats[0] for gold,
                                        // silver or bronze.
                                        if (knockdownCount >= goldTarget) {
                                            stats[0] += 10000;
                                            newRank = 0;
                                        } else if (knockdownCount >= silverTarget) {
                                            stats[0] += 5000;
                                            newRank = 1;
                                        } else if (knockdownCount >= bronzeTarget) {
                                            stats[0] += 2500;
                                            newRank = 2;
                                        }
                                    } else if (mode == 5) {
                                        newRank = 3;
                                        if (points >= goldTarget) {
                                            newRank = 0;
                                        } else if (points >= silverTarget) {
                                            newRank = 1;
                                        } else if (points >= bronzeTarget) {
                                            newRank = 2;
                                        }
                                    } else if (mode == 3) {
                                        int pos;
                                        // Counts the rival times faster than the player: with
                                        // rivalResults {60000, 70000, 80000} and bestLapTime 65000
                                        // it stops at pos 1. Every passed time trial adds 10000 to
                                        // stats[0].
                                        for (pos = 0; pos < rivalResults.length && bestLapTime > rivalResults[pos]; pos++) {
                                        }
                                        newRank = pos;
                                        stats[0] += 10000;
                                    } else if (mode == 4) {
                                        int pos;
                                        // Here the count is of rival scores above the player's, so
                                        // a higher trickScore gives a lower pos.
                                        for (pos = 0; pos < rivalResults.length && bonusPoints < rivalResults[pos]; pos++) {
                                        }
                                        newRank = pos;
                                    }
                                } else {
                                    newRank = finishPosition;
                                }

                                finishPosition = newRank;
                                stats[16] = points;
                                // totalScore is capped at eight digits.
                                if (totalScore > 99999999) {
                                    totalScore = 99999999;
                                }

                                // Actualizar puntuación máxima
                                int slot;
                                // Random races always use event slot 0 of areaIndex; for the
                                // others the slot is area * 4 + event.
                                if (randomArea) {
                                    slot = areaIndex * 4 + 0;
                                } else {
                                    slot = raceSetup[1] * 4 + raceSetup[2];
                                }
                                if (bestTimes[slot] < points) {
                                    bestTimes[slot] = points;
                                }

                                // resultTimer is zeroed before leaving, so the next screen that
                                // uses it starts from zero.
                                resultTimer = 0L;

                                if (mode == 0) {
                                    scheduleTimes();
                                }
                                if (mode == 2) {
                                    countUnfinished();
                                }

                                // A passed mode 1 mission gets here only when player.inCrash was
                                // set, and it goes straight to exit handling 36; other modes show
                                // the results table 49.
                                if (mode == 1) {
                                    setGameState(36);
                                    return;
                                }
                                setGameState(49);
                                return;
                            }

                            resultTimer = 0L;

                            if (mode == 0) {
                                scheduleTimes();
                            }
                            if (mode == 2) {
                                countUnfinished();
                            }

                            // On failure mode 4 still ranks the trick score among the rivals. Mode
                            // 2 grades 0 to 2 from the targets and, in challenge mode only, gives
                            // 3 for two items, 5 for one and 7 for none.
                            if (mode == 4) {
                                int pos;
                                for (pos = 0; pos < rivalResults.length && bonusPoints < rivalResults[pos]; pos++) {
                                }
                                finishPosition = pos;
                            } else if (mode == 2) {
                                int newRank = 7;
                                if (knockdownCount >= goldTarget) {
                                    newRank = 0;
                                } else if (knockdownCount >= silverTarget) {
                                    newRank = 1;
                                } else if (knockdownCount >= bronzeTarget) {
                                    newRank = 2;
                                } else if (challengeMode && knockdownCount >= 2) {
                                    newRank = 3;
                                } else if (challengeMode && knockdownCount >= 1) {
                                    newRank = 5;
                                } else if (challengeMode) {
                                    newRank = 7;
                                }
                                finishPosition = newRank;
                            }

                            // A failed mode 1 mission opens the retry dialog 41 with text 44
                            // instead of the results table.
                            if (mode == 1) {
                                showText(44, 0, 1);
                                setGameState(41);
                                return;
                            }
                            setGameState(49);
                            return;
                        }
                        // resultTimer counts only while the player is stopped after the end.
                        resultTimer += frameDelta;
                    }
                }
                needRedraw = false;
                return;
            }

            case 45:
                // Respawn wait: the frozen scene is drawn while respawnDelay counts down. At zero
                // keyStates[5] is cleared, respawnTimer gets 819 (about 0.2 s), and the black
                // screen 48 runs before the race screen 44 resumes.
                stopShake();
                drawScene();
                drawRacePanel();

                respawnDelay -= frameDelta;
                if (respawnDelay <= 0) {
                    keyStates[5] = 0;
                    respawning = false;
                    respawnTimer = 819;
                    setState(48, 44);
                    points -= 0;
                    stats[14] -= 0;
                    stats[15]++;
                    return;
                }
                break;

            case 46:
                // Screen 46 only forwards to the race screen 44.
                setGameState(44);
                return;

            case 47: {
                // In mode 3 the player is held in speed mode 1 at 227555 with no side motion or
                // roll while the scene updates; in other modes only the player animation advances.
                if (mode == 3) {
                    player.throttleMode = 1;
                    player.targetSpeed = 227555;
                    player.speed = player.targetSpeed;
                    updateScene(frameDelta);
                    player.verticalSpeed = 0;
                    player.altitude = 0;
                } else {
                    advanceAnimation();
                    player.stepAnimation(30, true);
                }

                // introTimer advances only from phase 3 on, after three one-frame setup phases.
                if (introPhase >= 3) {
                    introTimer += frameDelta;
                }

                // Cuadro de la cuenta atrás a mostrar (-1 = ninguno)
                int frame = -1;
                switch (introPhase) {
                    case 0:
                        // Phases 0 to 2 last one frame each: eventFlags[8] is set, the countdown
                        // sound flags are reset, and introTimer is zeroed.
                        introPhase++;
                        clipWidth[8] = 1;
                        break;

                    case 1:
                        introSoundStarted = false;
                        introPhase++;
                        introSoundDone = false;
                        break;

                    case 2:
                        introPhase++;
                        introTimer = 0;
                        break;

                    case 3: {
                        cameraHeight = 280;

                        // Valor normalizado, de 0 a 2^12
                        int num;
                        // num rises from 0 to 4096 over 6144 (1.5 s). The remaining part is
                        // squared, so the height falls from 1080 to 280, fastest at the start: at
                        // introTimer 3072, num is 2048, ease 1024 and the height 280 + 200 = 480.
                        if ((num = (introTimer << 12) / 6144) > 4096) {
                            num = 4096;
                        }
                        int den = 4096 - num;
                        int ease = den * den >> 12;
                        cameraHeight += 800 * ease >> 12;

                        cameraX = 0;

                        if (cameraHeight < 280) {
                            cameraHeight = 280;
                        }

                        if (mode != 3) {
                            player.throttleMode = 0;
                        }

                        // cameraX was just zeroed, so offset is 0, skyScroll 0 and skyOffset 132;
                        // in general the scaled offset is wrapped to 11 bits and mapped onto 176
                        // pixels.
                        int offset = -cameraX;
                        skyScroll = 176 * ((offset << 7) / trackWidth & 0x7ff) >> 11;
                        skyOffset = 132 + (176 * ((offset << 7) / trackWidth & 0x7ff) >> 11);

                        // Inclinación según el desvío respecto a la cámara
                        int steer = steerOffset - cameraX;
                        // leanLevel becomes the signed number of the last steerLevels threshold
                        // that steer exceeds, checking every entry; below the first threshold it
                        // stays 0.
                        player.steer = 0;
                        for (int i = 0; i < PlaybackTables.steerLevels.length; i++) {
                            if (steer > 0 && steer > PlaybackTables.steerLevels[i] || steer < 0 && steer < -PlaybackTables.steerLevels[i]) {
                                player.steer = (steer >= 0 ? 1 : -1) * (i + 1);
                            }
                        }
                        if (steer > 0 && steer > PlaybackTables.steerLevels[PlaybackTables.steerLevels.length - 1]
                                || steer < 0 && steer < -PlaybackTables.steerLevels[PlaybackTables.steerLevels.length - 1]) {
                            player.steer = (steer >= 0 ? 1 : -1) * PlaybackTables.steerLevels.length;
                        }

                        // After 6144 (1.5 s) the camera move ends and the timer restarts for the
                        // next phase.
                        if (introTimer > 6144) {
                            introTimer = 0;
                            introPhase++;
                        }
                        break;
                    }

                    case 4:
                        // Phases 4 to 7 last 2457 each (about 0.6 s): phase 4 shows nothing and 5
                        // to 7 show HUD frames 8, 9 and 10. On the frame a phase ends, the next
                        // phase's frame is already drawn.
                        cameraHeight = 280;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introPhase++;
                        }
                        break;

                    case 5:
                        cameraHeight = 280;
                        frame = 8;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introPhase++;
                            frame = 9;
                        }
                        break;

                    case 6:
                        cameraHeight = 280;
                        frame = 9;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introPhase++;
                            frame = 10;
                        }
                        break;

                    case 7:
                        frame = 10;
                        if (introTimer > 2457) {
                            introTimer = 0;
                            introPhase++;
                            frame = -1;
                        }
                        break;

                    case 8:
                        frame = -1;
                        // Phase 8 runs once: outside mode 3 the player starts from rest, the
                        // camera is released and the race screen 44 takes over.
                        if (mode != 3) {
                            player.speed = 0;
                        }

                        cameraLocked = false;

                        // Salida con impulso si se pulsa a tiempo
                        if (keyStates[1] > 0 && keyStates[1] < 6) {
                            // A keyStates[1] value from 1 to 5 at this moment gives full speed
                            // 227555 at once, a 12288 (3 s) boost timer and a screen shake.
                            player.speed = 227555;
                            player.boostTimer = 12288;
                            startShake(2457, 0, 2, 3);
                        }

                        showGo = true;
                        introTimer = 0;
                        // boostCooldown starts at 10240, 2.5 s on the fixed-point scale.
                        boostCooldown = 10240;

                        setGameState(44);
                        break;

                    default:
                        break;
                }

                drawScene();
                clipToPlayArea();

                if (frame != -1) {
                    Racer.extraSprite.drawFrame(graphics, frame, 88, 104, 0);
                    // Sound 9 starts once, and only when no sound is playing; the 200 ms sleep
                    // holds this thread just after starting it.
                    if (SoundManager.getCurrentIndex() < 0 && !introSoundStarted) {
                        SoundManager.play(9, 1);

                        try {
                            Thread.sleep(200L);
                        } catch (Exception ignored) {
                        }

                        introSoundDone = true;
                        introSoundStarted = true;
                    }
                }

                // Mode 3 adds text 57 at y 134 over the countdown.
                if (mode == 3) {
                    fonts[0].currentPalette = 0;
                    drawTextResource(57, 0, 88, 134, 3);
                }

                drawRacePanel();
                return;
            }

            case 48:
                graphics.setColor(0);
                setClip(0, 0, 176, 208);
                graphics.fillRect(0, 0, 176, 208);

                // While the timer runs the screen is black, and all player and camera motion is
                // reset every frame, so none of it carries into the respawn.
                respawnTimer -= frameDelta;

                Racer.crashTimer = 0;

                player.resetMotion();

                steerOffset = 0;
                steerVelocity = 0;
                driftX = 0;
                shake = 0;
                turnRate = 0;
                curveAccum = 0;
                curveRate = 0;
                lateralSpeed = 0;

                if (respawnTimer < 0) {
                    // The player is spawned again at its current track position, segment and lane
                    // offset.
                    player.spawn(player.lap, player.trackSeg, player.segOffset, 0);

                    // Buscar un obstáculo cerca del punto de reaparición
                    boolean xObstacle = false;
                    int xObstVal = 0;

                    // Looks from one segment behind to seven ahead for the object value 0xAA. The
                    // player.segment != 0 test keeps the index non-negative at i = -1, and %
                    // trackLength wraps past the track's end.
                    for (int i = -1; i < 8; i++) {
                        if (player.trackSeg != 0 && trackCurves[(player.trackSeg + i) % trackSegmentCount] == 0xAA) {
                            xObstacle = true;
                            xObstVal = i;
                            break;
                        }
                    }

                    // When such an object is found and the segment's 0x1c0 bits are none of 128,
                    // 320, 384 or 448, the player moves back by (8 - i) * 1024: an object at i = 2
                    // gives moveAlong(-6144).
                    if (xObstacle && (segmentFlags[player.trackSeg] & 0x1c0) != 320 && (segmentFlags[player.trackSeg] & 0x1c0) != 448
                            && (segmentFlags[player.trackSeg] & 0x1c0) != 384 && (segmentFlags[player.trackSeg] & 0x1c0) != 128) {
                        player.moveAlong(-(8 - xObstVal) * 1024);
                    }

                    // The player then steps forward 1024 at a time until its segment's 0x1c0 bits
                    // match none of those four values.
                    while ((segmentFlags[player.trackSeg] & 0x1c0) == 320 || (segmentFlags[player.trackSeg] & 0x1c0) == 384
                            || (segmentFlags[player.trackSeg] & 0x1c0) == 448 || (segmentFlags[player.trackSeg] & 0x1c0) == 128) {
                        player.moveAlong(1024);
                    }

                    // The camera lane follows the player's new xOffset, and action, crash and
                    // target state are cleared before the saved stage resumes.
                    cameraLane = player.posX;

                    player.inAction = false;
                    player.inCrash = false;
                    player.actionTimeout = 0;

                    Racer.crashed = false;
                    Racer.targetIndex = -1;

                    player.syncPrevious();
                    clearKeyStates();

                    dragX = 0;
                    dragY = 0;

                    restoreState();
                    return;
                }
                break;

            case 49: {
                // Curtain phase: the race keeps updating behind two black bars that grow 2 pixels
                // per frame from top and bottom. At resultRow 52 each bar is 104 pixels, together
                // the full 208, and the table phase starts with a full repaint.
                if (curtainClosing) {
                    updateScene(frameDelta);
                    drawScene();
                    drawRacePanel();

                    // Cortinillas que se cierran desde arriba y abajo
                    setClip(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, resultRow * 2);
                    graphics.fillRect(0, 208 - resultRow * 2, 176, resultRow * 2);

                    if (resultRow++ >= 52) {
                        curtainClosing = false;
                        resultRow = 0;
                        needRedraw = true;
                        return;
                    }
                    break;
                }

                // One row per rival plus the player. Rows appear one every 2048 (0.5 s), and
                // resultRow stops at rowCount + 1, one past the last row, which marks the table
                // complete.
                int rowCount = totalGhosts + 1;

                // Avanzar una línea
                if (resultTimer > 2048L && resultRow < rowCount + 1) {
                    resultRow++;
                    resultTimer = 0L;
                }
                resultTimer += frameDelta;

                // Limpiar pantalla
                if (needRedraw || resumedThisFrame) {
                    // A full repaint clears the screen and redraws the title text 60.
                    setClip(0, 0, 176, 208);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 176, 208);

                    fonts[0].currentPalette = 0;
                    drawTextResource(60, 0, 88, 10, 17);
                }

                // Tabla de clasificación
                int curPos = 0;
                // playerDone and curPos insert the player's row where its result ranks: its
                // curPos-- cancels the shared curPos++, so no rival is skipped. With three rivals
                // and rank 1 in mode 0, the rows are rivalOrder[0], player, rivalOrder[1] and
                // rivalOrder[2].
                boolean playerDone = false;
                for (int i = 0; i < Math.min(resultRow, rowCount); i++) {
                    // Las filas ya dibujadas no se repintan
                    boolean drawRow = !(!needRedraw && !resumedThisFrame && i < resultRow - 1 && resultsShown);

                    // Only the newest revealed row is drawn each frame, unless a full repaint was
                    // requested or resultsShown is false, in which case every revealed row is
                    // drawn.
                    String txt = "" + (i + 1);
                    fonts[0].currentPalette = 0;
                    if (mode == 3) {
                        int nameId;
                        long time;
                        // In mode 3 the player's row comes before the first rival with a slower
                        // time, or last when every rival was faster.
                        if (!playerDone && (i >= totalGhosts || bestLapTime <= rivalResults[i])) {
                            // Jugador, resaltar
                            fonts[0].currentPalette = 1;
                            nameId = player.nameId;
                            time = bestLapTime;
                            playerDone = true;
                            curPos--;
                        } else {
                            nameId = opponents[trackingOffsets[curPos]].nameId;
                            time = rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 85, 45 + i * 14, 0);
                            drawText(formatMillis(time), 0, 125, 45 + i * 14, 0);
                        }
                    } else if (mode == 0) {
                        int nameId;
                        long time;
                        // In mode 0 the player's row sits at index rank and shows raceTime.
                        if (!playerDone && finishPosition == i) {
                            // Jugador, resaltar
                            fonts[0].currentPalette = 1;
                            nameId = player.nameId;
                            time = raceTime;
                            playerDone = true;
                            curPos--;
                        } else {
                            // Otros corredores
                            nameId = opponents[trackingOffsets[curPos]].nameId;
                            time = rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 85, 45 + i * 14, 0);
                            drawText(formatMillis(time), 0, 125, 45 + i * 14, 0);
                        }
                    } else if (mode == 2) {
                        // In mode 2 the player's row is always first and shows the count with text
                        // 47 for exactly one and 48 otherwise; rivals follow in rivals order
                        // rather than rivalOrder, greyed with text 50 when inactive.
                        if (!playerDone && i == 0) {
                            // Jugador, resaltar
                            fonts[0].currentPalette = 1;
                            playerDone = true;
                            curPos--;

                            if (drawRow) {
                                drawText(knockdownCount + " " + SoundManager.getStringAt(knockdownCount == 1 ? 47 : 48), 0, 88, 45 + i * 14, 1);
                            }
                        } else {
                            int statusText;
                            if (opponents[curPos].active) {
                                fonts[0].currentPalette = 0;
                                statusText = 49;
                            } else {
                                fonts[0].currentPalette = 2;
                                statusText = 50;
                            }

                            if (drawRow) {
                                drawTextResource(opponents[curPos].nameId, 0, 8, 45 + i * 14, 4);
                                drawTextResource(statusText, 0, 168, 45 + i * 14, 8);
                            }
                        }
                    } else if (mode == 4) {
                        int nameId;
                        int tricks;
                        // Mode 4 places the player before the first rival with a lower score;
                        // outside challenge mode scores are drawn divided by 10 through
                        // drawNumber().
                        if (!playerDone && (i >= totalGhosts || bonusPoints >= rivalResults[i])) {
                            // Jugador, resaltar
                            fonts[0].currentPalette = 1;
                            nameId = player.nameId;
                            tricks = bonusPoints;
                            playerDone = true;
                            curPos--;
                        } else {
                            nameId = opponents[trackingOffsets[curPos]].nameId;
                            tricks = (int) rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 95, 45 + i * 14, 0);
                            if (challengeMode) {
                                drawText("" + tricks, 0, 166, 45 + i * 14, 8);
                            } else {
                                drawNumber(tricks / 10, 51, 0, 0, 166, 45 + i * 14, 8);
                            }
                        }
                    }

                    curPos++;
                }

                needRedraw = false;

                // Once the table is complete, the bottom 22-pixel strip is cleared and text 8
                // blinks with clockMillis. isFlagSet() then leaves, to the retry dialog 41 after a
                // failure outside challenge mode, otherwise to exit handling 36.
                if (resultRow >= rowCount + 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 186, 176, 22);

                    // Texto parpadeante
                    if ((clockMillis & 0x3e8L) <= 500L) {
                        fonts[0].currentPalette = 0;
                        drawTextResource(8, 0, 88, 188, 1);
                    }
                    if (anyKeyReleased()) {
                        if (!missionPassed && !challengeMode) {
                            showText(44, 0, 1);
                            setGameState(41);
                        } else {
                            setGameState(36);
                        }
                    }
                }

                if (!resultsShown) {
                    resultsShown = true;
                }

                // While rows are still appearing, panel item 27 is shown, and a negative
                // keyStates[5] or keyStates[13] reveals the whole table at once; clearing
                // resultsShown makes the next frame draw every row.
                if (resultRow < rowCount + 1) {
                    drawPanelItem(27, false);

                    if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                        break;
                    }

                    // Saltar la animación de la tabla
                    resultsShown = false;
                    resultRow = rowCount + 1;
                    return;
                }
                break;
            }

            case 50:
                stopShake();

                // First chase frame: the camera is locked, the player rides on autopilot, end
                // and crash state is cleared, the player runs in speed mode 1 at that mode's
                // speed, rival 0 is activated unscripted, and openMeter() starts.
                if (resultTimer == 0L) {
                    cameraLocked = true;
                    autopilot = true;
                    missionOver = false;
                    slowMotion = false;

                    Racer.crashed = false;
                    Racer.chainCount = 0;

                    player.throttleMode = 1;
                    player.targetSpeed = player.gearTargets[player.throttleMode];

                    opponents[0].inAction = false;
                    opponents[0].inCrash = false;
                    opponents[0].active = true;

                    openMeter();
                } else if (resultTimer >= 16384L) {
                    // After 16384 (4 s) the chase is live. Slow motion is on while rival 0 is
                    // scripted, and the first frame after its script ends with slow motion still
                    // on ends the chase as passed and goes to exit handling 36.
                    chaseStarted = true;

                    if (opponents[0].inCrash) {
                        slowMotion = true;
                    } else {
                        if (slowMotion && !opponents[0].inCrash) {
                            // Fin de la persecución
                            missionOver = true;
                            missionPassed = true;
                            setViewOffset(0, 0);
                            setGameState(36);
                            return;
                        }
                        if (slowMotion) {
                            // Until then slow motion divides the step by 3.
                            frameDelta /= 3;
                        }
                    }
                }

                // Here shake falls by a fixed 50 per frame, not by elapsed time as in the race
                // screen.
                if (shake > 0) {
                    shake -= 50;
                    if (shake < 0) {
                        shake = 0;
                    }
                }

                // The player keeps its target speed with no sideways motion or roll, and rival 0
                // is pinned to the player's track position every frame.
                player.speed = player.targetSpeed;
                updateScene(frameDelta);
                player.verticalSpeed = 0;
                player.altitude = 0;

                opponents[0].lap = player.lap;

                // Incrementar el contador que indica la duración de este estado
                resultTimer += frameDelta;

                drawScene();
                drawRacePanel();
                break;

            default:
                break;
        }
    }

/*
 * Runs the game's shared logic as static state on one canvas. A scoring state machine keyed on
 * scoringState (0 idle, 1 scoring, 2 or 3 cooling down after a landing or a crash) is entered by
 * beginJumpScoring, fed by setSelection and addScore, advanced by updateJumpScoring and painted by drawTrickPanel. When
 * updateJumpScoring's cooldown ends, it banks jumpPoints into bonusPoints and calls closeMeter, which closes the
 * meter that openMeter opened and updateMeter animates. scheduleTimes and addToSlots turn
 * opponents' progress into finish times and board points, and computeRanks ranks them. The
 * remaining helpers spawn particles, ease values, and read and write ARGB pixels through the Nokia
 * DirectGraphics API.
 */

    static int[]          values;
    static int[]          offsets;
    static int[][]        valueGrid;
    static int[]          slotValues;
    static int[]          sourceWidths;
    static int[]          sourceHeights;
    static short[][][]    spriteData;
    static int            meterValue;
    static int            meterDirection;
    static int            scheduleCounter;
    static boolean        meterOpen;
    static int[]          particleDepth = new int[150];
    static byte[]         particleDrift = new byte[150];
    static byte[]         particleSpeed = new byte[150];
    static boolean        nearZone;
    static boolean        zoneShown;
    static boolean        labelDirty;
    static int            lastSubmarker;

    /**
     * The image must be mutable, because MIDP getGraphics throws on immutable images; pixels
     * arrive as 32-bit ARGB rows of scanlength ints.
     */
    private static void readPixels(Image image, int[] pixels, int offset, int scanlength, int x, int y, int width, int height) {
        Graphics g = image.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        dg.getPixels(pixels, offset, scanlength, x, y, width, height, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    private static void drawArgbPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // The 0 passed for manipulation draws the block untransformed.
        dg.drawPixels(pixels, processAlpha, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
    }

    /**
     * For each of the first spriteCounts[i] entries of spriteData[i], m[0] selects the rule. Types
     * 6 and 7 copy m[3] into m[2] when m[1] is positive, otherwise m[4], and set m[5] to 1 unless
     * m[6] is 0 or 2. Type 8 zeroes m[2] and derives m[3] from m[4] in the same way. Every other
     * type is left unchanged.
     */
    private static void updateSpriteFlags() {
        int t;
        int i;

        for (t = spriteCommands.length, i = 0; i < t; i++) {
            for (int j = 0; j < spriteCounts[i]; j++) {
                short[] m;

                if ((m = spriteCommands[i][j])[0] != 6 && m[0] != 7) {
                    if (m[0] == 8) {
                        m[2] = 0;
                        if (m[4] != 2 && m[4] != 0) {
                            m[3] = 1;
                        } else {
                            m[3] = 0;
                        }
                    }
                } else {
                    if (m[1] > 0) {
                        m[2] = m[3];
                    } else {
                        m[2] = m[4];
                    }
                    if (m[6] != 2 && m[6] != 0) {
                        m[5] = 1;
                    } else {
                        m[5] = 0;
                    }
                }
            }
        }
    }

    private static void scheduleTimes() {
        int[] order = new int[totalGhosts];

        for (int i = 0; i < totalGhosts; i++) {
            order[i] = i;
        }
        // sort racer indices by descending progress (XOR swap)
        for (int i = 0; i < totalGhosts - 1; i++) {
            for (int k = i + 1; k < totalGhosts; k++) {
                if (opponents[order[i]].progress < opponents[order[k]].progress) {
                    order[k] ^= order[i];
                    order[i] ^= order[k];
                    order[k] ^= order[i];
                }
            }
        }
        long t = raceTime;

        // Times accumulate, so each racer in the sorted order finishes a random step of
        // randomRange(500, 1000) after the previous one. Slots below eventIndex get a new racer
        // index but keep their earlier time.
        for (int i = 0; i < totalGhosts; i++) {
            t += SoundManager.randomRange(500, 1000);
            trackingOffsets[i] = order[i];
            if (i >= lapIndex) {
                rivalResults[i] = t;
            }
        }
        long gap = 100L;

        // Already scheduled slots are pulled back by growing gaps: eventIndex-1 by 100,
        // eventIndex-2 by 200, and so on.
        for (int i = lapIndex - 1; i >= 0; i--) {
            rivalResults[i] -= gap;
            gap += 100L;
        }
        // events ahead of the player must lie in the past, the rest in the future
        for (int i = 0; i < rivalResults.length; i++) {
            if (i < finishPosition && rivalResults[i] > raceTime) {
                long shift = rivalResults[i] - raceTime + 100L;
                for (int k = i; k >= 0; k--) {
                    rivalResults[k] -= shift;
                }
            } else if (i >= finishPosition && rivalResults[i] <= raceTime) {
                long shift = raceTime - rivalResults[i] + 100L;
                for (int k = i; k < rivalResults.length; k++) {
                    rivalResults[k] += shift;
                }
            }
        }
        // Spreads slots after the player that are not strictly later than their predecessor,
        // adding 100, then 200, and so on. For example, 6000, 6000, 6200 becomes 6000, 6100, 6400.
        if (finishPosition < 7) {
            gap = 100L;
            long prev = rivalResults[finishPosition];

            for (int i = finishPosition + 1; i < rivalResults.length; i++) {
                if (rivalResults[i] >= prev) {
                    rivalResults[i] += gap;
                    gap += 100L;
                }
                prev = rivalResults[i];
            }
        }
    }

    private static void countUnfinished() {
        int i;

        knockdownCount = 0;
        for (i = 0; i < totalGhosts; i++) {
            if (!opponents[i].behindPlayer) {
                knockdownCount++;
            }
        }
    }

    private static void openMeter() {
        meterDirection = 1;
        // beginJumpScoring sets scoringState to 1 before calling this, so the meter starts hidden on that
        // path.
        hudSlideOut = scoringState <= 0;
        meterOpen = false;
    }

    private static void closeMeter() {
        meterDirection = -1;
        meterOpen = false;
    }

    /**
     * Direction 0 means idle. The meter rises toward 3276, where it clamps and opens, or falls
     * below -327, where it hides and raises redrawFooter.
     */
    private static void updateMeter(int amount) {
        if (meterDirection == 0) {
            return;
        }

        if (meterDirection == 1 && meterValue >= 3276) {
            scheduleCounter = 22;
            hudStep = 46;
            meterValue = 3276;
            meterDirection = 0;
            meterOpen = true;
            return;
        }
        if (meterDirection == -1 && meterValue < -327) {
            meterDirection = 0;
            scheduleCounter = 0;
            hudStep = 0;
            hudSlideOut = false;
            redrawFooter = true;
            return;
        }
        // Derived from the value before this call's increment, so the display lags one step. For
        // example, meterValue 1638 gives scheduleCounter 11 and hudStep 23.
        scheduleCounter = meterValue * 22 / 3276;
        hudStep = meterValue * 46 / 3276;
        if (hudStep < 0) {
            hudStep = 0;
        }
        if (scheduleCounter < 0) {
            scheduleCounter = 0;
        }
        if (speedInKmh) {
            // With speedInKmh set, an amount of 100 moves the meter by 300 per call.
            amount *= 3;
        }
        meterValue += amount * meterDirection;
    }

    /**
     * Levels 1 and 2 fill slot idx with different spreads, depths and palettes; any other level
     * leaves the slot unchanged.
     */
    private static void spawnParticle(int idx) {
        if (level == 1) {
            particleX[idx] = SoundManager.randomRange(-400, 400);
            particleDepth[idx] = SoundManager.randomRange(200, 1000);
            particleDrift[idx] = 0;
            // Redraws until the drift is nonzero, so every particle moves sideways.
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) SoundManager.randomRange(-2, 2);
            }
            particleSpeed[idx] = (byte) SoundManager.randomRange(1, 4);
            particleColor[idx] = (byte) SoundManager.randomRange(0, highlightColors.length - 1);
        } else if (level == 2) {
            particleX[idx] = SoundManager.randomRange(-800, 800);
            particleDepth[idx] = SoundManager.randomRange(700, 1400);
            particleDrift[idx] = 0;
            while (particleDrift[idx] == 0) {
                particleDrift[idx] = (byte) SoundManager.randomRange(-3, -1);
            }
            particleSpeed[idx] = (byte) SoundManager.randomRange(20, 25);
            particleColor[idx] = (byte) SoundManager.randomRange(0, shadowColors.length - 1);
        }
    }

    private static void spawnGroup(int index) {
        // Groups start ten slots apart, wrapped by 135. For example, index 3 with seedOffset 0
        // starts at slot 30.
        int base = ((index + seedOffset) * 10) % 135;

        for (int j = 0; j < 15; j++) {
            // groupCount*15/4 limits how many of the 15 slots are filled: groupCount 2 fills 7, 4
            // fills all 15, and 0 fills none.
            if (j < groupCount * 15 / 4) {
                spawnParticle(base + j);
            }
        }
    }

    private static void resetSpawns() {
        if (level == 0) {
            return;
        }
        seedOffset = 0;
        // The draw of 1 to 3 is bumped by one, so groupCount is always either 0 or 2 to 4.
        groupCount = SoundManager.randomRange(0, 3);
        if (groupCount != 0) {
            ++groupCount;
        }
        SoundManager.randomRange(10, 20);
        System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            spawnGroup(i);
        }
    }

    private static void updateJumpScoring(int ticks) throws Exception {
        // stateTicks grows by three per tick, so the 10240 cooldown threshold is reached after
        // 3414 one-tick calls.
        int step = ticks * 3;

        stateTicks += step;
        if (scoringState == 0) {
            int count = 0;
            int pos = player.prevSeg;

            // After a lap change, the scan also covers the segments that wrap past the end of the
            // previous lap.
            if (player.prevLap < player.lap) {
                count = trackSegmentCount - player.prevSeg;
            }
            // watch for a marker segment just ahead of the player
            for (; pos < player.trackSeg || count > 0; pos++, count--) {
                // Segment type 170 eight segments ahead sets nearZone; the same type under the
                // player clears it.
                if (trackCurves[(pos + 8) % trackSegmentCount] == 170) {
                    nearZone = true;
                } else if (trackCurves[pos % trackSegmentCount] == 170) {
                    nearZone = false;
                }
            }
            if (missionOver) {
                nearZone = false;
                return;
            }
            return;
        }
        if (scoringState == 1) {
            // On a level 2 battle board, time-based scoring is skipped and only addScore's
            // increment counts.
            if (!battleStarted || boardState[0] != 2) {
                if (player.airborne) {
                    // For example, ticks 10 gives step 30, and 30000>>12 is 7, so the airborne
                    // bonus is 7*200/1000, which is 1.
                    jumpPoints += ((step * 1000) >> 12) * 200 / 1000;
                }
                if (player.trick >= 0) {
                    currentTrickPoints += trickHoldMultiplier * (((step * 1000) >> 12) * PlaybackTables.trickPoints[player.trick] / 10000);
                    // The combo multiplier grows by one on odd frames up to 10, so a held trick
                    // scores faster over time.
                    if (trickHoldMultiplier < 10) {
                        if (frameCounter % 2 == 1) {
                            trickHoldMultiplier++;
                        }
                    }
                } else if (currentTrickPoints > 0) {
                    jumpPoints += currentTrickPoints;
                    currentTrickPoints = 0;
                }
                if (pendingScore > 0) {
                    bonusTimer2 -= 2;
                    // drawTrickPanel resets bonusDecay to 4096 while nothing is pending, so pending
                    // points are banked on the sixth call, when 4096 - 6*819 drops below zero.
                    bonusDecay -= 819;
                    if (bonusDecay <= 0) {
                        jumpPoints += pendingScore;
                        pendingScore = 0;
                    }
                }
            }
            // A crash discards every unbanked point before the cooldown state starts.
            if (player.inCrash) {
                scoringState = 3;
                jumpPoints = 0;
                currentTrickPoints = 0;
                pendingScore = 0;
                stateTicks = 0L;
                return;
            }
            if (!player.airborne && currentTrickPoints == 0 && pendingScore == 0) {
                scoringState = 2;
                stateTicks = 0L;
                return;
            }
        } else if ((scoringState == 2 || scoringState == 3) && stateTicks > 10240L) {
            bonusPoints += jumpPoints;
            jumpPoints = 0;
            pendingScore = 0;
            scoringState = 0;
            closeMeter();
        }
    }

    /**
     * The scoring panel uses the shown* caches so that each field is cleared and redrawn only when
     * its value changes or needRedraw is set.
     */
    private static void drawTrickPanel() throws Exception {
        if (scoringState > 0) {
            setViewOffset(0, 0);
            clipToPlayArea();
            setClip(0, 0, 176, 208);
            fonts[0].currentPalette = 0;
            if (labelDirty || needRedraw || mode == 4) {
                if (battleStarted && boardState[0] == 2) {
                    drawTextResource(142, 0, 15, 185, 0);
                    drawText(new StringBuffer().append("").append(jumpPoints).toString(), 0, 70, 185, 0);
                } else {
                    drawTextResource(139, 0, 15, 185, 0);
                    drawNumber(jumpPoints / 10, 51, 0, 0, 70, 185, 0);
                }
                labelDirty = false;
            }
            if (shownScore != jumpPoints || needRedraw) {
                graphics.setColor(0);
                graphics.fillRect(69, 184, 48, 10);
                shownScore = jumpPoints;
                if (battleStarted && boardState[0] == 2) {
                    drawText(new StringBuffer().append("").append(jumpPoints).toString(), 0, 70, 185, 0);
                } else {
                    drawNumber(jumpPoints / 10, 51, 0, 0, 70, 185, 0);
                }
            }
            fonts[0].currentPalette = 2;
            if (!battleStarted || boardState[0] != 2) {
                if (shownRound != currentTrickPoints && currentTrickPoints > 0 || needRedraw) {
                    shownRound = currentTrickPoints;
                    graphics.setColor(0);
                    graphics.fillRect(123, 184, 46, 11);
                    drawNumber(currentTrickPoints / 10, 51, 0, 0, 124, 185, 0);
                }
                if (pendingScore <= 0) {
                    bonusDecay = 4096;
                }
            }
            int frame;

            if (scoringState == 3) {
                fonts[0].currentPalette = 2;
                frame = 138;
            } else {
                fonts[0].currentPalette = 2;
                // The multiplier runs from 1 to 6, so frames go from 133 up and clamp at 137; 138
                // is kept for the crash state.
                if ((frame = 133 + (multiplier - 1)) > 137) {
                    frame = 137;
                }
            }
            if (shownRank != frame || needRedraw) {
                shownRank = frame;
                graphics.setColor(0);
                graphics.fillRect(47, 195, 80, 13);
                drawTextResource(frame, 0, 88, 197, 1);
            }
            // The selection label appears only once the meter is fully open.
            if (shownSelection != pendingSelection && pendingSelection >= 0 && meterOpen) {
                shownSelection = pendingSelection;
                fonts[0].currentPalette = 0;
                graphics.setColor(0);
                graphics.fillRect(27, 17, 120, 12);
                drawTextResource(128 + pendingSelection, 0, 88, 23, 3);
                return;
            }
        } else if (nearZone) {
            labelDirty = true;
            zoneShown = true;
            // Resetting the caches to -1 forces the next scoring panel to redraw every field.
            shownSelection = -1;
            shownRank = -1;
            shownScore = -1;
            shownRound = -1;
            setClip(0, 184, 176, 24);
            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 24);
            drawFooter();
            fonts[0].currentPalette = 0;
            drawTextResource(43, 0, 88, 196, 3);
            redrawFooter = true;
        }
    }

    static void beginJumpScoring() {
        bonusPoints += jumpPoints;
        scoringState = 1;
        stateTicks = 0L;
        currentTrickPoints = 0;
        jumpPoints = 0;
        streak = 0;
        multiplier = 1;
        pendingScore = 0;
        selection = -1;
        // -2 cannot equal any selection, not even -1, so the first setSelection is never counted
        // as a repeat.
        lastSelection = -2;
        pendingSelection = -1;
        nearZone = false;
        openMeter();
    }

    static void setSelection(int selected) {
        selection = selected;
        pendingSelection = selected;
        trickHoldMultiplier = 1;
        addScore(selection);
    }

    /**
     * For example, trickPoints[idx] 40, trickStreaks[idx] 120 and streak 0 give streak 120 and multiplier
     * 2, adding 80. Repeating the same selection adds 20*2, or 40, and leaves the streak alone.
     */
    private static void addScore(int idx) {
        int points = PlaybackTables.trickPoints[idx];
        boolean repeat = lastSelection == selection;

        lastSelection = selection;
        if (repeat) {
            points /= 2;
        } else {
            streak += PlaybackTables.trickStreaks[idx];
            // Capping the streak at 500 limits the multiplier to 6.
            if (streak > 500) {
                streak = 500;
            }
            multiplier = streak / 100 + 1;
        }
        if (battleStarted && boardState[0] == 2) {
            jumpPoints++;
            return;
        }
        currentTrickPoints += points * multiplier;
    }

    static void showRaceMessage(int type, int priority) {
        // Priority 100 or above bypasses only the cooldown; a pause, a countdown or active scoring
        // still blocks the message.
        if ((cooldown > 0 && priority < 100) || pauseTicks != -1 || countdownMs > 0) {
            return;
        }
        if (scoringState != 0) {
            return;
        }

        // The cooldown is set before the switch, so an unknown type still starts it.
        cooldown = 10240;
        int base = locationTable[raceSetup[1]][7];

        switch (type) {
            case 0:
                startTextScroll(base + SoundManager.randomRange(0, 2));
                return;

            case 1:
                startTextScroll(base + SoundManager.randomRange(2, 4));
                return;

            case 2:
                startTextScroll(base + 4);
                return;

            case 3:
                startTextScroll(base + 5);
                return;
        }
    }

    static void showNextBonusPopup() {
        if (bonusIndex >= 0 || pauseTicks != -1 || countdownMs > 0) {
            return;
        }
        // Cycles 0 to 6; after 6 comes 0.
        lastSubmarker = (lastSubmarker + 1) % 7;
        bonusIndex = lastSubmarker;
        bonusFade = 4096;
        bonusDir = 1;
    }

    private static void startCup(int cup) {
        // clearBoard writes -1 into the level and position slots, and the next lines overwrite
        // both.
        clearBoard();
        boardState[0] = (byte) cup;
        boardState[1] = 0;
        syncSaveData(true);
    }

    private static void clearBoard() {
        for (int i = 0; i < 8; i++) {
            boardState[5 + i] = 0;
        }
        boardState[0]   = -1;
        boardState[1] = -1;
    }

    private static void addToSlots() {
        // placePoints is indexed by finishing place. Opponents at or after the player's place move
        // down one. For example, with playerPlace 2, trackingOffsets[2] receives placePoints[3].
        boardState[5] += PlaybackTables.placePoints[finishPosition];
        for (int i = 0; i < 7; i++) {
            boardState[6 + trackingOffsets[i]] += PlaybackTables.placePoints[i >= finishPosition ? i + 1 : i];
        }
    }

    private static int currentCupLocation() {
        // A position of -1 means no current entry, and -1 is returned.
        if (boardState[1] != -1) {
            return cupTable[boardState[0]][2 + boardState[1]];
        }
        return -1;
    }

    private static boolean checkRow(int row) {
        boolean complete = true;

        // A row is complete only when all three of its items are marked 1 in locationUnlocked.
        for (int k = 0; k < 3; k++) {
            complete &= (locationUnlocked[cupTable[row][2 + k]] == 1);
        }
        return complete;
    }

    private static boolean anyComplete() {
        boolean found = false;

        // Uses a non-short-circuit OR, so every row is checked.
        for (int r = 0; r < cupTable.length; r++) {
            found |= checkRow(r);
        }
        return found;
    }

    /**
     * Returns the rank of slot 5, the player's.
     */
    private static int rankOfFirst() {
        return computeRanks()[0];
    }

    /**
     * Ranks start at 1 and rise once for every slot with more points and for every earlier slot
     * with equal points. For example, points 5, 5, 9 in slots 0 to 2 rank as 2, 3, 1.
     */
    private static int[] computeRanks() {
        int[] ranks = new int[8];

        for (int outer = 0; outer < 8; outer++) {
            ranks[outer]++;
            for (int inner = 0; inner < 8; inner++) {
                if (inner != outer) {
                    if (boardState[5 + outer] < boardState[5 + inner]) {
                        ranks[outer]++;
                    } else if (boardState[5 + outer] == boardState[5 + inner] && inner < outer) {
                        ranks[outer]++;
                    }
                }
            }
        }
        return ranks;
    }

    /**
     * Quadratic ease-out: from + delta*t*(2*duration - t)/duration². For example, 0 to 100 over 10
     * at t 5 gives -7500/-100, which is 75. A negative t is treated as 0.
     */
    private static int easeOut(int t, int duration, int from, int to) {
        if (t < 0) {
            t = 0;
        }
        int delta = to - from;

        if (t >= duration) {
            return to;
        }
        return from + (((delta * t) * (t - (2 * duration))) / ((-duration) * duration));
    }

    private static void drawBox(int x, int y, int w, int h, boolean filled) {
        drawFramedRect(x, y, w, h, 0, 0xFFFFFF);
    }

    private static void drawFramedRect(int x, int y, int w, int h, int fillColor, int borderColor) {
        graphics.setColor(borderColor);
        // The border sits one pixel outside the fill, so the framed area is (w+2) by (h+2).
        graphics.drawRect(x - 1, y - 1, w + 1, h + 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, w, h);
    }

    private static void randomizeSpeedLines() {
        for (int row = 0; row < 5; row++) {
            speedLines[row][0] = SoundManager.randomRange(0, 2048);
            speedLines[row][1] = SoundManager.randomRange(0, 50);
        }
    }

    private static void grayscaleImage(Image image, int scale) {
        Graphics graphics = image.getGraphics();
        // Each band covers as many whole rows as pixelBuffer holds; the buffer must hold at least
        // one row, or the loop never advances.
        int band = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int bandEnd = 0;

        // process the image in horizontal bands that fit into the pixel buffer
        for (int y = 0; y < height; y = bandEnd) {
            if ((bandEnd += band) > height) {
                bandEnd = height;
            }
            readPixels(image, pixelBuffer, 0, width, 0, y, width, bandEnd - y);
            for (int p = 0; p < (bandEnd - y) * width; p++) {
                // gray is half of r+g+b, and scale is 12-bit fixed point. For example, r=g=b=100
                // with scale 4096 gives a shade of 150: red and green 150, blue 170. The alpha
                // byte is left 0, and drawing ignores alpha.
                int gray = ((pixelBuffer[p] & 0xFF) + (pixelBuffer[p] >> 8 & 0xFF) + (pixelBuffer[p] >> 16 & 0xFF)) / 2;
                int shade = gray * scale >> 12;

                pixelBuffer[p] = Math.min(shade + 20, 255) + (shade << 8) + (shade << 16);
            }
            drawArgbPixels(graphics, pixelBuffer, 0, width, 0, y, width, bandEnd - y, false);
        }
    }

    public final void playerUpdate(Player mediaPlayer, String eventName, Object data) {
        try {
            if (!eventName.equals("endOfMedia") && !eventName.equals("error")) {
                return;
            }
            // A count above 1 consumes one loop; only a count of exactly 1 stops playback, and 0
            // or below does nothing.
            if (SoundManager.loopCount != 1) {
                if (SoundManager.loopCount > 1) {
                    SoundManager.loopCount--;
                }
                return;
            }
            SoundManager.stopCurrent();
        } catch (Exception ex) {}
    }

    /**
     * Nearest-neighbour scaling from the source size stored at index. For example, a source width
     * of 8 scaled to 4 maps x 3 to source column 6.
     */
    private static short[] resampleShorts(short[] source, int index, int width, int height) {
        int srcW = sourceWidths[index];
        int srcH = sourceHeights[index];
        short[] src = source;
        short[] result = new short[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x + y * width] = src[x * srcW / width + (y * srcH / height) * srcW];
            }
        }
        return result;
    }

    /**
     * Multiplies by 3.6 or 2.237, then floors by 4096. For example, 4096 gives 3 with speedInKmh set
     * and 2 otherwise.
     */
    private static int scaleToFixed(int value) {
        if (value == 0) {
            return 0;
        }

        int result;

        if (speedInKmh) {
            result = value * 36 / 10 >> 12;
        } else {
            result = value * 2237 / 1000 >> 12;
        }
        return result;
    }

/*
 * Runs several menu screens on a 176x208 canvas: an item panel screen, scrolling credits, an
 * options list, a staged resource loader, a cup flow (cup select, standings, bike select, result)
 * and paged help text. Each screen has an update method that reads keyStates and moves the shared
 * byte state and its counters, and a draw method that paints into the static graphics according to
 * that same state. The two halves share only static fields such as state, stateTimer,
 * selectedIndex, needRedraw and boardState, so an update must run before the matching draw for a
 * frame to show the new state. Messages are opened through showText/beginText, which set
 * dialogAnswer to 0; screens then wait for dialogAnswer to become nonzero before they go on.
 */
/**
 * Every field and method here is static, so all screens work on one shared set of values no matter
 * which instance is shown.
 */

    static int dialogChoice;
    static boolean auxFlag;
    static byte[] versionBytes;
    static byte[] auxBytes;
    static boolean trackSelected;
    /**
     * Pages 0..pageCount-rowsPerPage-1 come from loadHelpPage and the last rowsPerPage pages come
     * from plain text chunks.
     */
    static int pageCount;
    static boolean resultPending;

    /* ------------------------------------------------------------------ */
    /*  Shop screen                                                        */
    /* ------------------------------------------------------------------ */

    /* Draws the shop panels and advances its states by their timers */
    private static void updateShop() {
        // Drawing happens inside the switch; timed advances happen after it, so a state change
        // shows on the next call.
        switch (state) {

            // Cases 0 and 1 have no break and fall into case 2, so the first frame on this screen
            // already draws the panels.
            case 0:
            case 1: {
                state = 1;
            }
            case 2: {

                state = 2;
                // stateTimer is 0 here only when it was set so before this call, because any
                // advance below leaves it at 1 after the trailing increment; a full draw also runs
                // while a message is open (dialogAnswer 0).
                if (stateTimer == 0 || needRedraw || dialogAnswer == 0) {

                    // While a message is open, the panels behind it are drawn only on its first
                    // frame (frameCount 0), which leaves the message on top afterwards.
                    if (stateTimer == 0 || needRedraw || frameCount == 0) {
                        drawHeaderPanel(0);
                        drawHud(0x00b1);
                        drawStatusPanel(0);
                    }

                    if (dialogAnswer != 0) {

                        sprites[5].drawFrame(graphics, 4, 20, 100, 0);
                        sprites[5].drawFrame(graphics, 3, 156, 100, 0);
                        drawPanelItem(0x009f, false);
                        drawPanelItem(0x00a1, true);
                    } else {

                        drawMessageDialog();
                    }

                    // needRedraw is kept on the very first frame, so a redraw asked for then also
                    // repaints the following frame.
                    if (stateTimer != 0) {
                        needRedraw = false;
                    }
                }

                break;
            }

            // State 3 is drawn as state 5 at once; the timed advance below also sends 3 straight
            // to 5.
            case 3:
            case 5: {

                state = 5;
                if (stateTimer != 0 && !needRedraw) {

                    /* Blink the selected item */
                    if (confirmPending) {
                        // Font frame alternates every two frames: counters 0 and 1 give frame 0,
                        // counters 2 and 3 give frame 2.
                        fonts[1].currentPalette = (drawnFrames % 4 < 2) ? 0 : 2;
                        // Row y is 80 + 14 * (item - listTopRow); for example item 4 with
                        // listTopRow 2 blinks at y 108.
                        drawTextResource(upgradeValues[cursorPos[2]][cursorPos[3]], 1, 0x0013, (80 + (14 * (cursorPos[3] - listTopRow))), 0);
                    }
                } else {
                    /* Full repaint */
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);

                    // Category 5 has no selectedItems entry, so for it the cursor is not restored and
                    // no list is drawn.
                    if ((cursorPos[2] < 5)) {
                        cursorPos[3] = selectedItems[cursorPos[2]];
                    }

                    drawHeaderPanel(0);
                    if ((cursorPos[2] < 5)) {
                        drawItemList(40, 0);
                    }

                    drawStatusPanel(0);
                    drawSlotRow(0);
                    drawHud(0x00b1);

                    // Left soft label: category 5 shows 0x9f, an owned item that is not equipped
                    // shows 0x9c, an item that is not owned but affordable shows 0x9d, and
                    // otherwise nothing is shown.
                    if ((cursorPos[2] == 5)) {
                        drawPanelItem(0x009f, false);
                    } else if (isFlagSet(cursorPos[2], cursorPos[3])) {
                        if (cursorPos[3] != equippedItems[cursorPos[2]]) {
                            drawPanelItem(0x009c, false);
                        }
                    } else if (canAfford(cursorPos[2], cursorPos[3])) {
                        drawPanelItem(0x009d, false);
                    }

                    drawPanelItem(0x00a1, true);

                    if (stateTimer != 0) {
                        needRedraw = false;
                    }
                }

                break;
            }
        }

        /* State 6 timed out: switch to screen 17 */
        if ((state == 6) && (stateTimer >= LayoutTables.shopStateTimes[state])) {
            // stateTimer is set to -1 so the increment at the end of this method makes it 0 for
            // screen 17's first update.
            screenId = 17;
            state = 10;
            stateTimer = -1;
        }

        /* If current stateTimer >= slot for current state: advance */
        if ((state < LayoutTables.shopStateTimes.length)
                && (stateTimer >= LayoutTables.shopStateTimes[state])
                && (LayoutTables.shopStateTimes[state] != -1)) {

            // State 4 steps the category left when menuStep is 0 and right otherwise, then wraps
            // by adding 6 before the modulo: 0 - 1 = -1 gives (-1 + 6) % 6 = 5, and 5 + 1 = 6
            // gives 12 % 6 = 0.
            if (state == 4) {

                cursorPos[2] += (menuStep == 0) ? -1 : 1;
                cursorPos[2] = (cursorPos[2] + 5 + 1) % 6;

                if ((cursorPos[2] < 5)) {
                    cursorPos[3] = selectedItems[cursorPos[2]];
                }
            }

            // Advance order: 3 goes to 5 (skipping 4), 0 goes to 2, and every other state goes to
            // the next number.
            if (state == 3) {
                state = 5;
            } else {

                if (state == 0) {
                    state = 2;
                } else {
                    state++;
                }
            }

            stateTimer = 0;
        }

        stateTimer++;
    }

    /* Stores the MIDlet version for the credits screen; back key leaves it */
    private static void updateCreditsScreen() {
        // textY 208 starts the credits just below the bottom edge; the version falls back to
        // "0.0.0" when the property is missing or empty, and its bytes are appended to chunk 275
        // while drawing.
        if (firstRun) {

            textY = 208;

            String appVersion;
            if (((appVersion = ((MIDlet) GloftMOTO.instance).getAppProperty("MIDlet-Version")) == null)
                    || (appVersion.length() == 0)) {
                appVersion = "0.0.0";
            }
            versionBytes = appVersion.getBytes();
        }

        // The back key returns to game state 11 with sub-state 3.
        if ((keyStates[14] < 0)) {
            setGameState(11);
            state = 3;
        }
    }

    /* Draw the scrolling credits screen */
    private static void drawCreditsScreen() {
        // Draws only on screen 15.
        if (15 != screenId) {
            return;
        }

        setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(overlayImage, 88, (logoY / 2), Graphics.HCENTER | Graphics.VCENTER);
        drawPanelItem(0x00a1, true);

        // Text is clipped to the band y 65..182 between the logo and the soft labels.
        setClip(0, 65, 176, 118);
        short lineHeight = fonts[0].metrics[1];
        short lineGap = fonts[0].metrics[2];
        int rowY = textY;
        int lines = 0;

        // Walks credit chunks 274..409 and stops once an entry would start below the screen, so
        // only visible entries and those above them cost work.
        for (int text = 274; (text <= 409) && (rowY <= 208); text++) {
            byte[] entryText = SoundManager.getChunk(text);
            if (text == 275) {
                entryText = concatBytes(entryText, versionBytes);
            }
            if (text == 274) {
                // Chunk 274 is replaced by the title text in upper case.
                entryText = "Off-Road Dirt Motocross".toUpperCase().getBytes();
            }

            /* Move down by the height of the previous entry */
            if ((rowY = rowY + (lineHeight + lineGap) * lines) >= 0) {
                // Entries whose second byte is 45 use font frame 0 and all others use frame 1.
                if (entryText[1] != 45) {
                    fonts[0].currentPalette = 1;
                } else {
                    fonts[0].currentPalette = 0;
                }
                drawTextBytes(entryText, 0, 88, rowY, 17);
            }

            lines = countLines(entryText);
        }

        // Holding slot 1 stops the scroll, holding slot 2 moves it 4 px per frame, and otherwise
        // it moves 2 px.
        textY -= (keyStates[1] > 0) ? 0 : ((keyStates[2] > 0) ? 4 : 2);

        // rowY is still negative only if the loop ran out of chunks with the last entry above the
        // top, so the whole list has passed and restarts from the bottom.
        if ((rowY < 0)) {
            textY = 208;
        }
    }

    /* Handle options menu item activation */
    private static void handleAction(int option) {
        // Option index matches the row order in drawOptionsMenu: 0 music, 1 speed toggle, 2 and 3 go
        // to other game states.
        switch (option) {
            case 0: {
                // Playback is stopped before the flag flips and restarted with sound 8 only when
                // music is turned on, so turning it on never leaves two tracks playing.
                if (soundEnabled) {
                    SoundManager.stopCurrent();
                }

                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    SoundManager.play(8, 1);
                }

                break;
            }

            case 1: {
                speedInKmh = !speedInKmh;

                // Setting all eight low bits of dirtyMask together with needRedraw forces a full
                // repaint in the new mode.
                dirtyMask |= 0xff;
                needRedraw = true;

                // Errors from redrawing the counter are ignored, so the toggle itself always takes
                // effect.
                try {
                    if ((!missionOver) && (!(hudStep != 0))) {
                        drawCounterDigits();
                    }
                } catch (Exception ignored) {
                }

                break;
            }

            case 2: {
                SoundManager.stopCurrent();
                setGameState(4);
                break;
            }

            case 3: {
                setGameState(27);
                selectedIndex = 3;
                break;
            }
        }

        // Settings are saved after every action, including an index with no case.
        syncSaveData(true);
    }

    /* Input handling for the options menu */
    private static void updateOptionsMenu() {

        // After a confirm sets state to 1, state counts 2..5 on the next frames and then drops
        // back to 0, where it rests until the next confirm.
        if ((!(state == 0))) {
            state++;

            if ((state == 6)) {
                state = 0;
            }
        }

        if (firstRun) {
            selectedIndex = 0;
        }
        if (keyStates[5] < 0 || keyStates[13] < 0) {

            state = 1;
            handleAction(selectedIndex);
            needRedraw = true;
        }
        // Selection wraps over the optionsScreenTextIds rows: up from 0 goes to the last row and down from
        // the last row goes to 0.
        if ((keyStates[1] < 0)) {

            selectedIndex--;
            if ((selectedIndex < 0)) {
                selectedIndex = optionsScreenTextIds.length - 1;
            }

            needRedraw = true;
        } else if ((keyStates[2] < 0)) {

            selectedIndex++;
            if ((selectedIndex > optionsScreenTextIds.length - 1)) {
                selectedIndex = 0;
            }

            needRedraw = true;
        }

        // Settings are saved before leaving to game state 11, sub-state 3.
        if ((keyStates[14] < 0)) {

            syncSaveData(true);
            setGameState(11);
            state = 3;
        }
    }

    /* Draw the options menu list */
    private static void drawOptionsMenu() {
        // Nothing is drawn once screenChanged is set.
        if (screenChanged) {
            return;
        }
        setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(overlayImage, 88, (logoY / 2), Graphics.HCENTER | Graphics.VCENTER);

        /* Box around menu, 18px per option plus a title row */
        int boxH = 18 * (optionsScreenTextIds.length + 1);
        // With 4 options, boxH = 18 * 5 = 90 and boxY = 5 + (208 - 90) / 2 = 64, so the box spans
        // y 61..156, the title sits at y 73 and the first option at y 91.
        int boxY = 5 + ((208 - boxH) / 2);
        drawBox(5, (boxY - 3), 166, (boxH + 6), true);

        /* Title row */
        int rowY = boxY + 9;
        fonts[0].currentPalette = 1;
        drawTextResource(6, 0, 88, rowY, 3);

        fonts[0].currentPalette = 0;
        rowY += 18;

        for (int row = 0; row < optionsScreenTextIds.length; row++) {
            int textId = optionsScreenTextIds[row];
            byte[] baseText = SoundManager.getChunk(textId);
            byte[] text;

            /* Dynamic ON/OFF suffix for toggles */
            if (row == 0) {
                // Row 0 gets chunk 33 or 29 appended according to soundEnabled, and row 1 gets 81 or 82
                // according to speedInKmh.
                text = concatBytes(baseText, SoundManager.getChunk(soundEnabled ? 33 : 29));
            } else if (row == 1) {
                text = concatBytes(baseText, SoundManager.getChunk(speedInKmh ? 81 : 82));
            } else {
                text = baseText;
            }

            if ((row == selectedIndex)) {
                // The highlight gets the first option's top edge (rowY - 9) plus the row index,
                // not the row's own y.
                drawMenuItem((rowY - 9), row, 13760209);
            }

            // Options are centered at x 88, each 18 px below the previous one.
            drawTextBytes(text, 0, 88, rowY + 18 * row, 3);
        }

        drawPanelItem(0x009f, false);
        drawPanelItem(0x00a1, true);
    }


    /* Release track preview frame buffer */
    private static void clearPreview() {
        // Drops the preview tiles before clearCache; updateCupScreen calls this whenever it leaves
        // the cup screens.
        frameTiles = null;
        clearCache();
    }

    /* Resource-loading state machine */
    private static void runStep(int loadStep) {
        // Any exception skips the state increment, so state stays where it was.
        try {
            drawHeaderScreen();
            // The progress bar is drawn with the current state out of 14 steps.
            drawProgressBar(0, 185, state, 14);

            switch (loadStep) {
                case 0: {
                    SoundManager.stopCurrent();
                    loadCount = 0;
                    break;
                }

                case 1: {
                    SoundManager.parseResource("/2");
                    SoundManager.loadDeltaStrings(0, languageIndex);
                    SoundManager.closePack();
                    break;
                }

                case 2: {

                    loadEventTables();
                    loadData();
                    loadSectionTables();
                    break;
                }
                case 3: {

                    SoundManager.parseResource("/7");
                    frameTiles = new short[5][];
                    bufferGraphics.setClip(0, 0, 176, 208);
                    bufferGraphics.drawImage(SoundManager.createImage(23), 0, 0, 0);
                    backgroundImage = frameImage;
                    break;
                }

                case 4: {

                    nextStage = 1;
                    // The loop body runs once, because nextStage starts at 1.
                    while (nextStage > 0) {
                        nextStage -= 1;
                        grayscaleImage(backgroundImage, 2048);
                    }
                    break;
                }

                case 5: {

                    /* One preview per step; stay on this step until all 5 are loaded */
                    if (loadCount < 5) {

                        frameTiles[loadCount] = SoundManager.loadFrameData(locationTable[loadCount][8]);
                        frameTiles[loadCount] = resampleShorts(frameTiles[loadCount], locationTable[loadCount][8], 176, 37);
                        loadCount++;
                        state--;
                    }

                    break;
                }

                case 6: {

                    int slotCount = 20;
                    // Twenty slots for segment data and a pool of 25 are allocated fresh, and
                    // nextCacheRow restarts at 0.
                    frameOffsets = new byte[slotCount][];
                    indexMaps = new byte[slotCount][];
                    cacheRows = new int[slotCount][];
                    paletteSlots = new byte[slotCount][];
                    spritePaletteSlots = new byte[25][];
                    nextCacheRow = 0;
                    break;
                }
                case 7: {

                    SoundManager.parseResource("/4");
                    break;
                }

                case 8: {

                    loadSprite(9, false);
                    break;
                }
                case 9: {

                    for (int line = 0; line < 2; line++) {
                        drawStatusLine(line);
                    }
                    releaseSprite(9);
                    break;
                }

                case 11: {

                    loadSprite(7, true);
                    break;
                }
                case 12: {

                    loadSprite(5, true);
                    break;
                }

                case 13: {

                    loadSprite(12, true);
                    break;
                }

                case 14: {

                    restoreState();
                    // Returns before the increment, so no state++ follows restoreState; step 10
                    // has no case and only advances.
                    return;
                }
            }

            state++;
        } catch (Exception e) {
        }
    }

    /* Draw the cup header with the scrolling track preview strip */
    private static void drawTrackPreview(int frame) {
        // The header and cup name are always drawn; a negative frame stops before the strip.
        sprites[5].drawFrame(graphics, 7, 0, 0, 0);
        fonts[1].currentPalette = 0;
        drawTextResource(cupTable[boardState[0]][0], 1, 88, 3, Graphics.HCENTER | Graphics.TOP);
        if (frame < 0) {
            return;
        }

        // The strip is drawn twice, at drawnFrames % 176 and 176 px to its left, so the two
        // copies fill the 176-wide row and scroll right by 1 px per counter step; for example a
        // counter of 200 puts them at x 24 and x -152. Each copy is 29 rows tall from y 11, with a
        // scanline of 176 that matches the width used by runStep's resampling.
        DirectUtils.getDirectGraphics(graphics).drawPixels(
                frameTiles[frame], false, 0,
                176, (drawnFrames % 176), 11,
                176, 29, 0, 0x115c);
        DirectUtils.getDirectGraphics(graphics).drawPixels(
                frameTiles[frame], false, 0,
                176, (drawnFrames % 176) - 176, 11,
                176, 29, 0, 0x115c);

        graphics.setColor(11314330);
        graphics.drawLine(0, 40, 176, 40);

        sprites[7].drawFrame(graphics, 31, 0, 40, 0);

        fonts[0].currentPalette = 0;
        // Text 65 is shown in state 3 (standings) and 66 in other states.
        drawTextResource(((state == 3) ? 65 : 66), 0, 88, 42, Graphics.HCENTER | Graphics.TOP);

        drawTextResource(locationTable[frame][1], 0, 88, 56, Graphics.HCENTER | Graphics.TOP);
    }

    /* Input handling for the cup select / standings / bike select states */
    private static void updateCupScreen() {
        // A pending race result is applied once: points added, data saved, and the
        // standings-update state 4 shown.
        if (resultPending) {
            resultPending = false;
            addToSlots();
            syncSaveData(true);
            state = 4;
        }

        if ((state == 0)) {

            // On entry, a cup already in progress (boardState[0] != -1) opens message 71;
            // otherwise the cup list opens. While the message waits, dialogAnswer 1 resumes
            // standings and -1 clears the board and shows the list.
            if (firstRun) {
                if (boardState[0] != -1) {
                    showText(71, 0, 1);
                } else {
                    state = 1;
                }
            } else if (dialogAnswer == 1) {
                state = 3;
            } else if ((dialogAnswer == -1)) {
                clearBoard();
                state = 1;
            }
        } else if ((state == 1)) {

            if ((keyStates[5] < 0 || keyStates[13] < 0)) {

                // A row that passes checkRow starts that cup; otherwise message 64 opens and state
                // 2 waits for it to close.
                if (checkRow(selectedIndex)) {
                    startCup(selectedIndex);
                    state = 3;
                } else {
                    state = 2;
                    showText(64, 1, -1);
                }
            }
            if ((keyStates[1] < 0)) {

                selectedIndex--;
                if ((selectedIndex < 0)) {
                    selectedIndex = cupTable.length - 1;
                }
            } else if ((keyStates[2] < 0)) {

                selectedIndex++;
                if ((selectedIndex > cupTable.length - 1)) {
                    selectedIndex = 0;
                }
            }

            // Leaving from the list or the standings always releases the preview tiles first.
            if ((keyStates[14] < 0)) {

                clearPreview();
                setState(6, 11);
            }
        } else if ((state == 2)) {
            if ((dialogAnswer != 0)) {
                state = 1;
            }
        } else if ((state == 3)) {

            if ((keyStates[5] < 0 || keyStates[13] < 0)) {
                if ((boardState[1] != -1)) {
                    state = 5;
                } else {

                    // With the race counter at -1 the cup is over: state 6 shows the result, and
                    // the best rank is stored only if it is a podium place and better than the
                    // stored one or none is stored. For example, stored 2 and rank 1 stores 1;
                    // stored 0 and rank 5 stores nothing.
                    int rank = rankOfFirst();
                    state = 6;
                    int slot = 2 + boardState[0];

                    /* Keep the best podium rank of this cup */
                    if ((rank < boardState[slot]) || boardState[slot] == 0) {
                        if (rank <= 3) {
                            boardState[2 + boardState[0]] = (byte) rank;
                        }
                    }
                }
            } else if ((keyStates[14] < 0)) {
                clearPreview();
                setState(6, 11);
            }
        } else if ((state == 5)) {

            if ((dialogAnswer != 0)) {

                if ((keyStates[5] < 0 || keyStates[13] < 0)) {
                    // Only a bike whose ownedFlags entry is 1 can start the race, and then the
                    // preview images are released first.
                    if ((ownedFlags[raceSetup[0]] == 1)) {
                        scrollBackgroundImage = null;
                        frameTiles = null;
                        setGameState(33);
                    } else {
                        showText(205, 1, -1);
                    }
                } else if ((keyStates[14] < 0)) {
                    state = 3;
                } else if ((keyStates[3] < 0)) {
                    // Selection toggles between bikes 0 and 1, wrapping in both directions.
                    raceSetup[0]--;
                    if ((raceSetup[0] < 0)) {
                        raceSetup[0] = 1;
                    }
                } else if ((keyStates[4] < 0)) {
                    raceSetup[0]++;
                    if ((raceSetup[0] > 1)) {
                        raceSetup[0] = 0;
                    }
                }
            }
        } else if ((state == 4)) {
            if ((keyStates[5] < 0 || keyStates[13] < 0)) {
                // Each confirm advances the race counter 0, 1, 2; after 2 it becomes -1, which
                // state 3 treats as the end of the cup.
                boardState[1]++;

                if ((boardState[1] > 2)) {
                    boardState[1] = -1;
                }

                state = 3;
            }
        } else if ((state == 6)) {
            // Confirming the result clears the cup progress and saves before leaving.
            if ((keyStates[5] < 0 || keyStates[13] < 0)) {
                clearBoard();
                syncSaveData(true);

                clearPreview();
                setState(6, 11);
            }
        }
    }

    /* Draw the cup select / standings / bike select screens */
    private static void drawCupScreen() {
        // Draws only on screen 19.
        if (screenId != 19) {
            return;
        }

        setClip(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        short lineHeight = fonts[0].metrics[1];
        short lineGap = fonts[0].metrics[2];

        switch (state) {
            case 0: {
                drawMessageDialog();
                return;
            }
            case 1:
            case 2: {

                sprites[7].drawFrame(graphics, 33, 0, -3, 0);
                fonts[0].currentPalette = 0;
                drawTextResource(4, 0, 88, 11, 3);
                sprites[5].drawFrame(graphics, 2, 12, 50, 0);
                sprites[5].drawFrame(graphics, 5, 12, 94, 0);

                for (int row = 0; row < cupTable.length; row++) {

                    // Rows are 14 px apart from y 50; row 2, for example, is at y 78.
                    int rowY = 50 + row * 14;
                    fonts[0].currentPalette = 0;
                    if ((selectedIndex == row)) {
                        if ((sprites[5] != null)) {
                            sprites[5].drawFrame(graphics, 12, 0, rowY - 1, 0);
                        }
                        fonts[0].currentPalette = 1;
                    }
                    drawTextResource(cupTable[row][0], 0, 12, rowY, 20);
                }

                drawBox(8, 106, 160, 80, true);
                fonts[0].currentPalette = 2;
                drawTextResource(70, 0, 88, 111, Graphics.HCENTER | Graphics.TOP);

                fonts[0].currentPalette = 0;
                byte[] text = SoundManager.getChunk(69);
                // A cup with no stored rank shows " -" after the label; otherwise a medal sprite
                // frame 22 + rank is drawn at the right edge.
                if (boardState[2 + selectedIndex] == 0) {
                    text = concatBytes(text, " -".getBytes());
                }
                drawTextBytes(text, 0, 13, 181, 36);

                if (boardState[2 + selectedIndex] != 0) {
                    sprites[7].drawFrame(graphics, 22 + boardState[2 + selectedIndex], 166, 181, 0);
                }

                byte[] bytes = SoundManager.getChunk(cupTable[selectedIndex][6]);
                byte[] wrapped = wrapText(bytes, 0, 150);
                drawTextBytes(wrapped, 0, 13, 126, 20);

                // State 2 draws the open message over the list instead of the soft labels.
                if (state == 2) {
                    drawMessageDialog();
                } else {
                    drawPanelItem(0x009f, false);
                    drawPanelItem(0x00a1, true);
                }

                return;
            }

            case 3: {

                // Each rider is drawn on the row of its rank nums[rider]: rank 1 at y 85 and rank
                // 8 at y 183. Rider 0 is highlighted, with name chunk 97 + rider and points from
                // boardState[5 + rider].
                int[] nums = computeRanks();
                drawTrackPreview(currentCupLocation());

                fonts[0].currentPalette = 2;
                drawTextResource((boardState[1] != -1) ? 68 : 67, 0, 88, 72, Graphics.HCENTER | Graphics.TOP);

                for (int rider = 0; rider < 8; rider++) {
                    fonts[0].currentPalette = 0;
                    int rowY = 85 + (nums[rider] - 1) * 14;
                    if ((rider == 0)) {
                        fonts[0].currentPalette = 1;
                    }
                    drawText(new StringBuffer().append("").append(nums[rider]).toString(), 0, 28, rowY, 20);
                    drawTextResource(97 + rider, 0, 68, rowY, 20);
                    drawText(new StringBuffer().append("").append(boardState[5 + rider]).toString(), 0, 148, rowY, 24);
                }

                if ((boardState[1] != -1)) {
                    drawPanelItem(0x00a0, false);
                } else {
                    // The returned rank is not used here.
                    rankOfFirst();
                    drawPanelItem(0x009b, false);
                }

                drawPanelItem(0x00a1, true);
                return;
            }

            case 4: {

                drawTrackPreview(currentCupLocation());

                fonts[0].currentPalette = 2;
                drawTextResource(134, 0, 88, 72, Graphics.HCENTER | Graphics.TOP);

                fonts[0].currentPalette = 0;
                for (int row = 0; row < 8; row++) {

                    fonts[0].currentPalette = 0;

                    /* Rows below the highlighted one shift up by one entry */
                    int idx;
                    // The highlighted row shows chunk 97, and the rows below it use the previous
                    // eventOrder entry; for example, with highlightRow 2, row 5 uses
                    // eventOrder[4].
                    if ((row > finishPosition)) {
                        idx = row - 1;
                    } else if ((row == finishPosition)) {
                        idx = row;
                        fonts[0].currentPalette = 1;
                    } else {
                        idx = row;
                    }

                    int rowY = 85 + row * 14;
                    drawText(new StringBuffer().append("").append(row + 1).toString(), 0, 28, rowY, 20);
                    drawTextResource(((row == finishPosition) ? 97 : 97 + trackingOffsets[idx] + 1), 0, 68, rowY, 20);
                    drawText(new StringBuffer().append("").append(PlaybackTables.placePoints[row]).toString(), 0, 148, rowY, 24);
                }

                if ((boardState[1] != -1)) {
                    drawPanelItem(0x009b, false);
                } else {
                    drawPanelItem(0x009b, false);
                }

                return;
            }

            case 5: {

                drawBox(8, 54, 160, 100, true);
                fonts[0].currentPalette = 1;
                drawTextResource(40, 0, 88, 62, 1);

                sprites[5].drawFrame(graphics, 4, 20, 124, 2);
                sprites[5].drawFrame(graphics, 3, 156, 124, 2);

                // The span passed to drawColumns is twice equippedItems[0], plus one for a locked
                // bike: 3 gives 6 when unlocked and 7 when locked.
                int span = (ownedFlags[raceSetup[0]] == 1) ? (equippedItems[0] * 2) : (equippedItems[0] * 2 + 1);
                drawColumns(raceSetup[0], 4096, 88, 150, 0, span);

                if ((dialogAnswer == 0)) {
                    drawMessageDialog();
                } else {
                    drawPanelItem(0x009b, false);
                    drawPanelItem(0x00a1, true);
                }
                return;
            }

            case 6: {

                drawBox(8, 30, 160, 150, true);

                int rank;
                // Only ranks 1..3 get a trophy, using sprite frame rank - 1.
                if ((rank = rankOfFirst()) <= 3) {
                    sprites[12].currentPalette = (rank - 1);
                    sprites[12].drawFrame(graphics, 0, 88, 160, 0);
                }

                fonts[0].currentPalette = 1;
                drawTextResource(cupTable[boardState[0]][0], 0, 88, 40, Graphics.HCENTER | Graphics.TOP);

                if (rank <= 3) {
                    fonts[0].currentPalette = 1;
                    // Placed two line heights plus 2 px below the cup name.
                    drawTextResource(72, 0, 88, 40 + 2 * ((lineHeight + lineGap) + 1), 17);
                }

                int messageId;
                // Ranks 1, 2 and 3 pick messages 73, 74 and 75, and any other rank picks 76.
                if ((rank == 1)) {
                    messageId = 73;
                } else if ((rank == 2)) {
                    messageId = 74;
                } else if ((rank == 3)) {
                    messageId = 75;
                } else {
                    messageId = 76;
                }

                drawTextBlock(wrapText(SoundManager.getChunk(messageId), 0, 150), 0, 88, 82, Graphics.HCENTER | Graphics.TOP);

                drawPanelItem(0x009b, false);
            }
        }
    }

    /* Page navigation for the help / about pages */
    private static void updateHelpPages() {
        // On entry the help has 5 loaded pages plus 3 text pages, 8 in total, and starts on page
        // 0.
        if (firstRun) {

            stateTimer = 0;
            selectedIndex = 0;
            loadLevelData(0);
            if (screenId == 14) {
            }
            rowsPerPage = 3;
            pageCount = 5 + rowsPerPage;
        }
        // Paging stops at both ends without wrapping, and resetting stateTimer to 0 makes the
        // block below reload the text once.
        if ((keyStates[3] < 0)) {
            if ((selectedIndex > 0)) {
                selectedIndex--;
                stateTimer = 0;
            }
        } else if ((keyStates[4] < 0)) {
            if ((selectedIndex < pageCount - 1)) {
                selectedIndex++;
                stateTimer = 0;
            }
        }
        // Screen 14 returns to game state 11, sub-state 3; other screens go back through
        // restorePrevState.
        if ((keyStates[14] < 0)) {
            if (screenId == 14) {
                setGameState(11);
                state = 3;
            } else {
                restorePrevState();
            }
        }

        /* Reload page content after a page change */
        if (stateTimer == 0) {

            // The last rowsPerPage pages read title and body chunks directly; for example, page 6
            // on screen 14 uses title 127 and body 119 + 6 - 5 = 120, wrapped to width 196.
            if ((selectedIndex < pageCount - rowsPerPage)) {
                loadLevelData(selectedIndex);
            } else {

                int titleChunk = 42;
                int bodyChunk = 34;

                if (screenId == 14) {
                    titleChunk = 127;
                    bodyChunk = 119;
                }

                levelTitle = SoundManager.getChunk(titleChunk);
                levelDescription = wrapText(SoundManager.getChunk(bodyChunk + selectedIndex - (pageCount - rowsPerPage)), 0, 196);
            }
        }

        // Incrementing after the check means the reload runs only on the frame after a page
        // change.
        stateTimer++;
    }

    /* Draw the current help / about page */
    private static void drawHelpPage() {
        // Nothing is drawn once screenChanged is set.
        if (screenChanged) {
            return;
        }

        short lineGap = fonts[0].metrics[2];

        setClip(0, 0, 176, 208);

        int popupY;
        // Screen 14 draws its own background and places the box 19 px below the logo height; other
        // screens use y 51.
        if (screenId == 14) {
            graphics.drawImage(backgroundImage, 0, 0, 0);
            graphics.drawImage(overlayImage, 88, (logoY / 2), Graphics.HCENTER | Graphics.VCENTER);
            popupY = 2 + overlayImage.getHeight() + 17;
            drawPanelItem(0x00a1, true);
        } else {
            popupY = 51;
        }

        // Removing the current translation keeps the box at the same screen position when graphics
        // is translated.
        popupY -= graphics.getTranslateY();
        int containerH = 130;

        // The box runs from x -12 with width 200, so its sides sit past both edges of the 176 px
        // screen.
        drawFramedRect(-12, popupY, 200, containerH, 0, -10853817);

        graphics.setColor(-10853817);
        graphics.fillRect(-12, popupY + containerH - 18, 200, 2); /* bottom separator */

        fonts[0].currentPalette = 0;
        // The page counter, for example "3/8", is centered 9 px above the box bottom, below the
        // separator.
        drawText(new StringBuffer().append(selectedIndex + 1).append("/").append(pageCount).toString(), 0, 88, (popupY + containerH) - 9, 3);

        // Screen 42 draws panel item 26 instead of the title bar.
        if (screenId == 42) {
            drawPanelItem(26, true);
        } else {
            graphics.setColor(-10853817);
            graphics.fillRect(-13, popupY + 4 - 18, 202, 18);  /* title bar */
            drawTextResource(7, 0, 88, popupY + 4 - 9, 3);
        }

        /* Body text (title line + wrapped lines) */
        fonts[0].currentPalette = 1;
        // The title uses the highlight font frame, and the body starts two line gaps (lineGap) below it.
        drawTextBlock(levelTitle, 0, 88, popupY + lineGap, Graphics.HCENTER | Graphics.TOP);

        fonts[0].currentPalette = 0;
        drawTextBlock(levelDescription, 0, 88, popupY + lineGap + lineGap + lineGap, Graphics.HCENTER | Graphics.TOP);

        /* Arrows */
        if ((selectedIndex != 0)) {
            drawFrameSprite(4, (popupY + containerH) - 9, true, 1);
        }

        if ((selectedIndex != pageCount - 1)) {
            drawFrameSprite(172, (popupY + containerH) - 9, true, 0);
        }
    }

    /* Show a text resource as a message */
    private static void showText(int chunkId, int nextMode, int nextStep) {
        // Looks up the chunk and passes its bytes to beginText.
        beginText(SoundManager.getChunk(chunkId), nextMode, nextStep);
    }

    /* Show arbitrary bytes as a message, resetting the text state */
    private static void beginText(byte[] text, int nextMode, int nextStep) {
        // dialogAnswer 0 and frameCount 0 mark a new open message, which other screens wait on;
        // dialogChoice is 0 only when the next step is 1.
        dialogType = nextMode;
        dialogAnswer = 0;
        dialogText = text;
        frameCount = 0;
        lastStep = nextStep;
        dialogChoice = (nextStep == 1) ? 0 : 1;
        // Screens numbered above 37 count as overlays and keep the bottom strip; all others get y
        // 195..207 cleared to black.
        int overlay = (screenId > 37) ? 1 : 0;

        /* Screens up to 37 get the bottom bar cleared */
        if (((overlay == 0))) {
            setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 195, 176, 13);
        }
    }
}
