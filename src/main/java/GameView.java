/*
 * Runs the game on a full-screen canvas. run() calls renderFrame at most about every 71 ms;
 * renderFrame turns the clock into timeStep and dispatches updateState, a switch on the static
 * state number that covers boot loading, menus, race loading, the race, the pause menus and the
 * results. A race frame goes through updateScene (actors, collisions, camera follow) and then
 * drawRaceView, which projects eight road slices in updateCamera and paints them far to near in
 * drawScene. loadStep and unloadLevel build and tear down per-race data one step per frame. Key
 * callbacks feed keyHeld and the cheat sequences, and hide and show notifications pause and resume
 * play and music.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The canvas is both the game thread (Runnable) and the listener for the music players. Nearly all
 * state is static, so every method here reads and writes the same fields without needing an
 * instance.
 */
public final class GameView extends GameCanvas implements Runnable, PlayerListener {
   static final int[] menuIconIds = {
      22, 24, 25, 27
   };

   /**
    * Text ids of the six pause-menu rows in state 38, in display order. The row index is
    * menuSel[0], so row 1 is the entry with id 4, which state 38 hides and skips when
    * trackFromMenu is set.
    */
   static final int[] menuItemOrder = {
      1, 4, 3, 2, 5, 6
   };

   /**
    * Text ids of the three option labels drawn in state 40. Each label is joined with an on/off
    * text, and optionRows.length bounds the option navigation.
    */
   static final int[] optionRows = {
      9, 11, 12
   };

   static final int[] levelIds = {
      237, 238, 239, 240, 241
   };

   /**
    * One row per area, indexed by levelPick[1] or areaIndex. Column 0 goes to
    * TrackRenderer.loadTrack in loadStep, column 1 is the text id read into vehicleRaw in state
    * 34, and column 10 is the palette id passed to GameLogic.loadPalette in race mode 1.
    */
   static final int[][] vehicleTable = {
      {
         0, 186, 186, 52, 87, 30, 80000, 75, 2, 197, -1, 232
      }, {
         1, 187, 187, 30, 27, 27, 50000, 87, 1, 193, -1, 228
      }, {
         2, 188, 188, 45, 136, 15, 60000, 93, 4, 195, -1, 231
      }, {
         3, 189, 190, 0, 55, 70, 0, 99, 5, 197, -1, 230
      }, {
         4, 184, 184, 60, 150, 40, 90000, 105, 3, 199, -1, 229
      }
   };

   static final int[][] partTable = {
      {
         250, 1, 1, 6
      }, {
         256, 1, 2, 6
      }, {
         244, 0, 1
      }, {
         262, 1, 3, 6
      }, {
         242, 2
      }
   };

   /**
    * Rows are indexed by unlocks[0] in state 33, which reads column 5 as the event number of the
    * race it starts.
    */
   static final int[][] trackTable = {
      {
         58, 3, 3, 1, 0, 0, 61
      }, {
         59, 4, 4, 3, 2, 2, 62
      }, {
         60, 2, 0, 3, 1, 2, 63
      }
   };

   /**
    * Indexed by levelPick[0]. Column 0 is the id that loadStep step 13 passes to
    * GameLogic.loadVehicle for the player, and the state 43 picker keeps levelPick[0] within these
    * two rows.
    */
   static final int[][] startTable = {
      {
         0, 80, 0
      }, {
         1, 244, 0
      }
   };

   /**
    * Each row is a sequence of action codes as returned by GameLogic.mapKey. keyPressed applies
    * the effect of the row whose entries were typed in order. Every row starts with action 12.
    */
   static final int[][] cheatSequences = {
      {
         12, 10, 9, 8, 7
      }, {
         12, 7, 8, 9, 10
      }, {
         12, 6, 7, 3, 9
      }, {
         12, 7, 7, 8, 8
      }, {
         12, 10, 3, 7, 1
      }, {
         12, 1, 9, 1, 9
      }, {
         12, 9, 1, 7, 9, 1, 7
      }
   };

   /**
    * Position reached in each cheatSequences row, one entry per row. keyPressed resets an entry to
    * 0 on completion, so it always indexes inside its row.
    */
   static int[] comboProgress = {
      0, 0, 0, 0, 0, 0, 0
   };

   static boolean initialized = true;
   static Graphics graphics = null;
   static long frameStartMillis;
   /**
    * Time of the previous loop pass in run(). The value -1 means no pass has happened yet, so the
    * first pass is never treated as a stall.
    */
   static long lastUpdateMillis = -1L;
   /**
    * Per-action key states with 15 entries, indexed by GameLogic.mapKey codes. updateState reads
    * keyDown; the key callbacks here write only keyHeld.
    */
   static byte[] keyDown;
   /**
    * A positive entry means the key is held. An entry is negated on release, or when a different
    * key goes down.
    */
   static byte[] keyHeld;
   static boolean paused = false;
   static long frameTimeNow;
   static boolean running = false;
   static int frameCount = 0;
   /**
    * Milliseconds since the previous frame. renderFrame caps it at 150, so a long stall cannot
    * push the simulation forward in one huge step.
    */
   static int frameDelta = 0;
   /**
    * Start of the previous rendered frame. resumeGame resets it so that the time spent paused does
    * not show up as one large frameDelta.
    */
   private static long lastFrameMillis = 0L;
   static long elapsedMillis = 0L;
   static int state;
   static int selA;
   static int selB;
   /**
    * The race state that the pause menu interrupted; state 37 returns to it.
    */
   static int lastState;
   /**
    * Sub-step within the current state. States that work in stages advance it frame by frame.
    */
   static byte stateStep;
   static int pendingTimer;
   static boolean redrawNeeded;
   /**
    * resumeGame sets wasPaused and the next renderFrame copies it into prevPaused and clears it.
    * prevPaused is therefore true for exactly one frame after a resume, and states use it to
    * repaint or to open the pause menu.
    */
   static boolean wasPaused;
   static boolean prevPaused;
   static boolean prevAnyKey;
   static boolean anyKeyPressed;
   static boolean fullScreen;
   /**
    * Frame time in fixed point, where 4096 is one second. At 71 ms it is 71 * 4096 / 1000 = 290.
    * State 44 halves it for slow motion and tricks before passing it to updateScene.
    */
   static int timeStep;
   /**
    * Race clock in milliseconds. State 44 advances it, and lapMillis with it, only until the race
    * is finished.
    */
   static long raceMillis;
   static long lapMillis;
   static long finishTime;
   static long[] rankTimes;
   static int menuIndex;
   static String statusText;
   static int pendingItem;
   static int menuChoice;
   static byte[] sectionData;
   static int screenPhase;
   static int sideFlag;
   static int inputMode;
   static boolean returnToMenu;
   static int languageChoice;
   static int loadTimer;
   static int loadIndexShow;
   static Image splash;
   static Image splashBg;
   static Image titleImg;
   static Image iconImg;
   static Image[] menuImages;
   static byte[] pendingData;
   static int[] menuSel;
   static boolean menuChanged;
   static boolean[] menuDirty;
   static int lastMenuSel;
   static int[] prefValues;
   /**
    * levelPick[0] selects the startTable row, [1] the area and [2] the event. [4] cycles from 0 to
    * 6, one step on each race start in state 34.
    */
   static byte[] levelPick;
   static boolean cheatA;
   static boolean cheatB;
   static boolean cheatC = false;
   static boolean cheatD = false;
   /**
    * Race rules chosen in state 34. Modes 0 to 5 each have their own finish and qualification
    * tests in state 44.
    */
   static int raceMode;
   static int goldThreshold;
   static int silverThreshold;
   static int bronzeThreshold;
   static int levelMusic;
   static int levelId;
   static boolean qualified;
   static boolean raceFinished;
   static boolean finishForced;
   static int[] playStats;
   static byte[] recordBuf;
   static boolean randomTrack;
   static boolean trackFromMenu;
   static boolean multiplayer;
   static int areaIndex;
   static int eventIndex;
   static int superJumpLevel = 0;
   static int jumpFactor = 2;
   static boolean enemiesOff = false;
   static int menuCursor = 0;
   static int savedArea;
   static int savedEvent;
   static int lastLevelPick;
   static int[] trackLengths;
   static byte[] bonusData;
   static int[][] pathA;
   static int[][] pathB;
   static byte[][][] tileData;
   static int[] laneTimes;
   static boolean tilesReady;
   static byte[] gearLock;
   static byte[] partIndex;
   static byte[] tileFlags;
   static short[][] frameTable;
   static int[][] trackPath;
   static int[] gridSlots;
   static int[][] cellTable;
   static byte[] unlocks;
   static byte[] unlockedTracks;
   static byte[] partsOwned;
   static byte[] partLevels;
   static byte[][][] raceTable;
   /**
    * raceParams[area][event] holds, as read in state 34, the race mode at index 0, the lap count
    * at 4, and the gold, silver and bronze thresholds at 5, 6 and 7.
    */
   static int[][][] raceParams;
   static int[] brakeAdj;
   static boolean musicOn;
   static boolean tutorialDone;
   static boolean hintShown;
   static boolean soundOn;
   static int wallLimit;
   static int menuSelectX;
   static int moneyTotal;
   static byte carTier;
   static boolean debugFlag;
   static boolean sfxAllowed;
   static boolean exitRequest;
   /**
    * Best score per area and event, at index area * 4 + event. State 44 raises an entry only when
    * a qualified finish beats it.
    */
   static int[] bestScores;
   static byte[] partOwned;
   static byte[] trackUnlocked;
   static boolean inMenu;
   static byte[] nameBuf;
   static short[] partMask;
   static int currentScore;
   static int scoreBonus;
   static long raceTimer;
   static int transitionStep;
   static int bonusPoints;
   static boolean flashOn;
   static Sprite[] sprites;
   static Sprite[] spritesB;
   static int[] memBuffer;
   static byte[][] imageBytes;
   static Image[][] menuImagesGrid;
   static int[][] paletteRows;
   static int bonusSteps;
   static int respawnCountdown;
   static Sprite[] menuSprites;
   static Sprite trackSprite;
   static int carsFinished;
   static int extraFrameOffset;
   static boolean raceStartedFlag;
   /**
    * Result thresholds, best first. In mode 3 they are finish times where lower is better; in mode
    * 4 they are hit counts where higher is better. The state 49 table also shows them as the
    * rivals' entries.
    */
   static long[] rankThresholds;
   static int[] opponentOrder;
   static int scoreCounter;
   static boolean raceStarted;
   static boolean trackMode;
   static int slowMoTimer;
   static boolean slowMo;
   static byte[][] trackData;
   static short[][] trackMeta;
   static byte[] vehicleRaw;
   static byte[] tileRaw;
   static byte[] menuBgData;
   static byte[] cachedText;
   static byte[] spareDataA;
   static byte[] spareDataB;
   static int[] counters = new int[10];
   /**
    * Current step of the staged loaders: boot loading in state 2 and race loading in loadStep.
    * loadMaxStep is the total that the progress bar divides by.
    */
   static int loadIndex;
   static int loadMaxStep;
   /**
    * Sub-step counter for loader steps that run over several frames, such as one tile or one
    * sprite per call.
    */
   static int loadCounter;
   static int cameraScale;
   static int cameraHeight;
   static int cameraSpin;
   static int cameraPitch;
   static int cameraTarget;
   static int cameraTargetX;
   static int cameraTargetY;
   static int cameraDamp;
   static int cameraX;
   static int offsetX;
   static int yawOffset;
   static int cameraBase;
   static int trackSegment;
   static int segmentOffset;
   static int cameraXOffset;
   static int tiltSpeed;
   static int cameraRoll;
   static int cameraLift;
   static int lastSegment;
   static int cameraStepA;
   static int cameraStepB;
   static int cameraBlendTimer;
   static int cameraSpeed;
   static int horizonY;
   static int[] imageIds;
   static Image tileImage;
   static int[][][] tileStrips;
   static int tileCount;
   static Image mapImage;
   static int skySprite;
   static int animTimer;
   static int skyFrame;
   static int skyAltFrame;
   static int skyTrickFrame;
   static int skyScrollShifted;
   static int skyScrollX;
   static int cameraYRoad;
   static int skyBottomY;
   static int cameraDivisor;
   static int cameraTilt;
   static int sparkOffsetY;
   static int skyColor;
   static int[] segmentLen;
   static boolean[] segmentSeen;
   static int lightDepth;
   static int fogColor;
   static int fogStart;
   static Image[][] images;
   static Image bufferImage;
   static int[] columnWidths;
   static int halfRoadWidth;
   static int lineColor;
   static int sparkColorNear;
   static int sparkColorFar;
   static int menuBaseY;
   static byte scaleDiv;
   static short[] imageWidths;
   static int segCountA;
   static int segCountB;
   static int segCountC;
   static int segCount;
   static int[] segmentCurve;
   static int[] segmentHeight;
   static byte[] segMeta1;
   static byte[] segMeta2;
   static byte[] segMeta3;
   static int racerSlots;
   static int opponentCount;
   static int opponentLimit;
   static int eventLaps;
   static int eventValue;
   static short[] spriteCount;
   static short[][][] spriteFrames;
   static short[][] spriteAtlasA;
   static short[][] spriteAtlasB;
   static short[][] spriteAtlasC;
   static int decalCount;
   static int[][] racerTables;
   static int[][] racerTablesB;
   static int[][] racerTablesC;
   static int[] scratchA;
   static int[] scratchB;
   static int[][] lanePaths;
   static int[][] laneColors;
   static short[][] hudTiles;
   static short[][] hudTilesB;
   static int[] decoHeights;
   static int[] decoWidths;
   static byte[] decoTypes;
   static int bgIndex;
   static byte[] spriteIndex;
   static short[] spriteAux;
   static short[] spriteOffsetsX;
   static short[] spriteTypes;
   static int[] segmentFlags;
   /**
    * Per-slice projection data, rebuilt by updateCamera on every race frame. Entries 0 to 7 are
    * slices from the nearest outward; arrays sized 9 also hold the far end of slice 7 at index 8.
    */
   static int[] sliceSegment;
   static int[] sliceX;
   static int[] sliceDepth;
   static int[] sliceY;
   static int[] sliceCurve;
   static int[] sliceSin;
   static int[] sliceCos;
   static int[] sliceScale;
   static int[] clipBottom;
   static int[] clipLeft;
   static int[] clipWidth;
   static short[] actorCount;
   /**
    * Actors queued per slice, up to ten each, for drawScene to draw after that slice's road and
    * scenery. updateCamera sets the counts back to 0 each frame.
    */
   static Actor[][] actorRows;
   static short[] bgActorCount;
   static Actor[][] bgActorRows;
   static int sliceIndex;
   static int[] sliceAngle;
   /**
    * Projected left edge, even-rounded row and width of the road at each slice boundary. A width
    * of 0 marks a slice that never reaches past the depth-500 near plane.
    */
   static int[] screenX;
   static int[] screenY;
   static int[] screenW;
   static int sideOffset;
   static int shadeDark;
   static int shadeSide;
   static int shadeLight;
   static int shadeExtra;
   static int[] wallColors;
   static short[] wallWidths;
   static short[] wallHeights;
   static int tunnelSideA;
   static int tunnelTopA;
   static int tunnelSideB;
   static int tunnelTopB;
   static int gateColor;
   static int gateWidth;
   static int gateHeight;
   static int tunnelHeight;
   static int[] camHeights;
   static int[] camScales;
   static int[] camSparkY;
   static int playerSpriteId;
   static int extraSpriteId;
   static Actor player;
   static int paletteIndex;
   static Actor[] opponents;
   static int enemyTotal;
   static Actor[] enemies;
   static int placing;
   /**
    * Timer in 4096-per-second units. State 47 uses it for the countdown substates and state 44 for
    * the countdown animation.
    */
   static int stateTimer;
   static int raceSubstate;
   static boolean countdownActive;
   static boolean hideTrack;
   static int timeLeft;
   static int lapTarget;
   /**
    * Five speed lines. [0] holds an angle used as an index into DataReader.sinTable and [1] a
    * length offset; drawRaceView draws them in gears above 1.
    */
   static int[][] sparks = new int[5][2];
   static int sparkShift = 0;
   static int frameTicks;
   static int shakeDx;
   static int shakeDy;
   static int screenShake;
   static int shakeTimer;
   static boolean extraFlag;
   static boolean spareFlag;
   static byte[][] paletteDataA;
   static byte[][] paletteDataB;
   static byte[][] paletteDataC;
   static byte[][] paletteDataD;
   static byte paletteMode;
   static int[][] paletteColors;
   static int paletteCount;
   static long idleMillis;
   static boolean soundPending = false;
   static boolean introActive;
   static int savedMusic = -1;
   static boolean countdownSoundPlayed;
   static int splashHeight;
   static int[] itemWeights = {
      1, 2, 3, 2, 2, 1, 1, 1, 2, 2
   };
   /**
    * Output area of TrackRenderer.decodeText. Only the range from textStart to textEnd is valid,
    * and extractData copies that range out before the next decode overwrites it.
    */
   static final byte[] textBuffer = new byte[30];
   static int textStart = 0;
   static int textEnd = 0;
   static boolean[] spriteNeeded = null;
   static boolean[] spriteLoaded = null;
   static Image overlayImage;
   /**
    * Memory logging used by loadStep. memLogFree is the free memory after the previous step and
    * memLogStep is that step's index, so each printed line shows the memory the previous step
    * used.
    */
   public static boolean memLogEnabled;
   public static long memLogStep = 0L;
   public static long memLogFree = 0L;
   static int hudX;
   static int hudY;
   static int hudW;
   static int hudH;
   static int hudScale = 1;
   static int hudFrame;
   static int scrollX = 0;
   static int scrollY = 0;
   public static int saveVersion;
   public static int saveSlot = -1;
   public static int saveIndex = -1;
   public static long saveTime = -1L;
   public static int lastTrack = -1;
   public static int lastEvent = -1;
   public static int lastVehicle = -1;
   public static int lastResult = -1;
   public static int lastLap = -1;
   public static boolean saveDirty;
   public static int counterRaces;
   public static int counterWins;
   public static int counterCrashes;
   public static int counterJumps;
   public static int counterTricks;
   static int hintIndex = 0;
   static int[] riderOffsets = {
      -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15
   };
   static int[][] partLinks = {
      {
         2, 5, 7, 8
      }, {
         3, 4
      }, {
         0, 6
      }, {
         5, 8
      }, {
         1, 2
      }, {
         0, 8
      }, {
         4, 5, 7, 8
      }, {
         0, 1, 2, 3, 6
      }
   };
   /**
    * Last arguments of fillHalfTriangleLeft and fillHalfTriangleRight. They are kept so that
    * drawArrowMarkers can draw the side markers afterwards without receiving the values again.
    */
   public static int triLeftX1;
   public static int triLeftX2;
   public static int triLeftX3;
   public static int triLeftX4;
   public static int triLeftY1;
   public static int triLeftY2;
   public static int triLeftColor;
   public static int triRightX1;
   public static int triRightX2;
   public static int triRightX3;
   public static int triRightX4;
   public static int triRightY1;
   public static int triRightY2;
   public static int triRightColor;
   /**
    * Per-slice road edge heights that updateCamera derives from lanePaths. Negative lanePaths
    * entries become heights that follow edgeLeftAccum and edgeRightAccum; positive entries are
    * scaled by 25.
    */
   static int[] edgeLeft = new int[8];
   static int[] edgeRight = new int[8];
   /**
    * Running sums of the previous segment's slope. A sum grows each time the camera crosses a
    * segment while its lane path entry stays negative, and is reset to 0 when the entry is not
    * negative and on respawn in state 48.
    */
   static int edgeLeftAccum = 0;
   static int edgeRightAccum = 0;
   static long loadStartMillis;
   static boolean firstLoad = true;
   static int tipIndex;
   static int tipTimer;
   static int tipLine;
   static int tipScroll = 0;
   static int tipCount = 0;
   static boolean tipShown;
   static int tipFrame = 0;
   static boolean tipVisible;
   public static int scoreVersion = 0;
   public static byte[] scoreData;
   static int ghostX;
   static int ghostY;
   static int ghostSegment;
   static int ghostFrame;
   static int ghostLap;
   static int ghostTime;
   static boolean ghostActive;
   static int lastTrackPick;
   static int lastEventPick;
   static boolean ghostRecording;
   static boolean ghostSaved;
   static boolean ghostLoaded;
   static int ghostCount;
   static int[] ghostPosX;
   static int[] ghostPosY;
   static int[] ghostSegments;
   static int[] ghostFrames;
   static int[] ghostTimes;
   static boolean[] ghostFlags;
   static int trailCount;
   static int[] trailX;
   static int[] trailY;
   static int[] trailSegment;
   static int[] trailFrame;
   static int[] trailTimer;
   static int[] trailColor;
   static boolean[] trailActive;
   static boolean rowsAnimated = true;
   static boolean countdownMusicStarted = false;
   static boolean titleMusicDone = false;
   static boolean resultMusicDone = false;
   static final int[] snowColors = {
      16777215, 13434879, 10092543
   };
   static final int[] snowShadeColors = {
      13619151, 9408399, 12566463
   };
   /**
    * Parallel arrays of a 150-entry particle pool; one index refers to the same particle in all
    * five arrays.
    */
   static int[] particleX = new int[150];
   static int[] particleY = new int[150];
   static byte[] particleSize = new byte[150];
   static byte[] particleSpeed = new byte[150];
   static byte[] particleType = new byte[150];
   static int particleCount;
   static int particleWind;
   static int particleTimer;
   static long particleMillis;
   static int weatherType;
   static int weatherDensity;
   static int weatherX;
   static int weatherY;
   static int weatherSpeed;
   static int weatherAngle;
   static int bonusX;
   static int bonusY;
   static int bonusFrame;
   static int targetHits;
   static int targetTotal;
   static int targetTimer;
   static int targetsLeft;
   static boolean targetFlash;
   static int targetIndex;
   static int targetSpeed;
   static int goTimer;
   static int hudTimerA;
   static int hudTimerB;
   static int musicVolume;
   static int rivalPalette;
   static int lastRivalPalette;
   static int rivalsLeft;
   static int rivalTimer;
   static int rivalX;
   static int rivalY;
   static boolean showEndMenu;
   static boolean specialEvent;

