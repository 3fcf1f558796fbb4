/*
 * Runs several menu screens on a 176x208 canvas: an item panel screen, scrolling credits, an
 * options list, a staged resource loader, a cup flow (cup select, standings, bike select, result)
 * and paged help text. Each screen has an update method that reads keyStates and moves the shared
 * byte state and its counters, and a draw method that paints into the static graphics according to
 * that same state. The two halves share only static fields such as state, stateTimer,
 * selectedIndex, needRedraw and boardState, so an update must run before the matching draw for a
 * frame to show the new state. Messages are opened through showText/beginText, which set
 * levelIndex to 0; screens then wait for levelIndex to become nonzero before they go on.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method here is static, so all screens work on one shared set of values no matter
 * which instance is shown.
 */
public final class MainCanvas
        extends Canvas
        implements Runnable, PlayerListener {

    /* ------------------------------------------------------------------ */
    /*  Constant tables                                                    */
    /* ------------------------------------------------------------------ */

    static final int[] keyComboA = new int[]{22, 25, 26, 27};

    /**
     * Rows are indexed by preview number 0..4: column 8 is passed to loadFrameData and
     * resampleShorts in runStep, and column 1 is the text chunk drawn under the preview strip.
     */
    static final int[][] bonusTable;
    /**
     * One row per selectable cup: column 0 is its name chunk and column 6 its description chunk,
     * and the row count sets how far selectedIndex wraps in the cup list.
     */
    static final int[][] colorTable;

    /* ------------------------------------------------------------------ */
    /*  Shared state                                                       */
    /* ------------------------------------------------------------------ */
    static int[] cheatProgress;
    /**
     * Target of all drawing in these methods; callers must set it before any draw method runs.
     */
    static Graphics graphics;
    /**
     * Indexed by key slot: entries below zero start actions (5 and 13 confirm, 14 goes back, 1/2
     * and 3/4 step selections), and the credits test values above zero for continuous scrolling.
     */
    static byte[] keyStates;
    static byte[] buffer;
    static boolean paused;
    static long frameStart;
    static boolean soundOn;
    static int frameCounter2;
    static long startTime2;
    static int screenId;
    /**
     * Sub-state of the current screen; each screen gives the numbers its own meaning, and the
     * update and draw methods must agree on them.
     */
    static byte state;
    /**
     * Frames spent in the current state; the item screen compares it with LayoutTables.offsetsX,
     * and the help pages use 0 as the signal to reload their text.
     */
    static int stateTimer;
    static boolean needRedraw;
    static boolean drawFlag;
    static boolean backRequested;
    /**
     * Tested to run one-time setup on the first update of a screen (version string, help page
     * counts, selection reset).
     */
    static boolean firstRun;
    static boolean exitRequested;
    static boolean inGame;
    static int countdownMs;
    static String label;
    static int menuType;
    /**
     * Set to 0 by beginText while a message is open; the item and cup screens check it for 0, 1 or
     * -1 to decide whether to wait or which way to continue.
     */
    static int levelIndex;
    static byte[] textBytes;
    static int frameCount;
    static int textMode;
    static int lastStep;
    static int loadStep;
    static Image frameImage;
    static Graphics bufferGraphics;
    static Image backgroundImage;
    static Image overlayImage;
    static Image backgroundImage2;
    static short[][] frameTiles;
    static int selectedIndex;
    /**
     * Element 2 is the item category 0..5, where 5 has no item list, and element 3 is the item
     * within that category.
     */
    static int[] cursorPos;
    static byte[] selection;
    static boolean ready;
    static boolean dirty;
    static int mode;
    static int pulse;
    static int scrollOffset;
    static int flashTimer;
    static int holdTimer;
    static int nextStage;
    static boolean auxFlag;
    static boolean finished2;
    static boolean animating;
    static byte[] versionBytes;
    static byte[] auxBytes;
    static int[][] itemTextIds;
    static int[][] cellTable;
    static int[] auxValues;
    static boolean trackSelected;
    static byte[] equippedItems;
    static byte[] itemCursor;
    /**
     * Cup progress: [0] is the chosen cup or -1, [1] is a race counter where -1 means the cup is
     * over, [2 + cup] is the best podium rank (0 for none), and [5..12] hold the eight riders'
     * points.
     */
    static byte[] boardState;
    static byte[] unlockFlags;
    static boolean fastMode;
    static boolean musicOn;
    static Sprite[] sprites;
    static byte[][] segmentBytes;
    static Sprite[] fonts;
    static int[] eventOrder;
    static byte[] pageBody;
    static byte[] pageTitle;
    static int loadCount;
    static int highlightRow;
    static int hudStep;
    static byte[][] segmentInfo;
    static byte[][] segmentAttrs;
    static byte[][] segmentPool;
    static byte activeBlob;
    static int[][] cacheRows;
    static int logoY;
    public static int dirtyMask;
    static int menuStep;
    static boolean highlightItem;
    public static int currentValue;
    /**
     * Y of the first credits entry; it counts down each frame and is reset to 208 so the list
     * enters from the bottom edge.
     */
    static int textY;
    /**
     * Pages 0..pageCount-rowsPerPage-1 come from loadHelpPage and the last rowsPerPage pages come
     * from plain text chunks.
     */
    static int pageCount;
    static int rowsPerPage;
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
                // while a message is open (levelIndex 0).
                if (stateTimer == 0 || needRedraw || levelIndex == 0) {

                    // While a message is open, the panels behind it are drawn only on its first
                    // frame (frameCount 0), which leaves the message on top afterwards.
                    if (stateTimer == 0 || needRedraw || frameCount == 0) {
                        drawStatusPanel(0);
                        drawHud(0x00b1);
                        drawHeaderPanel(0);
                    }

                    if (levelIndex != 0) {

                        sprites[5].paint(graphics, 4, 20, 100, 0);
                        sprites[5].paint(graphics, 3, 156, 100, 0);
                        drawPanelItem(0x009f, false);
                        drawPanelItem(0x00a1, true);
                    } else {

                        drawMainMenu();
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
                    if (highlightItem) {
                        // Font frame alternates every two frames: counters 0 and 1 give frame 0,
                        // counters 2 and 3 give frame 2.
                        fonts[1].frame = (frameCounter2 % 4 < 2) ? 0 : 2;
                        // Row y is 80 + 14 * (item - currentValue); for example item 4 with
                        // currentValue 2 blinks at y 108.
                        drawTextResource(itemTextIds[cursorPos[2]][cursorPos[3]], 1, 0x0013, (80 + (14 * (cursorPos[3] - currentValue))), 0);
                    }
                } else {
                    /* Full repaint */
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);

                    // Category 5 has no itemCursor entry, so for it the cursor is not restored and
                    // no list is drawn.
                    if ((cursorPos[2] < 5)) {
                        cursorPos[3] = itemCursor[cursorPos[2]];
                    }

                    drawStatusPanel(0);
                    if ((cursorPos[2] < 5)) {
                        drawItemList(40, 0);
                    }

                    drawHeaderPanel(0);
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
        if ((state == 6) && (stateTimer >= LayoutTables.offsetsX[state])) {
            // stateTimer is set to -1 so the increment at the end of this method makes it 0 for
            // screen 17's first update.
            screenId = 17;
            state = 10;
            stateTimer = -1;
        }

        /* If current stateTimer >= slot for current state: advance */
        if ((state < LayoutTables.offsetsX.length)
                && (stateTimer >= LayoutTables.offsetsX[state])
                && (LayoutTables.offsetsX[state] != -1)) {

            // State 4 steps the category left when menuStep is 0 and right otherwise, then wraps
            // by adding 6 before the modulo: 0 - 1 = -1 gives (-1 + 6) % 6 = 5, and 5 + 1 = 6
            // gives 12 % 6 = 0.
            if (state == 4) {

                cursorPos[2] += (menuStep == 0) ? -1 : 1;
                cursorPos[2] = (cursorPos[2] + 5 + 1) % 6;

                if ((cursorPos[2] < 5)) {
                    cursorPos[3] = itemCursor[cursorPos[2]];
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
    private static void checkVersion() {
        // textY 208 starts the credits just below the bottom edge; the version falls back to
        // "0.0.0" when the property is missing or empty, and its bytes are appended to chunk 275
        // while drawing.
        if (firstRun) {

            textY = 208;

            String string2;
            if (((string2 = ((MIDlet) GloftMOTO.instance).getAppProperty("MIDlet-Version")) == null)
                    || (string2.length() == 0)) {
                string2 = "0.0.0";
            }
            versionBytes = string2.getBytes();
        }

        // The back key returns to game state 11 with sub-state 3.
        if ((keyStates[14] < 0)) {
            setGameState(11);
            state = 3;
        }
    }

    /* Draw the scrolling credits screen */
    private static void drawTitleList() {
        // Draws only on screen 15.
        if (15 != screenId) {
            return;
        }

        setClipRect(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(overlayImage, 88, (logoY / 2), Graphics.HCENTER | Graphics.VCENTER);
        drawPanelItem(0x00a1, true);

        // Text is clipped to the band y 65..182 between the logo and the soft labels.
        setClipRect(0, 65, 176, 118);
        short s = fonts[0].sizes[1];
        short s0 = fonts[0].sizes[2];
        int rowY = textY;
        int lines = 0;

        // Walks credit chunks 274..409 and stops once an entry would start below the screen, so
        // only visible entries and those above them cost work.
        for (int text = 274; (text <= 409) && (rowY <= 208); text++) {
            byte[] bytes4 = Resources.getChunk(text);
            if (text == 275) {
                bytes4 = concatBytes(bytes4, versionBytes);
            }
            if (text == 274) {
                // Chunk 274 is replaced by the title text in upper case.
                bytes4 = "Off-Road Dirt Motocross".toUpperCase().getBytes();
            }

            /* Move down by the height of the previous entry */
            if ((rowY = rowY + (s + s0) * lines) >= 0) {
                // Entries whose second byte is 45 use font frame 0 and all others use frame 1.
                if (bytes4[1] != 45) {
                    fonts[0].frame = 1;
                } else {
                    fonts[0].frame = 0;
                }
                drawTextBytes(bytes4, 0, 88, rowY, 17);
            }

            lines = countLines(bytes4);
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
    private static void handleAction(int i) {
        // Option index matches the row order in drawMenuList: 0 music, 1 speed toggle, 2 and 3 go
        // to other game states.
        switch (i) {
            case 0: {
                // Playback is stopped before the flag flips and restarted with sound 8 only when
                // music is turned on, so turning it on never leaves two tracks playing.
                if (musicOn) {
                    Resources.stopCurrent();
                }

                musicOn = !musicOn;
                if (musicOn) {
                    Resources.play(8, 1);
                }

                break;
            }

            case 1: {
                fastMode = !fastMode;

                // Setting all eight low bits of dirtyMask together with needRedraw forces a full
                // repaint in the new mode.
                dirtyMask |= 0xff;
                needRedraw = true;

                // Errors from redrawing the counter are ignored, so the toggle itself always takes
                // effect.
                try {
                    if ((!finished2) && (!(hudStep != 0))) {
                        drawCounterDigits();
                    }
                } catch (Exception ignored) {
                }

                break;
            }

            case 2: {
                Resources.stopCurrent();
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
    private static void updateInput() {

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
        // Selection wraps over the keyComboA rows: up from 0 goes to the last row and down from
        // the last row goes to 0.
        if ((keyStates[1] < 0)) {

            selectedIndex--;
            if ((selectedIndex < 0)) {
                selectedIndex = keyComboA.length - 1;
            }

            needRedraw = true;
        } else if ((keyStates[2] < 0)) {

            selectedIndex++;
            if ((selectedIndex > keyComboA.length - 1)) {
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
    private static void drawMenuList() {
        // Nothing is drawn once exit has been requested.
        if (exitRequested) {
            return;
        }
        setClipRect(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.drawImage(overlayImage, 88, (logoY / 2), Graphics.HCENTER | Graphics.VCENTER);

        /* Box around menu, 18px per option plus a title row */
        int boxH = 18 * (keyComboA.length + 1);
        // With 4 options, boxH = 18 * 5 = 90 and boxY = 5 + (208 - 90) / 2 = 64, so the box spans
        // y 61..156, the title sits at y 73 and the first option at y 91.
        int boxY = 5 + ((208 - boxH) / 2);
        drawBox(5, (boxY - 3), 166, (boxH + 6), true);

        /* Title row */
        int rowY = boxY + 9;
        fonts[0].frame = 1;
        drawTextResource(6, 0, 88, rowY, 3);

        fonts[0].frame = 0;
        rowY += 18;

        for (int row = 0; row < keyComboA.length; row++) {
            int textId = keyComboA[row];
            byte[] baseText = Resources.getChunk(textId);
            byte[] text;

            /* Dynamic ON/OFF suffix for toggles */
            if (row == 0) {
                // Row 0 gets chunk 33 or 29 appended according to musicOn, and row 1 gets 81 or 82
                // according to fastMode.
                text = concatBytes(baseText, Resources.getChunk(musicOn ? 33 : 29));
            } else if (row == 1) {
                text = concatBytes(baseText, Resources.getChunk(fastMode ? 81 : 82));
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
        // Drops the preview tiles before clearCache; handleMenuInput calls this whenever it leaves
        // the cup screens.
        frameTiles = null;
        clearCache();
    }

    /* Resource-loading state machine */
    private static void runStep(int i) {
        // Any exception skips the state increment, so state stays where it was.
        try {
            drawHeaderScreen();
            // The progress bar is drawn with the current state out of 14 steps.
            drawProgressBar(0, 185, state, 14);

            switch (i) {
                case 0: {
                    Resources.stopCurrent();
                    loadCount = 0;
                    break;
                }

                case 1: {
                    Resources.parseResource("/2");
                    Resources.loadDeltaStrings(0, loadStep);
                    Resources.closeResource();
                    break;
                }

                case 2: {

                    loadTileSets();
                    loadData();
                    loadSectionTables();
                    break;
                }
                case 3: {

                    Resources.parseResource("/7");
                    frameTiles = new short[5][];
                    bufferGraphics.setClip(0, 0, 176, 208);
                    bufferGraphics.drawImage(Resources.createImage(23), 0, 0, 0);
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

                        frameTiles[loadCount] = Resources.loadFrameData(bonusTable[loadCount][8]);
                        frameTiles[loadCount] = resampleShorts(frameTiles[loadCount], bonusTable[loadCount][8], 176, 37);
                        loadCount++;
                        state--;
                    }

                    break;
                }

                case 6: {

                    int i1 = 20;
                    // Twenty slots for segment data and a pool of 25 are allocated fresh, and
                    // activeBlob restarts at 0.
                    segmentBytes = new byte[i1][];
                    segmentInfo = new byte[i1][];
                    cacheRows = new int[i1][];
                    segmentAttrs = new byte[i1][];
                    segmentPool = new byte[25][];
                    activeBlob = 0;
                    break;
                }
                case 7: {

                    Resources.parseResource("/4");
                    break;
                }

                case 8: {

                    loadSpriteSlot(9, false);
                    break;
                }
                case 9: {

                    for (int i1 = 0; i1 < 2; i1++) {
                        drawStatusLine(i1);
                    }
                    drawSprite(9);
                    break;
                }

                case 11: {

                    loadSpriteSlot(7, true);
                    break;
                }
                case 12: {

                    loadSpriteSlot(5, true);
                    break;
                }

                case 13: {

                    loadSpriteSlot(12, true);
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
        sprites[5].paint(graphics, 7, 0, 0, 0);
        fonts[1].frame = 0;
        drawTextResource(colorTable[boardState[0]][0], 1, 88, 3, Graphics.HCENTER | Graphics.TOP);
        if (frame < 0) {
            return;
        }

        // The strip is drawn twice, at frameCounter2 % 176 and 176 px to its left, so the two
        // copies fill the 176-wide row and scroll right by 1 px per counter step; for example a
        // counter of 200 puts them at x 24 and x -152. Each copy is 29 rows tall from y 11, with a
        // scanline of 176 that matches the width used by runStep's resampling.
        DirectUtils.getDirectGraphics(graphics).drawPixels(
                frameTiles[frame], false, 0,
                176, (frameCounter2 % 176), 11,
                176, 29, 0, 0x115c);
        DirectUtils.getDirectGraphics(graphics).drawPixels(
                frameTiles[frame], false, 0,
                176, (frameCounter2 % 176) - 176, 11,
                176, 29, 0, 0x115c);

        graphics.setColor(11314330);
        graphics.drawLine(0, 40, 176, 40);

        sprites[7].paint(graphics, 31, 0, 40, 0);

        fonts[0].frame = 0;
        // Text 65 is shown in state 3 (standings) and 66 in other states.
        drawTextResource(((state == 3) ? 65 : 66), 0, 88, 42, Graphics.HCENTER | Graphics.TOP);

        drawTextResource(bonusTable[frame][1], 0, 88, 56, Graphics.HCENTER | Graphics.TOP);
    }

    /* Input handling for the cup select / standings / bike select states */
    private static void handleMenuInput() {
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
            // otherwise the cup list opens. While the message waits, levelIndex 1 resumes
            // standings and -1 clears the board and shows the list.
            if (firstRun) {
                if (boardState[0] != -1) {
                    showText(71, 0, 1);
                } else {
                    state = 1;
                }
            } else if (levelIndex == 1) {
                state = 3;
            } else if ((levelIndex == -1)) {
                clearBoard();
                state = 1;
            }
        } else if ((state == 1)) {

            if ((keyStates[5] < 0 || keyStates[13] < 0)) {

                // A row that passes checkRow starts that cup; otherwise message 64 opens and state
                // 2 waits for it to close.
                if (checkRow(selectedIndex)) {
                    startLevel(selectedIndex);
                    state = 3;
                } else {
                    state = 2;
                    showText(64, 1, -1);
                }
            }
            if ((keyStates[1] < 0)) {

                selectedIndex--;
                if ((selectedIndex < 0)) {
                    selectedIndex = colorTable.length - 1;
                }
            } else if ((keyStates[2] < 0)) {

                selectedIndex++;
                if ((selectedIndex > colorTable.length - 1)) {
                    selectedIndex = 0;
                }
            }

            // Leaving from the list or the standings always releases the preview tiles first.
            if ((keyStates[14] < 0)) {

                clearPreview();
                setState(6, 11);
            }
        } else if ((state == 2)) {
            if ((levelIndex != 0)) {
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

            if ((levelIndex != 0)) {

                if ((keyStates[5] < 0 || keyStates[13] < 0)) {
                    // Only a bike whose unlockFlags entry is 1 can start the race, and then the
                    // preview images are released first.
                    if ((unlockFlags[selection[0]] == 1)) {
                        backgroundImage2 = null;
                        frameTiles = null;
                        setGameState(33);
                    } else {
                        showText(205, 1, -1);
                    }
                } else if ((keyStates[14] < 0)) {
                    state = 3;
                } else if ((keyStates[3] < 0)) {
                    // Selection toggles between bikes 0 and 1, wrapping in both directions.
                    selection[0]--;
                    if ((selection[0] < 0)) {
                        selection[0] = 1;
                    }
                } else if ((keyStates[4] < 0)) {
                    selection[0]++;
                    if ((selection[0] > 1)) {
                        selection[0] = 0;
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
    private static void drawScreen() {
        // Draws only on screen 19.
        if (screenId != 19) {
            return;
        }

        setClipRect(0, 0, 176, 208);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        short s = fonts[0].sizes[1];
        short s0 = fonts[0].sizes[2];

        switch (state) {
            case 0: {
                drawMainMenu();
                return;
            }
            case 1:
            case 2: {

                sprites[7].paint(graphics, 33, 0, -3, 0);
                fonts[0].frame = 0;
                drawTextResource(4, 0, 88, 11, 3);
                sprites[5].paint(graphics, 2, 12, 50, 0);
                sprites[5].paint(graphics, 5, 12, 94, 0);

                for (int row = 0; row < colorTable.length; row++) {

                    // Rows are 14 px apart from y 50; row 2, for example, is at y 78.
                    int rowY = 50 + row * 14;
                    fonts[0].frame = 0;
                    if ((selectedIndex == row)) {
                        if ((sprites[5] != null)) {
                            sprites[5].paint(graphics, 12, 0, rowY - 1, 0);
                        }
                        fonts[0].frame = 1;
                    }
                    drawTextResource(colorTable[row][0], 0, 12, rowY, 20);
                }

                drawBox(8, 106, 160, 80, true);
                fonts[0].frame = 2;
                drawTextResource(70, 0, 88, 111, Graphics.HCENTER | Graphics.TOP);

                fonts[0].frame = 0;
                byte[] text = Resources.getChunk(69);
                // A cup with no stored rank shows " -" after the label; otherwise a medal sprite
                // frame 22 + rank is drawn at the right edge.
                if (boardState[2 + selectedIndex] == 0) {
                    text = appendStringBytes(text, " -");
                }
                drawTextBytes(text, 0, 13, 181, 36);

                if (boardState[2 + selectedIndex] != 0) {
                    sprites[7].paint(graphics, 22 + boardState[2 + selectedIndex], 166, 181, 0);
                }

                byte[] bytes = Resources.getChunk(colorTable[selectedIndex][6]);
                byte[] wrapped = wrapText(bytes, 0, 150);
                drawTextBytes(wrapped, 0, 13, 126, 20);

                // State 2 draws the open message over the list instead of the soft labels.
                if (state == 2) {
                    drawMainMenu();
                } else {
                    drawPanelItem(0x009f, false);
                    drawPanelItem(0x00a1, true);
                }

                return;
            }

            case 3: {

                // Each rider i2 is drawn on the row of its rank nums[i2]: rank 1 at y 85 and rank
                // 8 at y 183. Rider 0 is highlighted, with name chunk 97 + i2 and points from
                // boardState[5 + i2].
                int[] nums = computeRanks();
                drawTrackPreview(getCurrentValue());

                fonts[0].frame = 2;
                drawTextResource((boardState[1] != -1) ? 68 : 67, 0, 88, 72, Graphics.HCENTER | Graphics.TOP);

                for (int i2 = 0; i2 < 8; i2++) {
                    fonts[0].frame = 0;
                    int rowY = 85 + (nums[i2] - 1) * 14;
                    if ((i2 == 0)) {
                        fonts[0].frame = 1;
                    }
                    drawText(new StringBuffer().append("").append(nums[i2]).toString(), 0, 28, rowY, 20);
                    drawTextResource(97 + i2, 0, 68, rowY, 20);
                    drawText(new StringBuffer().append("").append(boardState[5 + i2]).toString(), 0, 148, rowY, 24);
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

                drawTrackPreview(getCurrentValue());

                fonts[0].frame = 2;
                drawTextResource(134, 0, 88, 72, Graphics.HCENTER | Graphics.TOP);

                fonts[0].frame = 0;
                for (int i2 = 0; i2 < 8; i2++) {

                    int row = i2;
                    fonts[0].frame = 0;

                    /* Rows below the highlighted one shift up by one entry */
                    int idx;
                    // The highlighted row shows chunk 97, and the rows below it use the previous
                    // eventOrder entry; for example, with highlightRow 2, row 5 uses
                    // eventOrder[4].
                    if ((row > highlightRow)) {
                        idx = row - 1;
                    } else if ((row == highlightRow)) {
                        idx = row;
                        fonts[0].frame = 1;
                    } else {
                        idx = row;
                    }

                    int rowY = 85 + i2 * 14;
                    drawText(new StringBuffer().append("").append(row + 1).toString(), 0, 28, rowY, 20);
                    drawTextResource(((row == highlightRow) ? 97 : 97 + eventOrder[idx] + 1), 0, 68, rowY, 20);
                    drawText(new StringBuffer().append("").append(PlaybackTables.fadeCurve[row]).toString(), 0, 148, rowY, 24);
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
                fonts[0].frame = 1;
                drawTextResource(40, 0, 88, 62, 1);

                sprites[5].paint(graphics, 4, 20, 124, 2);
                sprites[5].paint(graphics, 3, 156, 124, 2);

                // The span passed to drawColumns is twice equippedItems[0], plus one for a locked
                // bike: 3 gives 6 when unlocked and 7 when locked.
                int span = (unlockFlags[selection[0]] == 1) ? (equippedItems[0] * 2) : (equippedItems[0] * 2 + 1);
                drawColumns(selection[0], 4096, 88, 150, 0, span);

                if ((levelIndex == 0)) {
                    drawMainMenu();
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
                    sprites[12].frame = (rank - 1);
                    sprites[12].paint(graphics, 0, 88, 160, 0);
                }

                fonts[0].frame = 1;
                drawTextResource(colorTable[boardState[0]][0], 0, 88, 40, Graphics.HCENTER | Graphics.TOP);

                if (rank <= 3) {
                    fonts[0].frame = 1;
                    // Placed two line heights plus 2 px below the cup name.
                    drawTextResource(72, 0, 88, 40 + 2 * ((s + s0) + 1), 17);
                }

                int string2;
                // Ranks 1, 2 and 3 pick messages 73, 74 and 75, and any other rank picks 76.
                if ((rank == 1)) {
                    string2 = 73;
                } else if ((rank == 2)) {
                    string2 = 74;
                } else if ((rank == 3)) {
                    string2 = 75;
                } else {
                    string2 = 76;
                }

                byte[] bytes = wrapText(Resources.getChunk(string2), 0, 150);
                drawTextBytesAlt(bytes, 0, 88, 82, Graphics.HCENTER | Graphics.TOP);

                drawPanelItem(0x009b, false);
            }
        }
    }

    /* Page navigation for the help / about pages */
    private static void updateScroll() {
        // On entry the help has 5 loaded pages plus 3 text pages, 8 in total, and starts on page
        // 0.
        if (firstRun) {

            stateTimer = 0;
            selectedIndex = 0;
            loadHelpPage(0);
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
                loadHelpPage(selectedIndex);
            } else {

                int i = 42;
                int i3 = 34;

                if (screenId == 14) {
                    i = 127;
                    i3 = 119;
                }

                pageTitle = Resources.getChunk(i);
                pageBody = wrapText(Resources.getChunk(i3 + selectedIndex - (pageCount - rowsPerPage)), 0, 196);
            }
        }

        // Incrementing after the check means the reload runs only on the frame after a page
        // change.
        stateTimer++;
    }

    /* Draw the current help / about page */
    private static void drawPopup() {
        // Nothing is drawn once exit has been requested.
        if (exitRequested) {
            return;
        }

        short s = fonts[0].sizes[2];

        setClipRect(0, 0, 176, 208);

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

        fonts[0].frame = 0;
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
        fonts[0].frame = 1;
        // The title uses the highlight font frame, and the body starts two line gaps (s) below it.
        drawTextBytesAlt(pageTitle, 0, 88, popupY + s, Graphics.HCENTER | Graphics.TOP);

        fonts[0].frame = 0;
        drawTextBytesAlt(pageBody, 0, 88, popupY + s + s + s, Graphics.HCENTER | Graphics.TOP);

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
        byte[] bytes = Resources.getChunk(chunkId);
        beginText(bytes, nextMode, nextStep);
    }

    /* Show arbitrary bytes as a message, resetting the text state */
    private static void beginText(byte[] text, int i, int i2) {
        // levelIndex 0 and frameCount 0 mark a new open message, which other screens wait on;
        // textMode is 0 only when the next step is 1.
        menuType = i;
        levelIndex = 0;
        textBytes = text;
        frameCount = 0;
        lastStep = i2;
        textMode = (i2 == 1) ? 0 : 1;
        // Screens numbered above 37 count as overlays and keep the bottom strip; all others get y
        // 195..207 cleared to black.
        int overlay = (screenId > 37) ? 1 : 0;

        /* Screens up to 37 get the bottom bar cleared */
        if (((overlay == 0))) {
            setClipRect(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 195, 176, 13);
        }
    }

}
