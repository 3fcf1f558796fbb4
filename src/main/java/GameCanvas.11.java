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
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Keeps every piece of game state in static fields, so the screen handlers in updateState() share
 * data without passing objects between them; screenId picks the handler that runs and state counts
 * the steps inside it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    // Text ids of the pause menu entries
    static final int[] pauseMenuTextIds = {1, 4, 3, 2, 5, 6};
    // Text ids of the options menu entries
    static final int[] optionTextIds = {9, 12};

    /**
     * Column 1 of row raceSetup[1] is the text chunk id used for the area name when a race is set
     * up in case 34.
     */
    static final int[][] bonusTable;
    /**
     * Column 5 of row boardState[0] gives the event index used when a challenge race is chosen in
     * case 33.
     */
    static final int[][] colorTable;

    static int[] cheatProgress;

    /**
     * Target of every draw call in updateState(); most screens clear it themselves with a black
     * fill of the full 176 by 208 area before drawing.
     */
    static Graphics graphics;

    static long lastTick;
    /**
     * Per-key values read by index. Most screens act when an entry is negative, the boosted start
     * accepts keyStates[1] only between 1 and 5, and clearKeyStates() is called after most screen
     * changes.
     */
    static byte[] keyStates;
    static boolean paused;
    static long frameStart;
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
     * Selects the case that updateState() runs. Screens 44 and above, except 49, can be
     * interrupted by the pause menu.
     */
    static int screenId;
    /**
     * The value 2 changes the language menu: there is no back option, case 4 releases
     * backgroundImage, and confirming reloads the language and opens screen 8.
     */
    static int levelFlags;
    /**
     * Compared with 11 in case 6 and with 35 in case 7 to tell which stage follows a loading or
     * unloading screen.
     */
    static int currentStage;
    /**
     * Screen resumed by case 37 when the pause menu closes; it is saved just before the pause menu
     * is entered.
     */
    static int lastInput;
    /**
     * Step counter within the current screen; many handlers do one piece of work per frame and
     * then increment it.
     */
    static byte state;
    static int stateTimer;
    /**
     * Set when a screen must repaint everything; handlers that cache their drawing clear it after
     * a full repaint.
     */
    static boolean needRedraw;
    static boolean drawFlag;
    /**
     * While set, frameDelta is the constant 292 instead of the measured frame time, several
     * screens repaint their background, and screens 44 and up except 49 open the pause menu.
     */
    static boolean backRequested;
    /**
     * Checked by screens that do one-time work, such as decoding the language data in case 3 or
     * setting the dialog text before drawMainMenu().
     */
    static boolean firstRun;
    static boolean exitRequested;

    /**
     * Frame time in fixed point where 4096 is one second; a 50 ms frame gives 50 * 4096 / 1000 =
     * 204. Slow motion in the race and chase divides it by 3.
     */
    static int frameDelta;
    /**
     * Race time in milliseconds, advanced only until the mission ends; it is shown as the player's
     * time in the race-mode results table.
     */
    static long baseTime;
    static long bonusTimer;
    static long elapsedTime;
    /**
     * One entry per line in the mode 3 result list, each formatted by formatTime().
     */
    static long[] timers;
    static int countdownMs;
    /**
     * Read after drawMainMenu(): 1 confirms, -1 cancels and 0 leaves the dialog open.
     */
    static int dialogResult;
    static int redrawFlag;
    static boolean finished;
    static int languageIndex;
    /**
     * Fixed-point time (4096 per second) that paces the logo animation and the two-second wait
     * after loading in case 2.
     */
    static int frameAccumulator;
    static int animFrame;
    static boolean languageLoaded;

    static Graphics bufferGraphics;
    static DirectGraphics directGraphics;
    static Image backgroundImage;
    static Image overlayImage;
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
    static boolean bonusEnabled;
    static boolean canUpgrade;
    static boolean ready;
    static boolean dirty;

    /**
     * Event type read from column 0 of eventTable; it decides the finish rule, the pass test, the
     * medal thresholds and the layout of the results table.
     */
    static int mode;
    /**
     * Gold, silver and bronze thresholds from eventTable columns 5 to 7; modes 2 and 5 compare
     * collected or points against them, gold being the highest.
     */
    static int goldTarget;
    static int silverTarget;
    static int bronzeTarget;
    static int musicTrack;
    static int nextStage;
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
    static int eventIndex;
    static int trackIndex;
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
    static int lastEvent;
    static int currentArea;
    static int[] hudValues;
    static int[][] cellTable;
    static int[] auxTable;
    static byte[] bitFlags;
    static int[] auxValues;
    static int[][] auxGrid;
    static byte[] boardState;
    /**
     * Entries that are non-zero mark the areas a random race may pick in case 32.
     */
    static byte[] areaUnlocked;
    /**
     * Indexed by area and event; column 0 is the mode, 4 the difficulty and 5 to 7 the gold,
     * silver and bronze targets.
     */
    static int[][][] eventTable;
    static boolean fastMode;
    static boolean soundEnabled;
    static int bonusCount;
    static int totalScore;
    /**
     * Four slots per area at area * 4 + event, so area 2 event 3 is slot 11; a slot is only ever
     * raised.
     */
    static int[] bestScores;
    static int points;
    /**
     * Fixed-point timer shared by the end phase of case 44, the row pacing of case 49 and the
     * chase of case 50; the end phase zeroes it before handing over.
     */
    static long resultTimer;
    /**
     * Curtain height counter in case 49 while curtainClosing is set, then the number of results
     * rows revealed.
     */
    static int resultRow;
    static boolean restartPending;
    static Sprite[] sprites;
    static int respawnTimer;
    static Sprite[] fonts;
    static int collected;
    static int startPos;
    static boolean chaseStarted;
    /**
     * Rival results by position; index 2 is the pass limit in modes 3 and 4, and indices 0 to 2
     * set the medals there.
     */
    static long[] rivalResults;
    /**
     * Maps a results position to an index into rivals for the time, race and trick tables of case
     * 49.
     */
    static int[] rivalOrder;
    static boolean cameraLocked;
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
    /**
     * Counts loading steps: case 2 runs one entry of its loading switch per frame, and cases 6 and
     * 35 show it against loadTotal on the progress bar.
     */
    static int introStep;
    static int loadTotal;
    static int loadCount;
    static int cameraDepth;
    static int cameraHeight;
    static int turnRate;
    static int lateralSpeed;
    static int steerOffset;
    static int driftX;
    static int steerVelocity;
    static int shake;
    static int cameraX;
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
    static int skyScale;
    static int horizon;
    static int menuTint;
    static int trackLength;
    static int[] trackObjects;
    static int rivalCount;
    static int difficulty;
    /**
     * Bits 0x1c0 of the entry for the player's segment are compared with 128, 320, 384 and 448
     * when the player respawns in case 48.
     */
    static int[] segmentFlags;
    static int[] eventFlags;
    /**
     * Camera targets per player.speedMode; cameraHeight, cameraDepth and horizon ease toward them
     * while cameraBlend is positive.
     */
    static int[] cameraHeights;
    static int[] cameraDepths;
    static int[] horizons;
    static Racer player;
    static Racer[] rivals;
    static int rank;
    static int introTimer;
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
    static int finishLine;
    static int scrollY;
    /**
     * Grows by frameDelta on each race frame and returns to 0 whenever isFlagSet() is true.
     */
    static long idleTime;
    static boolean curtainClosing;
    static boolean introSoundStarted;
    static int logoY;
    static int dragX;
    static int dragY;
    /**
     * System time in milliseconds when screen 35 first drew the mission text; the page switch at 4
     * s and the 8 s minimum are measured from it.
     */
    static long missionShownAt;
    static int savedArea;
    static int savedEvent;
    static boolean resultsShown;
    /**
     * Set once the countdown sound has started; case 37 uses it so that resuming the countdown
     * from pause restarts the music only after that sound.
     */
    static boolean introSoundDone;
    static int trickScore;
    /**
     * In mode 4 the mission cannot end while this is non-zero.
     */
    static int activeTricks;
    static int boostCooldown;
    static int collectTimer;
    static boolean challengeReturn;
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

        // Whenever DataLoader.pendingLoad is set, setGameState(-1) is called before the screen
        // handler runs.
        if (DataLoader.pendingLoad != null) {
            setGameState(-1);
        }

        if (backRequested) {
            // With backRequested set, the step is the constant 292 instead of the measured frame
            // time.
            frameDelta = 292;
        } else {
            // Example: a 40 ms frame gives (40 << 12) / 1000 = 163, while a full second would give
            // 4096.
            frameDelta = (frameMillis << 12) / 1000; // delta en ms transformado a tiempo fijo (2^12)
        }

        // Race screens from 44 upward, except the results table 49, open the pause menu on
        // backRequested or a negative keyStates[13]; the interrupted screen is kept in lastInput
        // so that case 37 can resume it.
        if (screenId >= 44 && screenId != 49 && (backRequested || keyStates[13] < 0)) {
            SoundManager.stopCurrent();
            if (screenId != 40) {
                lastInput = screenId;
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
                    quitApp();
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
                    loadSpriteSlot(3, true);
                    SoundManager.closeResource();
                    setGameState(2);
                }

                state++;
                return;

            case 2: {
                if (backRequested) {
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
                    setClipRect(0, 0, 176, 208);
                    fillClippedRect(0, 0, 176, 208);

                    // Dibujar sprite
                    if (animFrame >= 13) {
                        // From logo frame 13 on, a clip window centred on x 88 grows 10 pixels per
                        // side per animation frame and reveals frame 0 of animation 1; at
                        // animFrame 15 the window starts at x 68 and is 40 wide.
                        int rectSize = (animFrame - 13) * 10;

                        setClipRect(88 - rectSize, 0, rectSize << 1, 208);
                        sprites[3].draw(graphics, 1, 0, 88, 104, 0);
                    }

                    setClipRect(0, 0, 176, 208);
                    // The clip is reset to full screen first, so the animated frame is never cut
                    // by the reveal window.
                    sprites[3].draw(graphics, 0, animFrame, 88, 104, 0);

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

                    sprites[3].draw(graphics, 1, 0, 88, 104, 0);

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

                // After backRequested the final logo is redrawn on a cleared full screen.
                if (backRequested) {
                    setClipRect(0, 0, 176, 208);

                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);

                    sprites[3].draw(graphics, 1, 0, 88, 104, 0);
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
                        SoundManager.closeResource();
                        break;
                    case 5:
                        SoundManager.parseResource("/2");
                        break;
                    case 6:
                        SoundManager.loadStrings(2);
                        SoundManager.closeResource();
                        break;
                    case 8:
                        SoundManager.parseResource("/4");
                        break;
                    case 9:
                        loadFont(0, 1);
                        break;
                    case 10:
                        fonts[1].setFrame(0, 0, -1, -1);
                        fonts[1].setFrame(1, 0, -1, -1);
                        break;
                    case 11:
                        fonts[1].setFrame(2, 0, -1, -1);
                        fonts[1].update();
                        break;
                    case 12:
                        loadFont(1, 0);
                        break;
                    case 13:
                        fonts[0].setFrame(1, 0, -1, -1);
                        fonts[0].setFrame(2, 0, -1, -1);
                        break;
                    case 14:
                        fonts[0].setFrame(0, 0, -1, -1);
                        fonts[0].update();
                        break;
                    case 15:
                        loadSpriteSlot(6, true);
                        SoundManager.closeResource();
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

                    startTransition(3);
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
                // backRequested drops the loaded strings and restarts the sequence from state 0.
                if (backRequested) {
                    SoundManager.resetStrings();
                    state = 0;
                }

                // One step per frame: draw the header, release backgroundImage when levelFlags is
                // 2, reload strings from resource /2, then open screen 5 through the loader with
                // stage 13. The progress bar shows state out of 4 after each step.
                if (state == 0) {
                    drawHeaderScreen();
                    state++;
                } else if (state == 1) {
                    if (levelFlags == 2) {
                        backgroundImage = null;
                    }
                    state++;
                } else if (state == 2) {
                    SoundManager.parseResource("/2");
                    SoundManager.loadStrings(2);
                    SoundManager.closeResource();
                    state++;
                } else if (state == 3) {
                    setState(5, 13);
                }
                drawProgressBar(0, 185, state, 4);
                return;

            case 5:
                setClipRect(0, 0, 176, 208);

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
                fonts[0].colorMode = 1;
                drawTextResource(0 + languageIndex, 0, 88, 61, 3);
                fonts[0].colorMode = 0;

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
                // moves; the back item 10 + index is hidden when levelFlags is 2.
                drawPanelItem(5 + languageIndex, false);
                if (levelFlags != 2) {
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

                // Back with keyStates[14] is offered only when levelFlags is not 2: it restores
                // the saved language, reloads its strings from resource /2 and returns to screen
                // 13.
                if (levelFlags != 2 && keyStates[14] < 0) {
                    // Volver al idioma guardado
                    languageIndex = savedLanguage;
                    textCache = null;
                    SoundManager.resetStrings();
                    SoundManager.parseResource("/2");
                    SoundManager.loadDeltaStrings(0, languageIndex);
                    SoundManager.closeResource();
                    selectionMade = true;
                    setGameState(13);
                }

                // Confirmation needs a negative keyStates[5] or keyStates[13]. The chosen chunk 20
                // + index is then loaded; with levelFlags 2 the language is reloaded and screen 8
                // follows, otherwise the strings are dropped and the loader leads to stage 11.
                if (keyStates[5] >= 0 && keyStates[13] >= 0) {
                    break;
                }

                selectionMade = true;
                textCache = null;
                languageData = SoundManager.getChunk(20 + languageIndex);
                if (levelFlags == 2) {
                    reloadLanguage();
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

                    if (runLoadStep()) {
                        // When loading completes, keys are cleared, sound 0 starts if the next
                        // stage is 11, and restoreState() resumes the stored stage.
                        clearKeyStates();
                        if (currentStage == 11) {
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

                if (currentStage != 35) {
                    drawHeaderScreen();
                }

                if (state == 1) {
                    unloadAssets();
                    restoreState();
                    return;
                }

                state++;
                return;

            case 8:
                // A yes or no dialog with text 25 + languageIndex set on the first frame; any
                // answer sets soundEnabled (true for 1), drops the strings and loads stage 11.
                if (backRequested) {
                    graphics.setColor(0x000000);
                    fillClippedRect(0, 0, 176, 208);
                    redrawFlag = 1;
                }

                if (firstRun) {
                    graphics.setColor(0x000000);
                    setClipRect(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    showText(25 + languageIndex, 0, -1);
                }

                drawMainMenu();
                if (dialogResult != 0) {
                    soundEnabled = dialogResult == 1;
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

                drawMainMenu();

                if (dialogResult != 0) {
                    screenId = 11;
                    needRedraw = true;

                    if (dialogResult == 1) {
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
                handleMenuSelection(pollMenuSelection());
                return;

            case 13:
                updateInput();
                drawMenuList();
                return;

            case 14:
                updateListScreen();
                drawListScreen();
                return;

            case 15:
                checkVersion();
                drawTitleList();
                return;

            case 16:
                runIntroStep(state);
                return;

            case 17:
                updateGameState();
                runStateMachine();
                return;

            case 18:
                runBonusStep(state);
                return;

            case 19:
                handleMenuInput();
                drawScreen();
                return;

            case 20:
                handleInput();
                renderInputScreen();
                return;

            case 27:
                // Confirming dialog 152 calls resetState() and saves before returning to screen
                // 13; cancelling returns to screen 13 with no changes.
                if (firstRun) {
                    showText(152, 0, -1);
                }

                drawMainMenu();

                // 1 = confirmar, -1 = cancelar
                if (dialogResult == 1) {
                    resetState();
                    syncSaveData(true);
                    screenId = 13;
                    return;
                }
                if (dialogResult == -1) {
                    screenId = 13;
                    return;
                }
                break;

            case 28:
                updateRound();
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
                // Random areas are drawn until one with a non-zero areaUnlocked entry comes up,
                // and the event is always 0.
                areaIndex = -1;
                // Elegir un área desbloqueada al azar
                while (areaIndex == -1 || areaUnlocked[areaIndex] == 0) {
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
                // event 0 is used; otherwise colorTable[boardState[0]][5] gives the event.
                int menuSelection = getCurrentValue();

                eventIndex = 0;
                raceSetup[1] = (byte) menuSelection;
                tutorialEvent = false;
                if (boardState[0] == 1 && menuSelection == 3) {
                    raceSetup[2] = 0;
                    tutorialEvent = true;
                } else {
                    raceSetup[2] = (byte) colorTable[boardState[0]][5];
                }
                setGameState(34);
                return;
            }

            case 34: {
                // Random races read area and event from areaIndex and eventIndex, the others from
                // raceSetup; only normal races update the remembered last event.
                int temp1 = randomArea ? areaIndex : (int) raceSetup[1];
                int temp2 = randomArea ? eventIndex : (int) raceSetup[2];
                SoundManager.stopCurrent();

                if (!randomArea && !challengeMode) {
                    lastArea = raceSetup[1] + 1;
                    lastEvent = raceSetup[2];
                    savedArea = raceSetup[1];
                    savedEvent = raceSetup[2];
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
                    mode = eventTable[temp1][temp2][0];
                    goldTarget = eventTable[temp1][temp2][5];
                    silverTarget = eventTable[temp1][temp2][6];
                    bronzeTarget = eventTable[temp1][temp2][7];
                }

                difficulty = eventTable[temp1][temp2][4];
                // startPos is 0 except in mode 1, where it takes the silver target.
                startPos = 0;

                // Obtener la misión
                int temp3 = SoundManager.randomRange(105, 114);
                if (mode == 0) {
                    temp3 = SoundManager.randomRange(105, 114);
                } else if (mode == 1) {
                    startPos = silverTarget;
                }

                wrapText(SoundManager.getChunk(temp3), 0, 132);

                // Mission screen texts: the area name from bonusTable, header chunk 128, and
                // description chunk 237 + mode, passed through wrapText() with 156.
                areaName = SoundManager.getChunk(bonusTable[raceSetup[1]][1]);
                headerText = SoundManager.getChunk(128);
                missionDescription = SoundManager.getChunk(237 + eventTable[raceSetup[1]][raceSetup[2]][0]);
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

                // runLoadPhase() is evaluated first, so loading advances every frame even before 8
                // s have passed; the countdown 47 starts only when both loading is done and 8 s
                // are over.
                if (runLoadPhase() && showMission) {
                    setGameState(47);
                    return;
                }
                break;
            }

            case 36:
                // Exit handling takes two frames: a header frame, then releaseLevelData() and a
                // choice of the next screen by outcome.
                drawHeaderScreen();

                if (state == 1) {
                    releaseLevelData();

                    // After a finished mission, random races go to stage 11, challenge races to 18
                    // and 19 with challengeReturn set, passed missions to 16 and 28, and failed
                    // ones to 16 and 17; leaving mid-mission goes to stage 11.
                    if (missionOver) {
                        if (randomArea) {
                            setState(6, 11);
                            return;
                        }
                        if (challengeMode) {
                            setState(18, 19);
                            challengeReturn = true;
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
                if (backRequested) {
                    setGameState(38);
                    clearKeyStates();
                    return;
                }

                // Resuming from pause: if the end phase had started (resultTimer above 0) the pass
                // or fail sound restarts; otherwise the race music restarts, except when resuming
                // the countdown before its sound has played.
                if (resultTimer > 0L) {
                    SoundManager.play(missionPassed ? 6 : 7, 1);
                } else if (47 != lastInput || introSoundDone) {
                    SoundManager.play(musicTrack, 0);
                }

                setGameState(lastInput);
                clearKeyStates();
                return;

            case 38: {
                if (needRedraw) {
                    // On a full repaint the cursor returns to the first entry when exitRequested,
                    // firstRun or backRequested is set.
                    if (exitRequested || firstRun || backRequested) {
                        menuCursor[0] = 0;
                    }
                    menuDirty[0] = true;
                }

                if (menuDirty[0]) {
                    drawScene();
                    drawFrame();
                    setClipRect(0, 0, 176, 208);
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
                            fonts[0].colorMode = 2;
                            bkHeight -= 18;
                        } else {
                            fonts[0].colorMode = 0;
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
                setClipRect(0, 0, 176, 208);
                drawScene();
                drawFrame();
                drawMainMenu();

                // Both end flags are cleared first, so exit handling 36 treats leaving as a
                // mid-mission quit. Confirm restarts the level and countdown for entry 1, leaves
                // the mission for 4, and quits the application through screen 0 for 5; cancel
                // returns to the pause menu.
                if (dialogResult == 1) {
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
                if (dialogResult == -1) {
                    setGameState(38);
                    return;
                }
                break;

            case 40:
                if (needRedraw) {
                    if (exitRequested || firstRun) {
                        menuCursor[0] = 0;
                    }
                    menuDirty[0] = true;
                    needRedraw = false;
                }
                if (menuDirty[0]) {
                    drawScene();
                    drawFrame();
                    setClipRect(0, 0, 176, 208);
                    int bkHeight = 3;

                    bkHeight = drawMenuBox(bkHeight, menuTint, 26, 28);
                    bkHeight += 9;
                    fonts[0].colorMode = 1;
                    drawTextResource(3, 0, 88, bkHeight, 3);
                    fonts[0].colorMode = 0;
                    bkHeight += 18;
                    // Dibujar el menú de opciones
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursor[0]) {
                            drawMenuItem(bkHeight - 9, i, 13760209);
                        }

                        int valueText = -1;
                        if (i == 0) {
                            // Sound shows text 17 when enabled and 13 otherwise, fast mode shows
                            // 52 or 53, and concatBytes() joins each value to its label.
                            valueText = soundEnabled ? 17 : 13;
                        }
                        if (i == 1) {
                            valueText = fastMode ? 52 : 53;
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
                toggleOption(menuCursor[0]);
                menuDirty[0] = true;
                return;

            case 41:
                // Retry dialog after a failure: sound stops, confirm restarts the level into the
                // countdown, and cancel leaves through exit handling 36.
                SoundManager.stopCurrent();

                setClipRect(0, 0, 176, 208);

                if (needRedraw) {
                    drawScene();
                    drawFrame();
                }

                drawMainMenu();

                if (dialogResult == 1) {
                    initLevel();
                    setGameState(47);
                    return;
                }
                if (dialogResult == -1) {
                    setGameState(36);
                    return;
                }
                break;

            case 42:
                if (needRedraw) {
                    needRedraw = false;
                }

                drawScene();
                drawFrame();
                updateListScreen();

                // The list is drawn shifted up by scrollY through applyCameraOffset(), and the
                // offset is reset afterwards so later drawing is not shifted.
                if (scrollY != 0) {
                    applyCameraOffset(0, -scrollY);
                }

                drawListScreen();

                applyCameraOffset(0, 0);
                return;

            case 43:
                setClipRect(0, 0, 176, 208);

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
                            if (areaIndex > 6) {
                                areaIndex = 6;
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
                    setGameState(34);
                    return;
                }
                break;

            case 44: {
                if (isFlagSet()) {
                    // idleTime uses the unslowed step and returns to 0 whenever isFlagSet() is
                    // true.
                    idleTime = 0L;
                } else {
                    idleTime += (long) frameDelta;
                }

                // The mission ends when the player passes finishLine. Mode 4 also needs no active
                // tricks, and mode 2 also ends once collected reaches rivalCount while
                // collectTimer is negative.
                missionOver = player.trackPosition > finishLine;
                if (mode == 4) {
                    missionOver = missionOver && activeTricks == 0;
                } else if (mode == 2) {
                    missionOver = missionOver || collected >= rivalCount && collectTimer < 0;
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
                    baseTime += (long) (frameDelta * 1000 >> 12);
                    bonusTimer += (long) (frameDelta * 1000 >> 12);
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
                tickTimer(frameDelta);

                if (restartPending) {
                    restartPending = false;
                }

                randomizeTable();
                drawScene();

                if (showGo) {
                    // introTimer uses the unslowed frame time, so in slow motion this display
                    // keeps its real duration: HUD frame 11 shows below 4914 (about 1.2 s), and
                    // after 14742 (about 3.6 s) the race music starts unless it is already the
                    // current sound.
                    introTimer += (frameMillis << 12) / 1000;
                    setClipToViewport();

                    if (introTimer < 4914) {
                        Racer.hudSprite.draw(graphics, 11, 88, 104, 0);
                    }
                    if (introTimer > 14742) {
                        showGo = false;

                        // Inicia la música de fondo
                        if (SoundManager.getCurrentIndex() != musicTrack) {
                            SoundManager.stopCurrent();
                            SoundManager.play(musicTrack, 0);
                        }
                    }
                }

                drawFrame();
                drawHud();

                // Transición suave de la cámara hacia los valores del modo actual
                if (cameraBlend > 0) {
                    // cameraBlend shrinks by the step and each value becomes target + (current -
                    // target) * cameraBlend / 6144: target 280, current 480 and cameraBlend 3072
                    // give 380, and at 0 the value equals the target.
                    cameraBlend -= frameDelta;
                    if (cameraBlend < 0) {
                        cameraBlend = 0;
                    }

                    int targetHeight = cameraHeights[player.speedMode];
                    cameraHeight = targetHeight + (cameraHeight - targetHeight) * cameraBlend / 6144;
                    int targetDepth = cameraDepths[player.speedMode];
                    cameraDepth = targetDepth + (cameraDepth - targetDepth) * cameraBlend / 6144;
                    int targetHorizon = horizons[player.speedMode];
                    horizon = targetHorizon + (horizon - targetHorizon) * cameraBlend / 6144;
                }

                if (missionOver) {
                    // On the first end frame, with resultTimer still 0, beginPhase() runs and the
                    // sound stops, except for a mode 1 win by an unscripted player, which
                    // continues into the chase.
                    if (resultTimer == 0L) {
                        if (mode != 1 || rank != 0 || player.scripted) {
                            SoundManager.stopCurrent();
                        }
                        beginPhase();
                    }

                    // missionPassed is recomputed every end frame: mode 1 needs first place, mode
                    // 0 a top-three rank, modes 2 and 5 the bronze target, mode 3 a time no worse
                    // than rivalResults[2], and mode 4 a trick score of at least rivalResults[2].
                    missionPassed = false;

                    if (mode == 1) {
                        missionPassed = rank == 0;
                        // An unscripted mode 1 win goes straight to the chase screen 50 with
                        // Racer.chaseArmed cleared, skipping the medal and results code below.
                        if (missionPassed && !player.scripted) {
                            Racer.chaseArmed = false;
                            setGameState(50);
                            return;
                        }
                    } else if (mode == 2) {
                        missionPassed = collected >= bronzeTarget;
                    } else if (mode == 0) {
                        missionPassed = rank <= 2;
                    } else if (mode == 5) {
                        missionPassed = points >= bronzeTarget;
                    } else if (mode == 3) {
                        missionPassed = elapsedTime <= rivalResults[2];
                    } else if (mode == 4) {
                        missionPassed = trickScore >= rivalResults[2];
                    }

                    setClipToViewport();
                    if (missionPassed) {
                        // frameIndex starts as the rank, so modes 0 and 1 use their place
                        // directly; the other modes map their thresholds to 0 for gold, 1 for
                        // silver and 2 for bronze.
                        int frameIndex = rank;

                        // Seleccionar la medalla a mostrar
                        if (mode == 2) {
                            if (collected >= goldTarget) {
                                frameIndex = 0;
                            } else if (collected >= silverTarget) {
                                frameIndex = 1;
                            } else if (collected >= bronzeTarget) {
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
                            if (elapsedTime <= rivalResults[0]) {
                                frameIndex = 0;
                            } else if (elapsedTime <= rivalResults[1]) {
                                frameIndex = 1;
                            } else if (elapsedTime <= rivalResults[2]) {
                                frameIndex = 2;
                            }
                        } else if (mode == 4) {
                            if (trickScore >= rivalResults[0]) {
                                frameIndex = 0;
                            } else if (trickScore >= rivalResults[1]) {
                                frameIndex = 1;
                            } else if (trickScore >= rivalResults[2]) {
                                frameIndex = 2;
                            }
                        }

                        // Medal frames run in reverse: gold (0) draws frame 10, silver 9 and
                        // bronze 8.
                        Racer.hudSprite.draw(graphics, 8 + (2 - frameIndex), 0, 88, 113, 0);
                    }

                    fonts[0].colorMode = 1;
                    // Frame 14 of sprite 18 is drawn for a pass and frame 13 for a failure.
                    int temp3 = missionPassed ? 14 : 13;
                    sprites[18].draw(graphics, temp3, 88, 123, 0);

                    // The lap list, the end sound and leaving this screen all wait until the
                    // player has stopped.
                    if (player.speed == 0) {
                        if (mode == 3) {
                            // Listado de tiempos por vuelta
                            int lineY = 117;
                            for (int i = 0; i < timers.length; i++) {
                                // Each row first moves down by the font's sizes[1] + sizes[2], so
                                // the first row lands below y 117.
                                lineY += fonts[0].sizes[1] + fonts[0].sizes[2];
                                drawText(SoundManager.getStringAt(58), 0, 68, lineY, 10);
                                drawText("" + (i + 1), 0, 88, lineY, 10);
                                drawText(formatTime(timers[i]), 0, 138, lineY, 10);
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
                                        if (collected >= goldTarget) {
                                            stats[0] += 10000;
                                            newRank = 0;
                                        } else if (collected >= silverTarget) {
                                            stats[0] += 5000;
                                            newRank = 1;
                                        } else if (collected >= bronzeTarget) {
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
                                        // rivalResults {60000, 70000, 80000} and elapsedTime 65000
                                        // it stops at pos 1. Every passed time trial adds 10000 to
                                        // stats[0].
                                        for (pos = 0; pos < rivalResults.length && elapsedTime > rivalResults[pos]; pos++) {
                                        }
                                        newRank = pos;
                                        stats[0] += 10000;
                                    } else if (mode == 4) {
                                        int pos;
                                        // Here the count is of rival scores above the player's, so
                                        // a higher trickScore gives a lower pos.
                                        for (pos = 0; pos < rivalResults.length && trickScore < rivalResults[pos]; pos++) {
                                        }
                                        newRank = pos;
                                    }
                                } else {
                                    newRank = rank;
                                }

                                rank = newRank;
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
                                if (bestScores[slot] < points) {
                                    bestScores[slot] = points;
                                }

                                // resultTimer is zeroed before leaving, so the next screen that
                                // uses it starts from zero.
                                resultTimer = 0L;

                                if (mode == 0) {
                                    endRaceMode();
                                }
                                if (mode == 2) {
                                    endCollectMode();
                                }

                                // A passed mode 1 mission gets here only when player.scripted was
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
                                endRaceMode();
                            }
                            if (mode == 2) {
                                endCollectMode();
                            }

                            // On failure mode 4 still ranks the trick score among the rivals. Mode
                            // 2 grades 0 to 2 from the targets and, in challenge mode only, gives
                            // 3 for two items, 5 for one and 7 for none.
                            if (mode == 4) {
                                int pos;
                                for (pos = 0; pos < rivalResults.length && trickScore < rivalResults[pos]; pos++) {
                                }
                                rank = pos;
                            } else if (mode == 2) {
                                int newRank = 7;
                                if (collected >= goldTarget) {
                                    newRank = 0;
                                } else if (collected >= silverTarget) {
                                    newRank = 1;
                                } else if (collected >= bronzeTarget) {
                                    newRank = 2;
                                } else if (challengeMode && collected >= 2) {
                                    newRank = 3;
                                } else if (challengeMode && collected >= 1) {
                                    newRank = 5;
                                } else if (challengeMode) {
                                    newRank = 7;
                                }
                                rank = newRank;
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
                        resultTimer += (long) frameDelta;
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
                drawFrame();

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
                    player.speedMode = 1;
                    player.targetSpeed = 227555;
                    player.speed = player.targetSpeed;
                    updateScene(frameDelta);
                    player.sideSpeed = 0;
                    player.roll = 0;
                } else {
                    advanceAnimation();
                    player.setAnim(30, true);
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
                        eventFlags[8] = 1;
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
                            player.speedMode = 0;
                        }

                        // cameraX was just zeroed, so offset is 0, skyScroll 0 and skyOffset 132;
                        // in general the scaled offset is wrapped to 11 bits and mapped onto 176
                        // pixels.
                        int offset = -cameraX;
                        skyScroll = 176 * ((offset << 7) / skyScale & 0x7ff) >> 11;
                        skyOffset = 132 + (176 * ((offset << 7) / skyScale & 0x7ff) >> 11);

                        // Inclinación según el desvío respecto a la cámara
                        int steer = steerOffset - cameraX;
                        // leanLevel becomes the signed number of the last stepLevels threshold
                        // that steer exceeds, checking every entry; below the first threshold it
                        // stays 0.
                        player.leanLevel = 0;
                        for (int i = 0; i < SteeringTable.stepLevels.length; i++) {
                            if (steer > 0 && steer > SteeringTable.stepLevels[i] || steer < 0 && steer < -SteeringTable.stepLevels[i]) {
                                player.leanLevel = (steer >= 0 ? 1 : -1) * (i + 1);
                            }
                        }
                        if (steer > 0 && steer > SteeringTable.stepLevels[SteeringTable.stepLevels.length - 1]
                                || steer < 0 && steer < -SteeringTable.stepLevels[SteeringTable.stepLevels.length - 1]) {
                            player.leanLevel = (steer >= 0 ? 1 : -1) * SteeringTable.stepLevels.length;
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
                            Racer.boostTimer = 12288;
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
                setClipToViewport();

                if (frame != -1) {
                    Racer.hudSprite.draw(graphics, frame, 88, 104, 0);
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
                    fonts[0].colorMode = 0;
                    drawTextResource(57, 0, 88, 134, 3);
                }

                drawFrame();
                return;
            }

            case 48:
                graphics.setColor(0);
                setClipRect(0, 0, 176, 208);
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
                    player.spawn(player.trackPosition, player.segment, player.laneOffset, 0);

                    // Buscar un obstáculo cerca del punto de reaparición
                    boolean xObstacle = false;
                    int xObstVal = 0;

                    // Looks from one segment behind to seven ahead for the object value 0xAA. The
                    // player.segment != 0 test keeps the index non-negative at i = -1, and %
                    // trackLength wraps past the track's end.
                    for (int i = -1; i < 8; i++) {
                        if (player.segment != 0 && trackObjects[(player.segment + i) % trackLength] == 0xAA) {
                            xObstacle = true;
                            xObstVal = i;
                            break;
                        }
                    }

                    // When such an object is found and the segment's 0x1c0 bits are none of 128,
                    // 320, 384 or 448, the player moves back by (8 - i) * 1024: an object at i = 2
                    // gives moveAlong(-6144).
                    if (xObstacle && (segmentFlags[player.segment] & 0x1c0) != 320 && (segmentFlags[player.segment] & 0x1c0) != 448
                            && (segmentFlags[player.segment] & 0x1c0) != 384 && (segmentFlags[player.segment] & 0x1c0) != 128) {
                        player.moveAlong(-(8 - xObstVal) * 1024);
                    }

                    // The player then steps forward 1024 at a time until its segment's 0x1c0 bits
                    // match none of those four values.
                    while ((segmentFlags[player.segment] & 0x1c0) == 320 || (segmentFlags[player.segment] & 0x1c0) == 384
                            || (segmentFlags[player.segment] & 0x1c0) == 448 || (segmentFlags[player.segment] & 0x1c0) == 128) {
                        player.moveAlong(1024);
                    }

                    // The camera lane follows the player's new xOffset, and action, crash and
                    // target state are cleared before the saved stage resumes.
                    cameraLane = player.xOffset;

                    player.inAction = false;
                    player.scripted = false;
                    player.actionTimeout = 0;

                    Racer.crashed = false;
                    Racer.targetIndex = -1;

                    player.clearQueued();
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
                    drawFrame();

                    // Cortinillas que se cierran desde arriba y abajo
                    setClipRect(0, 0, 176, 208);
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
                int rowCount = rivalCount + 1;

                // Avanzar una línea
                if (resultTimer > 2048L && resultRow < rowCount + 1) {
                    resultRow++;
                    resultTimer = 0L;
                }
                resultTimer += (long) frameDelta;

                // Limpiar pantalla
                if (needRedraw || backRequested) {
                    // A full repaint clears the screen and redraws the title text 60.
                    setClipRect(0, 0, 176, 208);
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 176, 208);

                    fonts[0].colorMode = 0;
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
                    boolean drawRow = !(!needRedraw && !backRequested && i < resultRow - 1 && resultsShown);

                    // Only the newest revealed row is drawn each frame, unless a full repaint was
                    // requested or resultsShown is false, in which case every revealed row is
                    // drawn.
                    String txt = "" + (i + 1);
                    fonts[0].colorMode = 0;
                    if (mode == 3) {
                        int nameId;
                        long time;
                        // In mode 3 the player's row comes before the first rival with a slower
                        // time, or last when every rival was faster.
                        if (!playerDone && (i >= rivalCount || elapsedTime <= rivalResults[i])) {
                            // Jugador, resaltar
                            fonts[0].colorMode = 1;
                            nameId = player.nameId;
                            time = elapsedTime;
                            playerDone = true;
                            curPos--;
                        } else {
                            nameId = rivals[rivalOrder[curPos]].nameId;
                            time = rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 85, 45 + i * 14, 0);
                            drawText(formatRaceTime(time), 0, 125, 45 + i * 14, 0);
                        }
                    } else if (mode == 0) {
                        int nameId;
                        long time;
                        // In mode 0 the player's row sits at index rank and shows baseTime.
                        if (!playerDone && rank == i) {
                            // Jugador, resaltar
                            fonts[0].colorMode = 1;
                            nameId = player.nameId;
                            time = baseTime;
                            playerDone = true;
                            curPos--;
                        } else {
                            // Otros corredores
                            nameId = rivals[rivalOrder[curPos]].nameId;
                            time = rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 85, 45 + i * 14, 0);
                            drawText(formatRaceTime(time), 0, 125, 45 + i * 14, 0);
                        }
                    } else if (mode == 2) {
                        // In mode 2 the player's row is always first and shows the count with text
                        // 47 for exactly one and 48 otherwise; rivals follow in rivals order
                        // rather than rivalOrder, greyed with text 50 when inactive.
                        if (!playerDone && i == 0) {
                            // Jugador, resaltar
                            fonts[0].colorMode = 1;
                            playerDone = true;
                            curPos--;

                            if (drawRow) {
                                drawText(collected + " " + SoundManager.getStringAt(collected == 1 ? 47 : 48), 0, 88, 45 + i * 14, 1);
                            }
                        } else {
                            int statusText;
                            if (rivals[curPos].active) {
                                fonts[0].colorMode = 0;
                                statusText = 49;
                            } else {
                                fonts[0].colorMode = 2;
                                statusText = 50;
                            }

                            if (drawRow) {
                                drawTextResource(rivals[curPos].nameId, 0, 8, 45 + i * 14, 4);
                                drawTextResource(statusText, 0, 168, 45 + i * 14, 8);
                            }
                        }
                    } else if (mode == 4) {
                        int nameId;
                        int tricks;
                        // Mode 4 places the player before the first rival with a lower score;
                        // outside challenge mode scores are drawn divided by 10 through
                        // drawFormattedNumber().
                        if (!playerDone && (i >= rivalCount || trickScore >= rivalResults[i])) {
                            // Jugador, resaltar
                            fonts[0].colorMode = 1;
                            nameId = player.nameId;
                            tricks = trickScore;
                            playerDone = true;
                            curPos--;
                        } else {
                            nameId = rivals[rivalOrder[curPos]].nameId;
                            tricks = (int) rivalResults[curPos];
                        }
                        if (drawRow) {
                            drawTextResource(nameId, 0, 10, 45 + i * 14, 0);
                            drawText(txt, 0, 95, 45 + i * 14, 0);
                            if (challengeMode) {
                                drawText("" + tricks, 0, 166, 45 + i * 14, 8);
                            } else {
                                drawFormattedNumber(tricks / 10, 51, 0, 0, 166, 45 + i * 14, 8);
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
                        fonts[0].colorMode = 0;
                        drawTextResource(8, 0, 88, 188, 1);
                    }
                    if (isFlagSet()) {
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

                // First chase frame: the camera is locked, end and crash state is cleared, the
                // player runs in speed mode 1 at that mode's speed, rival 0 is activated
                // unscripted, and beginPhase() starts.
                if (resultTimer == 0L) {
                    cameraLocked = true;
                    missionOver = false;
                    slowMotion = false;

                    Racer.crashed = false;
                    Racer.chainCount = 0;

                    player.speedMode = 1;
                    player.targetSpeed = player.modeSpeeds[player.speedMode];

                    rivals[0].inAction = false;
                    rivals[0].scripted = false;
                    rivals[0].active = true;

                    beginPhase();
                } else if (resultTimer >= 16384L) {
                    // After 16384 (4 s) the chase is live. Slow motion is on while rival 0 is
                    // scripted, and the first frame after its script ends with slow motion still
                    // on ends the chase as passed and goes to exit handling 36.
                    chaseStarted = true;

                    if (rivals[0].scripted) {
                        slowMotion = true;
                    } else {
                        if (slowMotion && !rivals[0].scripted) {
                            // Fin de la persecución
                            missionOver = true;
                            missionPassed = true;
                            applyCameraOffset(0, 0);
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
                player.sideSpeed = 0;
                player.roll = 0;

                rivals[0].trackPosition = player.trackPosition;

                // Incrementar el contador que indica la duración de este estado
                resultTimer += (long) frameDelta;

                drawScene();
                drawFrame();
                break;

            default:
                break;
        }
    }
}