   /**
    * Allocates the 15-entry key arrays before anything can index them, starts the state machine at
    * state 1 (a black frame, then loading of the logo sprite), sets the selection markers to -1
    * and switches the canvas to full screen.
    */
   GameView() {
      // Passing false to GameCanvas leaves key events unsuppressed, so keyPressed and keyReleased
      // keep being called, which the input handling here needs.
      super(false);

      keyDown = new byte[15];
      keyHeld = new byte[15];

      GameLogic.setState(1);

      selA = -1;
      selB = -1;
      lastState = -1;
      stateStep = 0;

      redrawNeeded = true;

      setFullScreenMode(true);
      fullScreen = true;
   }

   /**
    * The platform calls hideNotify when the canvas leaves the screen and showNotify when it comes
    * back; they map directly to pauseGame and resumeGame.
    */
   public final void hideNotify() {
      pauseGame();
   }

   public final void showNotify() {
      resumeGame();
   }

   /**
    * Freezes the game, because renderFrame does nothing while paused is set. It does nothing if
    * already paused, or while wasPaused is still set from a resume that no frame has consumed yet.
    * The current music track is saved in savedMusic for resumeGame before the music stops, and
    * exceptions from the sound layer are ignored.
    */
   private static void pauseGame() {
      if (paused || wasPaused) {
         return;
      }

      paused = true;
      redrawNeeded = true;

      // Key states are cleared so that a key held when the game was hidden does not act after the
      // resume.
      GameLogic.clearKeyState();

      try {
         savedMusic = DataReader.currentMusic();
         DataReader.stopMusic();
      } catch (Exception e) {
      }
   }

   /**
    * Undoes pauseGame. Music is restored only in states below 40 and never for track 8. States 44
    * and up stop music, and except for state 49 they move to the pause menu (state 38) on the next
    * frame through prevPaused. States 40 to 43 keep whatever is playing.
    */
   private static void resumeGame() {
      if (!paused) {
         return;
      }

      redrawNeeded = true;
      // wasPaused makes the next renderFrame set prevPaused, which states check to repaint the
      // whole screen.
      wasPaused = true;
      GameLogic.clearKeyState();

      // Restarting the frame clock here keeps the paused time out of frameDelta. Otherwise the
      // first frame would see the whole pause, capped at 150 ms.
      lastFrameMillis = System.currentTimeMillis();
      frameStartMillis = lastFrameMillis;
      sideFlag = inputMode == 1 ? 0 : 1;

      try {
         if (state < 40) {
            if (savedMusic >= 0 && savedMusic != 8) {
               DataReader.playMusic(savedMusic, 1);
            }
            savedMusic = -1;
         } else if (state >= 44) {
            DataReader.stopMusic();
         }
      } catch (Exception e) {
      }

      paused = false;
   }

   /**
    * A negative state ends the loop in run(), after which the midlet is destroyed.
    */
   static void stopGame() {
      state = -1;
   }

