/*
 * Runs the post-race result sequence on a 176x208 screen: it scores the finished stage, animates a
 * reveal of the score lines, shows rewards and a two-choice dialog, and releases graphics on the
 * way out. renderPhase handles key input and state changes. On firstRun it computes levelScore,
 * bonusScore, roundScore and totalScore, and it allocates the effect and particle pools.
 * drawResultScreen draws the current state each frame and moves to the next state when that
 * state's entry in Timing.stateDurations runs out. drawMainMenu draws a popup and records the
 * player's confirmation in levelIndex. All of these share the static fields, mainly state,
 * stateTimer, keyStates, fonts and sprites.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and method shown is static, so drawing and state changes work on one shared set of
 * values, whichever instance is on screen.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    // Per-stage data; column 1 is the stage name text id, column 11 the text shown on a bonus stage
    static final int[][] bonusTable;
    // Reward table, indexed by bonus count - 1: {text id, display mode, icon id}
    static final int[][] rewardTable;
    static int[] valueTable;
    /**
     * Graphics target used by every drawing method below; it must be set before any of them runs.
     */
    static Graphics g;
    static long lastTime;
    // Key states; a negative entry means the key was pressed
    static byte[] keyStates;
    static long frameStart;
    static boolean running;
    static int gameState;
    /**
     * Sub-state of the result sequence, from 0 to 6; it indexes Timing.stateDurations and chooses
     * the branch in drawResultScreen and renderPhase.
     */
    static byte state;
    /**
     * Frames spent in the current state. drawResultScreen adds one per call, and renderPhase jumps
     * it to 120 to show every score line at once.
     */
    static int stateTimer;
    /**
     * While set, renderPhase scores the stage again and resets the effect and particle pools.
     */
    static boolean firstRun;
    static boolean isPaused;
    static long raceTime;
    static int menuType;
    /**
     * drawMainMenu reads keys and draws its content only while this is 0. Confirming sets it to 1
     * for the first option or -1 for the second.
     */
    static int levelIndex;
    static byte[] textBytes;
    // Animation tick counter for menu screen
    static int frameCount;
    /**
     * Popup cursor; only 0 or 1, and it wraps at both ends.
     */
    static int selection;
    static int loadStep;
    static Image imgTitle;
    static Image backgroundImage;
    static Image overlayImage;
    static Image backgroundImage2;
    static short[][] frameTiles;
    /**
     * Cursor of the state-5 dialog: 0 for the first option, 1 for the second.
     */
    static int menuChoice;
    /**
     * Entry 1 is the menuChoice restored each time the sequence hands off to game state 17.
     */
    static byte[] optionDefaults;
    static boolean soundOn;
    static int screenMode;
    static boolean needsRedraw;
    static int[] scratchValues;
    static byte[] scratchBytes;
    static boolean showHud;
    static boolean inputLocked;
    static boolean updatePending;
    static int scrollOffset;
    static int scrollLimit;
    static int cursorX;
    static int cursorY;
    static byte[] saveFlags;
    // Stage table, indexed by row and column; entry 0 is the stage type, entry 3 the score base
    static int[][][] envelopeTables;
    /**
     * Running total; renderPhase adds roundScore to it once per scored stage.
     */
    static int totalScore;
    /**
     * Raised only on the first clear of a type-1 stage. State 4 reads rewardTable[bonusCount - 1],
     * so it must be at least 1 there.
     */
    static byte bonusCount;
    static boolean unlockRewarded;
    static boolean bonusArmed;
    /**
     * Best 1-based finishing place per stage, indexed by row * 4 + column; 0 means never cleared.
     * Type-1 stages store 1 as a cleared mark.
     */
    static byte[] bestPlace;
    static boolean bonusPending;
    static Sprite[] sprites;
    static int[] pixelBuffer;
    static Sprite[] fonts;
    static int bonusLevel;
    /**
     * Zero-based place in the race; it is shown and divided as finishPosition + 1.
     */
    static int finishPosition;
    static int baseScore;
    static boolean canStart;
    static int logoY;
    static int highlightRow;
    static int levelScore;
    static int bonusScore;
    static int roundScore;
    /**
     * When set, levelScore is halved because the stage was already cleared at this place or
     * better.
     */
    static boolean alreadyCleared;
    static int curRow;
    static int curCol;
    static boolean dataChanged;
    static boolean allUnlocked;
    static boolean endingTriggered;
    /**
     * Next slot of the five-slot effect ring.
     */
    static int effectHead;
    static int[] effectX;
    static int[] effectY;
    static int[] effectFrame;
    static int[] effectLength;
    static int[] effectPalette;
    static boolean[] effectActive;
    /**
     * Next slot of the thirty-slot particle ring.
     */
    static int particleHead;
    static int[] pnx;
    static int[] pvy;
    static int[] pny;
    static int[] panim;
    static int[] pframe;
    static int[] psx;
    static boolean[] pactive;
    static int bonusPoints;

    /**
     * Draws an animated popup box with wrapped text and, for menuType 0, two options with a
     * selector. Once the box has fully opened, it also reads the keys. A confirm is reported
     * through levelIndex and stateTimer, not through a return value.
     */
    private static void drawMainMenu()
    {
        // Repaints the title image and the logo only in these game states. Anchor 3 centres the
        // logo at x 88.
        if(gameState == 27 || gameState == 9 || gameState == 19 && (state == 0 || state == 2) && imgTitle != null && backgroundImage != null)
        {
            setClipRect(0, 0, 176, 208);
            g.drawImage(imgTitle, 0, 0, 0);
            g.drawImage(backgroundImage, 88, logoY / 2, 3);
        }
        // frameCount drives the opening animation: the box size goes through easeOut over 8
        // frames, and content appears only from frame 8.
        frameCount++;
        boolean noMob = gameState > 37;
        // Text is wrapped to 160 px. For menuType 0, three extra lines make room for the two
        // option rows and a gap.
        byte btext[] = wrapText(textBytes, 0, 160);
        int menuItems = countLines(btext);
        if(menuType == 0)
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
        if(gameState == 17)
            midY += 0;
        setClipRect(0, 0, 176, 208);
        drawFramedRect(midX, midY, x, y, 0, -10853817);
        fonts[0].frame = 0;
        if(levelIndex == 0 && frameCount >= 8)
        {
            // Clears the 13 px soft-key strip at the bottom before drawPanelItem paints a label
            // there.
            g.setColor(0);
            g.fillRect(0, 195, 176, 13);
            drawTextBytes(btext, 0, 88, midY + 8, 17);
            if(menuType == 0)
            {
                // The two option rows take the last two line slots of the box.
                int fy = midY + 8 + (menuItems - 2) * lineH;
                int fy2 = midY + 8 + (menuItems - 1) * lineH;
                fonts[0].frame = 1;
                // Text ids depend on whether gameState is above 37. Game state 8 instead uses ids
                // offset by loadStep.
                int txtA = noMob ? 24 : 139;
                int txtB = noMob ? 22 : 138;
                if(gameState == 8)
                {
                    txtA = 30 + loadStep;
                    txtB = 35 + loadStep;
                }
                drawTextResource(txtA, 0, 88, fy, 17);
                drawTextResource(txtB, 0, 88, fy2, 17);
                // Holds the y of the selected row, not a width; the selector arrow is placed 4 px
                // below it.
                int stringWid = selection != 0 ? fy2 : fy;
                g.setColor(0xff8a00);
                drawSelector(73, stringWid + 4);
            }
            if(menuType == 0)
            {
                int selB = noMob ? 28 : 159;
                if(gameState == 8)
                    selB = 5 + loadStep;
                drawPanelItem(selB, false);
            } else
            if(menuType == 1)
                drawPanelItem(noMob ? 23 : 153, false);
            // Keys 5 and 13 confirm. stateTimer -1 and levelIndex mark the choice, and returning
            // skips the up/down handling in the same frame.
            if(keyStates[5] < 0 || keyStates[13] < 0)
            {
                stateTimer = -1;
                levelIndex = selection == 0 ? 1 : -1;
                return;
            }
            // Up and down keys move selection and wrap between the two options; menuType 1 has no
            // options to move through.
            if(keyStates[1] < 0 && menuType == 0)
            {
                selection--;
                if(selection < 0)
                {
                    selection = 1;
                    return;
                }
            } else
            if(keyStates[2] < 0 && menuType == 0)
            {
                selection++;
                if(selection > 1)
                    selection = 0;
            }
        }
    }

    /**
     * Draws a right-pointing arrow that ends 5 px left of x: a 10 px tall triangle spanning x-13
     * to x-5, filled and then outlined in white. Example: x 73 gives a tip at 68.
     */
    private static void drawSelector(int x, int y)
    {
        g.setColor(0xff8a00);
        fillTriangleClipped(x - 13, y - 5, x - 13, y + 5, x - 5, y);
        g.setColor(0xffffff);
        drawTriangleOutline(x - 13, y - 5, x - 13, y + 5, x - 5, y);
    }

    private static void renderPhase()
    {
        // Row of the stage just raced. Entry 0 picks the scoring rule below, and entry 3 is the
        // score base.
        int yy[] = envelopeTables[curRow][curCol];
        // Scoring runs once per entry. The flags cleared here are set later by the scoring code
        // and read by the state transitions.
        if(firstRun)
        {
            endingTriggered = false;
            allUnlocked = false;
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
                // The bonus combines a tenth of bonusPoints, baseScore, and 500 per bonusLevel.
                // The other stage types leave out some of these terms.
                bonusScore = bonusPoints / 10 + baseScore + bonusLevel * 500;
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
                highlightRow = -1;
                bonusScore = bonusPoints / 10 + baseScore + bonusLevel * 500;
                levelScore = (yy[3] * 1000) / (finishPosition + 1) / (alreadyCleared ? 2 : 1);
                roundScore = levelScore + bonusScore;
                playSound(3, 100);
                startTextScroll(bonusTable[curRow][11]);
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
                bonusScore = baseScore + bonusLevel * 500;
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
                // Type 4 leaves out the bonusLevel term.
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
                allUnlocked = true;
                unlockRewarded = true;
                syncSaveData(true);
            }
            totalScore += roundScore;
            cursorX = 0;
            cursorY = 0;
            // Saves after totalScore is updated so the new total is kept.
            syncSaveData(true);
            stateTimer = 0;
            // The pools must exist before drawResultScreen calls addEffect, spawnParticle or the
            // update methods in state 1.
            initEffectSlots();
            initParticleSlots();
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
                    if(allUnlocked)
                    {
                        state = 5;
                        stateTimer = 0;
                        menuChoice = 0;
                    } else
                    {
                        setGameState(17);
                        menuChoice = optionDefaults[1];
                        state = 5;
                    }
                else
                    stateTimer = 120;
            } else
            if(state == 4 && stateTimer > 2)
                if(allUnlocked)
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
                    menuChoice = optionDefaults[1];
                    state = 5;
                }
        if(state == 5)
        {
            // Input is read only after the dialog panel has fully opened, at the same
            // Timing.panelSteps[2] point where drawResultScreen starts drawing its options.
            if(stateTimer > Timing.panelSteps[2])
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
                        saveFlags[4] = 1;
                        bonusArmed = true;
                        syncSaveData(true);
                        DataLoader.url = ((MIDlet)GloftMOTO.midlet).getAppProperty("URL-IGE");
                        return;
                    }
                    if(menuChoice == 1)
                    {
                        setGameState(17);
                        menuChoice = optionDefaults[1];
                        state = 5;
                        return;
                    }
                }
            }
        } else
        if(state == 6 && levelIndex != 0)
        {
            try
            {
                backgroundImage2 = null;
                frameTiles = (short[][])null;
                clearSprite(7);
                clearCache();
                releaseImages(true);
                clearSprite(5);
                clearFontTable(0);
                fonts[0] = null;
                fonts[1] = null;
                pixelBuffer = null;
                Sprite.cache = null;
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
        effectLength = new int[5];
        effectPalette = new int[5];
        effectActive = new boolean[5];
        for(int i = 0; i < 5; i++)
            effectActive[i] = false;
    }

    private static void initParticleSlots()
    {
        particleHead = 0;
        pnx = new int[30];
        pvy = new int[30];
        pny = new int[30];
        panim = new int[30];
        pframe = new int[30];
        psx = new int[30];
        pactive = new boolean[30];
        for(int i = 0; i < 30; i++)
            pactive[i] = false;
    }

    /**
     * Writes into the next ring slot even if it is still active, so the sixth effect replaces the
     * oldest. idx is the sprites[13] animation to play, and pal is set as that sprite's frame when
     * drawing.
     */
    private static void addEffect(int x, int y, int idx, int pal)
    {
        effectX[effectHead] = x;
        effectY[effectHead] = y;
        effectPalette[effectHead] = pal;
        effectFrame[effectHead] = 0;
        effectLength[effectHead] = idx;
        effectActive[effectHead] = true;
        effectHead = (effectHead + 1) % 5;
    }

    /**
     * Spawns at most one particle per call. If the head slot is still falling, nothing spawns
     * until it leaves the screen, which limits the pool to thirty live particles.
     */
    private static void spawnParticle()
    {
        if(pactive[particleHead])
            return;
        // Starts at a random x across the screen width and a y up to 40 px above the top, with a
        // small sideways drift taken from randomRange(-1, 2).
        pnx[particleHead] = SoundManager.randomRange(0, 176);
        pvy[particleHead] = SoundManager.randomRange(-1, 2);
        pny[particleHead] = SoundManager.randomRange(-40, 0);
        psx[particleHead] = 0;
        panim[particleHead] = 0;
        pframe[particleHead] = 0;
        pactive[particleHead] = true;
        particleHead = (particleHead + 1) % 30;
    }

    /**
     * Draws each live particle, then moves it 5 px down and by its drift sideways. The animation
     * loops, and the slot is freed once y passes the 208 px screen bottom.
     */
    private static void updateParticles()
    {
        for(int i = 0; i < 30; i++)
            if(pactive[i])
            {
                sprites[11].drawFrame(g, pframe[i], panim[i], pnx[i], pny[i], 0);
                panim[i]++;
                pny[i] += 5;
                pnx[i] += pvy[i];
                if(panim[i] >= sprites[11].frameCountOf(pframe[i]))
                    panim[i] = 0;
                if(pny[i] > 208)
                    pactive[i] = false;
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
                sprites[13].frame = effectPalette[i];
                sprites[13].drawFrame(g, effectLength[i], effectFrame[i], effectX[i], effectY[i], 0);
                effectFrame[i]++;
                if(effectFrame[i] >= sprites[13].frameCountOf(effectLength[i]))
                    effectActive[i] = false;
            }

    }

    /**
     * Formats milliseconds as minutes, two-digit seconds and tenths. Example: 83456 gives 1:23.4
     * and 5050 gives 0:05.0; minutes are not padded.
     */
    private static String formatTime2(long ms)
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

    // Draws the race result sequence; each state runs for its duration in Timing.stateDurations
    private static void drawResultScreen()
    {
        // While paused, nothing is drawn and stateTimer does not advance, so the sequence holds
        // its place.
        if(isPaused)
            return;
        switch(state)
        {
        case 0:
            setClipRect(0, 0, 176, 208);
            g.drawImage(imgTitle, 0, 0, 0);
            // screenMode is set to 1 while the background is shown in state 0.
            screenMode = 1;
            break;

        case 1:
        {
            // The placing graphic slides in from x 176 to x 20 over the first quarter of state 1's
            // duration.
            int slideX = easeOut(stateTimer, Timing.stateDurations[state] >> 2, 176, 20);
            // Frames 0 and 1 are for first and second place; every place from third on shares
            // frame 2.
            sprites[12].frame = finishPosition < 3 ? finishPosition : 2;
            setClipRect(0, 0, 176, 208);
            g.drawImage(imgTitle, 0, 0, 0);
            sprites[12].paintFrame(g, 0, slideX, 35, 0);
            // Each Timing.effectEvents row is {frame, x, y, animation, palette}. An effect fires
            // on the exact frame where stateTimer equals that row's first entry.
            for(int i = 0; i < Timing.effectEvents.length; i++)
                if(Timing.effectEvents[i][0] == stateTimer)
                    addEffect(Timing.effectEvents[i][1], Timing.effectEvents[i][2], Timing.effectEvents[i][3], Timing.effectEvents[i][4]);

            spawnParticle();
            updateEffects();
            updateParticles();
            break;
        }

        case 2:
        {
            g.drawImage(imgTitle, 0, 0, 0);
            sprites[12].paintFrame(g, 0, 20, 35, 0);
            updateParticles();
            break;
        }

        case 3:
        {
            int stage[] = envelopeTables[curRow][curCol];
            int type = stage[0];
            g.drawImage(imgTitle, 0, 0, 0);
            sprites[12].paintFrame(g, 0, 20, 35, 0);
            updateParticles();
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
                fonts[0].frame = 0;
                drawTextResource(211, 0, 88, 15, 3);
                drawTextResource(bonusTable[curRow][1], 0, 88, 30, 3);
                // The subtitle text id is 51 plus the stage type.
                drawTextResource(stage[0] + 51, 0, 88, 45, 3);
                break;

            case 1:
                fonts[0].frame = 0;
                drawTextResource(211, 0, 88, 15, 3);
                drawTextResource(bonusTable[curRow][1], 0, 88, 30, 3);
                drawTextResource(stage[0] + 51, 0, 88, 45, 3);
                break;

            default:
                break;
            }
            if(stateTimer < 40)
                break;
            fonts[0].frame = 1;
            switch(type)
            {
            case 0:
            case 4:
            {
                drawTextResource(212, 0, 10, 52, 20);
                drawTextResource(214, 0, 10, 67, 20);
                fonts[0].frame = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawNumber(levelScore, 85, 0, 0, 166, 67, 24);
                break;
            }

            case 1:
            {
                drawTextResource(214, 0, 10, 52, 20);
                fonts[0].frame = 0;
                drawNumber(levelScore, 85, 0, 0, 166, 52, 24);
                break;
            }

            case 2:
            {
                drawTextResource(206, 0, 10, 52, 20);
                drawTextResource(214, 0, 10, 67, 20);
                fonts[0].frame = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawNumber(levelScore, 85, 0, 0, 166, 67, 24);
                break;
            }

            // Type 3 shows the race time where the other types show the level score.
            case 3:
                drawTextResource(210, 0, 10, 52, 20);
                drawTextResource(207, 0, 10, 67, 20);
                fonts[0].frame = 0;
                drawText((new StringBuffer()).append(" ").append(finishPosition + 1).toString(), 0, 166, 52, 24);
                drawText(formatTime2(raceTime), 0, 166, 67, 24);
                break;

            default:
                break;
            }
            if(stateTimer < 60)
                break;
            fonts[0].frame = 1;
            switch(type)
            {
            case 0:
            {
                drawTextResource(222, 0, 10, 82, 20);
                drawTextResource(208, 0, 10, 97, 20);
                drawTextResource(224, 0, 10, 112, 20);
                fonts[0].frame = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 82, 24);
                drawNumber(bonusLevel * 500, 85, 0, 0, 166, 97, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 112, 24);
                break;
            }

            case 1:
            {
                drawTextResource(222, 0, 10, 67, 20);
                drawTextResource(208, 0, 10, 82, 20);
                drawTextResource(224, 0, 10, 97, 20);
                fonts[0].frame = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 67, 24);
                drawNumber(bonusLevel * 500, 85, 0, 0, 166, 82, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 97, 24);
                break;
            }

            case 2:
            {
                drawTextResource(208, 0, 10, 82, 20);
                drawTextResource(224, 0, 10, 97, 20);
                fonts[0].frame = 0;
                drawNumber(bonusLevel * 500, 85, 0, 0, 166, 82, 24);
                drawNumber(baseScore, 85, 0, 0, 166, 97, 24);
                break;
            }

            case 3:
            {
                drawTextResource(209, 0, 88, 110, 3);
                drawTextResource(220, 0, 10, 155, 20);
                fonts[0].frame = 0;
                drawNumber(levelScore, 85, 0, 0, 166, 155, 24);
                break;
            }

            case 4:
            {
                drawTextResource(222, 0, 10, 82, 20);
                fonts[0].frame = 0;
                drawNumber(bonusPoints / 10, 85, 0, 0, 166, 82, 24);
                break;
            }

            default:
                break;
            }
            if(stateTimer < 80)
                break;
            fonts[0].frame = 1;
            switch(type)
            {
            case 0:
            case 2:
            case 4:
            {
                fonts[0].frame = 1;
                drawTextResource(223, 0, 10, 127, 20);
                fonts[0].frame = 2;
                // Font frame 2 is used to set the bonus total apart from the line items above it.
                drawNumber(bonusScore, 85, 0, 0, 166, 127, 24);
                break;
            }

            case 1:
            {
                fonts[0].frame = 1;
                drawTextResource(223, 0, 10, 127, 20);
                fonts[0].frame = 2;
                drawNumber(bonusScore, 85, 0, 0, 166, 127, 24);
                break;
            }

            default:
                break;
            }
            if(stateTimer < 100)
                break;
            fonts[0].frame = 1;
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
                fonts[0].frame = 0;
                g.setColor(0xffffff);
                g.drawLine(0, 180, 176, 180);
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
            g.drawImage(imgTitle, 0, 0, 0);
            drawFramedRect(left, top, w, h - 0, 0, -10853817);
            // The box grows for 10 frames before its content is drawn. rewardTable's display mode
            // (entry 1) picks the layout, and the icon id (entry 2) picks the prize graphic.
            if(stateTimer > 10)
                switch(rewardTable[bonusCount - 1][1])
                {
                case 0:
                    drawTextResource(219, 0, left + (w >> 1), top + 8, 1);
                    drawTextResource(rewardTable[bonusCount - 1][0], 0, left + (w >> 1), top + 22, 1);
                    drawTextResource(216, 0, left + (w >> 1), top + 110, 1);
                    drawTextResource(217, 0, left + (w >> 1), top + 120, 1);
                    drawPrizeIcon(rewardTable[bonusCount - 1][2], 4096, left + (w >> 1), top + 105, 0, 0);
                    break;

                case 1:
                    drawTextResource(219, 0, left + (w >> 1), top + 8, 1);
                    drawTextResource(rewardTable[bonusCount - 1][0], 0, left + (w >> 1), top + 22, 1);
                    drawTextResource(216, 0, left + (w >> 1), top + 110, 1);
                    drawTextResource(217, 0, left + (w >> 1), top + 120, 1);
                    g.setColor(0xf88808);
                    g.fillRect(left + (w >> 1) - 13 - 1, top + (h >> 1) - 11 - 1 + 0, 27, 23);
                    // Frame 2 * icon id of sprites[14] is the icon, and frame 12 is drawn on top
                    // of it as a frame.
                    sprites[14].paintFrame(g, 0 + rewardTable[bonusCount - 1][2] * 2, left + (w >> 1) - 13 - 1,
                            top + (h >> 1) - 11 + 0 - 1, 0);
                    sprites[14].paintFrame(g, 12, left + (w >> 1) - 13 - 1, top + (h >> 1) - 11 + 0 - 1, 0);
                    break;

                case 2:
                    drawTextBlock(SoundManager.getText(166), 0, left + (w >> 1), top + 8 + 0, 1);
                    sprites[12].frame = 0;
                    sprites[12].paintFrame(g, 0, 88, top + h * 3 / 5 + 0, 0);
                    break;

                default:
                    break;
                }
            break;
        }

        case 5:
        {
            g.setClip(0, 0, 176, 208);
            g.drawImage(imgTitle, 0, 0, 0);
            // The panel opens in three phases set by Timing.panelSteps. The top bar drops until
            // step 0, the icon slides in until step 1, and the body text box expands until step 2,
            // when the options appear.
            int panelY = easeOut(stateTimer, Timing.panelSteps[0], 0, 90);
            if(stateTimer > Timing.panelSteps[1])
                drawPanel(5, panelY + 2, 166, easeOut(stateTimer - Timing.panelSteps[1], Timing.panelSteps[2] - Timing.panelSteps[1], 0, 96), true);
            if(stateTimer > Timing.panelSteps[2])
            {
                drawTextBlock(wrapText(SoundManager.getText(144), 0, 164), 0, 88, panelY + 10, 17);
                int width = fonts[0].textWidth(SoundManager.getText(menuChoice == 0 ? 142 : 141));
                drawTextResource(142, 0, 88, panelY + 63, 1);
                drawTextResource(141, 0, 88, panelY + 78, 1);
                // The arrow sits 4 px left of the centred label. Its width comes from the text of
                // the option currently selected.
                drawSelector((176 - width) / 2 + 4, panelY + (menuChoice == 0 ? 63 : 78) + 4);
            }
            g.setColor(0);
            // Paints black over everything above the dropping bar so the title image is covered
            // there.
            g.fillRect(0, 0, 176, panelY);
            g.setColor(0x7f7f7f);
            g.fillRect(0, panelY - 3, 176, 2);
            if(stateTimer < Timing.panelSteps[0])
                break;
            int slideX = easeOut(stateTimer - Timing.panelSteps[0], Timing.panelSteps[1] - Timing.panelSteps[0], 176, 13);
            sprites[14].paintFrame(g, 15, slideX, 29, 0);
            if(stateTimer < Timing.panelSteps[1])
                break;
            drawTextBlock(wrapText(SoundManager.getText(145), 1, 117), 1, 117, 43, 3);
            break;
        }

        case 6:
            g.setClip(0, 0, 176, 208);
            g.drawImage(imgTitle, 0, 0, 0);
            drawMainMenu();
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
        if(state < Timing.stateDurations.length - 1 && stateTimer >= Timing.stateDurations[state] && Timing.stateDurations[state] != -1)
        {
            state++;
            stateTimer = 0;
        }
    }

    /**
     * Returns a plus 5 when b is set and a unchanged otherwise, by calling addOffset.
     */
    private static int applyOffset(int a, boolean b)
    {
        return addOffset(a, b);
    }

    /**
     * Example: 10 with true gives 15; 10 with false gives 10.
     */
    private static int addOffset(int a, boolean b)
    {
        if(b)
            a += 5;
        return a;
    }


}
