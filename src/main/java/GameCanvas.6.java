/*
 * Runs the race view each frame. updateScene moves the player, rivals and traffic, settles their
 * collisions and rankings, then moves a chase camera along the track. drawScene paints the sky
 * fill, a sideways-scrolling backdrop, the road, roadside decor, racers and speed lines. All state
 * is static and shared by the two passes, so updateScene must run first for the camera fields
 * (camSegment, camSegOffset, horizon, spawnCount2) to match the frame drawn. The track is a ring
 * of segments whose offsets wrap at 1024, and drawing works on eight projected strips, 0 nearest
 * and 7 farthest, painted far to near so nearer things overdraw farther ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    static int[] intBuffer;
    static Graphics graphics;
    static byte[] byteBuffer;
    /**
     * With value 49, updateScene skips every racer update, and drawTrack2 changes which strips and
     * cars it paints.
     */
    static int screenId;
    static boolean enabled;
    static int state;
    static byte[] byteData;
    static int counter;
    static int selected;
    static boolean visible;
    static int step;
    static int mode;
    /**
     * When set, rivals stop steering and colliding; combined with cameraFollow and a slow player
     * it switches the camera to free roll.
     */
    static boolean finished2;
    static boolean demoMode;
    static boolean rivalsHidden;
    static SpriteSheet[] sprites;
    static boolean cameraLocked;
    static boolean cameraFollow;
    /**
     * Forced to 280 on scripted frames and on segments whose type is 170.
     */
    static int camHeight;
    /**
     * Kept within -80..0 by updateScene and added to 120 to give the horizon row.
     */
    static int tilt;
    /**
     * Extra distance the camera trails the player beyond 640 units; it also enlarges style-0 decor
     * sprites.
     */
    static int frameBase;
    static int camAngle;
    static int camOffset;
    /**
     * Camera position as segment index plus offset in 0..1023 within it; wraps at segmentCount2.
     */
    static int camSegment;
    static int camSegOffset;
    static int cameraTargetX;
    static int cameraOffsetX;
    static int scrollTileY;
    /**
     * Trails player.drift from below while the camera follows the player: never above it, and at
     * most 200 below on the ground or 100 in the air.
     */
    static int boostLevel;
    static int cameraHeight;
    /**
     * Speed of the free-rolling camera; zero means not yet latched from the player's speed.
     */
    static int edgeFlag;
    static int horizon;
    static Image background;
    static int activeSet;
    static int frameA;
    static int frameB;
    static int frameC;
    static int distance;
    /**
     * Backdrop scroll position, advanced on curves while the camera free-rolls; drawScene wraps it
     * to the backdrop width.
     */
    static int spawnCount2;
    /**
     * Screen row of the backdrop's top edge; the rows from 46 down to it are filled with fgColor.
     */
    static int deadline;
    static int lineShiftY;
    static int fgColor;
    static int fogColor;
    /**
     * Depth where fog starts; the fog weight reaches 256 at depth 8192.
     */
    static int fogStart;
    static int roadEdge;
    static int clipColor;
    static int lightColor;
    static int segmentCount2;
    static int[] segmentCurves;
    static int[] segmentTypes;
    static int itemCount;
    static short[] spriteCounts;
    static short[][][] shapeParts;
    static int[] decorHeights;
    static int[] decorWidths;
    static byte[] decorStyles;
    static byte[] decorKinds;
    static short[] pathOffsetY;
    static short[] segmentDecor;
    static int[] segmentWalls;
    /**
     * Per-strip projection data, indexed 0..7 with 0 nearest: segment, lateral x, depth (drawY),
     * height base (drawZ) and scale, the scale being a 12-bit fixed-point factor.
     */
    static int[] drawSegment;
    static int[] drawX;
    static int[] drawY;
    static int[] drawZ;
    static int[] drawScale;
    /**
     * Per-strip clip columns; every strip is clipped from row 46 down to its own bottom.
     */
    static int[] clipBottoms;
    static int[] clipLeft;
    static int[] clipWidth;
    /**
     * Per-strip draw lists filled by registerRacer; segmentRacers is kept sorted by descending
     * segOffset.
     */
    static short[] segmentRacerCounts;
    static Racer[][] segmentRacers;
    static short[] segmentEntityCounts;
    static Racer[][] segmentMarkers;
    static int[] roadLeft;
    static int[] bottomY;
    static int[] roadWidth;
    static int blockGap;
    static int shadeA;
    static int shadeB;
    static int shadeC;
    static int[] extraColors;
    static short[] extraXs;
    static short[] extraYs;
    static int colorA;
    static int colorB;
    static int colorC;
    static int colorD;
    static int railColor;
    static int railWidth;
    static int railHeight;
    static int wallHeight;
    static Racer player;
    static Racer[] rivals;
    static Racer[] trafficRacers;
    static boolean bonusActive;
    /**
     * Each entry holds an angle into SoundManager.sampleTable and a length term for one speed
     * line.
     */
    static int[][] speedLines;
    /**
     * Set from the sideways shift between strips 3 and 0; the outer end of each speed line is
     * moved by this much.
     */
    static int stripOffset;
    static int frameCounter;
    static int leanOffset;

    ///------------------- Per-frame scene update -------------------///

    private static void updateScene(int dt) throws Exception {
        // Order matters: racers move first, then steer and collide, then the camera follows the
        // player's new position.
        frameCounter++;
        updateMeter(dt);
        if (screenId != 49) {
            player.stepFrame(dt);
            player.updateEnding(dt);
            // Mode 3 runs only rivals[0]; otherwise rivals run only in demo mode while they are
            // not hidden.
            if (mode == 3) {
                rivals[0].updatePhysics(dt);
            } else if (demoMode && !rivalsHidden) {
                for (int i = 0; i < itemCount; i++) {
                    rivals[i].updatePhysics(dt);
                    rivals[i].updateEnding(dt);
                }
            }
            for (int i = 0; i < trafficRacers.length; i++) {
                trafficRacers[i].advance(dt);
            }
            if (!cameraLocked) {
                player.steerAi();
            }
            // Collisions and rival AI are skipped while the player is scripted, so a cut-scene
            // cannot be disturbed.
            if (!player.scripted) {
                for (int i = 0; i < trafficRacers.length; i++) {
                    if (trafficRacers[i].active) {
                        trafficRacers[i].collideWith(player);
                    }
                }
                if (!finished2 && demoMode && !rivalsHidden) {
                    for (int i = 0; i < itemCount; i++) {
                        if (rivals[i].active && rivals[i].following) {
                            rivals[i].steerAi();
                            rivals[i].collideWith(player);
                        }
                    }
                    for (int i = 0; i < itemCount; i++) {
                        if (rivals[i].active && rivals[i].following) {
                            // Each unordered pair of following rivals is tested once, since j
                            // starts above i.
                            for (int j = i + 1; j < itemCount; j++) {
                                if (rivals[j].active && rivals[j].following) {
                                    rivals[i].collideWith(rivals[j]);
                                }
                            }
                        }
                    }
                    // Ranking compares every pair, including inactive rivals, so positions stay
                    // consistent for the whole field.
                    for (int i = 0; i < itemCount; i++) {
                        for (int j = i + 1; j < itemCount; j++) {
                            rivals[i].rankAgainst(rivals[j]);
                        }
                    }
                }
            }
        }
        // Uses the tilt from the end of the previous frame; the tilt change below shows up next
        // frame.
        horizon = 120 + tilt;
        // Taken before camSegment is updated, so it holds the previous frame's segment.
        cameraHeight = camSegment;
        // Eases toward -turnRate>>4 by clamp(dt,0,4096)/4096 of the gap. For example, dt 1024,
        // offset 0 and target 40 give 0 + (1024*40>>12) = 10.
        cameraOffsetX = cameraOffsetX + (Math.min(Math.max(dt, 0), 4096) * ((-player.turnRate >> 4) - cameraOffsetX) >> 12);
        if (Math.abs(cameraOffsetX) > 150) {
            cameraOffsetX = (cameraOffsetX >= 0 ? 1 : -1) * 150;
        }
        cameraOffsetX = 0;
        // The camera follows the player unless follow mode is on, the race is finished and the
        // player has slowed below half of gearTargets[1]; then it rolls on by itself.
        if (!cameraFollow || !finished2 || player.speed >= (player.gearTargets[1] >> 1)) {
            if (!player.scripted) {
                if (boostLevel - player.drift > 0) {
                    boostLevel = player.drift;
                }
                if (!player.airborne && (boostLevel - player.drift) < -200) {
                    boostLevel = player.drift - 200;
                } else if (player.airborne && (boostLevel - player.drift) < -100) {
                    boostLevel = player.drift - 100;
                }
            }
            camSegment = player.trackSeg;
            // The camera sits frameBase+640 units behind the player. With segOffset 300 and
            // frameBase 0 this gives -340, which the wrap below turns into 684 in the previous
            // segment, rolling the segment index over to segmentCount2-1 past zero.
            camSegOffset = player.segOffset - (frameBase + 640);
            if (camSegOffset < 0) {
                camSegOffset += 1024;
                camSegment--;
                if (camSegment < 0) {
                    camSegment += segmentCount2;
                }
                // When the camera is in the previous segment, its angle is built from the player's
                // curve times segOffset, and two table steps pull cameraTargetX back along both
                // segments.
                camAngle = (-(segmentCurves[player.trackSeg] * player.segOffset)) >> 10;
                cameraTargetX = player.posX;
                // The & 0x7ff keeps every angle index inside the 2048-entry table, wrapping
                // negative angles.
                cameraTargetX -= (SoundManager.sampleTable[(512 - camAngle) & 0x7ff] << 10) >> 12;
                cameraTargetX -= (SoundManager.sampleTable[(512 - (camAngle + segmentCurves[player.trackSeg])) & 0x7ff] * player.segOffset) >> 12;
            } else {
                // Same segment: the angle grows with the part of the segment still ahead, (1024 -
                // segOffset)/1024 of the curve.
                camAngle = (segmentCurves[player.trackSeg]) * (1024 - player.segOffset) >> 10;
                cameraTargetX = player.posX;
                cameraTargetX -= (SoundManager.sampleTable[(512 - camAngle) & 0x7ff] * player.segOffset) >> 12;
            }
        } else {
            if (edgeFlag == 0) {
                // Latches the player's speed once; after that the free camera keeps its own speed.
                edgeFlag = player.speed;
            }
            if (player.speed == 0) {
                // With the player stopped, the camera speed eases toward gearTargets[1] at a rate
                // set by drag, and boostLevel eases toward 300 by 50/4096 of the gap each frame.
                edgeFlag += Math.min(Math.max(((player.drag >> 1) * dt) >> 12, 0), 4096) * (player.gearTargets[1] - edgeFlag) >> 12;
                boostLevel += Math.min(Math.max(50, 0), 4096) * (300 - boostLevel) >> 12;
            }
            // Distance this frame. For example, edgeFlag 4000 and dt 4096 give 4000/80 = 50, and
            // the offset moves twice that.
            int i6 = ((edgeFlag * dt) >> 12) / 80;
            camSegOffset += i6 * 2;
            // A large step can cross several segments, so the loop wraps until the offset is back
            // in range.
            while (camSegOffset > 1024) {
                camSegOffset -= 1024;
                camSegment++;
                if (camSegment >= segmentCount2) {
                    camSegment = 0;
                }
            }
            camOffset = 0;
            camAngle = -(segmentCurves[camSegment] * camSegOffset) >> 10;
            scrollTileY += Math.min(Math.max(dt, 0), 4096) * ((segmentCurves[camSegment] * -4) - scrollTileY) >> 12;
            cameraTargetX = player.posX;
            // On curves the backdrop (spawnCount2) and distance pan by the step times the curve
            // over 580, so the scenery turns with the free camera.
            spawnCount2 += (i6 * segmentCurves[camSegment]) / 580;
            distance += (i6 * segmentCurves[camSegment]) / 580;
        }
        // Braking while drifting leans the horizon: past half of maxDrift it tilts 2 per frame up
        // to -80, otherwise it recovers toward 0 by 2 per frame.
        if (player.impulse < 0 && player.drift > 0) {
            if (player.drift > (player.maxDrift >> 1)) {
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
        if (player.scripted) {
            tilt = 0;
            frameBase = 0;
            camHeight = 280;
            boostLevel = 0;
        }
        if (segmentTypes[player.trackSeg] == 170) {
            tilt = 0;
            frameBase = 200;
            camHeight = 280;
            boostLevel = 0;
        }
        updateShake(dt);
        updateBonusFade();
    }

    ///------------------- Perspective road projection -------------------///

    private static void drawTrack2() throws Exception {
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        // Used by drawScene for the speed lines, so it must be set before those are drawn.
        stripOffset = (drawX[3] - drawX[0]) / 10;
        // Far to near, so strip i5+1 has always been handled before strip i5, and the wall state
        // in i, i2, i3 and i4 below holds that farther strip's edges.
        for (int i5 = 7; i5 >= 0; i5--) {
            setClipToViewport();
            // Each strip is clipped to its own column, so scenery cannot spill over nearer strips
            // painted later.
            graphics.clipRect(clipLeft[i5], 46, clipWidth[i5], clipBottoms[i5] - 46);
            int i6 = drawSegment[i5];
            int i7 = drawX[i5];
            int i8 = drawY[i5];
            int i9 = drawZ[i5];
            int i10 = drawScale[i5];
            // Fog weight 0..256 grows linearly from fogStart to 8192. For example, fogStart 4096
            // and depth 6144 give (2048<<8)/4096 = 128.
            int i11 = i8 > fogStart ? ((i8 - fogStart) << 8) / (8192 - fogStart) : 0;
            // checkered start line on segment 0
            if (i6 == 0 && i8 > 500) {
                int i12 = i9 + 800;
                int i13 = i9 + 500;
                int i14 = roadLeft[i5];
                int i15 = i14 + roadWidth[i5];
                int i16 = horizon - (((i12) * i10) >> 12);
                int i17 = horizon - (((i13) * i10) >> 12);
                int i18 = 0;
                // Two rows of eight cells between heights +500 and +800; each row's first colour
                // comes from its parity, so the rows are offset into a checkerboard.
                while (i18 < 2) {
                    boolean z = (i18 & 1) != 0;
                    for (int i19 = 0; i19 < 8; i19++) {
                        if (!z) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClippedRect(i14 + (((i15 - i14) * i19) >> 3), i16 + (((i17 - i16) * i18) >> 1), ((i15 - i14) >> 3) + 1, ((i17 - i16) >> 1) + 1);
                        z = !z;
                    }
                    i18++;
                }
                graphics.setColor(0);
                // Posts from the board's top down to the strip bottom at both road edges.
                graphics.drawLine(i14, i16, i14, bottomY[i5]);
                graphics.drawLine(i15, i16, i15, bottomY[i5]);
            }
            int i20 = segmentWalls[i6];
            if (i20 != 0) {
                if ((i20 & 448) == 192) {
                    int i21;
                    int i22;
                    int i23;
                    // The nearest strip spans the whole screen width, shifted by leanOffset, up to
                    // row 46; farther strips span the road with the top at wallHeight.
                    if (i5 == 0) {
                        i23 = 0 - leanOffset;
                        i21 = 176 - leanOffset;
                        i22 = 46;
                    } else {
                        int i26 = roadLeft[i5];
                        i23 = i26;
                        i22 = horizon - (((i9 + wallHeight) * i10) >> 12);
                        i21 = i26 + roadWidth[i5];
                    }
                    // i4 set means the farther strip left its edges, so the gap between the two
                    // strips is filled: a top band and two side pieces, with colours alternating
                    // by segment parity.
                    if (i4 != 0) {
                        int i27 = (i6 & 1) == 0 ? colorA : colorC;
                        int i28 = (i6 & 1) == 0 ? colorB : colorD;
                        if (i11 > 0) {
                            i27 = blendColor(fogColor, i27, i11);
                            i28 = blendColor(fogColor, i28, i11);
                        }
                        int i29 = bottomY[i5 + 1];
                        graphics.setColor(i28);
                        fillClippedRect(i23, i22, i21 - i23, i - i22);
                        graphics.setColor(i27);
                        fillClippedRect(i23, i, i2 - i23, i29 - i);
                        fillClippedRect(i3, i, i21 - i3, i29 - i);
                    }
                    // Saves this strip's edges for the next nearer strip.
                    i2 = i23;
                    i3 = i21;
                    i = i22;
                    i4 = 1;
                    // Rail: posts railWidth/1024 of the span wide, rising above the wall top by
                    // railHeight/wallHeight of the wall's height. Clearing i4 stops the next strip
                    // from filling the gap to it.
                    if ((i20 & 16) != 0) {
                        int i30 = ((i21 - i23) * railWidth) >> 10;
                        int i31 = bottomY[i5];
                        int i32 = i - (((i31 - i) * railHeight) / wallHeight);
                        int i33 = railColor;
                        if (i11 > 0) {
                            i33 = blendColor(fogColor, i33, i11);
                        }
                        graphics.setColor(i33);
                        fillClippedRect(i23 - i30, i32, i30, i31 - i32);
                        fillClippedRect(i21, i32, i30, i31 - i32);
                        fillClippedRect(i23, i32, i21 - i23, i - i32);
                        i4 = 0;
                    }
                }
            }
            // decor kind in the top four bits, mirror flag in bit 11, index in the low bits
            int i34 = segmentDecor[i6];
            if (i34 != 0 && i8 > 500) {
                // Kind 3 is a list of parts. Part type 0 sets the colour from three components;
                // types 1–3 draw in the colour set last, black until one is set.
                if ((i34 & 61440) == 12288) {
                    int i35 = (i34 & 2048) != 0 ? 1 : 0;
                    int i36 = i34 & 2047;
                    int i37 = 0;
                    for (int i38 = 0; i38 < spriteCounts[i36]; i38++) {
                        short[] sArr = shapeParts[i36][i38];
                        if (sArr[0] != 0) {
                            if (sArr[0] == 1) {
                                int i39;
                                int i40;
                                // Mirroring flips the part to the other side of the strip's x,
                                // keeping its width.
                                if (i35 != 0) {
                                    i40 = i7 - sArr[1];
                                    i39 = i40 - sArr[3];
                                } else {
                                    i39 = i7 + sArr[1];
                                    i40 = i39 + sArr[3];
                                }
                                int i41 = i9 + sArr[2];
                                int i42 = i41 + sArr[4];
                                // 88 is the screen's centre column, so x projects as 88 +
                                // x*scale>>12 and heights as horizon - z*scale>>12.
                                int i43 = 88 + (((i39) * i10) >> 12);
                                int i44 = 88 + (((i40) * i10) >> 12);
                                int i45 = horizon - (((i42) * i10) >> 12);
                                int i46 = horizon - (((i41) * i10) >> 12);
                                graphics.setColor(i37);
                                fillClippedRect(i43, i45, i44 - i43, i46 - i45);
                            } else if (sArr[0] == 2) {
                                // Each vertex picks its strip from the bits above 14 and adds the
                                // low 13 bits as height, so a triangle can span strips; it is
                                // dropped if any strip is out of range or has zero scale.
                                int i47 = i5 + (sArr[2] >> 14);
                                int i48 = i5 + (sArr[4] >> 14);
                                int i49 = i5 + (sArr[6] >> 14);
                                if (i47 < 8 && i48 < 8 && i49 < 8) {
                                    int i50 = drawScale[i47];
                                    int i51 = drawScale[i48];
                                    int i52 = drawScale[i49];
                                    if (!(i50 == 0 || i51 == 0 || i52 == 0)) {
                                        int i53 = drawZ[i47] + (sArr[2] & 8191);
                                        int i54 = drawZ[i48] + (sArr[4] & 8191);
                                        int i55 = drawZ[i49] + (sArr[6] & 8191);
                                        int i56 = i35 != 0 ? drawX[i47] - sArr[1] : drawX[i47] + sArr[1];
                                        int i57 = i35 != 0 ? drawX[i48] - sArr[3] : drawX[i48] + sArr[3];
                                        int i58 = i35 != 0 ? drawX[i49] - sArr[5] : drawX[i49] + sArr[5];
                                        int i59 = 88 + (((i56) * i50) >> 12);
                                        int i60 = 88 + (((i57) * i51) >> 12);
                                        int i61 = 88 + (((i58) * i52) >> 12);
                                        int i62 = horizon - (((i53) * i50) >> 12);
                                        int i63 = horizon - (((i54) * i51) >> 12);
                                        int i64 = horizon - (((i55) * i52) >> 12);
                                        graphics.setColor(i37);
                                        fillTriangleClipped(i59, i62, i60, i63, i61, i64);
                                    }
                                }
                            } else if (sArr[0] == 3) {
                                int i65 = i5 + (sArr[2] >> 14);
                                int i66 = i5 + (sArr[4] >> 14);
                                if (i65 <= 8 && i66 <= 8) {
                                    int i67 = drawScale[i65];
                                    int i68 = drawScale[i66];
                                    if (!(i67 == 0 || i68 == 0)) {
                                        int i69 = drawZ[i65] + (sArr[2] & 8191);
                                        int i70 = drawZ[i66] + (sArr[4] & 8191);
                                        int i71 = i35 != 0 ? drawX[i65] - sArr[1] : drawX[i65] + sArr[1];
                                        int i72 = i35 != 0 ? drawX[i66] - sArr[3] : drawX[i66] + sArr[3];
                                        int i73 = 88 + (((i71) * i67) >> 12);
                                        int i74 = 88 + (((i72) * i68) >> 12);
                                        int i75 = horizon - (((i69) * i67) >> 12);
                                        int i76 = horizon - (((i70) * i68) >> 12);
                                        graphics.setColor(i37);
                                        graphics.drawLine(i73, i75, i74, i76);
                                    }
                                }
                            }
                        } else {
                            // Colour part: components 1, 2 and 3 go to bits 16, 8 and 0.
                            i37 = sArr[3] + (sArr[2] << 8) + (sArr[1] << 16);
                            if (i11 != 0) {
                                i37 = blendColor(fogColor, i37, i11);
                            }
                        }
                    }
                }
                if ((i34 & 61440) == 8192) {
                    // Kind 2 needs the next farther strip, so strip 7 skips it.
                    if (i5 >= 7) {
                        continue;
                    }
                    boolean z2 = (i34 & 2048) != 0;
                    int i77 = (i34 & 2047);
                    // The block stands roadEdge+blockGap out from the strip's x, extraXs wide;
                    // mirrored, it spans from -(roadEdge+blockGap)-width to -(roadEdge+blockGap).
                    int i78 = roadEdge + blockGap;
                    short s = extraXs[i77];
                    if (z2) {
                        i78 = (-i78) - s;
                    }
                    int i79 = i78 + s;
                    int i82 = 88 + (((i7 + i78) * i10) >> 12);
                    int i83 = 88 + (((i7 + i79) * i10) >> 12);
                    int i84 = horizon - (((i9 + extraYs[i77]) * i10) >> 12);
                    int i85 = horizon - (((i9) * i10) >> 12);
                    int i86 = drawScale[i5 + 1];
                    int nextZ = drawZ[i5 + 1];
                    int i87 = horizon - (((nextZ + extraYs[i77]) * i86) >> 12);
                    int i88 = horizon - (((nextZ) * i86) >> 12);
                    // The front face is mixed with black using shadeA, then fogged.
                    int blendColor = blendColor(extraColors[i77], 0, shadeA);
                    if (i11 != 0) {
                        blendColor = blendColor(fogColor, blendColor, i11);
                    }
                    graphics.setColor(blendColor);
                    fillClippedRect(i82, i84, i83 - i82, i85 - i84);
                    int i89 = 88 + (((drawX[i5 + 1] + i79) * i86) >> 12);
                    int i90 = 88 + (((drawX[i5 + 1] + i78) * i86) >> 12);
                    // When the far face's right edge projects right of the near face's right edge,
                    // the side toward it is visible and drawn mixed with white using shadeC;
                    // otherwise the other side is drawn mixed with black using shadeB. Each side
                    // is two triangles.
                    if (i89 > i83) {
                        int blendColor2 = blendColor(extraColors[i77], 16777215, shadeC);
                        if (i11 != 0) {
                            blendColor2 = blendColor(fogColor, blendColor2, i11);
                        }
                        graphics.setColor(blendColor2);
                        fillTriangleClipped(i83, i84, i89, i87, i83, i85);
                        fillTriangleClipped(i89, i87, i83, i85, i89, i88);
                    } else {
                        int blendColor3 = blendColor(extraColors[i77], 0, shadeB);
                        if (i11 != 0) {
                            blendColor3 = blendColor(fogColor, blendColor3, i11);
                        }
                        graphics.setColor(blendColor3);
                        fillTriangleClipped(i90, i87, i82, i84, i90, i88);
                        fillTriangleClipped(i82, i84, i90, i88, i82, i85);
                    }
                }
                if ((i34 & 61440) == 4096) {
                    // The flag is read the other way round here: a clear bit 11 selects the
                    // flipped drawing.
                    boolean z3 = (i34 & 2048) == 0;
                    int i91 = (i34 & 2047);
                    int i92 = pathOffsetY[i91];
                    int i93 = decorKinds[i91] & 255;
                    int i94 = decorWidths[i93];
                    switch (decorStyles[i93]) {
                        case 0:
                            int i95 = i7 + i92;
                            int i96 = decorHeights[i93] + i9;
                            // Scale is (640+frameBase)<<12 times 100 over depth, shifted right by
                            // 5. For example, frameBase 0 and depth 2560 give 262144000/2560 >> 5
                            // = 3200.
                            drawSprite(55 + i93, (((640 + frameBase) << 12) * 100) / i8 >> 5, 88 + ((i95 * i10) >> 12), horizon - ((i96 * i10) >> 12), z3 ? 1 : 0);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            // Warped decor spans from strip i5 to i5+2, so it needs i5 <= 5 and a
                            // nonzero width.
                            if (i94 != 0 && i5 + 2 <= 7) {
                                int i97 = 88 + (((drawX[i5 + 2] + i92) * drawScale[i5 + 2]) >> 12);
                                int i98 = 88 + (((drawX[i5 + 2] + i92 + i94) * drawScale[i5 + 2]) >> 12);
                                int i99 = 88 + (((drawX[i5] + i92 + i94) * i10) >> 12);
                                int i100 = horizon - (((drawZ[i5]) * i10) >> 12);
                                int i101 = horizon - (((drawZ[i5 + 2]) * drawScale[i5 + 2]) >> 12);
                                drawWarped(55 + i93, 88 + (((drawX[i5] + i92) * i10) >> 12), i100, i97, i101, i98, i99, z3 ? 2 : 0, 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Racers are drawn only on strips 0..4, and not at all on screen 49 while the camera
            // follows.
            if (i5 > 4 || (screenId == 49 && cameraFollow)) {
                continue;
            } else {
                // Indicators for a strip are drawn before its cars, so cars cover them.
                Racer[] markers = segmentMarkers[i5];
                int i102 = segmentEntityCounts[i5];
                for (int i103 = 0; i103 < i102; i103++) {
                    markers[i103].drawIndicator();
                }
                Racer[] racers = segmentRacers[i5];
                int i104 = segmentRacerCounts[i5];
                for (int i105 = 0; i105 < i104; i105++) {
                    // Cars of any other kind stay in the strip clip. Kind 0 is drawn under the
                    // full viewport clip, and the strip clip is restored afterwards. Since &&
                    // binds tighter than ||, the test holds whenever follow mode is off or the
                    // race is not finished.
                    if (racers[i105].kind != 0) {
                        racers[i105].drawCar();
                    } else if (screenId != 49 && (player.trackSeg >= camSegment || Racer.leadSegment >= camSegment) || !cameraFollow || !finished2) {
                        setClipToViewport();
                        racers[i105].drawCar();
                        graphics.clipRect(clipLeft[i5], 46, clipWidth[i5], clipBottoms[i5] - 46);
                    }
                }
            }
        }
        // Leaves the full viewport clip for what drawScene draws next.
        setClipToViewport();
    }

    ///------------------- Scene composition / entry -------------------///

    private static void drawScene() throws Exception {
        int i = 0;
        applyCameraOffset(0, 0);
        prepareFrame();
        setClipToViewport();
        background.getHeight();
        int i12 = 0;
        setClipToViewport();
        int i13 = background.getHeight();
        // Fills the band between row 46 and the backdrop with fgColor; clipping to the full
        // 176×208 screen first lets the fill reach outside the viewport clip.
        if (deadline > 0) {
            setClipRect(0, 0, 176, 208);
            graphics.setColor(fgColor);
            graphics.fillRect(0, 46, 176, deadline - 46);
            setClipToViewport();
        }
        int i14 = spawnCount2 - leanOffset;
        int i15 = background.getWidth();
        // Java's % keeps the sign, so negatives are lifted into 0..width-1. For example, width 176
        // and -30 give 146.
        int i16 = i14 % i15;
        if (i16 < 0) {
            i16 += i15;
        }
        if (i13 > 0) {
            // Three copies at -width, 0 and +width around the wrapped offset cover the screen
            // wherever the seam falls; anchor 0 places each copy by its top-left corner.
            graphics.drawRegion(background, 0, 0, i15, i13, 0, i16, deadline, 0);
            graphics.drawRegion(background, 0, 0, i15, i13, 0, i16 - i15, deadline, 0);
            graphics.drawRegion(background, 0, 0, i15, i13, 0, i16 + i15, deadline, 0);
        }
        // Up to three overlay layers from the active sprite set, drawn at the same scroll; layers
        // 1 and 2 appear only when their frame is not negative.
        if (activeSet > 0) {
            sprites[activeSet].draw(graphics, 0, frameA, i16, deadline, 0);
            sprites[activeSet].draw(graphics, 0, frameA, i16 - i15, deadline, 0);
            if (frameB >= 0) {
                sprites[activeSet].draw(graphics, 1, frameB, i16, deadline, 0);
                sprites[activeSet].draw(graphics, 1, frameB, i16 - i15, deadline, 0);
            }
            if (frameC >= 0) {
                sprites[activeSet].draw(graphics, 2, frameC, i16, deadline, 0);
                sprites[activeSet].draw(graphics, 2, frameC, i16 - i15, deadline, 0);
            }
        }
        setClipToViewport();
        drawTrack();
        // Racers are registered after drawTrack and before drawTrack2, so the per-strip lists are
        // filled before they are read. The player goes last, so on equal offsets it lands behind
        // the others in its list and is drawn over them.
        if (!bonusActive) {
            for (int i4 = 0; i4 < trafficRacers.length; i4++) {
                registerRacer(trafficRacers[i4]);
            }
        }
        if (mode == 3) {
            if (rivals[0].following) {
                registerRacer(rivals[0]);
            }
        } else if (demoMode && !rivalsHidden) {
            for (int i4 = 0; i4 < itemCount; i4++) {
                if (rivals[i4].following) {
                    registerRacer(rivals[i4]);
                }
            }
        }
        registerRacer(player);
        drawTrack2();
        if (!bonusActive && player.throttleMode > 1) {
            setClipToViewport();
            clipRectOffset(1, 47, 174, 136);
            for (int i40 = 0; i40 < 5; i40++) {
                // Each speed line runs outward from radius 20 around (88, 114+lineShiftY), with
                // both table values scaled up by 16.
                int i41 = SoundManager.sampleTable[(512 - speedLines[i40][0]) & 0x7ff] << 4;
                int i42 = SoundManager.sampleTable[(speedLines[i40][0]) & 0x7ff] << 4;
                // Outer radius. For example, lineShiftY 0 and length 340 give (60+340)/10 = 40.
                int i43 = (60 - lineShiftY + speedLines[i40][1]) / 10;
                // Angles outside 624..1416 use lightColor; the rest use clipColor.
                if (speedLines[i40][0] < 624 || speedLines[i40][0] > 1416) {
                    graphics.setColor(lightColor);
                } else {
                    graphics.setColor(clipColor);
                }
                graphics.drawLine(88 + ((i41 * 20) >> 12), 114 + lineShiftY + ((i42 * 20) >> 12), 88 + stripOffset + ((i41 * i43) >> 12), 114 + lineShiftY + ((i42 * i43) >> 12));
            }
        }
    }

    // Files a racer into the per-segment draw lists, sorted by its offset within the segment.
    private static void registerRacer(Racer racer) {
        if (!racer.active) {
            return;
        }
        // Strip index counted from the nearest drawn segment, wrapped past the lap end.
        int i = racer.trackSeg - drawSegment[0];
        if (i < 0) {
            i += segmentCount2;
        }
        // Strips 0..6 are accepted, and strip 7 only when the racer is short of the camera's
        // offset. projectSprite runs only for racers in range and can still reject the racer.
        if (!((i < 7 || (i == 7 && racer.segOffset < camSegOffset)) && racer.projectSprite(i))) {
            return;
        }
        short s = segmentRacerCounts[i];
        Racer[] racers = segmentRacers[i];
        // A full list drops the racer from the car list, but it can still be added as a marker
        // below.
        if (s < racers.length) {
            int i2 = 0;
            // Insertion keeps offsets in descending order, so farther racers are drawn first. For
            // example, [900, 500, 200] plus 600 becomes [900, 600, 500, 200]; a racer with an
            // equal offset goes after the existing ones.
            while (i2 < s && racers[i2].segOffset >= racer.segOffset) {
                i2++;
            }
            for (int i3 = s; i3 > i2; i3--) {
                racers[i3] = racers[i3 - 1];
            }
            racers[i2] = racer;
            short[] sArr = segmentRacerCounts;
            sArr[i] = (short) (sArr[i] + 1);
        }
        // Markers are kept in arrival order, with no sorting.
        if (racer.onRoad && racer.kind != 4) {
            segmentMarkers[i][segmentEntityCounts[i]] = racer;
            short[] sArr2 = segmentEntityCounts;
            sArr2[i] = (short) (sArr2[i] + 1);
        }
    }

}