   /**
    * Game thread. It repeats renderFrame and flushGraphics while state is 0 or more, holding each
    * pass to at least 71 ms, about 14 frames a second. An exception ends the loop. The midlet is
    * then destroyed and notified, so this loop lasts as long as the application.
    */
   public final void run() {
      try {
         setCommandListener(null);
         running = true;

         while (state >= 0) {
            System.currentTimeMillis();

            // A gap of more than 2000 ms between passes means the thread was stalled. In the
            // listed states it is handled like a hide followed by a show, so the game goes through
            // the same resume path as when the canvas is hidden.
            if (System.currentTimeMillis() - lastUpdateMillis > 2000L) {
               sideFlag = inputMode == 1 ? 0 : 1;

               // The ranges are 10 to 34, 37 to 48, and 50. Boot states below 10, race loading
               // (35), unloading (36) and the results screen (49) are not affected.
               if (lastUpdateMillis != -1L && (state >= 10 && state <= 34 || state >= 37 && state <= 48 || state == 50)) {
                  pauseGame();
                  resumeGame();
               }
            }

            // Every pass updates lastUpdateMillis, paused or not, so only a real stall exceeds the
            // 2000 ms gap.
            lastUpdateMillis = System.currentTimeMillis();

            // While paused, no frame is drawn and the loop goes round again without the 71 ms
            // wait.
            if (!paused) {
               frameStartMillis = System.currentTimeMillis();

               renderFrame(getGraphics());
               flushGraphics();

               // busy-wait until the 71 ms frame time has passed
               while (System.currentTimeMillis() - frameStartMillis < 71L) {
                  Thread.yield();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Reached only after state becomes negative or an exception escapes the loop. The midlet
      // reference is cleared last.
      GloftMOTO.instance.destroyApp(true);
      GloftMOTO.instance.notifyDestroyed();
      GloftMOTO.instance = null;
   }

   /**
    * Left empty because all drawing goes through the off-screen graphics that run() flushes.
    */
   public final void paint(Graphics g) {
   }

   /**
    * Advances the clock and runs one step of the state machine on the given graphics. Order
    * matters. prevPaused is taken from wasPaused before updateState, so states see a resume for
    * exactly this one frame. The key update and the clearing of anyKeyPressed come after
    * updateState, so the step reads the input gathered since the previous frame.
    */
   private static void renderFrame(Graphics g) {
      if (!running) {
         return;
      }

      if (paused) {
         return;
      }

      prevPaused = wasPaused;
      wasPaused = false;

      frameTimeNow = System.currentTimeMillis();
      // Example: frames starting at 1000 and 1071 ms give 71. A frame that follows a 400 ms delay
      // gives 400, which the cap below reduces to 150.
      frameDelta = (int) (frameTimeNow - lastFrameMillis);
      lastFrameMillis = frameTimeNow;

      if (frameDelta > 150) {
         frameDelta = 150;
      }

      elapsedMillis += frameDelta;
      frameCount++;

      // Exceptions from a state step are dropped, so one failing frame does not end the game loop;
      // the frame keeps whatever had been drawn so far.
      try {
         graphics = g;
         updateState();
      } catch (Exception e) {
      }
      System.currentTimeMillis();

      FrameTasks.process();
      GameLogic.updateKeys();

      // prevAnyKey keeps the previous frame's flag for the states that test it, and anyKeyPressed
      // is cleared for the coming frame.
      prevAnyKey = anyKeyPressed;
      anyKeyPressed = false;
   }

   /**
    * Maps the key code to an action, feeds every cheat sequence, then records the press in
    * keyHeld. A press of a key that is already held is otherwise ignored, and any other held key
    * is marked released, so at most one key counts as held at a time.
    */
   protected final void keyPressed(int keyCode) {
      byte action = GameLogic.mapKey(keyCode);

      // A sequence advances when the action equals its next expected entry; any other action
      // resets it to 0 without checking that action against the first entry. Example: for row 3
      // (12, 7, 7, 8, 8), typing 12, 7, 7, 7 resets it, and 12 must then be pressed again.
      for (int seq = 0; seq < cheatSequences.length; seq++) {
         if (cheatSequences[seq][comboProgress[seq]] == action) {
            comboProgress[seq]++;

            if (comboProgress[seq] == cheatSequences[seq].length) {
               comboProgress[seq] = 0;

               // Effects by row: rows 0, 2, 3 and 6 toggle flags, and rows 2 and 3 turn each other
               // off. Rows 1 and 4 set ownership and unlock entries. Row 5 moves the player's lap
               // past lapTarget.
               switch (seq) {
                  case 0:
                     cheatA = !cheatA;
                     break;
                  // For five rows this sets unlockedTracks and partLevels, all 4 partOwned entries
                  // per row (20 in all) and gearLock to -1. It also sets both partsOwned entries
                  // and carTier 1.
                  case 1:
                     for (int row = 0; row < 5; row++) {
                        unlockedTracks[row] = 1;
                        partLevels[row] = 1;
                        for (int col = 0; col < 4; col++) {
                           partOwned[row * 4 + col] = 1;
                        }
                     }

                     for (int row = 0; row < 5; row++) {
                        gearLock[row] = -1;
                     }
                     partsOwned[0] = 1;
                     partsOwned[1] = 1;
                     carTier = 1;
                     break;
                  case 2:
                     cheatC = !cheatC;
                     cheatD = false;
                     break;
                  case 3:
                     cheatD = !cheatD;
                     cheatC = false;
                     break;
                  case 4:
                     for (int row = 0; row < 5; row++) {
                        partOwned[row] = 1;
                     }
                     break;
                  // With player.lap at lapTarget + 1, state 44 computes raceFinished as true on
                  // its next frame. In mode 4 every target must also be cleared.
                  case 5:
                     player.lap = lapTarget + 1;
                     break;
                  case 6:
                     cheatB = !cheatB;
                     break;
                  default:
                     break;
               }
            }
         } else {
            comboProgress[seq] = 0;
         }
      }

      // The cheat check above runs before this test, so repeated press events for a held key still
      // count toward sequences.
      if (keyHeld[action] > 0) {
         return;
      }

      // Each other held key is made negative, which reads as a release.
      for (int key = 0; key < 15; key++) {
         if (keyHeld[key] > 0 && action != key) {
            keyHeld[key] *= -1;
         }
      }

      keyHeld[action] = 1;
   }

   protected final void keyRepeated(int keyCode) {
   }

   /**
    * Only a held (positive) entry is negated. A second release event, or a release of a key that
    * keyPressed already flipped, changes nothing.
    */
   protected final void keyReleased(int keyCode) {
      byte action = GameLogic.mapKey(keyCode);
      if (keyHeld[action] > 0) {
         keyHeld[action] *= -1;
      }
   }

   /**
    * Decodes the text chosen by the two ids into textBuffer through TrackRenderer.decodeText, then
    * returns a new array holding only the bytes from textStart to textEnd. The buffer has 30
    * bytes, so the result is at most 30 bytes long. Sprite.lastFrame and Sprite.lastModule are set
    * to -1 afterwards.
    */
   static final byte[] extractData(int first, int second) {
      TrackRenderer.decodeText(first, second, 0);

      byte[] data = new byte[textEnd - textStart];
      System.arraycopy(textBuffer, textStart, data, 0, data.length);
      Sprite.lastFrame = -1;
      Sprite.lastModule = -1;
      return data;
   }

   /**
    * Performs race-loading step loadIndex and then advances it; state 35 calls it once per frame.
    * Repeating steps decrement loadIndex first, so the increment at the end leaves it unchanged.
    * Step numbers without a case (0, 19, 21 to 23, 27 to 30) only advance. It returns true only at
    * step 31, which does not advance, so later calls keep returning true. An exception skips the
    * increment and returns false, and the same step runs again on the next frame.
    */
   private static boolean loadStep() {
      try {
         System.gc();
         // The first call only records free memory. Each later call prints the memory the previous
         // step used, measured after the garbage collection that precedes it.
         if (memLogFree == 0L) {
            memLogFree = Runtime.getRuntime().freeMemory();
            memLogStep = loadIndex;
         } else {
            System.out.println(new StringBuffer().append("(").append(Runtime.getRuntime().freeMemory())
                  .append(")Game load Step ").append(memLogStep).append(" use mem ")
                  .append(-Runtime.getRuntime().freeMemory() + memLogFree).toString());
            memLogFree = Runtime.getRuntime().freeMemory();
            memLogStep = loadIndex;
         }
         System.gc();
         switch (loadIndex) {
            case 1:
               {
                  DataReader.stopMusic();
                  titleMusicDone = true;
                  resultMusicDone = true;
                  // Sets the bit for each of the five chosen parts in its partMask entry. Example:
                  // a partIndex[2] of 3 sets bit value 8 in partMask[2].
                  for (int slot = 0; slot < 5; slot++) {
                     partMask[slot] |= 1 << partIndex[slot];
                  }
                  GameLogic.resetMenu(true);
                  // The sprite pixel buffer shrinks to 3000 ints while loading; unloadLevel
                  // replaces it with a 9000-int buffer.
                  memBuffer = new int[3000];
                  Sprite.pixelBuffer = memBuffer;
                  // Sized for the 23 sprite slots that step 14 scans; only the slots marked true
                  // there are loaded.
                  spriteNeeded = new boolean[23];
                  spriteLoaded = new boolean[0];
                  DataReader.openPack("/2");
                  DataReader.loadLanguage(1, languageChoice);
                  break;
               }
            case 2:
               {
                  // levelMusic is the area's tune, 1 plus the area index. It is loaded with tracks
                  // 6 to 9: 6 and 7 are the result tunes played in state 44, and 9 is the
                  // countdown sound. unloadLevel frees the same five.
                  levelMusic = 1 + levelPick[1];
                  DataReader.openPack("/6");
                  DataReader.loadMusic(levelMusic);
                  DataReader.loadMusic(6);
                  DataReader.loadMusic(7);
                  DataReader.loadMusic(8);
                  DataReader.loadMusic(9);
                  sliceSegment = new int[8];
                  sliceX = new int[9];
                  sliceDepth = new int[9];
                  sliceY = new int[9];
                  sliceCurve = new int[8];
                  sliceAngle = new int[8];
                  sliceSin = new int[8];
                  sliceCos = new int[8];
                  sliceScale = new int[9];
                  clipBottom = new int[8];
                  clipLeft = new int[9];
                  clipWidth = new int[9];
                  actorCount = new short[8];
                  actorRows = new Actor[8][10];
                  bgActorCount = new short[8];
                  bgActorRows = new Actor[8][10];
                  screenX = new int[9];
                  screenY = new int[9];
                  screenW = new int[9];
                  break;
               }
            // A random track takes its area from areaIndex and its event from eventIndex;
            // otherwise levelPick[1] and levelPick[2] choose. Both cases read column 0 of the
            // area's vehicleTable row.
            case 3:
               if (randomTrack) {
                  TrackRenderer.loadTrack(vehicleTable[areaIndex][0], eventIndex);
                  break;
               }
               TrackRenderer.loadTrack(vehicleTable[levelPick[1]][0], levelPick[2]);
               break;
            case 4:
               {
                  DataReader.openPack("/7");
                  mapImage = DataReader.readImage(imageIds[1]);
                  break;
               }
            // Each tile gets two strips of 1024 ints, exactly the 64 by 16 pixel area that step 6
            // grabs into each. bufferImage is 241 by 110 pixels, and columnWidths has 55 entries.
            case 5:
               tileStrips = new int[tileCount][2][1024];
               bufferImage = Image.createImage(241, 110);
               columnWidths = new int[55];
               loadCounter = 0;
               break;
            // Grabs one tile per call: the image at the even id fills strip 0 and the next id
            // fills strip 1. Example with tileCount 3: tile 0 reads imageIds[2] and [3], and tile
            // 2 reads [6] and [7]; then the counter resets and loading moves on.
            case 6:
               tileImage = DataReader.readImage(imageIds[2 + 2 * loadCounter]);
               GameLogic.grabPixels(tileImage, tileStrips[loadCounter][0], 0, 64, 0, 0, 64, 16);
               tileImage = DataReader.readImage(imageIds[3 + 2 * loadCounter]);
               GameLogic.grabPixels(tileImage, tileStrips[loadCounter][1], 0, 64, 0, 0, 64, 16);
               loadCounter++;
               if (loadCounter < tileCount) {
                  loadIndex--;
                  break;
               }
               loadCounter = 0;
               break;
            // Builds track image parts 0 and 1 over two calls. After that the pixel strips are
            // released.
            case 7:
               TrackRenderer.buildTrackImage(loadCounter++);
               if (loadCounter < 2) {
                  loadIndex--;
                  break;
               }
               tileStrips = null;
               break;
            // Stores each of the 55 image widths divided by scaleDiv, skipping empty slots; all
            // widths stay 0 when there are no images.
            case 8:
               imageWidths = new short[55];
               if (images != null) {
                  for (int n = 0; n < 55; n++) {
                     if (images[0][n] != null) {
                        imageWidths[n] = (short) (images[0][n].getWidth() / scaleDiv);
                     }
                  }
               }
               tileImage = null;
               System.gc();
               break;
            case 9:
               DataReader.closePack();
               break;
            case 10:
               GameLogic.prepareHud(false);
               break;
            case 11:
               TrackRenderer.loadSpriteBank(22);
               TrackRenderer.loadSpriteBank(21);
               TrackRenderer.loadSpriteBank(20);
               TrackRenderer.loadSpriteBank(15);
               break;
            case 12:
               TrackRenderer.loadSpriteBank(17);
               TrackRenderer.loadSpriteBank(16);
               if (skySprite > 0) {
                  TrackRenderer.loadSpriteBank(skySprite);
               }
               break;
            case 13:
               {
                  // Creates the player first because the seven opponents copy its setup, each with
                  // stats[13] halved. One enemy is also created. How many of the seven opponents
                  // are updated and drawn is set by opponentCount.
                  player = new Actor(0);
                  playerSpriteId = GameLogic.loadVehicle(startTable[levelPick[0]][0], player);
                  TrackRenderer.loadSpriteBank(playerSpriteId);
                  TrackRenderer.loadSpriteBank(extraSpriteId);
                  enemies = new Actor[1];
                  for (int n = 0; n < 1; n++) {
                     enemies[0] = new Actor(4);
                  }
                  opponents = new Actor[7];
                  for (int n = 0; n < 7; n++) {
                     opponents[n] = new Actor(1);
                     opponents[n].copyFrom(player);
                     opponents[n].stats[13] /= 2;
                  }
                  System.gc();
                  loadCounter = 0;
                  DataReader.openPack("/4");
                  // Race mode 1 loads the rival palette given by column 10 of the area's
                  // vehicleTable row.
                  if (raceMode == 1) {
                     rivalPalette = GameLogic.loadPalette(vehicleTable[levelPick[1]][10], true);
                  }
                  GameLogic.loadMenuSprite(2, 2);
                  menuSprites[2].buildCache(0, 0, -1, -1);
                  menuSprites[2].finishCache();
                  loadCounter = 0;
                  break;
               }
            // Loads the next sprite slot marked in spriteNeeded, one per call, skipping unmarked
            // slots. After the last of the 23 slots the pack is closed and the flags are dropped.
            case 14:
               while (loadCounter < 23 && !spriteNeeded[loadCounter]) {
                  loadCounter++;
               }
               if (loadCounter < 23) {
                  GameLogic.loadSprite(loadCounter, false);
                  loadCounter++;
                  loadIndex--;
                  break;
               }
               loadCounter = 0;
               DataReader.closePack();
               spriteNeeded = null;
               break;
            // Caches banks 20 to 22, bank 15 with the track id as both cache argument and palette,
            // and extraSpriteId. The track id comes from areaIndex for random tracks and from
            // levelPick[1] otherwise.
            case 15:
               {
                  sprites[22].buildCache(0, 0, -1, -1);
                  sprites[22].finishCache();
                  sprites[21].buildCache(0, 0, -1, -1);
                  sprites[21].finishCache();
                  sprites[20].buildCache(0, 0, -1, -1);
                  sprites[20].finishCache();
                  int trackId;
                  if (randomTrack) {
                     trackId = areaIndex;
                  } else {
                     trackId = levelPick[1];
                  }
                  System.out.println(new StringBuffer().append("TrackID: ").append(trackId).toString());
                  sprites[15].buildCache(trackId, 0, -1, -1);
                  sprites[15].finishCache();
                  sprites[15].palette = trackId;
                  sprites[extraSpriteId].buildCache(0, 0, -1, -1);
                  sprites[extraSpriteId].finishCache();
                  break;
               }
            case 16:
               sprites[17].buildCache(0, 0, -1, -1);
               sprites[17].finishCache();
               if (skySprite > 0) {
                  sprites[skySprite].buildCache(0, 0, -1, -1);
                  sprites[skySprite].finishCache();
               }
               break;
            // These are references, so the vehicle sprite's cache, built later at step 20, is
            // still seen through Actor.vehicleSprite.
            case 17:
               trackSprite = sprites[17];
               Actor.hudSprite = sprites[16];
               Actor.vehicleSprite = sprites[playerSpriteId];
               Actor.fxSprite = sprites[22];
               break;
            case 18:
               {
                  paletteIndex = partIndex[0];
                  System.out.println(new StringBuffer().append("PALETTE").append(paletteIndex).toString());
                  // Palette choice: a paletteIndex of 5 maps to 0 and any other value to 5. In
                  // mode 1 it becomes lastLevelPick plus 4 for startTable row 2, or plus 14
                  // otherwise, and the sprite stores that value plus one. Example: mode 1,
                  // lastLevelPick 2 and levelPick[0] 0 give 16, stored as 17. Step 20 later
                  // replaces it with paletteIndex.
                  int palette = paletteIndex == 5 ? 0 : 5;
                  if (raceMode == 1) {
                     palette = lastLevelPick + (levelPick[0] == 2 ? 4 : 14);
                  }
                  sprites[playerSpriteId].palette = palette + 1;
                  // Builds recolour tables 0-3 from the body, rider and wheel frames and from a
                  // frame chosen by extraFrameOffset.
                  int bodyFrame = sprites[playerSpriteId].getFrameId(8, 0);
                  GameLogic.buildPalette(0, playerSpriteId, bodyFrame, -1, -1, 4);
                  int riderFrame = sprites[playerSpriteId].getFrameId(7, 0);
                  GameLogic.buildPalette(1, playerSpriteId, riderFrame, -1, -1, 4);
                  int wheelFrame = sprites[playerSpriteId].getFrameId(49, 4);
                  GameLogic.buildPalette(2, playerSpriteId, wheelFrame, -1, -1, 4);
                  int extraFrame = sprites[playerSpriteId].getFrameId(20 + extraFrameOffset, 1);
                  GameLogic.buildPalette(3, playerSpriteId, extraFrame, -1, -1, 4);
                  System.gc();
                  break;
               }
            // Caches the vehicle's frames with paletteIndex as its palette, after step 18 has
            // built the recolour tables.
            case 20:
               {
                  Sprite vehicle;
                  (vehicle = sprites[playerSpriteId]).palette = paletteIndex;
                  vehicle.buildCache(paletteIndex, 0, -1, -1);
                  vehicle.finishCache();
                  break;
               }
            case 24:
               sprites[16].buildCache(0, 0, -1, -1);
               sprites[16].finishCache();
               break;
            // The HUD is prepared before the player and the racers are placed on gridSlots.
            case 25:
               GameLogic.prepareHud(true);
               GameLogic.placeRacers(player, gridSlots);
               System.gc();
               break;
            case 26:
               TrackRenderer.resetRace();
               loadCounter = 0;
               break;
            // Final step. It returns before the increment, so loadIndex stays at 31.
            case 31:
               return true;
            default:
               break;
         }
         System.gc();
         loadIndex++;
         return false;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Releases what loadStep built for a race: the music, the projection arrays, track and image
    * data, actors, palette tables and the sprite banks. The unload loop skips index 5; the boot
    * loader loads sprite 5 with GameLogic.loadSprite(5, true). It ends by giving Sprite a fresh
    * 9000-int pixel buffer before state 36 moves on.
    */
   static final void unloadLevel() throws Exception {
      imageIds = null;
      DataReader.stopMusic();
      DataReader.unloadMusic(levelMusic);
      DataReader.unloadMusic(6);
      DataReader.unloadMusic(7);
      DataReader.unloadMusic(8);
      DataReader.unloadMusic(9);
      sliceSegment = null;
      sliceX = null;
      sliceDepth = null;
      sliceY = null;
      sliceCurve = null;
      sliceAngle = null;
      sliceSin = null;
      sliceCos = null;
      sliceScale = null;
      clipBottom = null;
      clipLeft = null;
      clipWidth = null;
      actorCount = null;
      bgActorCount = null;

      if (actorRows != null) {
         for (int i = 0; i < actorRows.length; i++) {
            actorRows[i] = null;
         }

         actorRows = null;
      }

      if (bgActorRows != null) {
         for (int i = 0; i < bgActorRows.length; i++) {
            bgActorRows[i] = null;
         }

         bgActorRows = null;
      }

      screenX = null;
      screenY = null;
      screenW = null;
      mapImage = null;
      segmentCurve = null;
      segmentHeight = null;
      segMeta1 = null;
      segMeta2 = null;
      segMeta3 = null;
      wallColors = null;
      wallWidths = null;
      wallHeights = null;
      decoHeights = null;
      decoWidths = null;
      decoTypes = null;
      imageWidths = null;

      if (hudTiles != null) {
         for (int i = 0; i < hudTiles.length; i++) {
            hudTiles[i] = null;
         }

         hudTiles = null;
      }

      if (hudTilesB != null) {
         for (int i = 0; i < hudTilesB.length; i++) {
            hudTilesB[i] = null;
         }

         hudTilesB = null;
      }

      spriteIndex = null;
      spriteOffsetsX = null;
      spriteAux = null;
      spriteTypes = null;
      segmentFlags = null;

      if (images != null) {
         for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
               for (int j = 0; j < images[i].length; j++) {
                  images[i][j] = null;
               }
            }

            images[i] = null;
         }

         images = null;
      }

      bufferImage = null;
      columnWidths = null;
      spriteCount = null;
      spriteAtlasA = null;
      spriteAtlasB = null;
      spriteAtlasC = null;

      if (spriteFrames != null) {
         for (int i = 0; i < spriteFrames.length; i++) {
            if (spriteFrames[i] != null) {
               for (int j = 0; j < spriteFrames[i].length; j++) {
                  spriteFrames[i][j] = null;
               }

               spriteFrames[i] = null;
            }
         }

         spriteFrames = null;
      }

      camHeights = null;
      camScales = null;
      camSparkY = null;
      Actor.hudSprite = null;
      Actor.vehicleSprite = null;
      Actor.fxSprite = null;
      trackSprite = null;
      if (player != null) {
         player.release();
         player = null;
      }

      if (opponents != null) {
         for (int i = 0; i < opponentCount; i++) {
            if (opponents[i] != null) {
               opponents[i].release();
               opponents[i] = null;
            }
         }

         opponents = null;
      }

      if (enemies != null) {
         for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
               enemies[i].release();
               enemies[i] = null;
            }
         }

         enemies = null;
      }

      if (imageBytes != null) {
         for (int i = 0; i < imageBytes.length; i++) {
            imageBytes[i] = null;
         }

         imageBytes = null;
      }

      if (menuImagesGrid != null) {
         for (int i = 0; i < menuImagesGrid.length; i++) {
            menuImagesGrid[i] = null;
         }

         menuImagesGrid = null;
      }

      if (paletteRows != null) {
         for (int i = 0; i < paletteRows.length; i++) {
            paletteRows[i] = null;
         }

         paletteRows = null;
      }

      menuSprites[2] = null;
      Actor.trailData = null;

      if (paletteDataA != null) {
         for (int i = 0; i < paletteDataA.length; i++) {
            paletteDataA[i] = null;
         }

         paletteDataA = null;
      }

      if (paletteColors != null) {
         for (int i = 0; i < paletteColors.length; i++) {
            paletteColors[i] = null;
         }

         paletteColors = null;
      }

      if (paletteDataC != null) {
         for (int i = 0; i < paletteDataC.length; i++) {
            paletteDataC[i] = null;
         }

         paletteDataC = null;
      }

      if (paletteDataD != null) {
         for (int i = 0; i < paletteDataD.length; i++) {
            paletteDataD[i] = null;
         }

         paletteDataD = null;
      }

      if (paletteDataB != null) {
         for (int i = 0; i < paletteDataB.length; i++) {
            paletteDataB[i] = null;
         }

         paletteDataB = null;
      }

      DataReader.clearCache();

      for (int i = 0; i < 23; i++) {
         if (i != 5) {
            TrackRenderer.unloadSpriteBank(i);
         }
      }

      // The rival palette id is kept across the unload in lastRivalPalette.
      lastRivalPalette = rivalPalette;
      racerTables = null;
      racerTablesB = null;
      racerTablesC = null;
      scratchA = null;
      scratchB = null;
      lanePaths = null;
      laneColors = null;
      Actor.collisionData = null;

      memBuffer = new int[9000];
      Sprite.pixelBuffer = memBuffer;
      System.gc();
   }

   /**
    * Projects the road ahead into eight slices, one per segment, starting at the camera's segment.
    * It walks the segments, summing curve angles for the sideways drift and using each segment's
    * height angle relative to cameraBase for the rise. For each slice it stores camera-space x,
    * depth and height plus the projected edge, row and width. A point projects with scale =
    * (cameraScale << 12) / depth to x = 88 + (x * scale >> 12) and y = horizonY - (y * scale >>
    * 12); 88 is the middle of the 176-pixel screen.
    */
   private static void updateCamera() throws Exception {
      int lastX = 0;
      int lastDepth = 0;
      int lastY = 0;
      int minY = 9999;
      int seg = trackSegment;
      int curveAng = yawOffset;
      int ang = segmentHeight[seg] - cameraBase;
      int xPos = -cameraXOffset;
      int depth = -segmentOffset;
      int height = -cameraHeight;
      int camOff;

      // camOff is how far the camera has already climbed within its segment. After a finish in
      // track mode the camera runs on its own segmentOffset. Otherwise the player's offset is
      // used, and a full 1024-unit segment's rise is added when the camera sits on a different
      // segment than the player.
      if (trackMode && raceFinished) {
         camOff = (segmentOffset * DataReader.sinTable[512 - segmentHeight[trackSegment] & 0x7ff] >> 12)
               + (DataReader.sinTable[512 - (segmentHeight[trackSegment] - cameraBase) & 0x7ff] << 10 >> 12);
      } else {
         camOff = player.segmentOffset * DataReader.sinTable[512 - (segmentHeight[player.segment] - cameraBase) & 0x7ff] >> 12;
         if (player.segment != trackSegment) {
            camOff += DataReader.sinTable[512 - (segmentHeight[trackSegment] - cameraBase) & 0x7ff] << 10 >> 12;
         }
      }

      // Starting height of slice 0: below the camera by cameraHeight, the climb, cameraLift and
      // the player's height offset.
      int y = height - (camOff + cameraLift + player.heightOffset);
      int roadWidth = halfRoadWidth << 1;
      short sin = 0;
      int leftBase = y;
      int rightBase = y;
      int firstLeft = 1;
      int firstRight = 1;

      // The low four bits of a segment's flags select its lanePaths row, whose two entries give
      // the left and right road edge.
      int flags = segmentFlags[seg] & 0xf;

      // With a negative left entry, each time the camera enters a new segment in states 44 and up,
      // the previous segment's slope (sine-table value >> 2) is added to edgeLeftAccum. Segment -1
      // wraps to segCount - 1.
      if (lanePaths[flags][0] < 0) {
         if (trackSegment != lastSegment && state >= 44) {
            edgeLeftAccum += DataReader.sinTable[512 - segmentHeight[seg - 1 < 0 ? segCount - 1 : seg - 1] & 0x7ff] >> 2;
         }
      } else {
         edgeLeftAccum = 0;
      }

      if (lanePaths[flags][1] < 0) {
         if (trackSegment != lastSegment && state >= 44) {
            edgeRightAccum += DataReader.sinTable[512 - segmentHeight[seg - 1 < 0 ? segCount - 1 : seg - 1] & 0x7ff] >> 2;
         }
      } else {
         edgeRightAccum = 0;
      }

      int slice;
      for (slice = 0; slice < 8; slice++) {
         int sliceFlags = segmentFlags[seg] & 0xf;
         edgeLeft[slice] = lanePaths[sliceFlags][0];
         if (edgeLeft[slice] < 0) {
            if (firstLeft != 0) {
               leftBase = y;
               firstLeft = 0;
            }
            if (edgeLeftAccum < 0) {
               edgeLeftAccum = 0;
            }
            // A negative entry becomes a height: entry * 10, plus the height at the first such
            // slice, minus the accumulated slope. Example: entry -3, base -280 and accumulator 40
            // give -30 - 280 - 40 = -350. Positive entries are scaled by 25.
            edgeLeft[slice] *= 10;
            edgeLeft[slice] += leftBase - edgeLeftAccum;
         } else if (edgeLeft[slice] > 0) {
            edgeLeft[slice] *= 25;
         }
         edgeRight[slice] = lanePaths[sliceFlags][1];
         if (edgeRight[slice] < 0) {
            if (firstRight != 0) {
               rightBase = y;
               firstRight = 0;
            }
            if (edgeRightAccum < 0) {
               edgeRightAccum = 0;
            }
            edgeRight[slice] *= 10;
            edgeRight[slice] += rightBase - edgeRightAccum;
         } else if (edgeRight[slice] > 0) {
            edgeRight[slice] *= 25;
         }
         actorCount[slice] = 0;
         bgActorCount[slice] = 0;
         // Sideways step of this slice: the cosine of the summed curve angle, times the LeanTables
         // gain ratio selected by superJumpLevel, negated.
         int curve = -LeanTables.gainNumerators[superJumpLevel] * DataReader.sinTable[512 - curveAng & 0x7ff] / LeanTables.gainDenominators[superJumpLevel];
         sliceAngle[slice] = curveAng;
         // Sine and cosine of the slice's pitch angle from the sine table, indexed modulo 2048 by
         // & 0x7ff; the 512 offset gives the cosine.
         sin = DataReader.sinTable[ang & 0x7ff];
         short cos = DataReader.sinTable[512 - ang & 0x7ff];

         sliceSegment[slice] = seg;
         sliceX[slice] = xPos;
         sliceDepth[slice] = depth;
         sliceY[slice] = y;
         if (sliceY[slice] < minY) {
            minY = sliceY[slice];
         }
         sliceCurve[slice] = curve;
         sliceSin[slice] = sin;
         sliceCos[slice] = cos;
         int prevX = xPos - halfRoadWidth;
         int prevDepth = depth;
         int prevY = y;
         // The slice end moves by a quarter of each step: the curve step sideways, sin in depth
         // and cos in height.
         xPos += curve >> 2;
         depth += sin >> 2;
         y += cos >> 2;
         lastX = xPos - halfRoadWidth;
         lastDepth = depth;
         lastY = y;

         screenW[slice] = 0;
         sliceScale[slice] = 0;
         // Only slice parts deeper than 500 are drawn; a slice that crosses depth 500 is cut
         // there. Example: prevDepth 300 and lastDepth 700 give t = 200 / 400, so the start point
         // moves halfway toward the end point.
         if (lastDepth >= 500) {
            if (prevDepth < 500) {
               prevX = (lastX - prevX) * (500 - prevDepth) / (lastDepth - prevDepth) + prevX;
               prevY = (lastY - prevY) * (500 - prevDepth) / (lastDepth - prevDepth) + prevY;
               prevDepth = 500;
            }
            // Example: cameraScale 160 at depth 1000 gives scale 655360 / 1000 = 655, and a point
            // 100 units to the right lands at 88 + (65500 >> 12) = 103.
            int scale = (cameraScale << 12) / prevDepth;
            int top = horizonY - (prevY * scale >> 12);
            int left = 88 + (prevX * scale >> 12);
            int width = roadWidth * scale >> 12;
            // Rows are rounded up to an even number: top 131 gives 132, and 132 stays 132.
            int row = top + 1 & ~1;
            // Widths are kept between 22 and 460 pixels. A narrow road keeps its centre; for
            // example, width 10 moves left by (10 - 22) >> 1 = -6. An over-wide road moves right
            // by half the excess plus the excess times cameraXOffset / (2 * halfRoadWidth).
            if (width < 22) {
               left += width - 22 >> 1;
               width = 22;
            } else if (width > 460) {
               int over = width - 460;
               left += (over >> 1) + over * cameraXOffset / (halfRoadWidth << 1);
               width = 460;
            }
            screenX[slice] = left;
            screenY[slice] = row;
            screenW[slice] = width;
            // The nearest slice never starts above row 196, the row drawRaceView draws its black
            // line on.
            if (slice == 0 && screenY[slice] < 196) {
               screenY[slice] = 196;
            }
            sliceScale[slice] = scale;
         }

         // Segments wrap to 0 after segCount, so the view carries on past the start line.
         seg++;
         if (seg >= segCount) {
            seg = 0;
         }
         curveAng += segmentCurve[seg];
         ang = segmentHeight[seg] - cameraBase;
      }
      // Index 8, the far edge of slice 7, is projected only when it lies past the near plane and
      // the last slice still moved away from the camera (sin > 0). Otherwise width 0 marks it
      // absent.
      screenW[slice] = 0;
      sliceScale[slice] = 0;

      if (lastDepth >= 500 && sin > 0) {
         int scale = (cameraScale << 12) / lastDepth;
         int top = horizonY - (lastY * scale >> 12);
         int left = 88 + (lastX * scale >> 12);
         int width = roadWidth * scale >> 12;
         int row = top + 1 & ~1;
         sliceX[slice] = xPos;
         sliceDepth[slice] = depth;
         sliceY[slice] = y;
         if (width < 22) {
            left += width - 22 >> 1;
            width = 22;
         }
         screenX[slice] = left;
         screenY[slice] = row;
         screenW[slice] = width;
         sliceScale[slice] = scale;
      }

      // skyBottomY is the row where drawRaceView places the top of the sky image: one image height
      // above the projection of the lowest slice height (minY) at slice 7's scale. When slice 7
      // has no scale, that term is 0.
      skyBottomY = -mapImage.getHeight() + horizonY - (minY * sliceScale[7] >> 12);
   }

   /**
    * Advances one race step of dt, in 4096-per-second units: track, player, racers and enemies,
    * collisions, then the camera. In state 49 the actors are frozen and only the track and camera
    * move. Collisions run only while the player is not crashed; opponents interact only when
    * multiplayer is set, enemiesOff is not, and the race is not over.
    */
   private static void updateScene(int dt) throws Exception {
      frameTicks++;
      TrackRenderer.updateTrack(dt);
      if (state != 49) {
         player.update(dt);
         player.updateAnim(dt);

         // Mode 3 has one AI racer, opponents[0], which moves even without multiplayer. Its
         // animation is not updated here.
         if (raceMode == 3) {
            opponents[0].updateAi(dt);
         } else if (multiplayer && !enemiesOff) {
            for (int i = 0; i < opponentCount; i++) {
               opponents[i].updateAi(dt);
               opponents[i].updateAnim(dt);
            }
         }

         // Every enemy updates in every mode, but collides with the player only while it is
         // active.
         for (int i = 0; i < enemies.length; i++) {
            enemies[i].updateEnemy(dt);
         }

         if (!raceStarted) {
            player.checkTrack();
         }

         if (!player.crashed) {
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i].active) {
                  enemies[i].collide(player);
               }
            }

            if (!raceFinished && multiplayer && !enemiesOff) {
               for (int i = 0; i < opponentCount; i++) {
                  if (opponents[i].active && opponents[i].visible) {
                     opponents[i].checkTrack();
                     opponents[i].collide(player);
                  }
               }

               // Each pair of active, visible opponents is tested once (j > i). Then every pair,
               // visible or not, is pushed apart.
               for (int i = 0; i < opponentCount; i++) {
                  if (opponents[i].active && opponents[i].visible) {
                     for (int j = i + 1; j < opponentCount; j++) {
                        if (opponents[j].active && opponents[j].visible) {
                           opponents[i].collide(opponents[j]);
                        }
                     }
                  }
               }

               for (int i = 0; i < opponentCount; i++) {
                  for (int j = i + 1; j < opponentCount; j++) {
                     opponents[i].separate(opponents[j]);
                  }
               }
            }
         }
      }

      // The base horizon row is 132. cameraPitch, kept between -80 and 0, moves it up the screen
      // during high jumps.
      horizonY = 132 + cameraPitch;
      lastSegment = trackSegment;

      tiltSpeed += Math.min(Math.max(dt, 0), 4096) * ((-player.lean >> 4) - tiltSpeed) >> 12;
      if (Math.abs(tiltSpeed) > 150) {
         tiltSpeed = (tiltSpeed >= 0 ? 1 : -1) * 150;
      }

      tiltSpeed = 0;
      // After a finish in track mode, once the player is below half of speeds[1], the camera
      // leaves the player and moves on by itself at cameraSpeed. Example: cameraSpeed 40960 and dt
      // 4096 give ((40960 * 4096) >> 12) / 80 = 512, so segmentOffset gains 1024, one segment per
      // second.
      if (trackMode && raceFinished && player.speed < player.speeds[1] >> 1) {
         if (cameraSpeed == 0) {
            cameraSpeed = player.speed;
         }

         // While the player is stopped, each frame cameraSpeed eases toward speeds[1], and
         // cameraLift moves 50/4096 of its gap toward 300.
         if (player.speed == 0) {
            cameraSpeed += Math.min(Math.max(dt * (player.accel >> 1) >> 12, 0), 4096) * (player.speeds[1] - cameraSpeed) >> 12;
            cameraLift += Math.min(Math.max(50, 0), 4096) * (300 - cameraLift) >> 12;
         }

         int step = (cameraSpeed * dt >> 12) / 80;
         segmentOffset += step * 2;

         // A segment is 1024 units long. The excess carries into the next segment, wrapping at
         // segCount.
         while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            trackSegment++;
            if (trackSegment >= segCount) {
               trackSegment = 0;
            }
         }

         cameraBase = 0;
         yawOffset = -(segmentCurve[trackSegment] * segmentOffset) >> 10;
         cameraRoll += Math.min(Math.max(dt, 0), 4096) * (segmentCurve[trackSegment] * -4 - cameraRoll) >> 12;
         cameraXOffset = player.posX;
         skyScrollX += step * segmentCurve[trackSegment] / 580;
         skyScrollShifted += step * segmentCurve[trackSegment] / 580;
      } else {
         // cameraLift is kept at or below the jump height, and no more than 200 below it, or 100
         // while a trick is active, so the camera trails a jump by a bounded amount.
         if (!player.crashed) {
            if (cameraLift - player.jumpHeight > 0) {
               cameraLift = player.jumpHeight;
            }

            if (!player.trickActive && cameraLift - player.jumpHeight < -200) {
               cameraLift = player.jumpHeight - 200;
            } else if (player.trickActive && cameraLift - player.jumpHeight < -100) {
               cameraLift = player.jumpHeight - 100;
            }
         }

         // The camera sits 640 + offsetX units behind the player. Example: a player offset of 300
         // with offsetX 0 gives -340, so the camera is at offset 684 of the previous segment,
         // wrapping below segment 0.
         trackSegment = player.segment;
         segmentOffset = player.segmentOffset - (640 + offsetX);
         if (segmentOffset < 0) {
            segmentOffset += 1024;
            trackSegment--;
            if (trackSegment < 0) {
               trackSegment += segCount;
            }

            yawOffset = -(segmentCurve[player.segment] * player.segmentOffset) >> 10;
            cameraXOffset = player.posX;
            cameraXOffset -= DataReader.sinTable[512 - yawOffset & 0x7ff] << 10 >> 12;
            cameraXOffset -= DataReader.sinTable[512 - (yawOffset + segmentCurve[player.segment]) & 0x7ff] * player.segmentOffset >> 12;
         } else {
            yawOffset = segmentCurve[player.segment] * (1024 - player.segmentOffset) >> 10;
            cameraXOffset = player.posX - (DataReader.sinTable[512 - yawOffset & 0x7ff] * player.segmentOffset >> 12);
         }
      }

      // While verticalSpeed is negative in the air, cameraPitch drops by 2 per frame down to -80
      // above half of jumpMax, and rises by 2 toward 0 below that. On the ground it rises by 2 per
      // frame back to 0.
      if (player.verticalSpeed < 0 && player.jumpHeight > 0) {
         if (player.jumpHeight > player.jumpMax >> 1) {
            cameraPitch -= 2;
            if (cameraPitch < -80) {
               cameraPitch = -80;
            }
         } else {
            cameraPitch += 2;
            if (cameraPitch > 0) {
               cameraPitch = 0;
            }
         }
      } else if (cameraPitch < 0) {
         cameraPitch += 2;
         if (cameraPitch > 0) {
            cameraPitch = 0;
         }
      }

      // A crash snaps the camera back to the default height of 280, with no pitch, lift or
      // pull-back.
      if (player.crashed) {
         cameraPitch = 0;
         offsetX = 0;
         cameraHeight = 280;
         cameraLift = 0;
      }

      // A segment with height value 170 resets the camera in the same way but with offsetX 200, a
      // farther pull-back. State 44 then shrinks it by 200 per second, and state 48 treats these
      // segments as respawn markers.
      if (segmentHeight[player.segment] == 170) {
         cameraPitch = 0;
         offsetX = 200;
         cameraHeight = 280;
         cameraLift = 0;
      }

      GameLogic.updateParticles(dt);
      TrackRenderer.finishTrackUpdate();
   }

   /**
    * Paints slices from 7 down to 0 so that nearer road and objects overdraw farther ones. Each
    * slice is clipped to its own rectangle below row 46. It then gets the start banner, tunnel
    * walls and gates, decorations chosen by the top four bits of spriteTypes (vector shapes,
    * walls, sprites), and finally the actors queued on slices 0 to 4. Colours at a distance are
    * blended toward fogColor.
    */
   private static void drawScene() throws Exception {
      int prevLeft = 0;
      int prevRight = 0;
      int prevTop = 0;
      int hasPrev = 0;

      // sparkShift follows the road's sideways drift over the first three slices. drawRaceView
      // bends the speed lines by it.
      sparkShift = (sliceX[3] - sliceX[0]) / 10;
      for (int slice = 7; slice >= 0; slice--) {
         GameLogic.resetClip();
         graphics.clipRect(clipLeft[slice], 46, clipWidth[slice], clipBottom[slice] - 46);
         int seg = sliceSegment[slice];
         int x = sliceX[slice];
         int depth = sliceDepth[slice];
         int y = sliceY[slice];
         int scale = sliceScale[slice];
         int fog;
         // Fog grows linearly from 0 at fogStart to 256 at depth 8192. Example: fogStart 4096 and
         // depth 6144 give (2048 << 8) / 4096 = 128, a half blend.
         if (depth > fogStart) {
            fog = (depth - fogStart << 8) / (8192 - fogStart);
         } else {
            fog = 0;
         }
         // chequered banner over the start line
         if (seg == 0 && depth > 500) {
            int bannerTop = y + 800;
            int bannerBottom = y + 500;
            int left;
            int right = (left = screenX[slice]) + screenW[slice];
            int top = horizonY - (bannerTop * scale >> 12);
            int bottom = horizonY - (bannerBottom * scale >> 12);
            // Two rows of eight squares between heights y + 500 and y + 800, each row starting
            // with the opposite colour (0 or 16777215). Two posts then run down to the road row.
            for (int row = 0; row < 2; row++) {
               int colour = row & 1;
               for (int col = 0; col < 8; col++) {
                  if (colour == 0) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }
                  TrackRenderer.fillRect(((right - left) * col >> 3) + left, ((bottom - top) * row >> 1) + top, (right - left >> 3) + 1, (bottom - top >> 1) + 1);
                  colour = colour + 1 & 1;
               }
            }
            graphics.setColor(0);
            graphics.drawLine(left, top, left, screenY[slice]);
            graphics.drawLine(right, top, right, screenY[slice]);
         }
         int flags;
         // Tunnel segments have 192 in the flag bits masked by 0x1c0. Walls are drawn only between
         // this slice and the previous, farther tunnel slice: the roof between the two tops, and
         // the sides between the two pairs of edges down to the farther road row.
         if ((flags = segmentFlags[seg]) != 0 && (flags & 0x1c0) == 192) {
            int left;
            int right;
            int top;
            // The nearest slice spans the whole 176-pixel width, shifted by scrollX, with its roof
            // at row 46, the top of the clip area.
            if (slice == 0) {
               left = 0 - scrollX;
               right = 176 - scrollX;
               top = 46;
            } else {
               right = (left = screenX[slice]) + screenW[slice];
               top = horizonY - ((y + tunnelHeight) * scale >> 12);
            }
            // Even and odd segments alternate between the A and B wall colours, which gives bands
            // along the tunnel.
            if (hasPrev != 0) {
               int sideColour;
               int topColour;
               if ((seg & 1) == 0) {
                  sideColour = tunnelSideA;
                  topColour = tunnelTopA;
               } else {
                  sideColour = tunnelSideB;
                  topColour = tunnelTopB;
               }
               if (fog > 0) {
                  sideColour = GameLogic.blendColor(fogColor, sideColour, fog);
                  topColour = GameLogic.blendColor(fogColor, topColour, fog);
               }
               int nextRow = screenY[slice + 1];
               graphics.setColor(topColour);
               TrackRenderer.fillRect(left, top, right - left, prevTop - top);
               graphics.setColor(sideColour);
               TrackRenderer.fillRect(left, prevTop, prevLeft - left, nextRow - prevTop);
               TrackRenderer.fillRect(prevRight, prevTop, right - prevRight, nextRow - prevTop);
            }
            prevLeft = left;
            prevRight = right;
            prevTop = top;
            hasPrev = 1;
            // A gate (bit 4) draws two pillars, each gateWidth/1024 of the road width, and a
            // lintel that rises gateHeight/tunnelHeight of the tunnel height above the roof.
            // hasPrev is then cleared, so the next nearer slice does not join its walls across the
            // gate.
            if ((flags & 0x10) != 0) {
               int pillar = (right - left) * gateWidth >> 10;
               int bottom = screenY[slice];
               int archTop = top - (bottom - top) * gateHeight / tunnelHeight;
               int colour = gateColor;
               if (fog > 0) {
                  colour = GameLogic.blendColor(fogColor, colour, fog);
               }
               graphics.setColor(colour);
               TrackRenderer.fillRect(left - pillar, archTop, pillar, bottom - archTop);
               TrackRenderer.fillRect(right, archTop, pillar, bottom - archTop);
               TrackRenderer.fillRect(left, archTop, right - left, top - archTop);
               hasPrev = 0;
            }
         }
         short deco;
         // Decorations are skipped for slices no deeper than 500. Bit 11 mirrors a decoration to
         // the other side, and the low 11 bits index its data.
         if ((deco = spriteTypes[seg]) != 0 && depth > 500) {
            if ((deco & 0xf000) == 12288) {
               int mirror = (deco & 0x800) != 0 ? 1 : 0;
               int shape = deco & 0x7ff;
               int colour = 0;
               for (int part = 0; part < spriteCount[shape]; part++) {
                  short[] cmd;
                  // Vector shapes are lists of commands: 0 sets the colour from cmd[1], cmd[2] and
                  // cmd[3] as high, middle and low byte; 1 fills a rectangle relative to this
                  // slice; 2 fills a triangle; 3 draws a line. Each colour is fogged once when it
                  // is set.
                  if ((cmd = spriteFrames[shape][part])[0] == 0) {
                     colour = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                     if (fog != 0) {
                        colour = GameLogic.blendColor(fogColor, colour, fog);
                     }
                  } else if (cmd[0] == 1) {
                     int right;
                     int left;
                     if (mirror != 0) {
                        left = (right = -cmd[1] + x) - cmd[3];
                     } else {
                        right = (left = cmd[1] + x) + cmd[3];
                     }
                     int bottom;
                     int top = (bottom = cmd[2] + y) + cmd[4];
                     int sxLeft = 88 + (left * scale >> 12);
                     int sxRight = 88 + (right * scale >> 12);
                     int syTop = horizonY - (top * scale >> 12);
                     int syBottom = horizonY - (bottom * scale >> 12);
                     graphics.setColor(colour);
                     TrackRenderer.fillRect(sxLeft, syTop, sxRight - sxLeft, syBottom - syTop);
                  } else if (cmd[0] == 2) {
                     // Triangle and line points may lie on later slices: cmd >> 14 adds a slice
                     // offset, and the low 13 bits (& 0x1fff) give the height above that slice.
                     // Triangles need every point below slice 8, and lines allow slice 8; a point
                     // on a slice with scale 0 skips the shape.
                     int s1 = slice + (cmd[2] >> 14);
                     int s2 = slice + (cmd[4] >> 14);
                     int s3 = slice + (cmd[6] >> 14);
                     if (s1 < 8 && s2 < 8 && s3 < 8) {
                        int sc1 = sliceScale[s1];
                        int sc2 = sliceScale[s2];
                        int sc3 = sliceScale[s3];
                        if (sc1 != 0 && sc2 != 0 && sc3 != 0) {
                           int y1 = (cmd[2] & 0x1fff) + sliceY[s1];
                           int y2 = (cmd[4] & 0x1fff) + sliceY[s2];
                           int y3 = (cmd[6] & 0x1fff) + sliceY[s3];
                           int x1;
                           int x2;
                           int x3;
                           if (mirror != 0) {
                              x1 = -cmd[1] + sliceX[s1];
                              x2 = -cmd[3] + sliceX[s2];
                              x3 = -cmd[5] + sliceX[s3];
                           } else {
                              x1 = cmd[1] + sliceX[s1];
                              x2 = cmd[3] + sliceX[s2];
                              x3 = cmd[5] + sliceX[s3];
                           }
                           int px1 = 88 + (x1 * sc1 >> 12);
                           int px2 = 88 + (x2 * sc2 >> 12);
                           int px3 = 88 + (x3 * sc3 >> 12);
                           int py1 = horizonY - (y1 * sc1 >> 12);
                           int py2 = horizonY - (y2 * sc2 >> 12);
                           int py3 = horizonY - (y3 * sc3 >> 12);
                           graphics.setColor(colour);
                           TrackRenderer.fillTriangle(px1, py1, px2, py2, px3, py3);
                        }
                     }
                  } else if (cmd[0] == 3) {
                     int s1 = slice + (cmd[2] >> 14);
                     int s2 = slice + (cmd[4] >> 14);
                     if (s1 <= 8 && s2 <= 8) {
                        int sc1 = sliceScale[s1];
                        int sc2 = sliceScale[s2];
                        if (sc1 != 0 && sc2 != 0) {
                           int y1 = (cmd[2] & 0x1fff) + sliceY[s1];
                           int y2 = (cmd[4] & 0x1fff) + sliceY[s2];
                           int x1;
                           int x2;
                           if (mirror != 0) {
                              x1 = -cmd[1] + sliceX[s1];
                              x2 = -cmd[3] + sliceX[s2];
                           } else {
                              x1 = cmd[1] + sliceX[s1];
                              x2 = cmd[3] + sliceX[s2];
                           }
                           int px1 = 88 + (x1 * sc1 >> 12);
                           int px2 = 88 + (x2 * sc2 >> 12);
                           int py1 = horizonY - (y1 * sc1 >> 12);
                           int py2 = horizonY - (y2 * sc2 >> 12);
                           graphics.setColor(colour);
                           graphics.drawLine(px1, py1, px2, py2);
                        }
                     }
                  }
               }
            }
            // Walls (0x2000) need the next slice for their far face, so slice 7 is skipped. The
            // front face is darkened by shadeDark. The side face is lightened by shadeLight when
            // the far edge lies right of the near edge, and darkened by shadeSide otherwise.
            if ((deco & 0xf000) == 8192) {
               if (slice >= 7) {
                  continue;
               }
               int mirror = (deco & 0x800) != 0 ? 1 : 0;
               int wall = deco & 0x7ff;
               // The wall starts sideOffset outside the road's half-width. When mirrored, it
               // covers the matching span on the left.
               int near = halfRoadWidth + sideOffset;
               short width = wallWidths[wall];
               if (mirror != 0) {
                  near = -near - width;
               }
               int far = near + width;
               int left = 88 + ((x + near) * scale >> 12);
               int right = 88 + ((x + far) * scale >> 12);
               int top = horizonY - ((y + wallHeights[wall]) * scale >> 12);
               int bottom = horizonY - (y * scale >> 12);
               int nextScale = sliceScale[slice + 1];
               int nextY = sliceY[slice + 1];
               int nextTop = horizonY - ((nextY + wallHeights[wall]) * nextScale >> 12);
               int nextBottom = horizonY - (nextY * nextScale >> 12);
               int colour = GameLogic.blendColor(wallColors[wall], 0, shadeDark);
               if (fog != 0) {
                  colour = GameLogic.blendColor(fogColor, colour, fog);
               }
               graphics.setColor(colour);
               TrackRenderer.fillRect(left, top, right - left, bottom - top);
               int nextRight = 88 + ((sliceX[slice + 1] + far) * nextScale >> 12);
               int nextLeft = 88 + ((sliceX[slice + 1] + near) * nextScale >> 12);
               if (nextRight > right) {
                  int side = GameLogic.blendColor(wallColors[wall], 16777215, shadeLight);
                  if (fog != 0) {
                     side = GameLogic.blendColor(fogColor, side, fog);
                  }
                  graphics.setColor(side);
                  TrackRenderer.fillShadedTriangle(right, top, nextRight, nextTop, right, bottom);
                  TrackRenderer.fillShadedTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
               } else {
                  int side = GameLogic.blendColor(wallColors[wall], 0, shadeSide);
                  if (fog != 0) {
                     side = GameLogic.blendColor(fogColor, side, fog);
                  }
                  graphics.setColor(side);
                  TrackRenderer.fillShadedTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
                  TrackRenderer.fillShadedTriangle(left, top, nextLeft, nextBottom, left, bottom);
               }
            }
            // Sprite decorations (0x1000): type 0 is one scaled sprite; types 1 to 3 are stretched
            // between this slice and the one two slices farther, which must be slice 7 or nearer.
            // The flip argument is set when bit 11 is clear.
            if ((deco & 0xf000) == 4096) {
               int flip = (deco & 0x800) == 0 ? 1 : 0;
               int item = deco & 0x7ff;
               short offset = spriteOffsetsX[item];
               int kind = spriteIndex[item] & 0xff;
               int span = decoWidths[kind];
               switch (decoTypes[kind]) {
                  case 0:
                     {
                        int px = offset + x;
                        int py = decoHeights[kind] + y;
                        // The size is ((640 + offsetX) << 12) * 100 / depth >> 5. At a depth equal
                        // to the camera distance of 640 + offsetX it is (100 << 12) >> 5 = 12800.
                        TrackRenderer.drawScaledSprite(55 + kind, (640 + offsetX << 12) * 100 / depth >> 5, 88 + (px * scale >> 12), horizonY - (py * scale >> 12), flip != 0 ? 1 : 0);
                        break;
                     }
                  case 1:
                  case 2:
                  case 3:
                     if (span != 0 && slice + 2 <= 7) {
                        int farLeft = 88 + ((sliceX[slice + 2] + offset) * sliceScale[slice + 2] >> 12);
                        int farRight = 88 + ((sliceX[slice + 2] + offset + span) * sliceScale[slice + 2] >> 12);
                        int nearRight = 88 + ((sliceX[slice] + offset + span) * scale >> 12);
                        int nearRow = horizonY - (sliceY[slice] * scale >> 12);
                        int farRow = horizonY - (sliceY[slice + 2] * sliceScale[slice + 2] >> 12);
                        TrackRenderer.drawStretchedSprite(55 + kind, 88 + ((sliceX[slice] + offset) * scale >> 12), nearRow, farLeft, farRow, farRight, nearRight, flip != 0 ? 2 : 0, 0);
                     }
                     break;
                  default:
                     break;
               }
            }
         }
         // Actors are drawn only on slices 0 to 4, background row first. In state 49 with track
         // mode they are skipped.
         if (slice <= 4 && (state != 49 || !trackMode)) {
            Actor[] background = bgActorRows[slice];
            short backgroundCount = bgActorCount[slice];
            for (int n = 0; n < backgroundCount; n++) {
               background[n].drawBehind();
            }
            Actor[] row = actorRows[slice];
            short count = actorCount[slice];
            for (int n = 0; n < count; n++) {
               if (row[n].kind == 0) {
                  // Actors of kind 0 draw with the clip reset so they can spill over slice edges,
                  // and the slice clip is restored afterwards. After a finish in track mode they
                  // are hidden in state 49, or when both the player and Actor.leaderSegment are
                  // behind the camera's segment.
                  if (state != 49 && (player.segment >= trackSegment || Actor.leaderSegment >= trackSegment) || !trackMode || !raceFinished) {
                     GameLogic.resetClip();
                     row[n].draw();
                     graphics.clipRect(clipLeft[slice], 46, clipWidth[slice], clipBottom[slice] - 46);
                  }
               } else {
                  row[n].draw();
               }
            }
         }
      }
      GameLogic.resetClip();
   }

   /**
    * Draws a full race frame: it projects the slices, fills skyColor above the sky image, tiles
    * the sky image and the optional sky sprite, queues the enemies, racers and player into the
    * slice rows, and draws the scene. It finishes with the speed lines and a black line at row
    * 196. A non-zero screenShake moves the drawing up by that amount.
    */
   private static void drawRaceView() throws Exception {
      if (screenShake != 0) {
         TrackRenderer.setOffset(0, -screenShake);
      }

      updateCamera();
      GameLogic.resetClip();
      mapImage.getHeight();
      GameLogic.resetClip();
      int skyHeight = mapImage.getHeight();
      // When the top of the sky image is below row 46, the rows from 46 down to it are filled with
      // skyColor.
      if (skyBottomY > 0) {
         TrackRenderer.setClip(0, 0, 176, 220);
         graphics.setColor(skyColor);
         graphics.fillRect(0, 46, 176, skyBottomY - 46);
         GameLogic.resetClip();
      }

      int skyWidth = mapImage.getWidth();
      int skyX;
      // Java's % keeps the sign, so a negative result is moved up by one width. Example: -30 with
      // width 176 gives 146. Three copies at -width, 0 and +width then cover the screen.
      if ((skyX = (skyScrollX - scrollX) % skyWidth) < 0) {
         skyX += skyWidth;
      }

      if (skyHeight > 0) {
         graphics.drawRegion(mapImage, 0, 0, skyWidth, skyHeight, 0, skyX, skyBottomY, 0);
         graphics.drawRegion(mapImage, 0, 0, skyWidth, skyHeight, 0, skyX - skyWidth, skyBottomY, 0);
         graphics.drawRegion(mapImage, 0, 0, skyWidth, skyHeight, 0, skyX + skyWidth, skyBottomY, 0);
      }

      if (skySprite > 0) {
         sprites[skySprite].paintFrame(graphics, 0, skyFrame, skyX, skyBottomY, 0);
         sprites[skySprite].paintFrame(graphics, 0, skyFrame, skyX - skyWidth, skyBottomY, 0);
         if (skyAltFrame >= 0) {
            sprites[skySprite].paintFrame(graphics, 1, skyAltFrame, skyX, skyBottomY, 0);
            sprites[skySprite].paintFrame(graphics, 1, skyAltFrame, skyX - skyWidth, skyBottomY, 0);
         }

         if (skyTrickFrame >= 0) {
            sprites[skySprite].paintFrame(graphics, 2, skyTrickFrame, skyX, skyBottomY, 0);
            sprites[skySprite].paintFrame(graphics, 2, skyTrickFrame, skyX - skyWidth, skyBottomY, 0);
         }
      }

      GameLogic.resetClip();
      GameLogic.sortActors();
      if (!hideTrack) {
         for (int i = 0; i < enemies.length; i++) {
            GameLogic.queueActor(enemies[i]);
         }
      }

      if (raceMode == 3) {
         if (opponents[0].visible) {
            GameLogic.queueActor(opponents[0]);
         }
      } else if (multiplayer && !enemiesOff) {
         for (int i = 0; i < opponentCount; i++) {
            if (opponents[i].visible) {
               GameLogic.queueActor(opponents[i]);
            }
         }
      }

      GameLogic.queueActor(player);
      drawScene();
      // Speed lines appear in gears above 1, clipped to the area from x 1 and y 47, 174 by 148
      // pixels. Each runs along its angle from radius 20 to (60 - sparkOffsetY + its length
      // offset) / 10, with the outer end moved by sparkShift. Angles from 624 to 1416 use
      // sparkColorNear.
      if (!hideTrack && player.gear > 1) {
         GameLogic.resetClip();
         GameLogic.setClip(1, 47, 174, 148);

         for (int i = 0; i < 5; i++) {
            int dx = DataReader.sinTable[512 - sparks[i][0] & 0x7ff] << 4;
            int dy = DataReader.sinTable[sparks[i][0] & 0x7ff] << 4;
            int length = (60 - sparkOffsetY + sparks[i][1]) / 10;
            if (sparks[i][0] >= 624 && sparks[i][0] <= 1416) {
               graphics.setColor(sparkColorNear);
            } else {
               graphics.setColor(sparkColorFar);
            }

            graphics.drawLine(88 + (dx * 20 >> 12), 120 + sparkOffsetY + (dy * 20 >> 12), 88 + sparkShift + (dx * length >> 12), 120 + sparkOffsetY + (dy * length >> 12));
         }
      }

      graphics.setColor(0);
      // The line is offset by the current translation, so it stays on screen row 196 during screen
      // shake.
      graphics.drawLine(0, 196 - graphics.getTranslateY(), 175, 196 - graphics.getTranslateY());
   }

   /**
    * Fills the left-side shape bounded by the sloped edge from (x1, y1) to (x2, y2), the vertical
    * band between y2 and y1, and the limit column, clipped to x >= limit. When the larger of x3
    * and x4 lies past the inner end of the edge, an edgeColour band is drawn out to it first.
    * Nothing is drawn unless x3 or x4 is past limit. The arguments are stored in the triLeft
    * fields first.
    */
   static void fillHalfTriangleLeft(int x1, int x2, int x3, int x4, int y1, int y2, int limit, int edgeColour, int fillColour) {
      triLeftX1 = x1;
      triLeftX2 = x2;
      triLeftX3 = x3;
      triLeftX4 = x4;
      triLeftY1 = y1;
      triLeftY2 = y2;
      triLeftColor = edgeColour;

      int clipY = y1;
      int cornerX;
      int cornerY;
      int innerX;
      if (x2 > x1) {
         if (x1 < limit) {
            // Where the edge crosses limit, plus 1. Example: x1 -10, y1 100, x2 30, y2 80 and
            // limit 0 give 80 + 20 * (-30) / (-40) + 1 = 96.
            clipY = y2 + (y1 - y2) * (limit - x2) / (x1 - x2) + 1;
            x1 = limit;
         }

         cornerX = x1;
         cornerY = y2;
         innerX = x2;
      } else {
         if (x2 < limit) {
            x2 = limit;
         }

         cornerX = x2;
         cornerY = y1;
         innerX = x1;
      }

      int max;
      if ((max = Math.max(x3, x4)) > limit) {
         if (max > innerX) {
            graphics.setColor(edgeColour);
            graphics.fillRect(cornerX, y2, max - cornerX, y1 - y2);
         }

         graphics.setColor(fillColour);
         if (innerX > limit) {
            TrackRenderer.fillTriangle(x1, clipY, x2, y2, cornerX, cornerY);
         }

         if (cornerX > limit) {
            graphics.fillRect(limit, y2, cornerX - limit, y1 - y2);
         }
      }
   }

   /**
    * Draws a marker on each side from the values that the two fill methods stored. Each is a
    * two-triangle band at most 6 pixels wide beside x3 and x4, never crossing x1 and x2. It must
    * run after both fill methods in the same frame, since it reads their stored arguments.
    */
   static void drawArrowMarkers() {
      graphics.setColor(triLeftColor);
      int leftTopX = Math.max(triLeftX4 - 6, triLeftX2);
      graphics.fillTriangle(triLeftX3, triLeftY1, leftTopX, triLeftY2, triLeftX4, triLeftY2);
      int leftBottomX = Math.max(triLeftX3 - 6, triLeftX1);
      graphics.fillTriangle(triLeftX3, triLeftY1, leftBottomX, triLeftY1, leftTopX, triLeftY2);

      graphics.setColor(triRightColor);
      int rightTopX = Math.min(triRightX4 + 6, triRightX2);
      graphics.fillTriangle(triRightX3, triRightY1, rightTopX, triRightY2, triRightX4, triRightY2);
      int rightBottomX = Math.min(triRightX3 + 6, triRightX1);
      graphics.fillTriangle(triRightX3, triRightY1, rightBottomX, triRightY1, rightTopX, triRightY2);
   }

   /**
    * Mirror of fillHalfTriangleLeft for the right side, clipped to x <= rightLimit. The edge band
    * also starts no further left than leftLimit. The arguments are stored in the triRight fields.
    */
   static void fillHalfTriangleRight(int x1, int x2, int x3, int x4, int y1, int y2, int leftLimit, int rightLimit, int edgeColour, int fillColour) {
      triRightX1 = x1;
      triRightX2 = x2;
      triRightX3 = x3;
      triRightX4 = x4;
      triRightY1 = y1;
      triRightY2 = y2;
      triRightColor = edgeColour;

      int clipY = y1;
      int cornerX;
      int innerX;
      int cornerY;
      if (x2 < x1) {
         if (x1 > rightLimit) {
            clipY = y2 + (y1 - y2) * (rightLimit - x2) / (x1 - x2) + 1;
            x1 = rightLimit;
         }

         cornerX = x1;
         innerX = x2;
         cornerY = y2;
      } else {
         if (x2 > rightLimit) {
            x2 = rightLimit;
         }

         cornerX = x2;
         innerX = x1;
         cornerY = y1;
      }

      int min;
      if ((min = Math.min(x3, x4)) < rightLimit) {
         if (min < innerX) {
            graphics.setColor(edgeColour);
            if (min < leftLimit) {
               min = leftLimit;
            }

            graphics.fillRect(min, y2, cornerX - min, y1 - y2);
         }

         graphics.setColor(fillColour);
         if (innerX < rightLimit) {
            TrackRenderer.fillTriangle(cornerX, cornerY, x1, clipY, x2, y2);
         }

         if (cornerX < rightLimit) {
            graphics.fillRect(cornerX, y2, rightLimit - cornerX, y1 - y2);
         }
      }
   }

   /**
    * Steps each of the sky sprite's three animations by one frame per call. Animation 2 runs only
    * during a trick and is set to -1 otherwise. animTimer accumulates timeStep whether or not
    * there is a sky sprite.
    */
   private static void updateSkyAnim() {
      if (skySprite > 0) {
         skyFrame = (skyFrame + 1) % sprites[skySprite].frameCount(0);
         // Animation 1 starts when DataReader.random(0, 1000) returns less than 10. Once started
         // it keeps cycling, because the wrapped index is never -1 again.
         if (skyAltFrame >= 0 || DataReader.random(0, 1000) < 10) {
            skyAltFrame = (skyAltFrame + 1) % sprites[skySprite].frameCount(1);
         } else {
            skyAltFrame = -1;
         }

         if (player.trickActive) {
            skyTrickFrame = (skyTrickFrame + 1) % sprites[skySprite].frameCount(2);
         } else {
            skyTrickFrame = -1;
         }
      }

      animTimer += timeStep;
   }

   /**
    * Handles a pending exit request once: it shows dialog 143, sets stateStep to 15, clears the
    * flag and returns true. It returns false when nothing is pending.
    */
   static boolean consumePendingFlag() {
      if (exitRequest) {
         lastMenuSel = 4;
         TrackRenderer.showDialog(143, 1, -1);
         stateStep = 15;
         exitRequest = false;
         GameLogic.resetMenu(true);
         return true;
      }

      return false;
   }

   /**
    * Draws a right-pointing triangle 8 pixels wide and 10 tall with its tip 5 pixels left of (x,
    * y), filled in one colour and outlined in another.
    */
   static void drawCursor(int x, int y) {
      graphics.setColor(16747008);
      TrackRenderer.fillShadedTriangle(x - 13, y - 5, x - 13, y + 5, x - 5, y);
      graphics.setColor(16777215);
      TrackRenderer.drawTriangle(x - 13, y - 5, x - 13, y + 5, x - 5, y);
   }

   /**
    * Runs one frame of the current state. timeStep is derived first. Then the race states, 44 and
    * up except 49, move to the pause menu (state 38) when the game has just resumed or keyDown[13]
    * is negative. The switch then runs the state's frame.
    */
   private static void updateState() throws Exception {
      // The first frame after a resume uses a fixed 292, about 71 ms at 4096 per second.
      if (prevPaused) {
         timeStep = 292;
      } else {
         timeStep = (frameDelta << 12) / 1000;
      }

      // lastState remembers the interrupted state so that state 37 can return to it.
      if (state >= 44 && state != 49 && (prevPaused || keyDown[13] < 0)) {
         DataReader.stopMusic();
         if (state != 40) {
            lastState = state;
            GameLogic.setState(38);
            GameLogic.clearKeyState();
         }
      }

      switch (state) {
         // Quit: stops any music, saves settings and passes -1 to GameLogic.setState; a negative
         // state ends the loop in run().
         case 0:
            if (stateStep == 0) {
               if (DataReader.currentMusic() >= 0) {
                  DataReader.stopMusic();
               }

               GameLogic.resetMenu(true);
               GameLogic.saveSettings();
               GameLogic.setState(-1);
               return;
            }
            break;
         // State 1 paints a black frame. On its stateStep 1 frame it loads logo sprite 3 from pack
         // /4 and moves to state 2.
         case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            if (stateStep == 1) {
               GameLogic.initResources();
               DataReader.openPack("/4");
               GameLogic.loadSprite(3, true);
               DataReader.closePack();
               System.gc();
               GameLogic.setState(2);
            }

            stateStep++;
            return;
         case 2:
            if (prevPaused) {
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
            }

            if (stateStep == 0) {
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
               loadTimer = 0;
               loadIndexShow = 0;
               stateStep++;
               return;
            }

            if (stateStep == 1) {
               graphics.setColor(0);
               TrackRenderer.setClip(0, 0, 176, 220);
               TrackRenderer.fillRect(0, 0, 176, 220);
               // From logo frame 13 on, part 1 of sprite 3 is revealed through a clip centred on x
               // 88 that widens by 10 pixels on each side per frame. Example: frame 16 gives a
               // window 60 pixels wide starting at x 58.
               if (loadIndexShow >= 13) {
                  int reveal = (loadIndexShow - 13) * 10;
                  TrackRenderer.setClip(88 - reveal, 0, reveal << 1, 220);
                  sprites[3].paintFrame(graphics, 1, 0, 88, 110, 0);
               }

               TrackRenderer.setClip(0, 0, 176, 220);
               sprites[3].paintFrame(graphics, 0, loadIndexShow, 88, 110, 0);
               // loadTimer counts 4096 per second, so 40 is about 10 ms. With 71 ms frames (about
               // 290 units) the logo advances one frame per rendered frame.
               if (loadTimer > 40) {
                  loadIndexShow++;
                  loadTimer = 0;
                  if (loadIndexShow >= sprites[3].frameCount(0)) {
                     stateStep++;
                  }
               }

               loadTimer += (frameDelta << 12) / 1000;
               return;
            }

            if (stateStep == 2) {
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
               sprites[3].paintFrame(graphics, 1, 0, 88, 110, 0);
               loadTimer += timeStep;
               if (loadTimer > 40) {
                  loadTimer = 0;
                  stateStep++;
                  return;
               }
               break;
            }

            // Boot loading: steps 1 to 15 open packs, load strings and menu sprites, one step per
            // frame, while part 1 of the logo stays on screen. Step numbers without a case only
            // advance.
            loadTimer += (frameDelta << 12) / 1000;
            if (prevPaused) {
               TrackRenderer.setClip(0, 0, 176, 220);
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
               sprites[3].paintFrame(graphics, 1, 0, 88, 110, 0);
            }

            switch (loadIndex) {
               case 1:
                  GameLogic.resetMenu(false);
                  break;
               case 2:
                  DataReader.openPack("/0");
                  break;
               case 3:
                  DataReader.loadData(0, -1, -1);
                  break;
               case 4:
                  GameLogic.loadStrings();
                  DataReader.closePack();
                  break;
               case 5:
                  DataReader.openPack("/2");
                  break;
               case 6:
                  DataReader.loadPackEntry(2);
                  DataReader.closePack();
                  break;
               case 8:
                  DataReader.openPack("/4");
                  break;
               case 9:
                  GameLogic.loadMenuSprite(0, 1);
                  break;
               case 10:
                  menuSprites[1].buildCache(0, 0, -1, -1);
                  menuSprites[1].buildCache(0, 0, -1, -1);
                  break;
               case 11:
                  menuSprites[1].buildCache(0, 0, -1, -1);
                  menuSprites[1].finishCache();
                  break;
               case 12:
                  GameLogic.loadMenuSprite(1, 0);
                  break;
               case 13:
                  menuSprites[0].buildCache(1, 0, -1, -1);
                  menuSprites[0].buildCache(0, 0, -1, -1);
                  break;
               case 14:
                  menuSprites[0].buildCache(0, 0, -1, -1);
                  menuSprites[0].finishCache();
                  break;
               case 15:
                  GameLogic.loadSprite(5, true);
                  DataReader.closePack();
                  break;
               default:
                  break;
            }

            if (loadIndex <= 16) {
               loadIndex++;
               return;
            }

            // After loadIndex passes 16, the screen waits until loadTimer exceeds 8192, two
            // seconds counted from the end of the logo animation. It then fetches the language's
            // intro text, moves to state 8 and unloads sprite bank 3.
            if (loadTimer > 8192) {
               if (languageChoice >= 1) {
                  languageChoice = -1;
               }

               if (languageChoice == -1) {
                  languageChoice = 0;
               }

               if (languageChoice == -1) {
                  languageChoice = 0;
                  GameLogic.setState(5);
               } else {
                  pendingData = DataReader.getText(4 + languageChoice);
                  GameLogic.setState(8);
               }

               TrackRenderer.unloadSpriteBank(3);
               return;
            }
            break;
         case 3:
            return;
         // Four steps, one per frame, under a progress bar: draw the loading screen, drop the
         // splash image when selA is 2, reload pack entry 2, then start the transition to state 5.
         // A resume clears the cache and restarts at step 0.
         case 4:
            if (prevPaused) {
               DataReader.clearCache();
               System.gc();
               stateStep = 0;
            }

            if (stateStep == 0) {
               GameLogic.drawLoadingScreen();
               stateStep++;
            } else if (stateStep == 1) {
               if (selA == 2) {
                  splash = null;
                  System.gc();
               }

               stateStep++;
            } else if (stateStep == 2) {
               DataReader.openPack("/2");
               DataReader.loadPackEntry(2);
               DataReader.closePack();
               stateStep++;
            } else if (stateStep == 3) {
               GameLogic.startTransition(5, 13);
            }

            GameLogic.drawProgressBar(0, 197, stateStep, 4);
            return;
         // Language screen with a single entry, drawn over the splash image when there is one.
         case 5:
            TrackRenderer.setClip(0, 0, 176, 220);
            if (splash != null) {
               graphics.drawImage(splash, 0, 0, 0);
               graphics.drawImage(splashBg, 88, splashHeight / 2, 3);
            } else {
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
            }

            TrackRenderer.drawPanel(5, 93, 166, 44, true);
            menuSprites[0].palette = 1;
            TrackRenderer.drawTextId(0 + languageChoice, 0, 88, 105, 3);
            menuSprites[0].palette = 0;

            for (int n = 0; n < 1; n++) {
               if (0 == languageChoice) {
                  GameLogic.drawHighlight(114, 0, 13760209);
               }

               TrackRenderer.drawTextId(3, 0, 88, 124, 3);
            }

            redrawNeeded = false;
            menuChanged = false;
            if (prevAnyKey) {
               lastMenuSel = languageChoice;
            }

            GameLogic.drawSoftKey(1 + languageChoice, false);
            if (selA != 2) {
               GameLogic.drawSoftKey(2 + languageChoice, true);
            }

            // Both keys keep languageChoice at 0, the only entry drawn.
            if (keyDown[1] < 0) {
               languageChoice--;
               if (languageChoice < 0) {
                  languageChoice++;
               }

               redrawNeeded = true;
            }

            if (keyDown[2] < 0) {
               languageChoice++;
               if (languageChoice >= 1) {
                  languageChoice--;
               }

               redrawNeeded = true;
            }

            // keyDown[14] reloads the language text from pack /2 and goes to state 13. A negative
            // keyDown[5] or keyDown[13] instead fetches the intro text, then either resumes a save
            // (selA 2, to state 8) or starts loading the menus through state 6.
            if (selA != 2 && keyDown[14] < 0) {
               languageChoice = lastMenuSel;
               cachedText = null;
               DataReader.clearCache();
               System.gc();
               DataReader.openPack("/2");
               DataReader.loadLanguage(0, languageChoice);
               DataReader.closePack();
               menuChanged = true;
               GameLogic.setState(13);
            }

            if (keyDown[5] >= 0 && keyDown[13] >= 0) {
               break;
            }

            menuChanged = true;
            cachedText = null;
            pendingData = DataReader.getText(4 + languageChoice);
            if (selA == 2) {
               GameLogic.resumeFromSave();
               GameLogic.setState(8);
               return;
            }

            DataReader.clearCache();
            GameLogic.startTransition(6, 11);
            return;
         // Menu loading: step 0 resets the loader and stops the music. Each later frame runs
         // GameLogic.loadNextStep under an 18-step progress bar until it reports completion. When
         // selB is 11, the title music is started.
         case 6:
            if (stateStep == 0) {
               stateStep = 2;
               loadIndex = 0;
               loadCounter = 0;
               DataReader.stopMusic();
               return;
            }

            if (stateStep == 2) {
               loadMaxStep = 18;
               if (redrawNeeded) {
                  TrackRenderer.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  TrackRenderer.fillRect(0, 0, 176, 220);
                  graphics.setColor(4737096);
                  TrackRenderer.fillRect(0, 197, 176, 13);
                  System.gc();
                  redrawNeeded = false;
               }

               if (null != menuSprites[1]) {
                  GameLogic.drawLoadingScreen();
                  GameLogic.drawProgressBar(0, 197, loadIndex, loadMaxStep);
               }

               if (GameLogic.loadNextStep()) {
                  GameLogic.clearKeyState();
                  if (selB == 11) {
                     if (!titleMusicDone) {
                        DataReader.playMusic(0, 1);
                     }

                     DataReader.playMusic(0, 1);
                  }

                  GameLogic.finishTransition();
                  return;
               }
            }
            break;
         // The first frame only draws the loading screen, except when selB is 35. The second calls
         // GameLogic.prepareRace and finishes the transition.
         case 7:
            loadIndex = 0;
            if (selB != 35) {
               GameLogic.drawLoadingScreen();
            }

            if (stateStep == 1) {
               GameLogic.prepareRace();
               GameLogic.finishTransition();
               return;
            }

            stateStep++;
            return;
         // Intro dialog showing text 5 + languageChoice. The answer sets tutorialDone (1 means
         // true), and menu loading starts through state 6.
         case 8:
            if (prevPaused) {
               graphics.setColor(0);
               TrackRenderer.fillRect(0, 0, 176, 220);
               sideFlag = 1;
            }

            if (prevAnyKey) {
               graphics.setColor(0);
               TrackRenderer.setClip(0, 0, 176, 220);
               graphics.fillRect(0, 0, 176, 220);
               TrackRenderer.showDialog(5 + languageChoice, 0, -1);
            }

            TrackRenderer.updateDialog();
            if (menuChoice != 0) {
               tutorialDone = menuChoice == 1;
               DataReader.clearCache();
               GameLogic.startTransition(6, 11);
               return;
            }
            break;
         // Dialog 151. Any answer returns to state 11, with returnToMenu true only for answer 1.
         case 9:
            if (prevAnyKey) {
               TrackRenderer.showDialog(151, 0, -1);
            }

            TrackRenderer.updateDialog();
            if (menuChoice != 0) {
               state = 11;
               redrawNeeded = true;
               if (menuChoice == 1) {
                  returnToMenu = true;
                  return;
               }

               returnToMenu = false;
               return;
            }
            break;
         case 11:
            GameLogic.runIntroMenu(GameLogic.introMenuIndex());
            return;
         case 13:
            TrackRenderer.updateMainScreen();
            TrackRenderer.drawMainScreen();
            return;
         case 14:
            GameLogic.updateHelp();
            GameLogic.drawHelp();
            return;
         case 15:
            GameLogic.updateGarage();
            TrackRenderer.drawGarage();
            return;
         case 16:
            GameLogic.updateResults(stateStep);
            return;
         case 17:
            GameLogic.updateShop();
            TrackRenderer.drawShop();
            return;
         case 18:
            TrackRenderer.updateEventSelect(stateStep);
            return;
         case 19:
            GameLogic.updateCareer();
            GameLogic.drawCareer();
            return;
         case 20:
            TrackRenderer.updateRecords();
            TrackRenderer.drawRecords();
            return;
         // Reset confirmation. Answer 1 wipes progress and returns to the main screen (state 13);
         // -1 returns without changes.
         case 27:
            if (prevAnyKey) {
               TrackRenderer.showDialog(152, 0, -1);
            }

            TrackRenderer.updateDialog();
            if (menuChoice == 1) {
               GameLogic.resetProgress();
               GameLogic.resetMenu(true);
               state = 13;
               return;
            }

            if (menuChoice == -1) {
               state = 13;
               return;
            }
            break;
         case 28:
            TrackRenderer.updateTrophy();
            TrackRenderer.drawTrophy();
            return;
         // Replays the last campaign race. savedArea is stored one higher than the area, so it is
         // decremented here.
         case 31:
            randomTrack = false;
            trackFromMenu = false;
            eventIndex = (byte) savedEvent;
            levelPick[1] = (byte) (savedArea - 1);
            levelPick[2] = (byte) eventIndex;
            GameLogic.setState(34);
            return;
         case 32:
            randomTrack = true;
            trackFromMenu = false;
            areaIndex = -1;

            // Keeps drawing DataReader.random(0, 5) until it gives an area whose unlockedTracks
            // entry is non-zero, so at least one entry the draw can return must be non-zero.
            while (areaIndex == -1 || unlockedTracks[areaIndex] == 0) {
               areaIndex = (byte) DataReader.random(0, 5);
            }

            eventIndex = 0;
            levelPick[1] = (byte) areaIndex;
            levelPick[2] = (byte) eventIndex;
            GameLogic.setState(34);
            return;
         case 33:
            {
               randomTrack = false;
               trackFromMenu = true;
               int pick = TrackRenderer.pickEventTrack();
               eventIndex = 0;
               levelPick[1] = (byte) pick;
               specialEvent = false;
               // The special event applies only to area 3 when unlocks[0] is 1. It uses event 0
               // and the fixed thresholds set in state 34.
               if (unlocks[0] == 1 && pick == 3) {
                  levelPick[2] = 0;
                  specialEvent = true;
               } else {
                  levelPick[2] = (byte) trackTable[unlocks[0]][5];
               }
               GameLogic.setState(34);
               return;
            }
         // Sets up a race from the chosen area and event. It remembers a campaign pick for state
         // 31, reads the race mode, laps and medal thresholds from raceParams (fixed 4, 3, 2 for
         // the special event), fetches the loading texts and a tip, then starts the transition to
         // loading state 35 through state 7.
         case 34:
            {
               int area = randomTrack ? areaIndex : levelPick[1];
               int event = randomTrack ? eventIndex : levelPick[2];
               DataReader.stopMusic();
               if (!randomTrack && !trackFromMenu) {
                  // Only a campaign race, picked neither at random nor from the menu, is
                  // remembered. savedArea is stored as area + 1.
                  savedArea = levelPick[1] + 1;
                  savedEvent = levelPick[2];
                  lastTrackPick = levelPick[1];
                  lastEventPick = levelPick[2];
               }
               lastLevelPick = levelPick[1];
               levelPick[4] = (byte) ((levelPick[4] + 1) % 7);
               if (specialEvent) {
                  specialEvent = false;
                  raceMode = 2;
                  goldThreshold = 4;
                  silverThreshold = 3;
                  bronzeThreshold = 2;
               } else {
                  raceMode = raceParams[area][event][0];
                  goldThreshold = raceParams[area][event][5];
                  silverThreshold = raceParams[area][event][6];
                  bronzeThreshold = raceParams[area][event][7];
               }
               eventLaps = raceParams[area][event][4];
               extraFrameOffset = 0;
               int textId = DataReader.random(105, 114);
               if (raceMode == 0) {
                  textId = DataReader.random(105, 114);
               } else if (raceMode == 1) {
                  // In mode 1 extraFrameOffset takes the silver value, and loadStep step 18 uses
                  // it to pick a sprite frame.
                  extraFrameOffset = silverThreshold;
               }

               TrackRenderer.wrapText(DataReader.getText(textId), 0, 132);
               // menuBgData is text 237 plus the race mode at levelPick's area and event, wrapped
               // to 156 pixels.
               vehicleRaw = DataReader.getText(vehicleTable[levelPick[1]][1]);
               tileRaw = DataReader.getText(128);
               menuBgData = DataReader.getText(237 + raceParams[levelPick[1]][levelPick[2]][0]);
               menuBgData = TrackRenderer.wrapText(menuBgData, 0, 156);
               GameLogic.setTip(DataReader.random(0, 4));
               loadCounter = 0;
               GameLogic.startTransition(7, 35);
               return;
            }
         // Race loading screen. The first frame opens pack /4 and resets the loader. Each later
         // frame draws the tip, which switches to its second form after 11 s, draws the progress
         // bar over 31 steps and runs one loadStep. The countdown state 47 starts only when
         // loading is done and at least 22 s have passed, so the tip is always shown that long.
         case 35:
            {
               if (redrawNeeded) {
                  redrawNeeded = false;
               }

               loadMaxStep = 31;
               if (stateStep == 0) {
                  DataReader.openPack("/4");
                  loadStartMillis = System.currentTimeMillis();
                  GameLogic.drawLoadingTip(0);
                  loadCounter = 0;
                  loadIndex = 0;
                  stateStep++;
                  return;
               }

               if (System.currentTimeMillis() - loadStartMillis > 11000L) {
                  GameLogic.drawLoadingTip(1);
               } else {
                  GameLogic.drawLoadingTip(0);
               }

               GameLogic.drawProgressBar(0, 197, loadIndex, loadMaxStep);
               boolean tipShownLongEnough = System.currentTimeMillis() - loadStartMillis >= 22000L;
               if (loadStep() && tipShownLongEnough) {
                  GameLogic.setState(47);
                  return;
               }
               break;
            }
         // On its second frame this unloads the race and moves on. An unfinished race, or any
         // random track, goes back through state 6 to 11. A menu-picked track goes to 18 and 19
         // with the end menu, a qualified campaign race to 16 then 28, and any other finished race
         // to 16 then 17.
         case 36:
            GameLogic.drawLoadingScreen();
            if (stateStep == 1) {
               unloadLevel();
               if (raceFinished) {
                  if (randomTrack) {
                     GameLogic.startTransition(6, 11);
                     return;
                  }

                  if (trackFromMenu) {
                     GameLogic.startTransition(18, 19);
                     showEndMenu = true;
                     return;
                  }

                  if (qualified) {
                     GameLogic.startTransition(16, 28);
                     return;
                  }

                  GameLogic.startTransition(16, 17);
                  return;
               }

               GameLogic.startTransition(6, 11);
               return;
            }

            stateStep++;
            return;
         // Leaves the pause menu. It restarts the result tune if the result screen had begun
         // (raceTimer above 0). Otherwise it restarts the level music, unless it is returning to
         // the countdown before the countdown sound began. Then lastState is restored.
         case 37:
            if (prevPaused) {
               GameLogic.setState(38);
               GameLogic.clearKeyState();
               return;
            }

            if (raceTimer > 0L) {
               if (!resultMusicDone) {
                  DataReader.playMusic(qualified ? 6 : 7, 1);
               }

               DataReader.playMusic(qualified ? 6 : 7, 1);
            } else if (47 != lastState || countdownMusicStarted) {
               if (!titleMusicDone) {
                  DataReader.playMusic(levelMusic, 0);
               }

               DataReader.playMusic(levelMusic, 0);
            }

            GameLogic.setState(lastState);
            GameLogic.clearKeyState();
            return;
         case 38:
            {
               if (redrawNeeded) {
                  if (anyKeyPressed || prevAnyKey || prevPaused) {
                     menuSel[0] = 0;
                  }
                  menuDirty[0] = true;
               }

               // The pause menu is redrawn only when marked dirty, and drawRaceView repaints the
               // frozen race behind it.
               if (menuDirty[0]) {
                  drawRaceView();
                  TrackRenderer.drawOverlay();
                  TrackRenderer.setClip(0, 0, 176, 220);
                  // layoutMenu gets one row fewer when trackFromMenu hides the id-4 entry. Rows
                  // are 21 pixels apart, and skipping the hidden row moves the later rows up by
                  // one.
                  int top = GameLogic.layoutMenu(6 - (trackFromMenu ? 1 : 0), menuBaseY, 26, 28);
                  top += 10;
                  for (int item = 0; item < 6; item++) {
                     if (item == menuSel[0]) {
                        GameLogic.drawHighlight(top - 10, item, 13760209);
                     }

                     if (trackFromMenu && menuItemOrder[item] == 4) {
                        menuSprites[0].palette = 0;
                        top -= 21;
                     } else {
                        menuSprites[0].palette = 0;
                        TrackRenderer.drawTextId(menuItemOrder[item], 0, 88, top + 21 * item, 3);
                     }
                  }

                  redrawNeeded = false;
                  menuDirty[0] = false;
               }

               boolean pickedItem = GameLogic.navigateMenu(0, menuItemOrder.length, 1, 2, true);
               // Navigation hops over the hidden row in the direction of travel: key 1 steps
               // menuSel[0] down once more, and key 2 steps it up once more.
               if (trackFromMenu && menuItemOrder[menuSel[0]] == 4) {
                  if (keyDown[1] == 1) {
                     menuSel[0]--;
                  } else if (keyDown[2] == 1) {
                     menuSel[0]++;
                  }
               }

               // Row actions: 0 resumes through state 37; 1 releases media player 9 and asks for a
               // restart, except for menu-picked tracks; 2 opens options (state 40); 3 opens help
               // (state 42); 4 and 5 open confirmation dialogs. The dialogs are answered in state
               // 39, which acts on menuSel[0].
               if (pickedItem) {
                  switch (menuSel[0]) {
                     case 0:
                        GameLogic.setState(37);
                        break;
                     case 1:
                        if (DataReader.players[9] != null) {
                           DataReader.players[9].close();
                           DataReader.players[9] = null;
                        }

                        if (!trackFromMenu) {
                           TrackRenderer.showDialog(19, 0, -1);
                           GameLogic.setState(39);
                        }
                        break;
                     case 2:
                        GameLogic.setState(40);
                        break;
                     case 3:
                        GameLogic.setState(42);
                        break;
                     case 4:
                        TrackRenderer.showDialog(18, 0, -1);
                        GameLogic.setState(39);
                        break;
                     case 5:
                        TrackRenderer.showDialog(20, 0, -1);
                        GameLogic.setState(39);
                        break;
                     default:
                        break;
                  }
               }

               if (keyDown[14] < 0) {
                  GameLogic.setState(37);
                  return;
               }
               break;
            }
         case 39:
            TrackRenderer.setClip(0, 0, 176, 220);
            if (screenPhase == 0) {
               drawRaceView();
               TrackRenderer.drawOverlay();
            }

            TrackRenderer.updateDialog();
            if (menuChoice == 1) {
               qualified = false;
               raceFinished = false;
               // A yes on row 1 restarts the countdown in state 47, on row 4 unloads through state
               // 36, and on row 5 quits through state 0. Both flags are cleared first, so state 36
               // treats the race as unfinished.
               switch (menuSel[0]) {
                  case 1:
                     TrackRenderer.resetRace();
                     GameLogic.setState(47);
                     break;
                  case 4:
                     GameLogic.setState(36);
                     return;
                  case 5:
                     GameLogic.setState(0);
                     return;
                  default:
                     break;
               }

               return;
            }

            if (menuChoice == -1) {
               GameLogic.setState(38);
               return;
            }
            break;
         // Options over the frozen race: text 3 heads three rows whose values come from
         // tutorialDone, soundOn and musicOn. A negative keyDown[5] or keyDown[13] toggles the
         // selected row, and keyDown[14] returns to the pause menu.
         case 40:
            if (redrawNeeded) {
               if (anyKeyPressed || prevAnyKey) {
                  menuSel[0] = 0;
               }

               menuDirty[0] = true;
               redrawNeeded = false;
            }

            if (menuDirty[0]) {
               drawRaceView();
               TrackRenderer.drawOverlay();
               TrackRenderer.setClip(0, 0, 176, 220);
               int top = GameLogic.layoutMenu(4, menuBaseY, 26, 28);
               top += 10;
               menuSprites[0].palette = 1;
               TrackRenderer.drawTextId(3, 0, 88, top, 3);
               menuSprites[0].palette = 0;
               top += 21;
               for (int item = 0; item < 3; item++) {
                  if (item == menuSel[0]) {
                     GameLogic.drawHighlight(top - 10, item, 13760209);
                  }

                  int valueId = -1;
                  if (item == 0) {
                     valueId = tutorialDone ? 17 : 13;
                  }

                  if (item == 1) {
                     valueId = soundOn ? 17 : 13;
                  }

                  if (item == 2) {
                     valueId = musicOn ? 52 : 53;
                  }

                  TrackRenderer.drawText(GameLogic.joinText(DataReader.getText(optionRows[item]), DataReader.getText(valueId)), 0, 88, top + 21 * item, 3);
               }

               redrawNeeded = false;
               menuDirty[0] = false;
            }

            if (keyDown[5] >= 0 && keyDown[13] >= 0) {
               if (keyDown[14] < 0) {
                  GameLogic.resetMenu(true);
                  GameLogic.setState(38);
                  return;
               }

               GameLogic.navigateMenu(0, optionRows.length, 1, 2, true);
               return;
            }

            GameLogic.toggleOption(menuSel[0]);
            menuDirty[0] = true;
            return;
         // Retry dialog after a failed race: yes restarts at state 47 and no unloads through state
         // 36. The music is stopped on every frame while the dialog is open.
         case 41:
            DataReader.stopMusic();
            TrackRenderer.setClip(0, 0, 176, 220);
            if (redrawNeeded) {
               drawRaceView();
               TrackRenderer.drawOverlay();
            }

            TrackRenderer.updateDialog();
            if (menuChoice == 1) {
               TrackRenderer.resetRace();
               GameLogic.setState(47);
               return;
            }

            if (menuChoice == -1) {
               GameLogic.setState(36);
               return;
            }
            break;
         // Help shown over the frozen race; the help text follows screenShake like the race view,
         // and the offset is reset afterwards.
         case 42:
            if (redrawNeeded) {
               redrawNeeded = false;
            }

            drawRaceView();
            TrackRenderer.drawOverlay();
            GameLogic.updateHelp();
            if (screenShake != 0) {
               TrackRenderer.setOffset(0, -screenShake);
            }

            GameLogic.drawHelp();
            TrackRenderer.setOffset(0, 0);
            return;
         // A plain text screen for choosing the area, event, jump factor, vehicle and whether
         // enemies are used; the row under menuCursor is drawn in a different colour from the
         // rest. Key 5 starts a race on areaIndex and eventIndex through state 34, with
         // randomTrack set.
         case 43:
            TrackRenderer.setClip(0, 0, 176, 220);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(255);
            graphics.setColor(menuCursor != 0 ? 16711680 : 65280);
            graphics.drawString("AREA", 88, 20, 17);
            graphics.drawString(new StringBuffer().append("").append(areaIndex).toString(), 88, 35, 17);
            graphics.setColor(menuCursor != 1 ? 16711680 : 65280);
            graphics.drawString("EVENT", 88, 50, 17);
            graphics.drawString(new StringBuffer().append("").append(eventIndex).toString(), 88, 65, 17);
            graphics.setColor(menuCursor != 2 ? 16711680 : 65280);
            graphics.drawString("SUPER JUMP HEIGHT FACTOR", 88, 80, 17);
            graphics.drawString(new StringBuffer().append("").append(jumpFactor).toString(), 88, 95, 17);
            graphics.setColor(menuCursor != 3 ? 16711680 : 65280);
            graphics.drawString("VEHICLE", 88, 110, 17);
            graphics.drawString(new StringBuffer().append("").append(levelPick[0]).toString(), 88, 125, 17);
            graphics.setColor(menuCursor != 4 ? 16711680 : 65280);
            graphics.drawString("USE ENEMIES?", 88, 140, 17);
            graphics.drawString(enemiesOff ? "no" : "yes", 88, 155, 17);
            graphics.setColor(255);
            graphics.drawString("(PRESS 5 TO START)", 88, 200, 17);
            if (keyDown[2] < 0) {
               menuCursor++;
            }

            if (keyDown[1] < 0) {
               menuCursor--;
            }

            if (menuCursor > 4) {
               menuCursor = 4;
            }

            if (menuCursor < 0) {
               menuCursor = 0;
            }

            // Key 4 raises and key 3 lowers the selected value within these ranges: area 0-4,
            // event 0-3, jump factor 0-6, vehicle 0-1.
            if (keyDown[4] < 0) {
               switch (menuCursor) {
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
                     levelPick[0]++;
                     if (levelPick[0] > 1) {
                        levelPick[0] = 1;
                     }
                     break;
                  case 4:
                     enemiesOff = !enemiesOff;
                     break;
                  default:
                     break;
               }
            }

            if (keyDown[3] < 0) {
               switch (menuCursor) {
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
                     levelPick[0]--;
                     if (levelPick[0] < 0) {
                        levelPick[0] = 0;
                     }
                     break;
                  case 4:
                     enemiesOff = !enemiesOff;
                     break;
                  default:
                     break;
               }
            }

            if (keyDown[5] > 0) {
               randomTrack = true;
               GameLogic.setState(34);
               return;
            }
            break;
         // Main race frame. It decides whether the race is finished, scales timeStep for slow
         // motion, advances the clocks, runs updateScene and the HUD, draws the view and the
         // countdown, and blends the camera toward the current gear's settings. Once the race is
         // finished it runs the result sequence, which ends in state 49, 36, 41 or 50.
         case 44:
            {
               // idleMillis counts time without the action input; any press resets it to 0.
               if (TrackRenderer.isActionPressed()) {
                  idleMillis = 0L;
               } else {
                  idleMillis += timeStep;
               }

               // Finished means more than lapTarget laps. Mode 4 also needs every target cleared.
               // Mode 2 also finishes when all opponents have finished and rivalsLeft is below 0.
               // finishForced overrides all of these.
               raceFinished = player.lap > lapTarget;
               if (raceMode == 4) {
                  raceFinished = raceFinished && targetsLeft == 0;
               } else if (raceMode == 2) {
                  raceFinished = raceFinished || carsFinished >= opponentCount && rivalsLeft < 0;
               }

               if (finishForced) {
                  raceFinished = true;
               }

               // Slow motion halves timeStep while slowMoTimer runs and the race is not over, and
               // a trick halves it again, so both together quarter it. Example: 290 becomes 145
               // and then 72, and raceMillis then gains 72 * 1000 >> 12 = 17 ms for that frame.
               if (slowMoTimer > 0) {
                  slowMoTimer -= timeStep;
                  if (slowMoTimer > 0 && !raceFinished) {
                     timeStep /= 2;
                     slowMo = true;
                  } else {
                     slowMoTimer = 0;
                     redrawNeeded = true;
                     slowMo = false;
                  }
               } else {
                  slowMo = false;
               }

               if (player.trickActive) {
                  timeStep /= 2;
                  slowMo = true;
               }

               if (!raceFinished) {
                  raceMillis += timeStep * 1000 >> 12;
                  lapMillis += timeStep * 1000 >> 12;
               }

               // The pull-back set on height-170 segments decays by 200 * timeStep >> 12 per
               // frame, 200 per second.
               if (offsetX > 0) {
                  offsetX -= 200 * timeStep >> 12;
                  if (offsetX < 0) {
                     offsetX = 0;
                  }
               }

               updateScene(timeStep);
               GameLogic.updateHud(timeStep);
               if (flashOn) {
                  flashOn = false;
               }

               TrackRenderer.updateRaceHud();
               drawRaceView();
               // The countdown animation stays on screen for 4914 units, 1.2 seconds, after the
               // start. The level music is started then if another track is playing.
               if (countdownActive) {
                  stateTimer += (frameDelta << 12) / 1000;
                  GameLogic.resetClip();
                  Actor.hudSprite.paintAnim(graphics, 11, 88, 110, 0);
                  if (stateTimer > 4914) {
                     countdownActive = false;
                     if (DataReader.currentMusic() != levelMusic) {
                        DataReader.stopMusic();
                        if (!titleMusicDone) {
                           DataReader.playMusic(levelMusic, 0);
                        }

                        DataReader.playMusic(levelMusic, 0);
                     }
                  }
               }

               TrackRenderer.drawOverlay();
               GameLogic.drawHudOverlay();
               // Each frame moves camera height, scale and speed-line offset toward the gear's
               // values, keeping cameraBlendTimer / 6144 of the remaining gap. Example: a timer of
               // 3072 keeps half the gap, and a timer of 0 snaps to the target.
               if (cameraBlendTimer > 0) {
                  cameraBlendTimer -= timeStep;
                  if (cameraBlendTimer < 0) {
                     cameraBlendTimer = 0;
                  }

                  int targetHeight;
                  cameraHeight = (targetHeight = camHeights[player.gear]) + (cameraHeight - targetHeight) * cameraBlendTimer / 6144;
                  int targetScale;
                  cameraScale = (targetScale = camScales[player.gear]) + (cameraScale - targetScale) * cameraBlendTimer / 6144;
                  int targetSpark;
                  sparkOffsetY = (targetSpark = camSparkY[player.gear]) + (sparkOffsetY - targetSpark) * cameraBlendTimer / 6144;
               }

               if (raceFinished) {
                  if (raceTimer == 0L) {
                     // On the first finished frame the race is stopped. The music stops too,
                     // except for a mode 1 win in first place without a crash.
                     if (raceMode != 1 || placing != 0 || player.crashed) {
                        DataReader.stopMusic();
                     }

                     TrackRenderer.stopRace();
                  }

                  qualified = false;
                  // Qualification by mode: 1 needs first place; 2 needs at least bronzeThreshold
                  // cars; 0 needs a top-three place; 5 needs a score of at least bronzeThreshold;
                  // 3 needs a finishTime at or below rankThresholds[2], where lower is better; 4
                  // needs at least rankThresholds[2] hits. A mode 1 win without a crash goes
                  // straight to state 50.
                  if (raceMode == 1) {
                     qualified = placing == 0;
                     if (qualified && !player.crashed) {
                        Actor.allowInput = false;
                        GameLogic.setState(50);
                        return;
                     }
                  } else if (raceMode == 2) {
                     qualified = carsFinished >= bronzeThreshold;
                  } else if (raceMode == 0) {
                     qualified = placing <= 2;
                  } else if (raceMode == 5) {
                     qualified = currentScore >= bronzeThreshold;
                  } else if (raceMode == 3) {
                     qualified = finishTime <= rankThresholds[2];
                  } else if (raceMode == 4) {
                     qualified = targetHits >= rankThresholds[2];
                  }

                  GameLogic.resetClip();
                  // The medal index goes to paintFrame as 8 + (2 - medal), so gold (0) uses 10 and
                  // bronze (2) uses 8. Modes 0 and 1 use the placing as the medal.
                  if (qualified) {
                     int medal = placing;
                     if (raceMode == 2) {
                        if (carsFinished >= goldThreshold) {
                           medal = 0;
                        } else if (carsFinished >= silverThreshold) {
                           medal = 1;
                        } else if (carsFinished >= bronzeThreshold) {
                           medal = 2;
                        }
                     } else if (raceMode == 5) {
                        if (currentScore >= goldThreshold) {
                           medal = 0;
                        } else if (currentScore >= silverThreshold) {
                           medal = 1;
                        } else if (currentScore >= bronzeThreshold) {
                           medal = 2;
                        }
                     } else if (raceMode == 3) {
                        if (finishTime <= rankThresholds[0]) {
                           medal = 0;
                        } else if (finishTime <= rankThresholds[1]) {
                           medal = 1;
                        } else if (finishTime <= rankThresholds[2]) {
                           medal = 2;
                        }
                     } else if (raceMode == 4) {
                        if (targetHits >= rankThresholds[0]) {
                           medal = 0;
                        } else if (targetHits >= rankThresholds[1]) {
                           medal = 1;
                        } else if (targetHits >= rankThresholds[2]) {
                           medal = 2;
                        }
                     }

                     Actor.hudSprite.paintFrame(graphics, 8 + (2 - medal), 0, 88, 119, 0);
                  }

                  menuSprites[0].palette = 1;
                  int badgeId = qualified ? 14 : 13;
                  sprites[16].paintAnim(graphics, badgeId, 88, 129, 0);
                  // The result screen waits for the player to stop. Mode 3 then lists each time in
                  // rankTimes. The results close once the tune has ended after 4 s (16384), or in
                  // any case after 6 s (24576) of raceTimer.
                  if (player.speed == 0) {
                     if (raceMode == 3) {
                        int rowY = 123;

                        for (int lap = 0; lap < rankTimes.length; lap++) {
                           rowY += menuSprites[0].fontMetrics[1] + menuSprites[0].fontMetrics[2];
                           TrackRenderer.drawText(DataReader.getString(58), 0, 68, rowY, 10);
                           TrackRenderer.drawText(new StringBuffer().append("").append(lap + 1).toString(), 0, 88, rowY, 10);
                           TrackRenderer.drawText(GameLogic.formatTime(rankTimes[lap]), 0, 138, rowY, 10);
                        }
                     }

                     if (raceTimer == 0L) {
                        if (!resultMusicDone) {
                           DataReader.playMusic(qualified ? 6 : 7, 1);
                        }

                        DataReader.playMusic(qualified ? 6 : 7, 1);
                     }

                     if (DataReader.currentMusic() < 0 && raceTimer > 16384L || raceTimer > 24576L) {
                        DataReader.stopMusic();
                        if (qualified) {
                           int result = 0;
                           // A qualified result. Modes 0 and 1 keep the placing. Mode 2 rates cars
                           // finished and adds 10000, 5000 or 2500 to playStats[0]. Mode 5 rates
                           // the score. Mode 3 counts the thresholds beaten and adds 10000. Mode 4
                           // counts the hit thresholds not reached. The result replaces placing.
                           if (raceMode != 0 && raceMode != 1) {
                              if (raceMode == 2) {
                                 result = 3;
                                 if (carsFinished >= goldThreshold) {
                                    playStats[0] += 10000;
                                    result = 0;
                                 } else if (carsFinished >= silverThreshold) {
                                    playStats[0] += 5000;
                                    result = 1;
                                 } else if (carsFinished >= bronzeThreshold) {
                                    playStats[0] += 2500;
                                    result = 2;
                                 }
                              } else if (raceMode == 5) {
                                 result = 3;
                                 if (currentScore >= goldThreshold) {
                                    result = 0;
                                 } else if (currentScore >= silverThreshold) {
                                    result = 1;
                                 } else if (currentScore >= bronzeThreshold) {
                                    result = 2;
                                 }
                              } else if (raceMode == 3) {
                                 int rank;
                                 // The rank is the number of thresholds beaten. Example:
                                 // thresholds 60000, 70000, 80000 and a finishTime of 65000 give
                                 // rank 1.
                                 for (rank = 0; rank < rankThresholds.length && finishTime > rankThresholds[rank]; rank++) {
                                 }
                                 result = rank;
                                 playStats[0] += 10000;
                              } else if (raceMode == 4) {
                                 int rank;
                                 for (rank = 0; rank < rankThresholds.length && targetHits < rankThresholds[rank]; rank++) {
                                 }
                                 result = rank;
                              }
                           } else {
                              result = placing;
                           }

                           placing = result;
                           playStats[16] = currentScore;
                           if (moneyTotal > 99999999) {
                              moneyTotal = 99999999;
                           }

                           // Random tracks always file their best score under event 0 of their
                           // area.
                           int bestIdx;
                           if (randomTrack) {
                              bestIdx = areaIndex * 4 + 0;
                           } else {
                              bestIdx = levelPick[1] * 4 + levelPick[2];
                           }

                           if (bestScores[bestIdx] < currentScore) {
                              bestScores[bestIdx] = currentScore;
                           }

                           raceTimer = 0L;
                           if (raceMode == 0) {
                              GameLogic.saveRecords();
                           }

                           if (raceMode == 2) {
                              TrackRenderer.saveTargets();
                           }

                           if (raceMode == 1) {
                              GameLogic.setState(36);
                              return;
                           }

                           GameLogic.setState(49);
                           return;
                        }

                        // A failed result. Mode 4 ranks by hits as above. Mode 2 maps cars
                        // finished to 0, 1 or 2 by the thresholds; below bronze, menu-picked
                        // tracks give 3 for two or more cars, 5 for one and 7 for none, and
                        // campaign races give 7. Mode 1 offers a retry through state 41.
                        raceTimer = 0L;
                        if (raceMode == 0) {
                           GameLogic.saveRecords();
                        }

                        if (raceMode == 2) {
                           TrackRenderer.saveTargets();
                        }

                        if (raceMode == 4) {
                           int rank;
                           for (rank = 0; rank < rankThresholds.length && targetHits < rankThresholds[rank]; rank++) {
                           }
                           placing = rank;
                        } else if (raceMode == 2) {
                           int result = 7;
                           if (carsFinished >= goldThreshold) {
                              result = 0;
                           } else if (carsFinished >= silverThreshold) {
                              result = 1;
                           } else if (carsFinished >= bronzeThreshold) {
                              result = 2;
                           } else if (trackFromMenu && carsFinished >= 2) {
                              result = 3;
                           } else if (trackFromMenu && carsFinished >= 1) {
                              result = 5;
                           } else if (trackFromMenu) {
                              result = 7;
                           }

                           placing = result;
                        }

                        if (raceMode == 1) {
                           TrackRenderer.showDialog(44, 0, 1);
                           GameLogic.setState(41);
                           return;
                        }

                        GameLogic.setState(49);
                        return;
                     }

                     // raceTimer, in 4096-per-second units, times the result screen from the
                     // moment the player stops.
                     raceTimer += timeStep;
                  }
               }

               redrawNeeded = false;
               return;
            }
         // Counts timeLeft down while effects play over the frozen view, then respawns through
         // state 48 and adds one to playStats[15].
         case 45:
            GameLogic.updateEffects();
            drawRaceView();
            TrackRenderer.drawOverlay();
            timeLeft -= timeStep;
            // When time runs out the race resumes through state 48 with respawnCountdown 819, about
            // 0.2 s of black screen.
            if (timeLeft <= 0) {
               keyDown[5] = 0;
               hideTrack = false;
               respawnCountdown = 819;
               GameLogic.startTransition(48, 44);
               currentScore -= 0;
               playStats[14] -= 0;
               playStats[15]++;
               return;
            }
            break;
         case 46:
            GameLogic.setState(44);
            return;
         // Pre-race countdown in substates 0 to 8. Three setup frames are followed by a 1.5 s
         // camera descent, a 0.6 s wait, messages 8, 9 and 10 for 0.6 s each, and the start in
         // state 44. In mode 3 the player keeps moving at full speed throughout; in other modes
         // the player idles.
         case 47:
            {
               if (raceMode == 3) {
                  player.gear = 1;
                  player.maxSpeed = 227555;
                  player.speed = player.maxSpeed;
                  updateScene(timeStep);
                  player.verticalSpeed = 0;
                  player.jumpHeight = 0;
               } else {
                  updateSkyAnim();
                  player.idle(30, true);
               }

               // stateTimer runs only from substate 3 on; substate 2 sets it to 0.
               if (raceSubstate >= 3) {
                  stateTimer += timeStep;
               }

               int msgId = -1;
               switch (raceSubstate) {
                  case 0:
                     raceSubstate++;
                     clipWidth[8] = 1;
                     System.gc();
                     break;
                  case 1:
                     if (DataReader.players[9] == null) {
                        DataReader.loadPlayer(9);
                     }

                     countdownSoundPlayed = false;
                     raceSubstate++;
                     countdownMusicStarted = false;
                     break;
                  case 2:
                     raceSubstate++;
                     stateTimer = 0;
                     break;
                  case 3:
                     {
                        cameraHeight = 280;
                        int ratio;
                        // The camera falls from 1080 to 280 along an eased curve: ratio =
                        // stateTimer / 6144 (1.5 s), height = 280 + 800 * (1 - ratio)^2. Example:
                        // stateTimer 3072 gives ratio 2048, inv 2048, eased 1024 and height 480.
                        if ((ratio = (stateTimer << 12) / 6144) > 4096) {
                           ratio = 4096;
                        }

                        int inv;
                        int eased = (inv = 4096 - ratio) * inv >> 12;
                        cameraHeight += 800 * eased >> 12;
                        yawOffset = 0;
                        if (cameraHeight < 280) {
                           cameraHeight = 280;
                        }

                        if (raceMode != 3) {
                           player.gear = 0;
                        }

                        int negYaw = -yawOffset;
                        // cameraTilt must be non-zero. With yawOffset at 0, the sky starts at 0
                        // and skyScrollShifted at 132.
                        skyScrollX = 176 * ((negYaw << 7) / cameraTilt & 0x7ff) >> 11;
                        skyScrollShifted = 132 + (176 * ((negYaw << 7) / cameraTilt & 0x7ff) >> 11);
                        int turn = cameraTarget - yawOffset;
                        player.leanFrame = 0;
                        // leanFrame ends at the position of the last lean threshold that the turn
                        // exceeds, signed by the turn's direction, or 0 if none. With yawOffset at
                        // 0 the turn equals cameraTarget.
                        for (int t = 0; t < LeanTables.leanThresholds.length; t++) {
                           if (turn > 0 && turn > LeanTables.leanThresholds[t] || turn < 0 && turn < -LeanTables.leanThresholds[t]) {
                              player.leanFrame = (turn >= 0 ? 1 : -1) * (t + 1);
                           }
                        }

                        if (turn > 0 && turn > LeanTables.leanThresholds[LeanTables.leanThresholds.length - 1] || turn < 0 && turn < -LeanTables.leanThresholds[LeanTables.leanThresholds.length - 1]) {
                           player.leanFrame = (turn >= 0 ? 1 : -1) * LeanTables.leanThresholds.length;
                        }

                        if (stateTimer > 6144) {
                           stateTimer = 0;
                           raceSubstate++;
                        }
                        break;
                     }
                  case 4:
                     cameraHeight = 280;
                     if (stateTimer > 2457) {
                        stateTimer = 0;
                        raceSubstate++;
                     }
                     break;
                  case 5:
                     cameraHeight = 280;
                     msgId = 8;
                     if (stateTimer > 2457) {
                        stateTimer = 0;
                        raceSubstate++;
                        cameraHeight = 280;
                        msgId = 9;
                     }
                     break;
                  case 6:
                     cameraHeight = 280;
                     msgId = 9;
                     if (stateTimer > 2457) {
                        stateTimer = 0;
                        raceSubstate++;
                        msgId = 10;
                     }
                     break;
                  case 7:
                     msgId = 10;
                     if (stateTimer > 2457) {
                        stateTimer = 0;
                        raceSubstate++;
                        msgId = -1;
                     }
                     break;
                  case 8:
                     msgId = -1;
                     if (raceMode != 3) {
                        player.speed = 0;
                     }

                     raceStarted = false;
                     // A keyDown[1] value from 1 to 5 at the start gives a boost start: speed
                     // 227555 and a boostTimer of 12288, three seconds.
                     if (keyDown[1] > 0 && keyDown[1] < 6) {
                        player.speed = 227555;
                        Actor.boostTimer = 12288;
                        GameLogic.startBoost(2457, 0, 2, 3);
                     }

                     countdownActive = true;
                     stateTimer = 0;
                     goTimer = 10240;
                     GameLogic.setState(44);
                     break;
                  default:
                     break;
               }

               drawRaceView();
               GameLogic.resetClip();
               if (msgId != -1) {
                  Actor.hudSprite.paintAnim(graphics, msgId, 88, 110, 0);
                  // The countdown sound (track 9) starts once, when a message is shown while
                  // nothing is playing. The thread then sleeps 200 ms.
                  if (DataReader.currentMusic() < 0 && !countdownSoundPlayed) {
                     DataReader.playMusic(9, 1);
                     try {
                        Thread.sleep(200L);
                     } catch (Exception e) {
                     }

                     countdownMusicStarted = true;
                     countdownSoundPlayed = true;
                  }
               }

               if (raceMode == 3) {
                  menuSprites[0].palette = 0;
                  TrackRenderer.drawTextId(57, 0, 88, 140, 3);
               }

               TrackRenderer.drawOverlay();
               return;
            }
         // Respawn. While respawnCountdown runs down the screen stays black and the player and
         // camera are reset every frame. Then the player is placed back on the track and the
         // transition back to the race finishes.
         case 48:
            graphics.setColor(0);
            TrackRenderer.setClip(0, 0, 176, 220);
            graphics.fillRect(0, 0, 176, 220);
            respawnCountdown -= timeStep;
            Actor.crashTimer = 0;
            player.reset();
            cameraTarget = 0;
            cameraDamp = 0;
            cameraTargetX = 0;
            offsetX = 0;
            cameraSpin = 0;
            cameraLift = 0;
            cameraRoll = 0;
            cameraPitch = 0;
            if (respawnCountdown < 0) {
               player.placeAt(player.lap, player.segment, player.segmentOffset, 0);
               int nearStart = 0;
               int ahead;
               // Looks from one segment behind to seven ahead for a segment with height value 170;
               // the player.segment != 0 test keeps (segment - 1) % segCount from going negative.
               // If one is found and the current segment's type is not 128, 320, 384 or 448 (flags
               // & 0x1c0), the player moves back 8 - ahead segments. Example: a find at ahead 3
               // moves back 5 segments, 5120 units.
               for (ahead = -1; ahead < 8; ahead++) {
                  if (player.segment != 0 && segmentHeight[(player.segment + ahead) % segCount] == 170) {
                     nearStart = 1;
                     break;
                  }
               }

               if (nearStart != 0 && (segmentFlags[player.segment] & 0x1c0) != 320 && (segmentFlags[player.segment] & 0x1c0) != 448 && (segmentFlags[player.segment] & 0x1c0) != 384
                     && (segmentFlags[player.segment] & 0x1c0) != 128) {
                  player.advance(-(8 - ahead) * 1024);
               }

               // It then steps forward one segment at a time until the player is off any segment
               // of those four types.
               while ((segmentFlags[player.segment] & 0x1c0) == 320 || (segmentFlags[player.segment] & 0x1c0) == 384 || (segmentFlags[player.segment] & 0x1c0) == 448
                     || (segmentFlags[player.segment] & 0x1c0) == 128) {
                  player.advance(1024);
               }

               cameraXOffset = player.posX;
               player.falling = false;
               player.crashed = false;
               player.crashCount = 0;
               Actor.anyCrashed = false;
               Actor.crashType = -1;
               player.refreshPosition();
               GameLogic.clearKeyState();
               edgeLeftAccum = 0;
               edgeRightAccum = 0;
               GameLogic.finishTransition();
               return;
            }
            break;
         // Results. An optional letterbox intro plays while the scene keeps running. A ranking
         // table then reveals one row every 2048 units (0.5 s). On the complete table the action
         // key goes to state 36, or to the retry dialog (state 41) for a failed campaign race. A
         // negative keyDown[5] or keyDown[13] shows all rows at once.
         case 49:
            {
               if (introActive) {
                  updateScene(timeStep);
                  drawRaceView();
                  TrackRenderer.drawOverlay();
                  TrackRenderer.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, transitionStep * 2);
                  graphics.fillRect(0, 220 - transitionStep * 2, 176, transitionStep * 2);
                  // The bars grow 2 pixels from the top and from the bottom each frame. At step 55
                  // each bar is 110 pixels, together the full 220-pixel height, and the intro
                  // ends.
                  if (transitionStep++ >= 55) {
                     introActive = false;
                     transitionStep = 0;
                     redrawNeeded = true;
                     return;
                  }
                  break;
               }

               int rowCount = opponentCount + 1;
               // One more row is revealed each time raceTimer passes 2048, until all rowCount rows
               // are shown and transitionStep reaches rowCount + 1.
               if (raceTimer > 2048L && transitionStep < rowCount + 1) {
                  transitionStep++;
                  raceTimer = 0L;
               }

               raceTimer += timeStep;
               if (redrawNeeded || prevPaused) {
                  TrackRenderer.setClip(0, 0, 176, 220);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 176, 220);
                  menuSprites[0].palette = 0;
                  TrackRenderer.drawTextId(60, 0, 88, 18, 17);
               }

               int rankIdx = 0;
               int playerShown = 0;
               for (int row = 0; row < Math.min(transitionStep, rowCount); row++) {
                  // Rows already on screen are not drawn again, except after a full repaint or
                  // when skipping turned rowsAnimated off, so a normal frame draws only the newest
                  // row.
                  int visibleRow = !redrawNeeded && !prevPaused && row < transitionStep - 1 && rowsAnimated ? 0 : 1;
                  String rowLabel = new StringBuffer().append("").append(row + 1).toString();
                  menuSprites[0].palette = 0;
                  if (raceMode == 3) {
                     int rowName;
                     long rowTime;
                     // The player's row goes where the player's time first beats that row's rival
                     // threshold, or after all rivals. rankIdx steps back so the following rows
                     // still show the rivals in order. Example: thresholds 60000, 70000, 80000 and
                     // finishTime 65000 show rival 0, the player, then rivals 1 and 2.
                     if (playerShown == 0 && (row >= opponentCount || finishTime <= rankThresholds[row])) {
                        menuSprites[0].palette = 1;
                        rowName = player.nameId;
                        rowTime = finishTime;
                        playerShown = 1;
                        rankIdx--;
                     } else {
                        rowName = opponents[opponentOrder[rankIdx]].nameId;
                        rowTime = rankThresholds[rankIdx];
                     }

                     if (visibleRow != 0) {
                        TrackRenderer.drawTextId(rowName, 0, 10, 53 + row * 14, 0);
                        TrackRenderer.drawText(rowLabel, 0, 85, 53 + row * 14, 0);
                        TrackRenderer.drawText(GameLogic.formatTimeShort(rowTime), 0, 125, 53 + row * 14, 0);
                     }
                  } else if (raceMode == 0) {
                     int rowName;
                     long rowTime;
                     if (playerShown == 0 && placing == row) {
                        menuSprites[0].palette = 1;
                        rowName = player.nameId;
                        rowTime = raceMillis;
                        playerShown = 1;
                        rankIdx--;
                     } else {
                        rowName = opponents[opponentOrder[rankIdx]].nameId;
                        rowTime = rankThresholds[rankIdx];
                     }

                     if (visibleRow != 0) {
                        TrackRenderer.drawTextId(rowName, 0, 10, 53 + row * 14, 0);
                        TrackRenderer.drawText(rowLabel, 0, 85, 53 + row * 14, 0);
                        TrackRenderer.drawText(GameLogic.formatTimeShort(rowTime), 0, 125, 53 + row * 14, 0);
                     }
                  } else if (raceMode == 2) {
                     // Mode 2 shows the player's count of cars finished on the top row and each
                     // opponent below it, with text 49 or 50 depending on whether that opponent is
                     // still active.
                     if (playerShown == 0 && row == 0) {
                        menuSprites[0].palette = 1;
                        playerShown = 1;
                        rankIdx--;
                        if (visibleRow != 0) {
                           TrackRenderer.drawText(new StringBuffer().append(carsFinished).append(" ").append(DataReader.getString(carsFinished == 1 ? 47 : 48))
                                 .toString(), 0, 88, 53 + row * 14, 1);
                        }
                     } else {
                        int rowIcon;
                        if (opponents[rankIdx].active) {
                           menuSprites[0].palette = 0;
                           rowIcon = 49;
                        } else {
                           menuSprites[0].palette = 0;
                           rowIcon = 50;
                        }

                        if (visibleRow != 0) {
                           TrackRenderer.drawTextId(opponents[rankIdx].nameId, 0, 8, 53 + row * 14, 4);
                           TrackRenderer.drawTextId(rowIcon, 0, 168, 53 + row * 14, 8);
                        }
                     }
                  } else if (raceMode == 4) {
                     int rowName;
                     int rowHits;
                     if (playerShown == 0 && (row >= opponentCount || targetHits >= rankThresholds[row])) {
                        menuSprites[0].palette = 1;
                        rowName = player.nameId;
                        rowHits = targetHits;
                        playerShown = 1;
                        rankIdx--;
                     } else {
                        rowName = opponents[opponentOrder[rankIdx]].nameId;
                        rowHits = (int) rankThresholds[rankIdx];
                     }

                     if (visibleRow != 0) {
                        TrackRenderer.drawTextId(rowName, 0, 10, 53 + row * 14, 0);
                        TrackRenderer.drawText(rowLabel, 0, 95, 53 + row * 14, 0);
                        if (trackFromMenu) {
                           TrackRenderer.drawText(new StringBuffer().append("").append(rowHits).toString(), 0, 166, 53 + row * 14, 8);
                        } else {
                           // Campaign hit counts are drawn divided by 10; menu-picked tracks show
                           // the raw value.
                           GameLogic.drawNumber(rowHits / 10, 51, 0, 0, 166, 53 + row * 14, 8);
                        }
                     }
                  }

                  rankIdx++;
               }

               redrawNeeded = false;
               if (transitionStep >= rowCount + 1) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 200, 176, 20);
                  if ((elapsedMillis & 0x3e8L) <= 500L) {
                     menuSprites[0].palette = 0;
                     TrackRenderer.drawTextId(8, 0, 88, 202, 1);
                  }

                  if (TrackRenderer.isActionPressed()) {
                     if (!qualified && !trackFromMenu) {
                        TrackRenderer.showDialog(44, 0, 1);
                        GameLogic.setState(41);
                     } else {
                        GameLogic.setState(36);
                     }
                  }
               }

               if (!rowsAnimated) {
                  rowsAnimated = true;
               }

               if (transitionStep < rowCount + 1) {
                  GameLogic.drawSoftKey(27, false);
                  if (keyDown[5] >= 0 && keyDown[13] >= 0) {
                     break;
                  }

                  rowsAnimated = false;
                  transitionStep = rowCount + 1;
                  return;
               }
               break;
            }
         // Victory run after a mode 1 win in first place without a crash. The player keeps
         // cruising at full speed in gear 1, and opponent 0 is kept on the player's lap. From
         // 16384 units (4 s) on, slow motion starts while opponent 0 is crashed. The first later
         // frame where it is no longer crashed ends the race as qualified through state 36.
         case 50:
            GameLogic.updateEffects();
            if (raceTimer == 0L) {
               raceStarted = true;
               raceFinished = false;
               slowMo = false;
               Actor.anyCrashed = false;
               Actor.finishTimer = 0;
               player.gear = 1;
               player.maxSpeed = player.speeds[player.gear];
               opponents[0].falling = false;
               opponents[0].crashed = false;
               opponents[0].active = true;
               TrackRenderer.stopRace();
            } else if (raceTimer >= 16384L) {
               raceStartedFlag = true;
               if (opponents[0].crashed) {
                  slowMo = true;
               } else {
                  if (slowMo && !opponents[0].crashed) {
                     raceFinished = true;
                     qualified = true;
                     TrackRenderer.setOffset(0, 0);
                     GameLogic.setState(36);
                     return;
                  }

                  if (slowMo) {
                     timeStep /= 2;
                  }
               }
            }

            // Here the pull-back shrinks by a fixed 50 per frame.
            if (offsetX > 0) {
               offsetX -= 50;
               if (offsetX < 0) {
                  offsetX = 0;
               }
            }

            player.speed = player.maxSpeed;
            updateScene(timeStep);
            player.verticalSpeed = 0;
            player.jumpHeight = 0;
            opponents[0].lap = player.lap;
            raceTimer += timeStep;
            drawRaceView();
            TrackRenderer.drawOverlay();
            break;
         default:
            break;
      }
   }

   /**
    * Media listener. On end of media or an error, a loopCount above 1 is only decremented. A count
    * of exactly 1 stops the music, first marking the title tune (track 0) or the result tune
    * (track 7) as finished. Other counts and other events change nothing.
    */
   public final void playerUpdate(Player mediaPlayer, String eventName, Object eventData) {
      try {
         if (eventName.equals("endOfMedia") || eventName.equals("error")) {
            if (DataReader.loopCount != 1) {
               if (DataReader.loopCount > 1) {
                  DataReader.loopCount--;
               }
               return;
            }
            if (DataReader.currentTrack == 0) {
               titleMusicDone = true;
            }
            if (DataReader.currentTrack == 7) {
               resultMusicDone = true;
            }
            DataReader.stopMusic();
         }
      } catch (Exception e) {
      }
   }
}
