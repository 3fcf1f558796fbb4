/**
 * Holds the state of one racing object and updates and draws it; kind selects the role: 0 is the
 * player, 1 a rival, 4 a pickup box and 7 a marker. updatePlayer steps the player from key states
 * and updateAi steps rivals. Both end in integrate, which eases speed, steers, moves the object
 * along the track through moveAlong and works out jumps. checkTrack and collideWith react to track
 * objects and to other racers by calling setAction, and updateCrash counts the chosen action down.
 * Position is lap, trackSeg and segOffset (1024 units per segment) plus the sideways posX, and the
 * prev* copies let each check compare the start of a step with its end. The static fields are
 * shared by every instance and mostly carry the player's boost, flame, crash-follow and particle
 * state. draw, drawShadow and drawFlames read the screen fields that project fills in.
 */
final class Racer {

    /**
     * Counts rivals that passed the player while the player was crashing. updatePassing raises it,
     * a player crash in setAction resets it, and at 4 or more updateAi matches trailing rivals to
     * the crashed player's speed.
     */
    static int passedInCrash=0;

    int kind;
    boolean active;
    /**
     * Distance band to the player, picked each updateAi step from the track gap. 7 means level
     * with the player and -1 means not yet set. nearestFollowerSide only looks at rivals in band 4
     * or 7.
     */
    int gapState;
    int raceIndex;
    /**
     * True while this rival counts toward GameCanvas.activeGhosts. Every place that clears it
     * while racing also lowers that count, and every place that sets it raises the count.
     */
    boolean following;
    int targetX;
    int aiMode;
    int baseSpeed;
    /**
     * Cooldown after an AI slide. A new slide is only started once it is at or below zero.
     */
    int slideTimer;
    /**
     * Race position, changed only by the xor swaps in sortRank.
     */
    int rank;
    /**
     * Weapon index from a pickup (1 to 3). Slide animations add it to their base frame, and
     * integrate clears it once the slide is over and hits is at or below zero.
     */
    int heldWeapon;
    /**
     * Remaining uses of the held weapon; each pickup gives 2 and each bumped contact in
     * collideWith takes one.
     */
    int hits;
    boolean bumped;
    int energy;
    int maxEnergy;
    /**
     * behindTime and aheadTime grow by dt each AI step and are reset whenever the player and this
     * rival pass each other. updateAi uses them to slow a rival that has led too long or to speed
     * up one that has trailed too long.
     */
    int behindTime;
    int aheadTime;
    /**
     * Set to 12288 by a side hit. While it runs, a rival's target speed is cut to a fifth on each
     * integrate step, the player steers with half the step, and the body animation switches to 56.
     */
    int boostTimer;
    /**
     * Set to 40960 by one pickup. While it runs, each integrate step clears boostTimer.
     */
    int spinTimer;
    int tick;
    boolean behindPlayer=false;
    /**
     * Per-racer measures. dims[0] divides the steering ease, dims[1] divides the turn friction,
     * dims[8] is the half width and dims[13] the length used in the collision boxes.
     */
    short[] dims;
    int progress;
    /**
     * accel is the rate at which speed eases toward targetSpeed; power is the braking rate used
     * when targetSpeed is 0.
     */
    int accel;
    int power;
    /**
     * Target speed for each throttleMode; spawn and updatePlayer index it by throttleMode.
     */
    int[] gearTargets;
    // Set by the race set-up (initLevel); nothing in this version reads them.
    int lapProgress, gPos, zPos, timeDis;
    static int finalGear, totalDepotItems, impactTimer;
    static boolean boostActive;
    int[] zoneData;
    /**
     * Set only by a full ramp launch and cleared on touchdown. While set, sideways turnRate no
     * longer moves posX.
     */
    boolean airborne;
    boolean cruising;
    int trick;
    int trickPhase;
    /**
     * For the player, the index of the key that must stay held during trick phase 1. For rivals, a
     * countdown in dt units for trick timing.
     */
    int actionTimer;
    /**
     * Slide impulse of -8 or +8 that integrate moves one step toward 0 on each call, so a slide
     * lasts 8 physics steps.
     */
    int slide;
    boolean retired;
    /**
     * Set to -1 or 1 when a side push starts; chooseAnimation plays 29 or 28 and resets it to 0
     * when that animation ends.
     */
    int hitSide;
    /**
     * 0 is braking, 1 is cruising, and 2 and above are boost levels from pumpBoost; it also
     * indexes gearTargets.
     */
    int throttleMode;
    int speed;
    int targetSpeed;
    /**
     * speedDelta is the change in speed from the ease of the last integrate step. stepDistance is
     * the distance covered along the track in that step, before the doubling passed to moveAlong.
     */
    int speedDelta;
    int stepDistance;
    int pressCount;
    /**
     * Numerator of the turn friction in integrate. Rivals set it from steerToward, and a collected
     * pickup reuses it for its offset from the collector.
     */
    int steerRaw;
    int turnRate;
    /**
     * Signed steering level. For the player it is worked out from steerOffset minus cameraX
     * against PlaybackTables.steerLevels. Rivals use -1, 0 or 1, and pickups reuse it as their
     * sprite id.
     */
    int steer;
    int prevSteer;
    /**
     * Number of steerLevels thresholds the player may reach; updatePlayer drops it by 2 for some
     * key combinations and while airborne.
     */
    int steerLevelCount=PlaybackTables.steerLevels.length;
    int trackSeg;
    int prevSeg;
    /**
     * Checked as a range: checkTrack only runs for 0 to 7, and the side-hit overlays in setAction
     * only play for 0 to 2.
     */
    int viewDistance;
    /**
     * Sideways position, with 0 at the track centre; leftEdge and rightEdge give the limits.
     */
    int posX;
    int prevX;
    /**
     * Position inside the current segment, kept between 0 and 1023 by moveAlong.
     */
    int segOffset;
    int prevSegOffset;
    /**
     * Height above the ground. 0 means grounded, and most surface checks need it at or below 10,
     * 20, 50 or 100.
     */
    int altitude;
    int maxAltitude;
    int heightOffset;
    int lap;
    int prevLap;
    boolean lapsDone;
    int screenX;
    int screenY;
    int groundY;
    /**
     * False on segments whose surface bits (0x1c0) are 128 or 448, updated at the end of each
     * integrate step.
     */
    boolean surfaceSolid=true;
    int screenScale;
    /**
     * Slope of the segment reached at the end of the last integrate step; integrate compares it
     * with the slope at the start to find launches.
     */
    int lastSlope;
    /**
     * For a pickup, the content handed out on collection and the text drawn with it.
     * chooseAnimation sets it to 0 on each call.
     */
    int weaponKind;
    int verticalSpeed;
    /**
     * Vertical speed that verticalSpeed eases toward while off the ground; it is reset to -204800
     * near the ground and made lower by a ramp launch.
     */
    int verticalTarget;
    /**
     * Number of steep (slope over 10) segments crossed in a row near the ground; a launch needs
     * more than one.
     */
    int slopeRun;
    boolean landed;
    /**
     * Frame countdown for the landing animation 33, set on touchdown to its frame count plus one.
     */
    int landTimer;
    /**
     * 0 when the box is inside the track edges, 1 when partly past one, 2 when fully past one.
     * edgeSide gives the side: 1 is left, 2 is right.
     */
    int edgeFlags;
    int edgeSide;
    /**
     * inAction is true for any reaction started by setAction. inCrash marks the scripted crashes,
     * which updateCrash ends. actionTimeout is the time left on either kind.
     */
    boolean inAction;
    /**
     * Set to 4096 by a collision. While positive, updateAi keeps the current targetX and skips the
     * follow logic.
     */
    int calmTimer;
    int actionTimeout;
    boolean inCrash;
    /**
     * Left true by checkShapeHit when it returned early after touching a shape; integrate uses it
     * to give a crashing racer a small hop.
     */
    boolean shapeContact;
    int actionKind;
    int facing;
    /**
     * Time left on a collected pickup's rise and fall; -1 when idle.
     */
    int pickupTimer=-1;
    // True while the player's trick runs; the race loop slows time then.
    boolean slowed;
    int modelId;
    int segmentOffset;
    int windRate;
    int resCounter;
    int nameId;
    /**
     * Flame and effect anchor points, indexed by 8 minus the steering level, or 9 while boosting.
     */
    static byte[][] flameLayouts;
    /**
     * bobOffset is a small random vertical shake of the player's sprite; updateBob draws a new one
     * each time bobTimer runs out.
     */
    static int bobOffset;
    static int bobTimer;
    /**
     * A short sprite effect started when the player hits a roadside object that has sprites;
     * drawPlayer plays it for 1638 at fxX from the player.
     */
    static int fxTimer;
    static int fxSpriteId;
    static int fxAnim;
    static int fxX;
    /**
     * Part of the player's speed above 261688 that integrate removes before moving.
     */
    static int speedExcess;
    /**
     * While positive, updatePlayer sets the player's target speed to 227555 and counts it down by
     * dt.
     */
    static int turboTimer=0;
    /**
     * One timed overlay animation per racer. A request replaces the running overlay only if its
     * priority number is smaller, and stopOverlay sets the priority to 100 so any request wins.
     */
    int overlaySprite;
    int overlayFrame;
    int overlayTime;
    int overlayDuration;
    boolean overlayLoop;
    int overlayPriority;
    /**
     * steerHoldState below 0 stops the clock; steerHoldTime grows by dt while it is 0 or above.
     */
    static int steerHoldState;
    static int steerHoldTime;
    static Sprite extraSprite=null;
    static Sprite bodySprite=null;
    static Sprite shadowSprite=null;
    static Sprite flameSprite=null;
    /**
     * Sideways push from following the track curve in the last step; collideWith subtracts it from
     * the other racer's turn rate.
     */
    static int driftPush;
    /**
     * Boost fuel between 0 and 49152. pumpBoost adds to it, updatePlayer drains it by dt, and
     * going over 49152 crashes the player.
     */
    static int boostFuel;
    static boolean boosting;
    /**
     * boostStage counts up by one per pump and down by one per frame without up held; the boost
     * animations use it. flameRow and flameFrame select the flame sprite frame.
     */
    static int boostStage;
    static int flameRow;
    static int flameFrame;
    /**
     * Speed range over which a ramp launch scales from its weakest to its strongest; maxJumpSpeed
     * must be larger than minJumpSpeed or the launch divides by zero or goes negative.
     */
    static int maxJumpSpeed;
    static int minJumpSpeed;
    /**
     * Crash-follow position used while the player tumbles. crashSpeed of -1 means it has not yet
     * been seeded from the player.
     */
    static int crashSpeed=-1;
    static int crashSeg;
    static int crashLap;
    static int crashOffset;
    /**
     * Bob direction of an idle ground pickup (1 up, -1 down, 0 for a box placed above the ground
     * that stays still) and the time saved up toward the next step of 10.
     */
    int boxBobDir=1;
    int boxBobTime=0;
    /**
     * Set when the escort rival on screen 50 has reached the player; from then on it copies the
     * player's speed.
     */
    public static boolean caughtUp;
    /**
     * Tricks may only start after up has been released during the current jump; pumping boost
     * clears it.
     */
    static boolean trickArmed;
    /**
     * Set when boost fuel overflowed; updatePlayer zeroes the fuel once it has drained below the
     * cap.
     */
    static boolean boostCapped;
    /**
     * Ring of 15 particles; particleIndex is the next slot to overwrite, so the oldest particle is
     * reused first.
     */
    static int[] particleLife=new int[15];
    static int[] particleMaxLife=new int[15];
    static int[] particleX=new int[15];
    static int[] particleVX=new int[15];
    static int[] particleY=new int[15];
    static int[] particleType=new int[15];
    static int particleIndex=0;
    /**
     * Body animation state for stepAnimation. animDone turns true once a non-looping animation
     * holds its last frame.
     */
    int animId=-1;
    int animTick=0;
    int animFrameTicks=0;
    int animFrameIndex=0;
    int animFrameCount=0;
    boolean animDone=false;
    public static int dustFrame;
    static boolean crashed;
    static int targetIndex=-1;
    static int chainCount;
    static int crashTimer;
    static byte[][] trackData;

    /**
     * The five gear targets start at zero; dims, zoneData and the gear values are filled in
     * elsewhere and must be set before integrate or copyFrom uses them.
     */
    Racer(int kind) {
        this.kind=kind;
        this.gearTargets=new int[5];
        this.retired=false;
    }

    /**
     * Resets motion with spawn at lap 0, segment 0, then copies the stats. zoneData and dims get
     * fresh arrays so later edits on either racer stay separate. that.dims needs at least 16
     * entries and that.zoneData must not be null.
     */
    final void copyFrom(Racer that) {
        spawn(0, 0, 0, 0);
        this.retired=that.retired;
        this.power=that.power;
        this.accel=that.accel;
        for (int i=0; i<5; i++) this.gearTargets[i]=that.gearTargets[i];
        this.zoneData=new int[that.zoneData.length];
        for (int i=0; i<that.zoneData.length; i++) this.zoneData[i]=that.zoneData[i];
        this.dims=new short[16];
        for (int i=0; i<16; i++) this.dims[i]=that.dims[i];
        this.steerRaw=that.steerRaw;
        this.progress=that.progress;
    }

    /**
     * Steps a pickup box. Once collected it rides along above the player for 4915 and then turns
     * off. While idle it bobs and turns off when it falls more than a segment behind the player.
     */
    final void advance(int dt) {
        if (!active) return;
        if (pickupTimer>=0 || inAction) {
            Racer player=GameCanvas.player;
            posX=player.posX;
            segOffset=player.segOffset;
            trackSeg=player.trackSeg;
            lap=player.lap;
            altitude=player.altitude+240;
            int age;
            // the collected box rises and then falls back over the player
            if ((age=4915-pickupTimer)<2457) {
                altitude+=age*150/2457;
            }
            else {
                altitude=altitude+150-(age-2457)*150/2457;
            }
            pickupTimer-=dt;
            // Clearing inCrash together with active leaves the box ready for checkTrack to place
            // it again.
            if (pickupTimer<0) {
                active=false;
                inCrash=false;
                return;
            }
        }
        else {
            // An idle box keeps its previous position equal to its current one, so collision sees
            // no motion from it.
            prevSegOffset=segOffset;
            prevSeg=trackSeg;
            prevX=posX;
            prevLap=lap;
            turnRate=0;

            // Every full 100 of time moves the box 10 units; the direction flips at 0 and at 100,
            // so it bobs in that band.
            if (boxBobDir!=0) {
                if (altitude<=0) boxBobDir=1;
                else
                if (altitude>=100) boxBobDir=-1;
                boxBobTime+=dt;
                if (boxBobTime>=100) {
                    altitude+=10*boxBobDir;
                    boxBobTime-=100;
                }
            }

            // gapTo is in track units of 1024 per segment, so this fires once the box is more than
            // one segment behind the player.
            if (gapTo(GameCanvas.player)<-1024) active=false;
        }
    }

    /**
     * Before collection steer holds the box's sprite id, drawn at 70% of the projected scale.
     * After collection it is drawn at the fixed scale 3276 with the content text 145+weaponKind
     * next to it.
     */
    private void drawPickup(int sx, int sy, int scale) {
        if (!active) return;
        if (!inAction) {
            GameCanvas.drawSprite(steer, scale*70/100, sx, sy, 0);
            return;
        }
        GameCanvas.drawSprite(steer, 3276, sx-15, sy, 0);
        GameCanvas.fonts[0].currentPalette=0;
        GameCanvas.drawTextResource(145+weaponKind, 0, sx+3, sy-5, 36);
    }

    /**
     * Tests this object against that racer and applies the result; returns true when they touched
     * and a reaction was applied. A crashing this only knocks that aside, a pickup hands out its
     * content, and two racers trade speed and turn, get pushed apart and get paired reactions.
     */
    final boolean collideWith(Racer that) throws Exception {
        if (this.inAction && !this.inCrash) return false;
        if (that.inCrash) return false;
        if (GameCanvas.missionOver) return false;

        boolean jumpingOver=false;
        // The player coming down from a high jump (maxAltitude at least 500) onto this racer from 100
        // to 400 units above it is treated as jumping over. A side hit in that state is ignored.
        if (that.kind==0 && that.verticalSpeed<0 && that.altitude-altitude<=400 && that.altitude-altitude>=100 && that.trackSeg<=trackSeg && that.maxAltitude>=500 && altitude<=100)
            jumpingOver=true;
        else {
            // Outside the jump-over case, a height difference of more than 100 means no contact.
            if (Math.abs(altitude-that.altitude)>100) return false;
        }

        boolean sideHit=false;
        boolean rearHit=false;

        // A crashing this racer uses one level past the widest steer for that racer's width, which
        // gives it a wider box.
        int thatSteer=this.inCrash ? PlaybackTables.steerLevels.length+1 : that.steer;
        // The half width grows by 6 per steer level. With dims[8] of 40 and steer -2 it is 52.
        int thatLeftW=that.dims[8]+6*Math.abs(thatSteer);
        int thatRightW=thatLeftW;
        short thatLength=that.dims[13];
        int thisLeftW;
        int thisRightW;
        short thisLength;
        // A pickup uses a fixed box 200 wide on each side and 400 long; two racers both use that
        // racer's measures.
        if (kind==4) {
            thisLeftW=200;
            thisRightW=200;
            thisLength=400;
        }
        else {
            thisLeftW=thatLeftW;
            thisRightW=thatRightW;
            thisLength=thatLength;
        }

        int gap=this.gapTo(that);
        int prevGap=this.prevGapTo(that);
        int gapEnd=gap+thisLength;
        // gap is how far this is ahead of that. The boxes overlap along the track when gap lies
        // between -thisLength and thatLength. An overlap of at least 30 at both ends is a side
        // hit, and anything shallower counts as a rear hit. With thatLength 300, a gap of 100 is a
        // side hit and a gap of 290 is a rear hit.
        if (thatLength>=gap && gapEnd>=0) {
            if (gapEnd>=30 && gap<=thatLength-30) {
                sideHit=true;
                if (jumpingOver) return false;
            }
            else rearHit=true;
            // During a side hit a racer that is sliding reaches 55 further toward the side it
            // slides to.
            int thisLeft=posX-thisLeftW-(sideHit && slide<0?55:0);
            int thisRight=posX+thisRightW+(sideHit && slide>0?55:0);
            int thatLeft=that.posX-thatLeftW-(sideHit && that.slide<0?55:0);
            int thatRight=that.posX+thatRightW+(sideHit && that.slide>0?55:0);
            if (thatRight>=thisLeft && thisRight>=thatLeft) {
                if (this.inCrash) {
                    that.setAction(14);
                    return true;
                }
                // Collecting a pickup applies its content from weaponKind, then starts the
                // 4915-long rise and fall that advance() plays. lastSlope and steerRaw are reused
                // here to hold the pickup's offset from the collector.
                if (kind==4) {
                    inAction=true;
                    switch (weaponKind) {
                        case 0: GameCanvas.points+=1000;
                            break;
                        case 1: GameCanvas.points+=2500;
                            break;
                        case 2: boostFuel=0;
                            break;
                        case 3: GameCanvas.player.heldWeapon=1;
                            GameCanvas.player.hits=2;
                            break;
                        case 4: GameCanvas.player.heldWeapon=2;
                            GameCanvas.player.hits=2;
                            break;
                        case 5: GameCanvas.player.heldWeapon=3;
                            GameCanvas.player.hits=2;
                            break;
                        case 6: GameCanvas.player.spinTimer=40960;
                            break;
                        default:
                            break;
                    }
                    pickupTimer=4915;
                    this.lastSlope=that.posX-posX;
                    this.steerRaw=-gapTo(that);
                    return true;
                }
                // A negative target speed on this racer crashes the other racer outright.
                if (this.targetSpeed<0) {
                    that.setAction(0);
                    return true;
                }
                // Relative motion this step: sideways from the posX change, and along the track
                // from stepDistance.
                int moveX=posX-prevX;
                int moveZ=stepDistance;
                int thatMoveX=that.posX-that.prevX;
                int thatMoveZ=that.stepDistance;
                int dx=moveX-thatMoveX;
                int dz=moveZ-thatMoveZ;
                int lenSq;
                // With no relative motion at all, the push is treated as purely along the track,
                // which also avoids dividing by zero.
                if ((lenSq=dx*dx+dz*dz)==0) {
                    dz=1;
                    lenSq=1;
                }
                // Shares of the squared relative motion, scaled to 4096. For dx 3 and dz 4, lenSq
                // is 25, shareX is 36864/25 = 1474 and shareZ is 65536/25 = 2621.
                int shareX=(dx*dx<<12)/lenSq;
                int shareZ=(dz*dz<<12)/lenSq;
                // The sideways kick grows with the difference in turn rates and is at least 500.
                // The forward kick grows with the difference in speeds and, when there is forward
                // motion, is at least 11377; it never falls below -79644. A side hit halves the
                // forward kick and a rear hit halves the sideways kick.
                int sideKick=(Math.abs(turnRate-(that.turnRate+driftPush))*shareX>>12)*4096>>12;
                if (sideKick<500) sideKick=500;
                if (dx<0) sideKick=-sideKick;
                int forwardKick=(Math.abs(speed-that.speed)*shareZ>>12)*4096>>12;
                if (dz!=0 && forwardKick<11377) forwardKick=11377;
                if (dz<0) forwardKick=-forwardKick;
                if (forwardKick<-79644) forwardKick=-79644;
                if (!sideHit) sideKick>>=1;
                if (sideHit) forwardKick>>=1;
                // Each racer's turn rate only takes the kick if the result stays within 500 of the
                // kick, so a hit cannot set off a runaway turn.
                if (Math.abs(turnRate-sideKick)<=Math.abs(500)) {
                    turnRate-=sideKick;
                }
                if (Math.abs(that.turnRate-(sideKick>>1))<=Math.abs(500)) {
                    that.turnRate+=sideKick>>1;
                }
                speed-=forwardKick;
                that.speed+=forwardKick;
                // When this racer was pushed forward but the other is still faster, this one is
                // set just ahead of the other's speed so the two pull apart.
                if (forwardKick<0 && that.speed>speed) speed=that.speed+22755;
                if (sideHit) {
                    // A side hit separates the boxes by their widths plus 15, on the side each
                    // racer came from, and turns each one to face away.
                    if (prevX<that.prevX) {
                        posX=Math.min(posX, that.posX-thatLeftW-thisRightW-15);
                        facing=1;
                        that.facing=-1;
                    }
                    else {
                        posX=Math.max(posX, that.posX+thatRightW+thisLeftW+15);
                        facing=-1;
                        that.facing=1;
                    }
                }
                else {
                    // A rear hit shifts this racer along the track so the two no longer overlap:
                    // forward to that's front if it was ahead before, or back by the gap if it has
                    // just moved from behind to ahead.
                    if (prevGap>0 && gap<thatLength) moveAlong(thatLength-gap);
                    else
                    if (prevGap<0 && gap>0) moveAlong(-gap);
                }

                boolean pushed=false;
                bumped=false;
                boolean hitFromSide=false;
                if (that.kind==0) {
                    // With halfSizeCheat on, any contact with the player drains this racer's
                    // energy completely.
                    if (GameCanvas.halfSizeCheat) {
                        reduceEnergy(this.energy);
                    }
                    // The player slid into this racer from the side it was coming from: this racer
                    // is pushed and gets a 12288 boost timer if it is low, and a weapon-holding
                    // player spends one hit and marks the contact as bumped.
                    if (this.hitSide==0 && (that.slide>0 && sideHit && prevX>that.prevX || that.slide<0 && sideHit && prevX<that.prevX)) {
                        pushed=true;
                        if (that.heldWeapon>0) {
                            bumped=true;
                            that.hits--;
                        }
                        if (this.boostTimer<=0 && altitude<=150) {
                            this.boostTimer=12288;
                        }
                        reduceEnergy(this.energy);
                    }
                    // This racer sliding into a player on the ground knocks the player aside, or
                    // reduces the player's energy if this racer is already boosted.
                    if (that.altitude<=50 && that.hitSide==0 && (this.slide<0 && sideHit && prevX>that.prevX || this.slide>0 && sideHit && prevX<that.prevX)) {
                        if (this.boostTimer>0) that.reduceEnergy(this.energy);
                        else {
                            that.boostTimer=12288;
                            GameCanvas.steerOffset/=2;
                        }
                    }
                }
                else
                if (that.slide>0 && sideHit && prevX>that.prevX || that.slide<0 && sideHit && prevX<that.prevX) {
                    reduceEnergy(this.energy);
                    hitFromSide=true;
                }
                // Keeps updateAi from choosing a new line or follow behaviour for 4096 after any
                // contact.
                calmTimer=4096;
                // While energy remains, both racers get paired side or rear reactions. Once energy
                // runs out the hit crashes this racer and may advance the bonus and track state by
                // game mode.
                if (this.energy>0 && !jumpingOver) {
                    if (sideHit && prevX<that.prevX) {
                        targetX=posX-100;
                        if (pushed) {
                            hitSide=-1;
                            this.setAction(7);
                        }
                        else
                            this.setAction(2);
                        if (slide>0) {
                            that.hitSide=-1;
                            that.turnRate+=200;
                            that.setAction(6);
                        }
                        else that.setAction(1);
                    }
                    else
                    if (sideHit) {
                        targetX=posX+100;
                        if (pushed) {
                            hitSide=1;
                            this.setAction(6);
                        }
                        else
                        if (sideHit) this.setAction(1);
                        if (slide<0) {
                            that.hitSide=1;
                            that.turnRate-=200;
                            that.setAction(7);
                        }
                        else that.setAction(2);
                    }
                    else
                    if (rearHit) {
                        // After a rear hit this racer aims 150 to its own side of the other racer,
                        // to get around it.
                        this.targetX=overtakeTarget(that.posX);
                        this.setAction(8);
                        that.setAction(3);
                    }
                    else {
                        this.setAction(3);
                        that.setAction(8);
                    }
                }
                else if (hitFromSide) {
                    this.setAction(0);
                }
                else {
                    // Mode 2 counts a knockdown and uses action 10, which updateCrash turns into
                    // removing the rival. Mode 1 also shows race message 1 unless the player is
                    // within 50 segments of the end or screen 50 is up. Modes other than 1 then
                    // show the next bonus popup.
                    if (GameCanvas.mode==2) {
                        GameCanvas.knockdownCount++;
                        setAction(10);
                    }
                    else
                    if (GameCanvas.mode==1 && GameCanvas.player.trackSeg<GameCanvas.trackSegmentCount-50 && GameCanvas.screenId!=50) {
                        GameCanvas.knockdownCount++;
                        GameCanvas.showRaceMessage(1, 95);
                        setAction(0);
                    }
                    else {
                        GameCanvas.knockdownCount++;
                        setAction(0);
                    }
                    if (GameCanvas.mode!=1) GameCanvas.showNextBonusPopup();
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Walks each segment entered since the last step, from just after prevSeg up to trackSeg, and
     * checks floor hazards, shapes along the path, roadside objects and pickup spawns. It then
     * keeps the racer inside the track edges. It only runs for viewDistance 0 to 7; a step that
     * stayed in one segment checks no segment in the loop.
     */
    final void checkTrack() {
        if (GameCanvas.missionOver) return;
        if (inCrash) return;
        if (viewDistance>=0 && viewDistance<=7) {
            int leftW=dims[8]+6*Math.abs(steer);
            int rightW=dims[8]+6*Math.abs(steer);
            int leftX=posX-leftW;
            int rightX=posX+rightW;
            facing=posX<0 ? -1 : 1;
            int segIdx=prevSeg;
            while (segIdx!=trackSeg) {
                segIdx=(segIdx+1)%GameCanvas.trackSegmentCount;
                // The top four bits of the path entry pick the kind: 0x3000 is a shape list, only
                // for the player; 0x1000 is a roadside object; 0x4000 is a pickup spawn, only for
                // the player. The low 11 bits are the index, and bit 0x800 mirrors a shape.
                short entry=GameCanvas.pathOffsetY[segIdx];
                int entryType=entry&0xf000;
                // Floor hazards only count for a racer at altitude 10 or lower. Surface bits 0x1c0
                // of 320 crash it, 448 and 128 start action 12, and 384 starts action 11.
                if (altitude<=10) {
                    if ((GameCanvas.segmentFlags[segIdx]&0x1c0)==320) {
                        setAction(0);
                        return;
                    }
                    if ((GameCanvas.segmentFlags[segIdx]&0x1c0)==448) {
                        setAction(12);
                        return;
                    }
                    if ((GameCanvas.segmentFlags[segIdx]&0x1c0)==128) {
                        setAction(12);
                        return;
                    }
                    if ((GameCanvas.segmentFlags[segIdx]&0x1c0)==384) {
                        setAction(11);
                        return;
                    }
                    // Surface 272 (bits 0x1f0) starts action 12 when the box pokes past an edge
                    // whose side height in slot 1 is negative.
                    if ((GameCanvas.segmentFlags[segIdx]&0x1f0)==272 && (leftX<leftEdge() && GameCanvas.leftSideHeights[1]<0 || rightX>rightEdge() && GameCanvas.rightSideHeights[1]<0)) {
                        this.setAction(12);
                        return;
                    }
                }
                // A segment of type 208 only matters while the racer is past an edge; then it
                // crashes with a backward speed of -34133.
                if ((GameCanvas.segmentFlags[segIdx]&0x1f0)==208) {
                    if (edgeFlags!=0) {
                        setAction(0);
                        speed=-34133;
                        return;
                    }
                    continue;
                }
                if (kind==0 && entryType==12288) {
                    if (checkShapeHit(entry&0x7ff, segIdx, (entry&0x800)!=0, true, leftW, rightW, leftX, rightX)) return;
                    int segFlags;
                    // Surface 64 adds a group of repeating shapes from segmentLinks, whose first
                    // entry is the count.
                    if ((segFlags=GameCanvas.segmentFlags[segIdx])!=0 && (segFlags&0x1c0)==64) {
                        int group=segFlags&0xf;
                        int count=GameCanvas.segmentLinks[group][0];
                        for (int i=1; i<=count; i++) {
                            // packed entry: shape id, repeat period, phase and which sides get the shape
                            int shapeId=GameCanvas.segmentLinks[group][i]>>9&0x7f;
                            int period=GameCanvas.segmentLinks[group][i]>>5&0xf;
                            int phase=GameCanvas.segmentLinks[group][i]>>2&7;
                            int sides=GameCanvas.segmentLinks[group][i]&3;
                            // A shape shows on segments where (segIdx+phase) is a multiple of
                            // period. With period 4 and phase 1 that is segments 3, 7, 11 and so
                            // on. sides 1 is the unmirrored copy, 2 the mirrored one and 3 both.
                            if (shapeId>=0 && (segIdx+phase)%period==0) {
                                if ((sides==1 || sides==3) && checkShapeHit(shapeId, segIdx, false, false, leftW, rightW, leftX, rightX)) return;
                                if ((sides==2 || sides==3) && checkShapeHit(shapeId, segIdx, true, false, leftW, rightW, leftX, rightX)) return;
                            }
                        }
                    }
                    continue;
                }
                if (entryType==4096) {
                    int markerIdx=entry&0x7ff;
                    short objX=GameCanvas.pathIndex[markerIdx];
                    int objType=GameCanvas.markerTypes[markerIdx]&0xff;
                    int objWidth;
                    // An object type with zero width ends the whole check for this step, not only
                    // this object.
                    if ((objWidth=GameCanvas.objectXs[objType])==0) return;
                    int objLeft=objX-(objWidth>>1);
                    int objRight=objX+(objWidth>>1);
                    int overlapLeft=objRight-leftX;
                    int overlapRight=rightX-objLeft;
                    if (overlapLeft>0 && overlapRight>0) {
                        // An object without sprites acts by its flag. Type 0 is solid: a shallow
                        // overlap of under 100 on one side pushes the racer out that way, and a
                        // deeper one crashes it. Type 1 cuts speed and target to a quarter, type 2
                        // halves them, and type 3 sets a turn of 100 per steer level.
                        if (GameCanvas.objectSprites[objType]==null) {
                            switch (GameCanvas.objectFlags[objType]) {
                                case 0:
                                    if (overlapLeft<100) {
                                        posX=objRight+leftW;
                                        prevX=posX;
                                        setAction(1);
                                        continue;
                                    }
                                    if (overlapRight<100) {
                                        posX=objLeft-rightW;
                                        prevX=posX;
                                        setAction(2);
                                        continue;
                                    }
                                    moveAlong(-segOffset+(trackSeg-segIdx<<10));
                                    setAction(0);
                                    return;
                                case 1: speed>>=2; targetSpeed>>=2; continue;
                                case 2: speed>>=1; targetSpeed>>=1; continue;
                                case 3: turnRate=100*steer; continue;
                                default: continue;
                            }
                        }
                        // An object with sprites does not block; it starts the player's hit effect
                        // at the object's screen offset and shakes the view.
                        fxSpriteId=GameCanvas.objectSprites[objType][0];
                        fxAnim=GameCanvas.objectSprites[objType][1];
                        fxTimer=1638;
                        fxX=(objX-posX)*GameCanvas.trackWidth/640;
                        GameCanvas.startShake(1638, 0, 1, 2);
                    }
                    continue;
                }
                // A pickup spawn places the single box in obstacles[0] if it is idle. It is put 8
                // segments ahead, on the next lap if that wraps; with 200 segments, segIdx 195
                // puts it at segment 3 of the next lap. Nothing is placed near the finish of the
                // last lap.
                if (kind==0 && entryType==16384) {
                    int markerIdx=entry&0x7ff;
                    short objX=GameCanvas.pathIndex[markerIdx];
                    int objType=GameCanvas.markerTypes[markerIdx]&0xff;
                    if (lap>=GameCanvas.lapCount && segIdx+8>=GameCanvas.trackSegmentCount) continue;
                    for (int boxIdx=0; boxIdx<1; boxIdx++) {
                        Racer box;
                        if (!(box=GameCanvas.obstacles[0]).active) {
                            box.weaponKind=GameCanvas.objectFrames[objType][1];
                            // Mode 3 only hands out content 2, and a started battle with
                            // boardState[0] at 0 hands out none.
                            if (GameCanvas.mode==3 && box.weaponKind!=2) {
                                box.active=false;
                                break;
                            }
                            if (GameCanvas.battleStarted && GameCanvas.boardState[0]==0) {
                                box.active=false;
                                break;
                            }
                            box.active=true;
                            box.inAction=false;
                            box.trackSeg=segIdx+8;
                            box.lap=lap;
                            if (box.trackSeg>=GameCanvas.trackSegmentCount) {
                                box.trackSeg-=GameCanvas.trackSegmentCount;
                                box.lap++;
                            }
                            box.segOffset=0;
                            box.posX=objX;
                            box.altitude=GameCanvas.objectYs[objType];
                            // Only a box sitting on the ground bobs; one placed higher keeps its
                            // height.
                            if (box.altitude==0) {
                                box.boxBobDir=1;
                                box.boxBobTime=0;
                            }
                            else box.boxBobDir=0;
                            box.prevSeg=box.trackSeg;
                            box.prevSegOffset=box.segOffset;
                            box.prevX=box.posX;
                            box.prevLap=box.lap;
                            // The box's sprite id and its source segment are kept in steer and
                            // steerRaw.
                            box.steer=55+objType;
                            box.steerRaw=segIdx;
                            break;
                        }
                    }
                }
            }

            if (!inCrash) {
                // The low two bits of trackLengths mark which sides may be crossed: 1 is left, 2
                // is right, 3 is both.
                int trackFlags=GameCanvas.trackLengths[trackSeg]&3;
                boolean crossLeft=trackFlags==3 || trackFlags==1;
                boolean crossRight=trackFlags==3 || trackFlags==2;
                if (kind==0) {
                    // The player may go 2*layerHeight past an edge. Low down the allowance drops
                    // to -100 on a crossable side, and to layerHeight on a side whose slot-1
                    // height is negative.
                    int edgeA=GameCanvas.layerHeight<<1;
                    int edgeB=GameCanvas.layerHeight<<1;
                    if (altitude<100) {
                        if (crossLeft) {
                            if (kind==0) edgeA=-100;
                            else edgeA=-200;
                        }
                        else
                        if (GameCanvas.leftSideHeights[1]<0) edgeA=GameCanvas.layerHeight;
                        if (crossRight) {
                            if (kind==0) edgeB=-100;
                            else edgeB=-200;
                        }
                        else
                        if (GameCanvas.rightSideHeights[1]<0) edgeB=GameCanvas.layerHeight;
                    }
                    int limitLeft=leftEdge()-edgeA;
                    int limitRight=rightEdge()+edgeB;
                    // Past the left limit, a grounded player over a drop on a side that cannot be
                    // crossed falls with action 5. Otherwise the player bounces back with turnRate
                    // 300 and is placed right at the limit. The right side mirrors this.
                    if (leftX<limitLeft) {
                        if (GameCanvas.leftSideHeights[1]<0 && altitude==0 && !crossLeft) {
                            facing=-1;
                            this.setAction(5);
                            return;
                        }
                        this.setAction(1);
                        turnRate=300;
                        posX=limitLeft+leftW;
                        return;
                    }
                    if (rightX>limitRight) {
                        if (GameCanvas.rightSideHeights[1]<0 && altitude==0 && !crossRight) {
                            facing=1;
                            this.setAction(5);
                            return;
                        }
                        turnRate=-300;
                        this.setAction(2);
                        posX=limitRight-rightW;
                        return;
                    }
                }
                else
                if (inAction && (edgeFlags==1 && edgeSide==1 && crossLeft || edgeFlags==1 && edgeSide==2 && crossRight || edgeFlags==2)) {
                    reduceEnergy(energy);
                    if (GameCanvas.mode==2) {
                        GameCanvas.knockdownCount++;
                        setAction(10);
                        return;
                    }
                    setAction(0);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Starts a reaction. The player with no energy left always crashes (action 0). Actions 0, 5, 9,
     * 10, 11, 12 and 4 are scripted crashes lasting 12288, or 20480 after a bump. The others are
     * short nudges of 819. Crashes clear boost and spin.
     */
    private void setAction(int action) {
        if (kind==0 && energy<=0) action=0;
        inAction=true;
        inCrash=false;
        actionKind=action;
        if (action==1) {
            if (kind==0) {
                // Player nudges only show the side spark overlay while not sliding; rivals turn
                // away by setting steer directly.
                if (slide==0) playOverlay(22, 1, 2457, false, 1);
            }
            else {
                steer=1;
            }
            actionTimeout=819;
        }
        else
        if (action==2) {
            if (kind==0) {
                if (slide==0) playOverlay(22, 0, 2457, false, 1);
            }
            else {
                steer=-1;
            }
            actionTimeout=819;
        }
        else
        if (action==6) {
            if (kind==0) {
                turnRate+=100;
            }
            else {
                steer=1;
            }
            // The hit overlay only plays for racers within 0 to 2 of the view.
            if (viewDistance>=0 && viewDistance<=2) {
                playOverlay(23, 0, 2457, false, 2);
            }
            actionTimeout=819;
        }
        else
        if (action==7) {
            if (kind==0) {
                turnRate-=100;
            }
            else {
                steer=-1;
            }
            if (viewDistance>=0 && viewDistance<=2) {
                playOverlay(23, 1, 2457, false, 2);
            }
            actionTimeout=819;
        }
        else
        if (action==13) {
            if (kind==0 && slide==0) playOverlay(22, 2, 2457, false, 1);
            actionTimeout=819;
        }
        else
        if (action==14) {
            if (kind==0 && slide==0) playOverlay(22, 2, 2457, false, 1);
            actionTimeout=819;
        }
        else
        if (action==3) {
            if (kind==0) {
                if (slide==0) playOverlay(22, 2, 2457, false, 1);
            }
            else {
                // A rival bumped from behind while the player is boosting aims 150 aside to get
                // around.
                if (boosting) this.targetX=overtakeTarget(this.posX);
            }
            actionTimeout=819;
        }
        else
        if (action==8) {
            if (kind==0 && slide==0) playOverlay(22, 2, 2457, false, 1);
            actionTimeout=819;
        }
        else
        if (action==0 || action==10) {
            inCrash=true;
            if (bumped) actionTimeout=20480;
            else actionTimeout=12288;
            // The turn rate spreads a sideways move of -2*posX over the whole crash time. At posX
            // 300 and timeout 12288 this is -200, which moves the racer 600 left over the crash if
            // nothing else acts.
            turnRate=(-(posX*2)<<12)/actionTimeout;
            if (kind==0) {
                // A player crash drops to cruise throttle, ends boosting, sets markerY and shakes
                // the view; a rival crash refills energy, except in action 10.
                throttleMode=1;
                GameCanvas.markerY=6144;
                boosting=false;
                GameCanvas.startShake(1638, 0, 2, 4);
            }
            else if (action!=10) {
                refillEnergy();
            }
        }
        else
        if (action==9) {
            inCrash=true;
            actionTimeout=12288;
            turnRate=0;
            speed=0;
            targetSpeed=0;
            if (kind==0) {
                throttleMode=1;
                GameCanvas.markerY=6144;
                boosting=false;
                GameCanvas.startShake(1638, 0, 1, 4);
            }
            else {
                refillEnergy();
            }
        }
        else
        if (action==5) {
            inCrash=true;
            actionTimeout=12288;
            turnRate=0;
            if (kind==0) {
                throttleMode=1;
                boosting=false;
                GameCanvas.markerY=6144;
            }
            else {
                refillEnergy();
            }
        }
        else
        if (action==11) {
            inCrash=true;
            actionTimeout=12288;
            turnRate=0;
            facing=-1;
            if (kind==0) {
                throttleMode=1;
                boosting=false;
                GameCanvas.markerY=6144;
                GameCanvas.startShake(1638, 0, 1, 4);
            }
            else {
                refillEnergy();
            }
        }
        else
        if (action==12) {
            inCrash=true;
            actionTimeout=12288;
            turnRate=0;
            if (kind==0) {
                throttleMode=1;
                boosting=false;
                GameCanvas.markerY=6144;
            }
            else {
                refillEnergy();
            }
        }
        else
        if (action==4) {
            inCrash=true;
            actionTimeout=12288;
        }
        else {
            actionTimeout=819;
        }
        if (inCrash) {
            boostTimer=0;
            spinTimer=0;
        }

        if (kind==0 && inCrash) {
            // On surface 192 a crashing player turns toward the centre at a rate equal to minus
            // its offset.
            if ((GameCanvas.segmentFlags[trackSeg]&0x1c0)==192) {
                this.turnRate=-posX;
            }
            passedInCrash=0;
        }
    }

    /**
     * Tests the racer's box against each hit shape in a shape list, then pushes the racer out or
     * crashes it by the shape's flag bits. Command 10 sets flags, and must come before any shape
     * that uses them. Commands 6, 7 and 8 set x shift, y shift and variant. Commands 1, 2, 3, 4,
     * 14 and 15 are shapes. mirrored flips the shape in x. Returns true when the racer crashed
     * and scanning should stop.
     */
    private boolean checkShapeHit(int shapeId, int segIdx, boolean mirrored, boolean onPath, int leftW, int rightW, int leftX, int rightX) {
        // The racer's vertical box runs from altitude to 240 above it.
        int bottom=this.altitude;
        int top=this.altitude+240;
        // Shapes that belong to the path are shifted by the segment's path offset; linked group
        // shapes are not.
        int shiftX=onPath ? GameCanvas.pathOffsetX[segIdx] : 0;
        short shiftY=0;
        short variant=0;
        int variantCmd=-1;
        int shiftXCmd=-1;
        int shiftYCmd=-1;
        shapeContact=true;
        boolean hitLeftSide=false;
        boolean hitRightSide=false;
        boolean hitTop=false;
        boolean hitBottom=false;
        boolean hasFlags=false;
        int flags=0;
        for (int cmdIdx=0; cmdIdx<GameCanvas.spriteCounts[shapeId]; cmdIdx++) {
            short[] cmd;
            if ((cmd=GameCanvas.spriteCommands[shapeId][cmdIdx])[0]==10) {
                hasFlags=true;
                // A flags value of exactly 32 crashes the racer backward when its centre is
                // outside the track edges.
                if ((flags=cmd[1])==32) {
                    if (posX<leftEdge()) {
                        facing=-1;
                        setAction(0);
                        speed=-34133;
                        return true;
                    }
                    if (posX>rightEdge()) {
                        facing=1;
                        setAction(0);
                        speed=-34133;
                        return true;
                    }
                }
                if (mirrored) {
                    // mirrored shape: swap the left and right push flags
                    flags=flags&~6 | ((flags&2)<<1 | (flags&4)>>1);
                }
            }
            else if (cmd[0]==6) {
                shiftX+=cmd[2];
                shiftXCmd=cmdIdx;
            }
            else if (cmd[0]==7) {
                shiftY=cmd[2];
                shiftYCmd=cmdIdx;
            }
            else if (cmd[0]==8) {
                variant=cmd[2];
                variantCmd=cmdIdx;
            }
            else if (cmd[0]!=9) {
                int minX;
                int maxX;
                int minY;
                int maxY;
                if (cmd[0]==1) {
                    // Each shape kind below is skipped until a flags command has come before it.
                    if (!hasFlags) continue;
                    int xRight;
                    int xLeft;
                    if (mirrored) {
                        xRight=-cmd[1]-shiftX;
                        xLeft=xRight-cmd[3];
                    }
                    else {
                        xLeft=cmd[1]+shiftX;
                        xRight=xLeft+cmd[3];
                    }
                    int yBottom=cmd[2]+shiftY;
                    int yTop=yBottom+cmd[4];
                    minX=Math.min(xLeft, xRight);
                    maxX=Math.max(xLeft, xRight);
                    minY=Math.min(yTop, yBottom);
                    maxY=Math.max(yTop, yBottom);
                }
                else if (cmd[0]==2) {
                    if (!hasFlags) continue;
                    // These fields are 14-bit signed values: 16380 becomes -4 once 16384 is
                    // subtracted.
                    int yTop0=cmd[2]&0x3fff;
                    if (yTop0>8191) yTop0-=16384;
                    int yTop1=yTop0+shiftY;
                    int yMid0=cmd[4]&0x3fff;
                    if (yMid0>8191) yMid0-=16384;
                    int yMid1=yMid0+shiftY;
                    int yBot0=cmd[6]&0x3fff;
                    if (yBot0>8191) yBot0-=16384;
                    int yBot1=yBot0+shiftY;
                    int x1=cmd[1]+shiftX;
                    int x2=cmd[3]+shiftX;
                    int x3=cmd[5]+shiftX;
                    if (mirrored) {
                        x1=-x1;
                        x2=-x2;
                        x3=-x3;
                    }
                    minX=Math.min(Math.min(x1, x2), x3);
                    maxX=Math.max(Math.max(x1, x2), x3);
                    minY=Math.min(Math.min(yTop1, yMid1), yBot1);
                    maxY=Math.max(Math.max(yTop1, yMid1), yBot1);
                }
                else if (cmd[0]==4) {
                    // A variant picks one 6-value block of points after the command id; a negative
                    // variant skips the shape.
                    if (!hasFlags || variant<0) continue;
                    int yTop0=cmd[2+6*variant]&0x3fff;
                    if (yTop0>8191) yTop0-=16384;
                    int yTop1=yTop0+shiftY;
                    int yMid0=cmd[4+6*variant]&0x3fff;
                    if (yMid0>8191) yMid0-=16384;
                    int yMid1=yMid0+shiftY;
                    int yBot0=cmd[6+6*variant]&0x3fff;
                    if (yBot0>8191) yBot0-=16384;
                    int yBot1=yBot0+shiftY;
                    int x1=cmd[1+6*variant]+shiftX;
                    int x2=cmd[3+6*variant]+shiftX;
                    int x3=cmd[5+6*variant]+shiftX;
                    if (mirrored) {
                        x1=-x1;
                        x2=-x2;
                        x3=-x3;
                    }
                    minX=Math.min(Math.min(x1, x2), x3);
                    maxX=Math.max(Math.max(x1, x2), x3);
                    minY=Math.min(Math.min(yTop1, yMid1), yBot1);
                    maxY=Math.max(Math.max(yTop1, yMid1), yBot1);
                }
                else if (cmd[0]==3) {
                    if (!hasFlags) continue;
                    // Kind 3 keeps 13 unsigned bits for its heights.
                    int y1=(cmd[2]&0x1fff)+shiftY;
                    int y2=(cmd[4]&0x1fff)+shiftY;
                    int x1;
                    int x2;
                    if (mirrored) {
                        x1=-cmd[1]-shiftX;
                        x2=-cmd[3]-shiftX;
                    }
                    else {
                        x1=cmd[1]+shiftX;
                        x2=cmd[3]+shiftX;
                    }
                    minX=Math.min(x1, x2);
                    maxX=Math.max(x1, x2);
                    minY=Math.min(y1, y2);
                    maxY=Math.max(y1, y2);
                }
                else {
                    if (cmd[0]!=14 && cmd[0]!=15 || !hasFlags) continue;
                    int y0=cmd[2]&0x3fff;
                    if (y0>8191) y0-=16384;
                    int y1=cmd[4]&0x3fff;
                    if (y1>8191) y1-=16384;
                    int y2=cmd[6]&0x3fff;
                    if (y2>8191) y2-=16384;
                    int y3=cmd[8]&0x3fff;
                    if (y3>8191) y3-=16384;
                    int x0=cmd[1];
                    int x1=cmd[3];
                    int x2=cmd[5];
                    int x3=cmd[7];
                    // Mirroring also swaps each pair of points, so left and right stay in order
                    // after the x values are negated.
                    if (mirrored) {
                        int tmp=x0;
                        x0=-x1;
                        x1=-tmp;
                        tmp=x2;
                        x2=-x3;
                        x3=-tmp;
                        tmp=y0;
                        y0=y1;
                        y1=tmp;
                        tmp=y2;
                        y2=y3;
                        y3=tmp;
                    }
                    x0+=shiftX;
                    x1+=shiftX;
                    x2+=shiftX;
                    x3+=shiftX;
                    y0+=shiftY;
                    y1+=shiftY;
                    y2+=shiftY;
                    y3+=shiftY;
                    minX=Math.min(Math.min(Math.min(x0, x1), x2), x3);
                    maxX=Math.max(Math.max(Math.max(x0, x1), x2), x3);
                    minY=Math.min(Math.min(Math.min(y0, y1), y2), y3);
                    maxY=Math.max(Math.max(Math.max(y0, y1), y2), y3);
                }
                int overlapLeft=maxX-leftX;
                int overlapRight=rightX-minX;
                int overlapBottom=maxY-bottom;
                int overlapTop=top-minY;
                // A hit needs a positive overlap on all four sides of the racer's box.
                if (overlapLeft>0 && overlapRight>0 && overlapBottom>0 && overlapTop>0) {
                    // A shape whose variant or shift command has 2 in its last field is a trigger:
                    // contact stores 1 in the field before it and returns with no reaction.
                    if (variantCmd>=0 && GameCanvas.spriteCommands[shapeId][variantCmd][4]==2) {
                        GameCanvas.spriteCommands[shapeId][variantCmd][3]=1;
                        return false;
                    }
                    if (shiftXCmd>=0 && GameCanvas.spriteCommands[shapeId][shiftXCmd][6]==2) {
                        GameCanvas.spriteCommands[shapeId][shiftXCmd][5]=1;
                        return false;
                    }
                    if (shiftYCmd>=0 && GameCanvas.spriteCommands[shapeId][shiftYCmd][6]==2) {
                        GameCanvas.spriteCommands[shapeId][shiftYCmd][5]=1;
                        return false;
                    }
                    // A shallow overlap of under 100 from the left, on a shape with flag 2 while
                    // the racer is entirely left of centre, puts the racer's left edge at the
                    // shape's right side. The next branch mirrors this on the right with flag 4.
                    if (overlapLeft<100 && (flags&2)!=0 && rightX<0) {
                        posX=maxX+leftW;
                        prevX=posX;
                        // Being pushed from both sides in one scan crashes the racer, backward if
                        // flag 0x40 is set.
                        if (hitRightSide) {
                            if ((flags&0x40)!=0)
                                speed=-34133;
                            setAction(0);
                            return true;
                        }
                        if (leftX<leftEdge()-GameCanvas.layerHeight && kind==0) {
                            this.turnRate=1000;
                        }
                        this.setAction(1);
                        // Without flag 1 the push ends the scan here. With it the scan goes on, so
                        // a push from the other side can still turn into a crash.
                        if ((flags&1)==0) return false;
                        hitLeftSide=true;
                    }
                    else
                    if (overlapRight<100 && (flags&4)!=0 && leftX>0) {
                        posX=minX-rightW;
                        prevX=posX;
                        if (hitLeftSide) {
                            if ((flags&0x40)!=0)
                                speed=-34133;
                            setAction(0);
                            return true;
                        }
                        if (rightX>rightEdge()+GameCanvas.layerHeight && kind==0) {
                            this.turnRate=-1000;
                        }
                        this.setAction(2);
                        if ((flags&1)==0) return false;
                        hitRightSide=true;
                    }
                    else
                    if (overlapTop<20 && (flags&8)!=0) {
                        // Grazes from above (under 20 of overlap at the top, flag 8) and from
                        // below (flag 0x10) work the same way and start actions 13 and 14.
                        if (hitBottom) {
                            if ((flags&0x40)!=0)
                                speed=-34133;
                            setAction(0);
                            return true;
                        }
                        this.setAction(13);
                        if ((flags&1)==0) return false;
                        hitTop=true;
                    }
                    else
                    if (overlapBottom<20 && (flags&0x10)!=0) {
                        if (hitTop) {
                            if ((flags&0x40)!=0)
                                speed=-34133;
                            setAction(0);
                            return true;
                        }
                        this.setAction(14);
                        if ((flags&1)==0) return false;
                        hitBottom=true;
                    }
                    else {
                        // A deep overlap crashes the racer on flag 1 or 0x40. Otherwise it is
                        // pushed out on the side its flags allow, or gets the top or bottom nudge.
                        if ((flags&1)!=0) {
                            moveAlong(-segOffset+(trackSeg-segIdx<<10));
                            setAction(0);
                            return true;
                        }
                        if ((flags&0x40)!=0) {
                            speed=-34133;
                            setAction(0);
                            return true;
                        }
                        if ((flags&2)!=0 && rightX<0) {
                            posX=maxX+leftW;
                            prevX=posX;
                            if (leftX<leftEdge()-GameCanvas.layerHeight && kind==0) {
                                this.turnRate=1000;
                            }
                            facing=-1;
                            this.setAction(1);
                            return false;
                        }
                        if ((flags&4)!=0 && leftX>0) {
                            posX=minX-rightW;
                            prevX=posX;
                            if (rightX>rightEdge()+GameCanvas.layerHeight && kind==0) {
                                this.turnRate=-1000;
                            }
                            facing=1;
                            this.setAction(2);
                            return false;
                        }
                        if ((flags&0x10)!=0) {
                            this.setAction(14);
                            return false;
                        }
                        if ((flags&8)!=0) {
                            this.setAction(13);
                            return false;
                        }
                    }
                }
            }
        }
        // Only reached when no early return happened, so shapeContact stays true after any
        // reaction.
        shapeContact=false;
        return false;
    }

    private void drawMarker(int sx, int sy, int scale) {
        // The sprite is shifted sideways by twice posX at the projected scale, and the shadow
        // module is drawn at the unshifted point.
        GameCanvas.drawSprite(0, 4096, sx+-((posX<<1)*scale>>12), sy, 0);
        shadowSprite.drawModule(GameCanvas.graphics, 0, sx, sy, 0);
    }

    /**
     * Projects the racer through the view table at slot and stores screen position, ground line
     * and scale; returns false when the point is at or behind the camera, and then the screen
     * fields are left as they were. Each slot value is interpolated by segOffset.
     */
    final boolean project(int slot) {
        int depth;
        if ((depth=(GameCanvas.drawDeltaA[slot]*segOffset>>12)+GameCanvas.drawY[slot])<=0) return false;
        int worldX=(GameCanvas.drawCurve[slot]*segOffset>>12)+posX+GameCanvas.drawX[slot];
        int worldY=(GameCanvas.drawDeltaB[slot]*segOffset>>12)+GameCanvas.drawZ[slot]+heightOffset;
        // 88 is half the 176-pixel width that drawShadow treats as on screen.
        int sx=88+worldX*GameCanvas.trackWidth/depth;
        int groundSy=GameCanvas.horizon-worldY*GameCanvas.trackWidth/depth;
        int sy;
        if (altitude==0) {
            sy=groundSy;
        }
        else {
            int liftedY=worldY+altitude;
            sy=GameCanvas.horizon-liftedY*GameCanvas.trackWidth/depth;
        }
        // The scale is 4096 at a depth of 640 and halves when the depth doubles.
        int scale=2621440/depth;
        screenX=sx;
        screenY=sy;
        // On screen 44, at a speed of 91022 or more, the drawn position jitters by a pixel or two.
        if (GameCanvas.screenId==44 && speed>=91022) {
            screenX+=SoundManager.randomRange(-1, 1);
            screenY+=SoundManager.randomRange(-1, 2);
        }
        groundY=groundSy;
        screenScale=scale;
        // Only rivals are resized by the size cheats: half size wins over double size.
        if (kind==1) {
            if (GameCanvas.halfSizeCheat) {
                screenScale/=2;
            }
            else if (GameCanvas.doubleScale) {
                screenScale*=2;
            }
        }
        return true;
    }

    final void draw() throws Exception {
        switch (kind) {
            case 0:
                drawPlayer(screenX, screenY);
                return;
            case 1:
                drawRival(screenX, screenY, screenScale);
                return;
            case 4:
                drawPickup(screenX, screenY, screenScale);
                return;
            case 7:
                drawMarker(screenX, screenY, screenScale);
                return;
            default:
                return;
        }
    }

    // Draws the frame matching time/duration; returns true once the last frame is reached.
    private static boolean drawTimed(Sprite sprite, int anim, int x, int y, int time, int duration) {
        boolean done=false;
        // With 6 frames, a duration of 2457 and a time of 1000 the frame is 6000/2457 = 2. Any
        // time at or past the duration clamps to the last frame and reports done.
        int frames=sprite.getFrameCount(anim);
        int frame;
        if ((frame=time*frames/duration)>frames-1) {
            frame=frames-1;
            done=true;
        }
        sprite.drawAnimFrame(GameCanvas.graphics, anim, frame, x, y, 0);
        return done;
    }

    /**
     * Draws the ground shadow. A crashing player draws it at the crash-follow point, and only if
     * that point's slot is in front of the camera; crashes 11 and 12 draw none. Otherwise the size
     * shrinks by 8 per unit of altitude but not below a sixteenth of the scale.
     */
    final void drawShadow() {
        if (inCrash && actionKind!=12 && actionKind!=11) {
            if (kind==0) {
                int segGap=(crashLap-lap)*GameCanvas.trackSegmentCount+(crashSeg-trackSeg);
                int slot=viewDistance+segGap+3;
                if ((GameCanvas.drawDeltaA[slot]*crashOffset>>12)+GameCanvas.drawY[slot]>0) {
                    GameCanvas.sprites[GameCanvas.vehicleSpriteId].drawModule(GameCanvas.graphics, 9, screenX, groundY, facing==-1 ? 0 : 1);
                    GameCanvas.sprites[GameCanvas.vehicleSpriteId].drawModule(GameCanvas.graphics, 10, screenX, groundY, facing==-1 ? 0 : 1);
                    return;
                }
            }
        }
        else {
            int size=Math.max(screenScale-(altitude<<3), screenScale>>4);
            // A stopped racer idling at throttle 0 gets a shadow 1.9 times larger, unless
            // settings[0] is 1.
            if (GameCanvas.settings[0]!=1 && throttleMode==0 && speed==0) {
                size=size*190/100;
            }
            if (kind==1) {
                int module=-1;
                // Rivals pick module 0 above size 2500, module 11 above 800, and draw nothing at
                // smaller sizes.
                if (size>2500) {
                    module=0;
                }
                else if (size>800) {
                    module=11;
                }
                if (module!=-1) {
                    GameCanvas.sprites[GameCanvas.vehicleSpriteId].drawModule(GameCanvas.graphics, module, screenX, groundY, steer<0 ? 0 : 1);
                    return;
                }
            }
            else {
                // Drawing the player off screen resets steer to 0 as a side effect.
                if (screenX<=0 || screenX>=176 || screenY<=0 || screenY>=208) {
                    steer=0;
                }
                GameCanvas.sprites[GameCanvas.vehicleSpriteId].drawModule(GameCanvas.graphics, Math.abs(steer), screenX, groundY, steer<0 ? 0 : 1);
            }
        }
    }

    private void playOverlay(int sprite, int frame, int duration, boolean loop, int priority) {
        // A smaller priority number wins: a running priority 2 overlay gives way to a priority 1
        // request, but not the other way round.
        if (this.overlayFrame==-1 || this.overlayPriority>priority) {
            this.overlaySprite=sprite;
            this.overlayFrame=frame;
            overlayTime=0;
            this.overlayDuration=duration;
            this.overlayLoop=loop;
            this.overlayPriority=priority;
        }
    }

    private void drawOverlay(int x, int y) {
        if (overlaySprite>=0 && overlayFrame>=0) {
            // Overlay sprite 22 is not drawn by frame here. Its frame picks which flame layout
            // bits (4 and 8) to light, with sides swapped by steer, and drawFlames draws it.
            if (overlaySprite==22) {
                int mask=0;
                if (overlayFrame==1 || overlayFrame==2) {
                    mask=0 | (steer<=0 ? 4 : 8);
                }
                if (overlayFrame==0 || overlayFrame==2) {
                    mask|=steer<=0 ? 8 : 4;
                }
                drawFlames(mask, bobOffset);
                return;
            }
            drawTimed(GameCanvas.sprites[overlaySprite], overlayFrame, x, y, overlayTime, overlayDuration);
        }
    }

    private void tickOverlay(int dt) {
        if (overlayFrame>=0) {
            overlayTime+=dt;
            // A looping overlay wraps its time; a one-shot overlay stops once its time passes the
            // duration.
            if (overlayTime>overlayDuration) {
                if (overlayLoop) {
                    overlayTime-=overlayDuration;
                    return;
                }
                stopOverlay();
            }
        }
    }

    final void stopOverlay() {
        overlayFrame=-1;
        overlayTime=0;
        overlayPriority=100;
    }

    private void drawCrashed(int x, int y) {
        if (kind==0) {
            drawBody(x, y, GameCanvas.paletteId, 0);
            // A crashing player uses tumble animation 54 or 51 by facing, drawn over the body. The
            // pit crashes 11 and 12 draw only the body.
            int anim=facing==-1 ? 54 : 51;
            if (actionKind!=12 && actionKind!=11) {
                GameCanvas.sprites[GameCanvas.playerSpriteId].currentPalette=GameCanvas.paletteId;
                bodySprite.drawAnimFrame(GameCanvas.graphics, anim, animFrameIndex, x, y, 0);
                return;
            }
        }
        else {
            int flip=facing==1 ? 0 : 1;
            GameCanvas.drawSprite(2, screenScale, x, y, flip);
        }
    }

    private void reduceEnergy(int value) {
        // Never goes below 0; passing the current energy drains it completely.
        energy=energy-value;
        if (energy<0) energy=0;
    }

    final void refillEnergy() {
        energy=maxEnergy;
    }

    final void resetMotion() {
        speed=0;
        speedDelta=0;
        stepDistance=0;
        turnRate=0;
        verticalSpeed=0;
    }

    // Makes the previous position the current one, so a respawn move is not taken for motion.
    final void syncPrevious() {
        prevLap=lap;
        prevSeg=trackSeg;
        prevSegOffset=segOffset;
        prevX=posX;
    }

    private int steerToward(int target) {
        // Keeps the target inside the track edges by the half width, then returns how far the
        // racer must move. A rival also stores the distance divided by 64 in steerRaw, so a
        // distance of 640 gives 10.
        short halfWidth=dims[8];
        int minX=leftEdge()+halfWidth;
        int maxX=rightEdge()-halfWidth;
        if (target<minX) {
            target=minX;
        }
        else if (target>maxX) {
            target=maxX;
        }
        int delta=target-posX;
        if (kind!=0) {
            steerRaw=delta>>6;
        }
        return delta;
    }

    private int overtakeTarget(int x) {
        // Returns a point 150 from x on this racer's own side of it.
        return x+(posX<x ? -150 : 150);
    }

    private int avoidPlayerX() {
        // Returns a point 150 further from the player on this racer's side.
        return posX+(posX<GameCanvas.player.posX ? -150 : 150);
    }

    /**
     * Steps one rival: picks a target line and speed from its distance to the player and the game
     * mode, runs integrate, and updates passing, steering, tricks and animation. It only acts
     * while active.
     */
    final void updateAi(int dt) throws Exception {
        if (!active) return;
        // Neighbour checks run on every fourth frame, spread over rivals by raceIndex.
        boolean checkNeighbours=(GameCanvas.frameCount+raceIndex&3)==0;
        tickOverlay(dt);
        Racer player=GameCanvas.player;
        // Mode 3 turns the rival into a pace ghost. When the player starts a new lap it jumps to
        // segment 0 of that lap. It then moves at the speed that reaches the end of the lap by the
        // target lap time, staying on the centre line.
        if (GameCanvas.mode==3) {
            if (!GameCanvas.missionOver && player.lap>0) {
                if (player.prevLap!=player.lap) {
                    this.following=true;
                    trackSeg=0;
                    segOffset=0;
                    prevSeg=0;
                    lap=player.lap;
                    prevLap=lap;
                    return;
                }
                if (prevLap!=lap) {
                    this.following=false;
                    return;
                }
                prevSeg=trackSeg;
                prevLap=lap;
                posX=0;
                // The speed is 83886080 divided by the time left per remaining segment. With 40960
                // left over 200 segments that is 83886080/204 = 411206. On lap 1 the target is
                // rivalResults[0] when it is later than bestLapTime.
                this.baseSpeed=(int) (83886080L/(((lap<=1 && GameCanvas.rivalResults[0]>GameCanvas.bestLapTime ? GameCanvas.rivalResults[0] : GameCanvas.bestLapTime)-GameCanvas.lapTime)/(GameCanvas.trackSegmentCount-trackSeg)));
                stepDistance=(this.baseSpeed*dt>>12)/80;
                if (stepDistance>0) {
                    moveAlong(stepDistance);
                }
                if (GameCanvas.trackCurves[trackSeg]<=-5) {
                    steer=1;
                    return;
                }
                if (GameCanvas.trackCurves[trackSeg]>=5) {
                    steer=-1;
                    return;
                }
                steer=0;
                return;
            }
            this.following=false;
            return;
        }
        // Normal racing, which also goes on after the finish while screen 50 is up.
        if (!lapsDone && !GameCanvas.missionOver || GameCanvas.screenId==50) {
            int playerX=player.posX;
            if (slideTimer>0) {
                slideTimer-=dt;
            }
            if (calmTimer>0) {
                calmTimer-=dt;
                if (calmTimer<0) {
                    calmTimer=0;
                }
            }
            aheadTime+=dt;
            behindTime+=dt;
            // Screen 50 makes the rival an escort that drives beside the player. It runs at 80% of
            // the player's speed while ahead and 120% while behind, jumping to 4 segments back if
            // it is further behind than that, and copies the player exactly once it has caught up.
            if (GameCanvas.screenId==50) {
                int segGap=segmentDistance(lap, trackSeg, player.prevLap, player.prevSeg);
                gapState=8;
                if (inCrash) {
                    targetSpeed=0;
                    integrate(dt, 0, false);
                    return;
                }
                this.following=true;
                int sideGap=(player.dims[8]+6*Math.abs(player.steer))*2;
                if (!caughtUp) {
                    if (segGap>0) {
                        targetSpeed=player.targetSpeed*80/100;
                        speed=player.speed*80/100;
                    }
                    else if (segGap<0) {
                        if (segGap<-4) {
                            trackSeg=player.trackSeg-4;
                            trackSeg=trackSeg>=0 ? trackSeg : trackSeg+GameCanvas.trackSegmentCount;
                        }
                        targetSpeed=player.targetSpeed*120/100;
                        speed=player.speed*120/100;
                    }
                    else {
                        caughtUp=true;
                        targetSpeed=player.targetSpeed;
                        speed=player.speed;
                    }
                }
                if (!inAction) {
                    targetX=posX<playerX ? playerX-sideGap : playerX+sideGap;
                }
                if (caughtUp) {
                    targetSpeed=player.targetSpeed;
                    speed=player.speed;
                }
                integrate(dt, steerToward(targetX), false);
                if (caughtUp) {
                    // After catching up, the rival closes the last distance by 64 per step in
                    // either direction and snaps to the player's exact position instead of passing
                    // it.
                    if (trackSeg<player.trackSeg || segOffset<player.segOffset && trackSeg==player.trackSeg) {
                        moveAlong(64);
                        if (trackSeg>player.trackSeg || trackSeg==player.trackSeg && segOffset>=player.segOffset) {
                            trackSeg=player.trackSeg;
                            segOffset=player.segOffset;
                        }
                    }
                    if (trackSeg>player.trackSeg || segOffset>player.segOffset && trackSeg==player.trackSeg) {
                        moveAlong(-64);
                        if (trackSeg<player.trackSeg || trackSeg==player.trackSeg && segOffset<=player.segOffset) {
                            trackSeg=player.trackSeg;
                            segOffset=player.segOffset;
                        }
                    }
                    if (trackSeg==player.trackSeg && segOffset==player.segOffset) {
                        gapState=7;
                    }
                }
                altitude=0;
                verticalSpeed=0;
                refillEnergy();
                return;
            }
            if (inCrash) {
                targetSpeed=0;
                integrate(dt, 0, false);
                updatePassing();
                chooseAnimation();
                return;
            }
            int nearGap=1024;
            int closeGap=256;
            if (GameCanvas.mode==2) {
                nearGap=1536;
                closeGap=1024;
            }
            int gap;
            // gap is how far this rival is ahead of the player's previous position, in 1024 per
            // segment. With the default bands a gap of 3000 gives state 0 and -300 gives state 5;
            // mode 2 widens the near and close bands.
            if ((gap=trackDistance(lap, trackSeg, segOffset, player.prevLap, player.prevSeg, player.prevSegOffset))>8692) {
                gapState=2;
            }
            else if (gap>8192) {
                gapState=8;
            }
            else if (gap>2048) {
                gapState=0;
            }
            else if (gap>nearGap) {
                gapState=1;
            }
            else if (gap>closeGap) {
                gapState=4;
            }
            else if (gap>-closeGap) {
                gapState=7;
            }
            else if (gap>-nearGap) {
                gapState=5;
            }
            else if (gap>-2548) {
                gapState=3;
            }
            else if (gap<=-2548) {
                gapState=9;
            }
            // New random lines are drawn within 200 of the centre on surface 192, or within two
            // thirds of layerWidth elsewhere. The current line is kept while it differs from posX
            // and the racer is inside that range.
            int roamRight=(GameCanvas.segmentFlags[trackSeg]&0x1c0)==192 ? 200 : GameCanvas.layerWidth*2/3;
            int roamLeft=-roamRight;
            if (calmTimer==0) {
                targetX=targetX!=posX && posX<roamRight && posX>roamLeft ? targetX : SoundManager.randomRange(roamLeft, roamRight);
            }
            // The wanted speed drops by half a percent per segment ahead and rises the same way
            // behind. At 4 segments ahead (gap 4096) it is 98% of baseSpeed, and at 8 behind it is
            // 104%.
            int wantSpeed=this.baseSpeed*(100-(gap>>10)/2)/100;
            targetSpeed=wantSpeed;
            // A rival that follows the player reacts by band: it drops out when far ahead (2) or
            // far behind (9), and near the player it either chases the player's line and speed or
            // moves 150 aside, by aiMode.
            if (this.following) {
                if (!inAction && calmTimer==0) {
                    switch (gapState) {
                        case 2:
                            this.following=false;
                            GameCanvas.activeGhosts--;
                            wantSpeed=this.baseSpeed;
                            break;
                        case 3:
                        case 5:
                            if (aiMode==1) {
                                targetX=player.posX;
                                wantSpeed=player.speed;
                                break;
                            }
                            targetX=avoidPlayerX();
                            break;
                        case 4:
                            if (aiMode!=1 && aiMode!=3) {
                                if (aiMode==2) {
                                    targetX=avoidPlayerX();
                                }
                                break;
                            }
                            targetX=player.posX;
                            wantSpeed=player.speed;
                            break;
                        case 7:
                            if (aiMode!=1 && aiMode!=3) {
                                wantSpeed=player.speed;
                                break;
                            }
                            // When level with the player, an aggressive rival slides into the
                            // player with a chance of difficulty in 60 per step, if it is within
                            // 55 past the player's doubled width. Mode 1 takes the left-slide
                            // cooldown from PlaybackTables.dodgeDelays.
                            if (slideTimer<=0 && SoundManager.randomRange(0, 60)<GameCanvas.difficulty) {
                                if (Math.abs(steer)<=2 && slide==0) {
                                    int sideGap=(player.dims[8]+6*Math.abs(player.steer))*2;
                                    if (posX>player.posX && posX-player.posX-sideGap<55) {
                                        slide=-8;
                                        if (GameCanvas.mode==1) {
                                            slideTimer=(PlaybackTables.dodgeDelays[GameCanvas.difficulty]<<12)/1000;
                                        }
                                        else {
                                            slideTimer=4915;
                                        }
                                    }
                                    else if (posX<player.posX && player.posX-posX-sideGap<55) {
                                        slide=8;
                                        if (GameCanvas.mode==1) {
                                            slideTimer=2048;
                                        }
                                        else {
                                            slideTimer=4915;
                                        }
                                    }
                                }
                                targetX=player.posX;
                                wantSpeed=player.speed;
                                if (player.throttleMode!=0 && !boosting) {
                                    // The ease factor clamps to 4096, so this sets speed straight
                                    // to the player's speed.
                                    speed+=Math.min(Math.max(11377, 0), 4096)*(wantSpeed-speed)>>12;
                                }
                                break;
                            }
                            targetX=avoidPlayerX();
                            break;
                        case 9:
                            this.following=false;
                            GameCanvas.activeGhosts--;
                            targetX=avoidPlayerX();
                            break;
                        default:
                            break;
                    }
                    // Rubber band: a rival ahead of a player not in first place slows to 90% after
                    // 16384 in front and to 60% after 40960. One behind a player not near last
                    // speeds up to 120% or 160%.
                    if (gap>0 && GameCanvas.finishPosition>1) {
                        if (aheadTime>40960) {
                            wantSpeed=wantSpeed*60/100;
                        }
                        else if (aheadTime>16384) {
                            wantSpeed=wantSpeed*90/100;
                        }
                    }
                    else if (gap<0 && GameCanvas.finishPosition<GameCanvas.totalGhosts-1) {
                        if (behindTime>40960) {
                            wantSpeed=wantSpeed*160/100;
                        }
                        else if (behindTime>16384) {
                            wantSpeed=wantSpeed*120/100;
                        }
                    }
                }
            }
            else {
                // A rival that is not following jumps 2048 along the track to get back near the
                // player, or rejoins the followers while there are fewer than minGhosts.
                switch (gapState) {
                    case 0:
                        wantSpeed=player.speed*150/100;
                        moveAlong(2048);
                        break;
                    case 2:
                        wantSpeed=wantSpeed*50/100;
                        break;
                    case 3:
                        if (GameCanvas.activeGhosts<GameCanvas.minGhosts) {
                            this.following=true;
                            GameCanvas.activeGhosts++;
                            wantSpeed=player.speed*110/100;
                            aheadTime=0;
                            behindTime=0;
                        }
                        break;
                    case 5:
                        wantSpeed=player.speed*50/100;
                        moveAlong(-2048);
                        break;
                    case 8:
                        if (GameCanvas.activeGhosts<GameCanvas.minGhosts) {
                            this.following=true;
                            GameCanvas.activeGhosts++;
                            wantSpeed=player.speed*90/100;
                            aheadTime=0;
                            behindTime=0;
                        }
                        break;
                    case 9:
                        wantSpeed=wantSpeed*150/100;
                        break;
                    default:
                        break;
                }
            }
            if (GameCanvas.mode==1) {
                if (boosting && gap<-1024) {
                    wantSpeed=player.targetSpeed;
                }
                // For the first 4096 of a mode 1 race, rivals aim for 130% of the player's target
                // to get going.
                if (GameCanvas.raceTime<4096L) {
                    wantSpeed=player.targetSpeed*130/100;
                }
            }
            // Neighbour pass: a rival just behind another, within range, speeds up by half, and
            // one just ahead slows to half. One level with another, and clear of the player, may
            // slide into it. The first two rules do not apply to the leader after 40960 in front.
            if (gapState!=7 && checkNeighbours) {
                for (int i=0; i<GameCanvas.totalGhosts; i++) {
                    Racer other;
                    if ((other=GameCanvas.opponents[i]).active && !other.inCrash) {
                        int range=1000;
                        if (GameCanvas.activeGhosts>=4) {
                            range=2000;
                        }
                        int prevGap=prevGapTo(other);
                        if (rank!=0 || aheadTime<=40960) {
                            if (prevGap>0 && prevGap<range) {
                                wantSpeed=wantSpeed*150/100;
                            }
                            else if (prevGap<0 && prevGap>-range) {
                                wantSpeed=wantSpeed*50/100;
                            }
                        }
                        int otherGap=gapTo(other);
                        if (GameCanvas.frameCount>30 && gap>0 && otherGap>-200 && otherGap<200 && altitude<50 && slideTimer<=0 && other.slide==0
                                && Math.abs(steer)<=2 && slide==0) {
                            int sideGap=(player.dims[8]+6*Math.abs(player.steer))*2;
                            if (posX>other.posX && posX-other.posX-sideGap<55) {
                                slide=-8;
                                slideTimer=2048;
                            }
                            else if (posX<other.posX && other.posX-posX-sideGap<55) {
                                slide=8;
                                slideTimer=2048;
                            }
                        }
                    }
                }
                // The target is kept between a quarter and 170% of baseSpeed. With baseSpeed
                // 100000, a wanted speed of 20000 becomes 25000 and 200000 becomes 170000. In the
                // air the rival flies at minJumpSpeed.
                if (airborne) {
                    targetSpeed=minJumpSpeed;
                    speed=minJumpSpeed;
                }
                else if (wantSpeed<this.baseSpeed>>2) {
                    targetSpeed=this.baseSpeed>>2;
                }
                else if (wantSpeed>this.baseSpeed*170/100) {
                    targetSpeed=this.baseSpeed*170/100;
                }
                else {
                    targetSpeed=wantSpeed;
                }
                if (player.throttleMode==0 && !player.inCrash) {
                    targetSpeed=this.baseSpeed;
                }
                // On the player's last lap, within 150 segments of the end, rivals may not go over
                // baseSpeed.
                if (GameCanvas.player.lap==GameCanvas.lapCount && GameCanvas.player.trackSeg>GameCanvas.trackSegmentCount-150 && targetSpeed>this.baseSpeed) {
                    targetSpeed=this.baseSpeed;
                }
                if (player.lap==lap && behindPlayer && passedInCrash>=4 && player.inCrash) {
                    speed=player.speed;
                }
                applySlopeDrag();
                if (GameCanvas.bestLapTime>81920L) {
                    targetSpeed=this.baseSpeed;
                }
            }
            // Once past the last lap the rival coasts to a stop. On the lap change it records its
            // raceIndex and race time in the next results slot, except in modes 2 and 3.
            if (lap>GameCanvas.lapCount) {
                lapsDone=true;
                throttleMode=0;
                targetSpeed=0;
                if (lap!=prevLap && GameCanvas.mode!=3 && GameCanvas.mode!=2 && GameCanvas.lapIndex<GameCanvas.trackingOffsets.length) {
                    GameCanvas.trackingOffsets[GameCanvas.lapIndex]=raceIndex;
                    GameCanvas.rivalResults[GameCanvas.lapIndex]=GameCanvas.raceTime;
                    GameCanvas.lapIndex++;
                }
            }
            integrate(dt, steerToward(targetX), false);
            updatePassing();
            if (airborne) {
                steer=0;
            }
            else if (actionTimeout<=0) {
                // Rivals lean into the curve: steer is 1 on curves of -5 or less, -1 on curves of
                // 5 or more, and 0 only on straight segments.
                if (GameCanvas.trackCurves[trackSeg]==0) {
                    steer=0;
                }
                if (GameCanvas.trackCurves[trackSeg]<=-5) {
                    steer=1;
                }
                else if (GameCanvas.trackCurves[trackSeg]>=5) {
                    steer=-1;
                }
            }
            // High in the air a rival waits actionTimer and then starts a random trick. Phase 1
            // lasts actionTimer, and after a trick ends the next one must wait 2048.
            if (verticalSpeed>0 && altitude>300 && airborne && trick==-1) {
                if (actionTimer>0) {
                    actionTimer-=dt;
                }
                else {
                    actionTimer=819;
                    trick=SoundManager.randomRange(0, 4);
                    trickPhase=0;
                }
            }
            else if (trick!=-1) {
                if (trickPhase==0 && animDone) {
                    trickPhase++;
                }
                else if (trickPhase==1) {
                    actionTimer-=dt;
                    if (actionTimer<0) {
                        trickPhase++;
                    }
                }
                else if (trickPhase==2 && animDone) {
                    trick=-1;
                    actionTimer=2048;
                }
            }
            chooseAnimation();
            return;
        }
        // After the race, or once the mission is over, the rival coasts at baseSpeed, or slows to
        // 0 once its own laps are done, driving straight.
        targetSpeed=this.baseSpeed;
        if (lapsDone) {
            targetSpeed=0;
        }
        turnRate=0;
        integrate(dt, 0, false);
        steer=0;
    }

    private void drawRival(int x, int y, int scale) {
        if (!active) return;
        if (inCrash) {
            drawCrashed(x, y);
        }
        else {
            int anim;
            int flip;
            // Below full size only the plain frame is drawn; up close the frame shows turning or
            // sliding, flipped toward the side.
            if (scale<4096) {
                anim=0;
                flip=0;
            }
            else {
                anim=steer==0 ? 0 : 1;
                if (slide!=0) {
                    anim=3;
                    flip=slide<0 ? 0 : 1;
                }
                else {
                    flip=steer<0 ? 0 : 1;
                }
            }
            GameCanvas.drawSprite(anim, scale, x, y, flip);
        }
        drawOverlay(x, y);
    }

    // Swaps ranks with the other racer when the order on track disagrees with them.
    final void sortRank(Racer other) {
        // Called with the other racer's rank field; other must not be this racer, as the xor swap
        // would zero the rank. On an exact tie in position this racer ends up ranked behind.
        if (lap>other.lap) {
            if (rank>other.rank) {
                rank^=other.rank;
                other.rank^=rank;
                rank^=other.rank;
                return;
            }
        }
        else if (lap==other.lap) {
            if (trackSeg>other.trackSeg) {
                if (rank>other.rank) {
                    rank^=other.rank;
                    other.rank^=rank;
                    rank^=other.rank;
                    return;
                }
            }
            else if (trackSeg==other.trackSeg) {
                if (segOffset>other.segOffset) {
                    if (rank>other.rank) {
                        rank^=other.rank;
                        other.rank^=rank;
                        rank^=other.rank;
                        return;
                    }
                }
                else if (rank<other.rank) {
                    rank^=other.rank;
                    other.rank^=rank;
                    rank^=other.rank;
                    return;
                }
            }
            else if (rank<other.rank) {
                rank^=other.rank;
                other.rank^=rank;
                rank^=other.rank;
                return;
            }
        }
        else if (rank<other.rank) {
            rank^=other.rank;
            other.rank^=rank;
            rank^=other.rank;
        }
    }

    /**
     * Tracks when this racer passes or is passed by the player, in behindPlayer. Each crossing
     * moves the player's position by one and resets the pace timers.
     */
    private void updatePassing() {
        Racer player=GameCanvas.player;
        // A finished rival that is still marked behind the player counts as passing it, so
        // finishers move ahead of the player.
        if (lap<=GameCanvas.lapCount || behindPlayer) {
            boolean passed=lap==player.lap && (trackSeg>player.trackSeg || segOffset>player.segOffset && trackSeg==player.trackSeg) && behindPlayer
                    || behindPlayer && lap>GameCanvas.lapCount;
            if (passed) {
                // Mode 1 shows race message 0 when a rival passes the player in the last 50
                // segments.
                if (GameCanvas.mode==1 && GameCanvas.player.trackSeg>GameCanvas.trackSegmentCount-50 && !GameCanvas.missionOver) {
                    GameCanvas.showRaceMessage(0, 95);
                }
                if (player.inCrash) {
                    passedInCrash++;
                }
                behindPlayer=false;
                GameCanvas.finishPosition++;
                aheadTime=0;
                behindTime=0;
                return;
            }
            // Being passed by the player lowers the player's finish position by one; a rival on
            // the same segment and offset counts as behind.
            if (lap==player.lap && (trackSeg<player.trackSeg || trackSeg==player.trackSeg && segOffset<=player.segOffset) && !behindPlayer) {
                if (GameCanvas.mode==1 && GameCanvas.player.trackSeg<GameCanvas.trackSegmentCount-50 && !GameCanvas.missionOver) {
                    GameCanvas.showRaceMessage(1, 95);
                }
                behindPlayer=true;
                GameCanvas.finishPosition--;
                behindTime=0;
                aheadTime=0;
            }
        }
    }

    /**
     * Places the racer at lap, segment and offset, moved on by advanceBy, and resets all movement,
     * action and overlay state. gearTargets must already be set, because targetSpeed reads gear 1.
     */
    final void spawn(int lap, int seg, int offset, int advanceBy) {
        steer=0;
        posX=0;
        prevX=posX;
        this.lap=lap;
        trackSeg=seg;
        segOffset=offset;
        lapsDone=false;
        // The advance is applied before the previous position is copied, so the move is not taken
        // as motion; for the player it also feeds the curves it passes into steerOffset and
        // cameraX.
        moveAlong(advanceBy);
        heldWeapon=0;
        hits=0;
        prevLap=this.lap;
        prevSegOffset=segOffset;
        prevSeg=trackSeg;
        airborne=false;
        hitSide=0;
        trick=-1;
        boostTimer=0;
        spinTimer=0;
        boostStage=0;
        flameRow=0;
        flameFrame=0;
        altitude=0;
        verticalSpeed=0;
        pressCount=4;
        lastSlope=0;
        weaponKind=0;
        speed=0;
        speedDelta=0;
        stepDistance=0;
        throttleMode=1;
        // spawn leaves throttleMode at 1, so the starting target is the cruise gear.
        targetSpeed=gearTargets[throttleMode];
        inAction=false;
        calmTimer=0;
        actionTimeout=0;
        inCrash=false;
        slide=0;
        turnRate=0;
        steer=0;
        prevSteer=steer;
        if (kind==0) {
            bobOffset=0;
            bobTimer=1228;
        }
        // -1 means no distance band has been chosen yet.
        gapState=-1;
        edgeFlags=0;
        stopOverlay();
    }

    final void release() {
        gearTargets=null;
        dims=null;
    }

    // The car's stats are set by the car setup; loadModel only names the rider (text modelId).
    final void loadModel() {
        // nameId simply takes modelId.
        nameId=modelId;
    }

    final void setHandling(int limit) {
    }

    /**
     * Steps the player from the key states: tricks in the air, steering through steerOffset and
     * steerHold, slides, brake, cruise and boost pumping, and fuel. It then runs integrate,
     * landing dust, the camera chase and the steer level. Once the mission is over, or the last
     * lap of mode 4 is done and the player is grounded, it instead slows the player to a stop near
     * the centre.
     */
    final void updatePlayer(int dt) {
        prevSteer=steer;
        tickOverlay(dt);
        if (fxTimer>0) {
            fxTimer-=dt;
        }
        if (!GameCanvas.missionOver && (GameCanvas.mode!=4 || altitude!=0 || lap<=GameCanvas.lapCount)) {
            boolean grounded=altitude==0;
            int steerTarget;
            // On the ground, steering comes from steerOffset and turnRate is only damped. In the
            // air the turn keeps growing by a sixteenth of itself per 4096 of time.
            if (grounded) {
                steerTarget=0;
            }
            else {
                steerTarget=turnRate+((turnRate>>4)*dt>>12);
            }
            byte upKey=GameCanvas.keyStates[1];
            boolean upReleased=upKey<0;
            boolean upHeld=upKey>0;
            if (airborne) {
                // A trick starts high in the air when none is running and up was released during
                // the jump. The key pressed picks the trick, and its index is kept in actionTimer
                // so that releasing that key ends phase 1. A later key in the same frame overrides
                // an earlier one.
                if (altitude>300 && trick==-1 && trickArmed) {
                    if (GameCanvas.keyStates[3]==1) {
                        trick=0;
                        actionTimer=3;
                    }
                    if (GameCanvas.keyStates[1]==1) {
                        trick=1;
                        actionTimer=1;
                    }
                    if (GameCanvas.keyStates[2]==1) {
                        trick=2;
                        actionTimer=2;
                    }
                    if (GameCanvas.keyStates[4]==1) {
                        trick=3;
                        actionTimer=4;
                    }
                    if (GameCanvas.keyStates[5]==1) {
                        trick=4;
                        actionTimer=5;
                    }
                    trickPhase=0;
                    if (trick>=0) {
                        GameCanvas.setSelection(trick);
                    }
                }
                else if (trick!=-1) {
                    if (trickPhase==0 && animDone) {
                        trickPhase++;
                    }
                    else if (trickPhase==1 && GameCanvas.keyStates[actionTimer]<=0) {
                        trickPhase++;
                    }
                    else if (trickPhase==2 && animDone) {
                        trick=-1;
                    }
                }
                if (upReleased) {
                    trickArmed=true;
                }
            }
            slowed=trick>=0;
            // Autopilot keeps energy full, matches steerOffset to the curve, steers to the centre
            // and in mode 1 slides toward the nearest follower every 8192.
            if (GameCanvas.autopilot) {
                refillEnergy();
                GameCanvas.steerOffset=GameCanvas.trackCurves[trackSeg];
                steerTarget=steerToward(0);
                if (slideTimer>0) {
                    slideTimer-=dt;
                }
                else if (GameCanvas.mode==1 && slide==0) {
                    slide=nearestFollowerSide();
                    slideTimer=8192;
                }
            }
            else if (!inCrash) {
                // The steer step is 20 per frame, or 34 on the ground with keys 7 and 8 alone, and
                // half that while boostTimer runs.
                int steerStep=20;
                if (GameCanvas.keyStates[3]<=0 && GameCanvas.keyStates[4]<=0) {
                    if (GameCanvas.keyStates[7]>0 || GameCanvas.keyStates[8]>0) {
                        if (altitude<=0) {
                            steerStep=34;
                            steerLevelCount=PlaybackTables.steerLevels.length;
                        }
                        else {
                            steerLevelCount=PlaybackTables.steerLevels.length-2;
                        }
                    }
                }
                else {
                    steerLevelCount=PlaybackTables.steerLevels.length-2;
                }
                if (boostTimer>0) {
                    steerStep/=2;
                }
                GameCanvas.steerDeadZone=6;
                int prevHold=GameCanvas.steerHold;
                int seg=trackSeg;
                if (GameCanvas.keyStates[3]<=0 && GameCanvas.keyStates[4]<=0 && GameCanvas.keyStates[7]<=0 && GameCanvas.keyStates[8]<=0) {
                    // With no steering key down, steerOffset eases back toward 0, closing a
                    // 2*dt/4096 share of the gap; at dt 410 that is 820/4096, about a fifth.
                    GameCanvas.steerOffset+=Math.min(Math.max(dt<<1, 0), 4096)*(0-GameCanvas.steerOffset)>>12;
                }
                // steerHold counts frames of steering held, from -8 (keys 3 or 7) to 8 (keys 4 or
                // 8); it does not change while boosting or in the air.
                if (!boosting && !airborne) {
                    if (GameCanvas.keyStates[3]<=0 && GameCanvas.keyStates[7]<=0) {
                        if (GameCanvas.keyStates[4]>0 || GameCanvas.keyStates[8]>0) {
                            GameCanvas.steerHold++;
                            if (GameCanvas.steerHold>8) {
                                GameCanvas.steerHold=8;
                            }
                        }
                    }
                    else {
                        GameCanvas.steerHold--;
                        if (GameCanvas.steerHold<-8) {
                            GameCanvas.steerHold=-8;
                        }
                    }
                }
                if (GameCanvas.keyStates[3]<=0 && GameCanvas.keyStates[7]<=0 || boosting || airborne) {
                    if ((GameCanvas.keyStates[4]>0 || GameCanvas.keyStates[8]>0) && !boosting && !airborne) {
                        GameCanvas.steerOffset+=steerStep;
                        // Steering against the curve adds a pull that grows with the hold. On a
                        // curve of -20 with hold 8, the pull is -20 plus -2, so steerOffset gains
                        // another 22.
                        if (GameCanvas.trackCurves[seg]<0) {
                            int curve=GameCanvas.trackCurves[seg]*1/1;
                            int pull=curve*Math.abs(GameCanvas.steerHold)/8+curve/10;
                            GameCanvas.steerOffset-=pull;
                        }
                        if (GameCanvas.steerOffset>110) {
                            GameCanvas.steerOffset=110;
                        }
                    }
                }
                else {
                    GameCanvas.steerOffset-=steerStep;
                    if (GameCanvas.trackCurves[seg]>0) {
                        int curve=GameCanvas.trackCurves[seg]*1/1;
                        int pull=curve*Math.abs(GameCanvas.steerHold)/8+curve/10;
                        GameCanvas.steerOffset-=pull;
                    }
                    if (GameCanvas.steerOffset<-110) {
                        GameCanvas.steerOffset=-110;
                    }
                }
                // With the keys released, a hold past the dead zone of 6 keeps drifting the offset
                // its way and shrinks by one every fourth frame. Inside the dead zone it shrinks
                // every third frame.
                if (GameCanvas.keyStates[3]<=0 && GameCanvas.keyStates[4]<=0 && GameCanvas.keyStates[7]<=0 && GameCanvas.keyStates[8]<=0) {
                    if (GameCanvas.steerHold<-GameCanvas.steerDeadZone) {
                        GameCanvas.steerOffset-=steerStep>>1;
                        if (GameCanvas.trackCurves[trackSeg]!=0) {
                            GameCanvas.steerOffset-=steerStep>>1;
                        }
                        if (GameCanvas.steerOffset<-110) {
                            GameCanvas.steerOffset=-110;
                        }
                        if (GameCanvas.frameCount%4==0) {
                            GameCanvas.steerHold++;
                        }
                    }
                    else if (GameCanvas.steerHold>GameCanvas.steerDeadZone) {
                        GameCanvas.steerOffset+=steerStep>>1;
                        if (GameCanvas.trackCurves[trackSeg]!=0) {
                            GameCanvas.steerOffset+=steerStep>>1;
                        }
                        if (GameCanvas.steerOffset>110) {
                            GameCanvas.steerOffset=110;
                        }
                        if (GameCanvas.frameCount%4==0) {
                            GameCanvas.steerHold--;
                        }
                    }
                    else if (GameCanvas.steerHold<0) {
                        if (GameCanvas.frameCount%3==0) {
                            GameCanvas.steerHold++;
                        }
                    }
                    else if (GameCanvas.steerHold>0 && GameCanvas.frameCount%3==0) {
                        GameCanvas.steerHold--;
                    }
                }
                // Entering the dead zone from outside sets steerRecover to 6 or -6. integrate
                // counts it back down, and the camera chases at a seventh meanwhile.
                if (Math.abs(GameCanvas.steerHold)<=GameCanvas.steerDeadZone && Math.abs(prevHold)>GameCanvas.steerDeadZone && Math.abs(GameCanvas.steerHold)<=GameCanvas.steerDeadZone) {
                    GameCanvas.steerRecover=prevHold>0 ? 6 : -6;
                }
                // Keys 9 and 10 start a slide left or right. Key 5 slides toward the nearest
                // following rival, or at random when there is none. A slide needs a steer level of
                // 2 or less, no jump and no boost.
                if (slide==0) {
                    boolean canSlide=Math.abs(steer)<=2 && !airborne && !boosting;
                    if (GameCanvas.keyStates[9]>0) {
                        if (canSlide) {
                            slide=-8;
                        }
                    }
                    else if (GameCanvas.keyStates[10]>0) {
                        if (canSlide) {
                            slide=8;
                        }
                    }
                    else if (GameCanvas.keyStates[5]>0 && canSlide) {
                        slide=nearestFollowerSide();
                        if (slide==0) {
                            if (SoundManager.randomRange(0, 100)<50) {
                                slide=-8;
                            }
                            else {
                                slide=8;
                            }
                        }
                    }
                }
                // Braking cuts boost time and drops to throttle 0. Holding up pumps boost.
                // Releasing both returns to throttle 1 and winds down the boost stages.
                if (GameCanvas.keyStates[2]>0) {
                    if (grounded) {
                        if (throttleMode!=0) {
                            boostTimer/=2;
                            if (throttleMode>1) {
                                boosting=false;
                            }
                            throttleMode=0;
                        }
                        GameCanvas.revLevel+=30;
                        if (GameCanvas.revLevel>120) {
                            GameCanvas.revLevel=120;
                        }
                    }
                }
                else if (upHeld && altitude<100 && !airborne) {
                    pumpBoost();
                    trickArmed=false;
                }
                else {
                    boosting=false;
                    throttleMode=1;
                    if (boostStage>0) {
                        if (GameCanvas.revLevel>0) {
                            GameCanvas.revLevel-=50;
                            if (GameCanvas.revLevel<0) {
                                GameCanvas.revLevel=0;
                            }
                        }
                        boostStage--;
                    }
                    if (GameCanvas.revLevel<0) {
                        GameCanvas.revLevel+=50;
                        if (GameCanvas.revLevel>0) {
                            GameCanvas.revLevel=0;
                        }
                    }
                }
            }
            // Mode 4 keeps fuel just under the cap. Otherwise fuel drains by dt, and after an
            // overflow it is dropped to 0 as soon as it is no longer exactly 49152.
            if (GameCanvas.mode==4) {
                boostFuel=49151;
            }
            else if (boostFuel>0) {
                if (boostCapped && boostFuel!=49152) {
                    boostFuel=0;
                    boostCapped=false;
                }
                boostFuel-=dt;
                if (boostFuel<=0) {
                    boostFuel=0;
                }
            }
            if (turboTimer>0) {
                targetSpeed=227555;
                turboTimer-=dt;
                if (turboTimer<0) {
                    turboTimer=0;
                }
            }
            else if (!grounded) {
                // In the air the target stays at the current speed so the ease does nothing.
                targetSpeed=speed;
            }
            else {
                targetSpeed=this.gearTargets[throttleMode];
            }
            // Past an edge the target drops by 50% per 2*layerHeight of overshoot. With
            // layerHeight 100 and overshoot 100 it is 75%, and 75/120 when edgeFlags is 1 or 2.
            if (grounded && throttleMode!=0) {
                int overshoot;
                if ((overshoot=leftEdge()-posX)<0) {
                    overshoot=posX-rightEdge();
                }
                if (overshoot>0) {
                    int divisor=100;
                    if (edgeFlags==1 || edgeFlags==2) {
                        divisor=120;
                    }
                    targetSpeed=targetSpeed*(100-overshoot*50/(GameCanvas.layerHeight<<1))/divisor;
                }
            }
            applySlopeDrag();
            // Curve drift only applies on the ground, outside a crash, without boost and without
            // autopilot.
            integrate(dt, steerTarget, grounded && !inCrash && !boosting && !GameCanvas.autopilot);
            boolean onGround=altitude==0;
            if (landed && !inCrash) {
                boolean dusty=GameCanvas.skyFlags[GameCanvas.trackKinds[trackSeg]];
                // Landing from a peak above 100 clears the particles and throws 6 dust particles;
                // dusty decides whether they are spawned.
                if (maxAltitude>100) {
                    clearParticles();
                    emitParticles(0, 1228, 30, dusty);
                    emitParticles(0, 1228, 30, dusty);
                    emitParticles(0, 1228, 30, dusty);
                    emitParticles(0, 1228, 30, dusty);
                    emitParticles(0, 1228, 30, dusty);
                    emitParticles(0, 1228, 30, dusty);
                }
            }
            if (speed>0) {
                updateBob(dt);
            }
            if (!retired) {
                if (onGround) {
                    if (prevSteer!=steer || landed) {
                        if (Math.abs(steer)==2) {
                            steerHoldTime=0;
                        }
                        else if (Math.abs(prevSteer)==2) {
                            steerHoldState=-1;
                        }
                    }
                }
                else if (steerHoldState>=0) {
                    steerHoldState=-1;
                }
            }
            if (steerHoldState>=0) {
                steerHoldTime+=dt;
            }
            int target;
            int diff;
            // The camera chases steerOffset by a ninth of the gap while the hold is past the dead
            // zone, a seventh during recovery, and a sixth otherwise, at least 1 and never past
            // the target. A gap of 50 moves it 5, 7 or 8.
            if ((diff=(target=GameCanvas.steerOffset)-GameCanvas.cameraX)!=0) {
                int step;
                if (Math.abs(GameCanvas.steerHold)>GameCanvas.steerDeadZone) {
                    step=diff/9;
                }
                else if (GameCanvas.steerRecover!=0) {
                    step=diff/7;
                }
                else {
                    step=diff/6;
                }
                if (step==0) {
                    step=diff>0 ? 1 : -1;
                }
                GameCanvas.cameraX+=step;
                if (diff>0 && GameCanvas.cameraX>target) {
                    GameCanvas.cameraX=target;
                }
                else if (diff<0 && GameCanvas.cameraX<target) {
                    GameCanvas.cameraX=target;
                }
            }
            // steer becomes the signed count of steerLevels thresholds that the offset between
            // steerOffset and the camera exceeds, up to steerLevelCount.
            steer=0;
            int offset=GameCanvas.steerOffset-GameCanvas.cameraX;
            for (int i=0; i<steerLevelCount; i++) {
                if (offset>0 && offset>PlaybackTables.steerLevels[i] || offset<0 && offset<-PlaybackTables.steerLevels[i]) {
                    steer=(offset>=0 ? 1 : -1)*(i+1);
                }
            }
            if (offset>0 && offset>PlaybackTables.steerLevels[steerLevelCount-1] || offset<0 && offset<-PlaybackTables.steerLevels[steerLevelCount-1]) {
                steer=(offset>=0 ? 1 : -1)*steerLevelCount;
            }
            chooseAnimation();
            return;
        }
        turnRate=0;
        boosting=false;
        // Ending branch: speed falls by 56888 per 4096 of time and the player closes a quarter of
        // the way to the centre each step.
        speed-=56888*dt>>12;
        if (speed<0) {
            speed=0;
        }
        targetSpeed=speed;
        posX+=steerToward(0)>>2;
        integrate(dt, 0, false);
        steerHoldTime+=dt;
        if (!inCrash && retired) {
            throttleMode=0;
            steerHoldState=-1;
            steer=0;
        }
        chooseAnimation();
    }

    /**
     * Picks the body animation by priority: crash, trick, standing still, slide, side push,
     * landing, low flight, boost stages, restart from standing, a fast rival and boost timer,
     * falling back to 8 plus the steer level. Several branches also zero steer and steerOffset so
     * the sprite faces straight.
     */
    private void chooseAnimation() {
        weaponKind=0;
        int anim=8+steer;
        boolean loop=true;
        if (inCrash) {
            if (actionKind!=9) {
                if (actionKind==5) {
                    anim=facing==-1 ? 53 : 50;
                }
                else {
                    anim=actionKind==11 ? 8 : actionKind==12 ? 8 : facing==-1 ? 53 : 50;
                }
            }
            loop=false;
        }
        else if (airborne && trick!=-1) {
            anim=34+trick*3+trickPhase;
            loop=trickPhase==1;
            steer=0;
        }
        else if (speed==0) {
            // A stop plays 32 once and then holds 30; starting off again plays 31 once before
            // normal riding.
            if (animId==30) {
                anim=30;
                loop=true;
            }
            else {
                anim=32;
                loop=false;
                if (animDone) {
                    anim=30;
                }
            }
            steer=0;
            GameCanvas.steerOffset=0;
        }
        else if (slide>0) {
            anim=24+heldWeapon;
            loop=false;
            steer=0;
            GameCanvas.steerOffset=0;
        }
        else if (slide<0) {
            anim=20+heldWeapon;
            loop=false;
            steer=0;
            GameCanvas.steerOffset=0;
        }
        else if (hitSide==-1) {
            anim=29;
            loop=false;
            if (animDone) {
                hitSide=0;
            }
            steer=0;
            GameCanvas.steerOffset=0;
        }
        else if (hitSide==1) {
            anim=28;
            loop=false;
            if (animDone) {
                hitSide=0;
            }
            steer=0;
            GameCanvas.steerOffset=0;
        }
        else if (landTimer>0 && Math.abs(steer)<2 && !cruising) {
            anim=33;
            loop=false;
        }
        else if (altitude>10 && Math.abs(steer)<2 && !cruising) {
            anim=55;
            loop=true;
        }
        else if (kind==0 && boostStage>0) {
            if (boosting && boostStage<bodySprite.getFrameCount(17)+1) {
                anim=17;
                steer=0;
                loop=false;
            }
            else if (!boosting && boostStage<bodySprite.getFrameCount(17)+1) {
                anim=19;
                steer=0;
                loop=false;
            }
            else {
                anim=18;
                steer=0;
                loop=true;
            }
        }
        else if (kind==0 && boosting) {
            anim=8;
            steer=0;
            loop=true;
        }
        else if (speed>0 && animId==30) {
            anim=31;
            loop=false;
            steer=0;
            if (animDone) {
                anim=8+steer;
                loop=true;
            }
        }
        else if (kind==1 && speed>GameCanvas.player.targetSpeed*130/100 && GameCanvas.player.targetSpeed!=0) {
            anim=18;
            steer=0;
            loop=true;
        }
        else if (boostTimer>0 && Math.abs(steer)<2) {
            anim=56;
            loop=true;
        }
        stepAnimation(anim, loop);
    }

    /**
     * One press of up while boosting. It adds fuel, raises revs and steps the boost stage. Fuel
     * over 49152 crashes the player and caps it there. throttleMode rises from 2 by one per 16384
     * fuel.
     */
    private void pumpBoost() {
        int shake=0;
        // The screen only shakes when the flame is on row 3 and the fuel is over 36864; the
        // direction flips on each press.
        if (flameRow==3 && boostFuel*4>147456) {
            shake=2;
        }
        GameCanvas.shakeDirection=-GameCanvas.shakeDirection;
        GameCanvas.setViewOffset(shake*GameCanvas.shakeDirection, 0);
        GameCanvas.markerY=6144;
        // Taken from the fuel before this press adds to it.
        throttleMode=2+boostFuel/16384;
        pressCount+=40;
        int percent;
        // percent is the fuel as a share of the cap: 24576 is 50. The stage only rises once that
        // reaches BoostLevels.percent[0], and the rev cap is 80 below percent[2] and 160 at or
        // above it.
        if ((percent=100*boostFuel/49152)>=BoostLevels.percent[0] && boostStage<bodySprite.getFrameCount(17)+1) {
            boostStage++;
        }
        GameCanvas.revLevel+=40;
        if (percent<BoostLevels.percent[2] && GameCanvas.revLevel>80) {
            GameCanvas.revLevel=80;
        }
        else if (GameCanvas.revLevel>160) {
            GameCanvas.revLevel=160;
        }
        flameFrame++;
        // A new pump from rest starts the flame on row 0, or on row 2 when the fuel is already
        // high.
        if (!boosting) {
            if (percent<BoostLevels.percent[2]) {
                flameRow=0;
            }
            else {
                flameRow=2;
            }
            flameFrame=0;
        }
        // At the end of a flame row the row steps 0 to 1, 1 to 2 only once fuel is above
        // percent[2], and 2 to 3, while row 3 restarts its own frames.
        if (flameSprite.getFrameCount(flameRow)==flameFrame) {
            if (flameRow==1) {
                if (percent>BoostLevels.percent[2]) {
                    flameRow=2;
                    flameFrame=0;
                }
            }
            else if (flameRow==0) {
                flameRow=1;
            }
            else if (flameRow==2) {
                flameRow=3;
            }
            flameFrame=0;
        }
        boosting=true;
        if (GameCanvas.mode!=4) {
            // Each press adds four times boostGain. Going over 49152 crashes the player and caps
            // the fuel.
            boostFuel+=GameCanvas.boostGain<<2;
            if (boostFuel>49152) {
                setAction(0);
                boostFuel=49152;
                boostCapped=true;
            }
        }
    }

    private void updateBob(int dt) {
        // A new random bob is drawn each time the timer runs out, then the timer is reloaded with
        // 1228 when straight, 819 at steer level 1 and 409 when steering harder.
        bobTimer-=dt;
        if (bobTimer<=0) {
            bobOffset=SoundManager.randomRange(-1, 2);
            if (steer==0) {
                bobTimer+=1228;
                return;
            }
            if (Math.abs(steer)==1) {
                bobTimer+=819;
                return;
            }
            bobTimer+=409;
        }
    }

    private void drawPlayer(int x, int y) {
        // The roadside hit effect plays over 1638, offset by fxX.
        if (fxTimer>0) {
            drawTimed(GameCanvas.sprites[fxSpriteId], fxAnim, x+fxX, y, 1638-fxTimer, 1638);
        }
        int bobY=y+bobOffset;
        if (inCrash) {
            drawCrashed(x, bobY);
            drawOverlay(x, bobY);
            return;
        }
        drawBody(x, bobY, GameCanvas.paletteId, 0);
        int mask=0;
        // Flame layout bits: 1 draws the boost flame, and 0x10 is added near the ground on
        // surfaces outside the special kinds 128, 256, 320, 384 and 448.
        if (boosting) {
            mask=1;
        }
        boolean plainSurface=(GameCanvas.segmentFlags[trackSeg]&0x1c0)!=256 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=320 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=448
                && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=384 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=128;
        if (altitude<100 && plainSurface) {
            mask|=0x10;
        }
        drawFlames(mask, bobOffset);
        drawOverlay(x, bobY);
    }

    /**
     * Clears the ring and restarts it at slot 0.
     */
    private static void clearParticles() {
        for (int i=0; i<15; i++) {
            particleLife[i]=0;
        }
        particleIndex=0;
    }

    /**
     * Ages the live particles by dt and writes into the ring slot at particleIndex. The last
     * argument decides whether a dust particle is spawned; smoke is added while fuel is above
     * 34406 outside mode 4, or during a crash. The landing dust passes dt 0, so nothing ages.
     */
    private void emitParticles(int dt, int life, int spread, boolean spawn) {
        for (int i=0; i<15; i++) {
            if (particleLife[i]>0) {
                particleLife[i]-=dt;
            }
        }
        if (spawn) {
            particleLife[particleIndex]=life;
            particleMaxLife[particleIndex]=life;
            particleType[particleIndex]=0;
            if (animId>=0 && animId<=16) {
                // In the riding animations 0 to 16 the dust starts offset by 7 per steer level.
                particleX[particleIndex]=screenX-7*steer;
            }
            else {
                particleX[particleIndex]=screenX;
            }
            particleVX[particleIndex]=SoundManager.randomRange(-10-8*steer, 10-8*steer);
            particleY[particleIndex]=screenY;
            particleIndex=(particleIndex+1)%15;
        }
        boolean smoke=boostFuel>34406 && GameCanvas.frameCount%1==0;
        if (GameCanvas.mode==4) {
            smoke=false;
        }
        if (smoke || inCrash) {
            particleLife[particleIndex]=life;
            particleMaxLife[particleIndex]=3*(life>>1);
            particleType[particleIndex]=1;
            particleX[particleIndex]=screenX-5*steer+SoundManager.randomRange(-spread, spread+1);
            particleVX[particleIndex]=SoundManager.randomRange(-10, 10);
            particleY[particleIndex]=screenY;
            particleIndex=(particleIndex+1)%15;
        }
    }

    // Layout entries are triples: x offset, y offset, and the effect bits allowed at that point.
    private void drawFlames(int mask, int yOffset) {
        byte[] layout;
        if (boosting) {
            layout=flameLayouts[9];
        }
        else {
            layout=flameLayouts[8-Math.abs(steer)];
        }
        if (layout==null) {
            return;
        }
        int length=layout.length;
        int i=0;
        while (i<length) {
            int dx=layout[i++];
            if (steer>0) {
                dx=-dx;
            }
            int dy=layout[i++]+yOffset;
            int bits=layout[i++]&mask;
            if ((bits&1)!=0) {
                flameSprite.drawAnimFrame(GameCanvas.graphics, flameRow, flameFrame, screenX+dx, screenY+dy, 0);
            }
            // Bits 4 and 8 draw the side sparks from sprite 22 on the overlay's timing. On screen
            // 44 each one drawn also cuts the player's speed and target to 95%, so drawing changes
            // physics there.
            if ((bits&4)!=0) {
                drawTimed(GameCanvas.sprites[22], steer<=0 ? 1 : 0, screenX+dx, screenY+dy, overlayTime, overlayDuration);
                if (GameCanvas.screenId==44) {
                    GameCanvas.player.speed=GameCanvas.player.targetSpeed=GameCanvas.player.speed*95/100;
                }
            }
            if ((bits&8)!=0) {
                drawTimed(GameCanvas.sprites[22], steer<=0 ? 0 : 1, screenX+dx, screenY+dy, overlayTime, overlayDuration);
                if (GameCanvas.screenId==44) {
                    GameCanvas.player.speed=GameCanvas.player.targetSpeed=GameCanvas.player.speed*95/100;
                }
            }
        }
    }

    /**
     * Returns -8 or 8 toward the nearest active following rival in band 4 or 7, or 0 if there is
     * none; a tie keeps the first found.
     */
    private int nearestFollowerSide() {
        int side=0;
        int best=9999;
        for (int i=0; i<GameCanvas.totalGhosts; i++) {
            int dx;
            if ((GameCanvas.opponents[i].gapState==4 || GameCanvas.opponents[i].gapState==7) && GameCanvas.opponents[i].active && GameCanvas.opponents[i].following
                    && Math.abs(dx=GameCanvas.opponents[i].posX-posX)<best) {
                best=Math.min(best, Math.abs(dx));
                side=dx<0 ? -8 : 8;
            }
        }
        return side;
    }

    private int gapTo(Racer that) {
        return trackDistance(lap, trackSeg, segOffset, that.lap, that.trackSeg, that.segOffset);
    }

    private int prevGapTo(Racer that) {
        return trackDistance(prevLap, prevSeg, prevSegOffset, that.prevLap, that.prevSeg, that.prevSegOffset);
    }

    /**
     * Returns how far A is ahead of B in track units of 1024 per segment, folding whole laps off
     * while A is more than half a lap ahead. With 200 segments, A on segment 190 and B on segment
     * 5 of the same lap gives 185, which folds to -15, so -15360 plus the offset difference.
     */
    private static int trackDistance(int lapA, int segA, int offsetA, int lapB, int segB, int offsetB) {
        int segs;
        for (segs=(lapA-lapB)*GameCanvas.trackSegmentCount+(segA-segB); segs>GameCanvas.trackSegmentCount>>1; segs-=GameCanvas.trackSegmentCount) {}
        return (segs<<10)+offsetA-offsetB;
    }

    private static int segmentDistance(int lapA, int segA, int lapB, int segB) {
        int segs;
        for (segs=(lapA-lapB)*GameCanvas.trackSegmentCount+(segA-segB); segs>GameCanvas.trackSegmentCount>>1; segs-=GameCanvas.trackSegmentCount) {}
        return segs;
    }

    /**
     * Moves the racer by amount along the track, carrying segOffset into trackSeg and trackSeg
     * into lap both ways. For the player it also pushes steerOffset and cameraX by the curve over
     * the distance covered (a third as much while boosting), tilts the view and scrolls the sky.
     */
    final void moveAlong(int amount) {
        if (kind==0) {
            int divisor=1;
            if (boosting) {
                divisor=3;
            }
            // A move that stays in the segment uses the current curve by distance. One that
            // crosses splits into the rest of this segment, one full curve per whole segment
            // passed, and a share of the next. From offset 900, a move of 300 takes 124 of this
            // curve and 176/1024 of the next.
            if (segOffset+amount<1024) {
                GameCanvas.steerOffset+=GameCanvas.trackCurves[trackSeg]*amount/divisor/1024;
                GameCanvas.cameraX+=GameCanvas.trackCurves[trackSeg]*amount/divisor/1024;
            }
            else {
                // Each boundary crossed adds 250 of tilt on a curve and removes 250 on a straight,
                // kept within ±2500.
                if (GameCanvas.trackCurves[trackSeg]!=0) {
                    GameCanvas.tiltAmount+=250;
                }
                else {
                    GameCanvas.tiltAmount-=250;
                }
                if (GameCanvas.tiltAmount<-2500) {
                    GameCanvas.tiltAmount=-2500;
                }
                if (GameCanvas.tiltAmount>2500) {
                    GameCanvas.tiltAmount=2500;
                }
                int firstPart=1024-segOffset;
                GameCanvas.steerOffset+=GameCanvas.trackCurves[trackSeg]*firstPart/divisor/1024;
                GameCanvas.cameraX+=GameCanvas.trackCurves[trackSeg]*firstPart/divisor/1024;
                int rest=amount-firstPart;
                int seg=trackSeg;
                for (; rest>1024; rest-=1024) {
                    seg++;
                    if (seg==GameCanvas.trackSegmentCount) {
                        seg=0;
                    }
                    GameCanvas.steerOffset+=GameCanvas.trackCurves[seg]/divisor;
                    GameCanvas.cameraX+=GameCanvas.trackCurves[seg]/divisor;
                }
                if (rest>0) {
                    seg++;
                    if (seg==GameCanvas.trackSegmentCount) {
                        seg=0;
                    }
                    GameCanvas.steerOffset+=GameCanvas.trackCurves[seg]*rest/divisor/1024;
                    GameCanvas.cameraX+=GameCanvas.trackCurves[seg]*rest/divisor/1024;
                }
            }
            if (GameCanvas.steerOffset>110) {
                GameCanvas.steerOffset=110;
            }
            else if (GameCanvas.steerOffset<-110) {
                GameCanvas.steerOffset=-110;
            }
            if (GameCanvas.cameraX>110) {
                GameCanvas.cameraX=110;
            }
            else if (GameCanvas.cameraX<-110) {
                GameCanvas.cameraX=-110;
            }
            GameCanvas.skyScroll+=amount*GameCanvas.trackCurves[trackSeg]/580;
            GameCanvas.skyOffset+=amount*GameCanvas.trackCurves[trackSeg]/580;
        }
        segOffset+=amount;
        while (segOffset>=1024) {
            if (kind==0) {
                // Each segment the player leaves adds its curve and slope into the running totals.
                GameCanvas.curveAccum+=GameCanvas.trackCurves[trackSeg];
                GameCanvas.curveRate+=GameCanvas.trackSlopes[trackSeg];
            }
            segOffset-=1024;
            trackSeg++;
            if (trackSeg==GameCanvas.trackSegmentCount) {
                lap++;
                trackSeg=0;
            }
        }
        while (segOffset<0) {
            segOffset+=1024;
            trackSeg--;
            if (trackSeg<0) {
                trackSeg=GameCanvas.trackSegmentCount-1;
                lap--;
            }
        }
    }

    /**
     * Scales the target speed for the current segment: 95% on curves past ±5, 95% uphill past 10
     * and 115% downhill past -10. A steep uphill curve gives 90.25%. A boosting player near the
     * ground skips it.
     */
    private void applySlopeDrag() {
        if (kind==0 && boosting && altitude<=20) {
            return;
        }
        if (GameCanvas.trackCurves[trackSeg]<-5 || GameCanvas.trackCurves[trackSeg]>5) {
            targetSpeed=targetSpeed*95/100;
        }
        if (GameCanvas.trackSlopes[trackSeg]>10) {
            targetSpeed=targetSpeed*95/100;
        }
        if (GameCanvas.trackSlopes[trackSeg]<-10) {
            targetSpeed=targetSpeed*115/100;
        }
    }

    /**
     * One physics step. In order it eases speed toward targetSpeed, decays and steers turnRate,
     * moves sideways and along the track, works out jumps and altitude from slope changes,
     * and then updates edge contact and the timers. dt is in 1/4096 second units, as the >>12
     * scaling throughout shows. prev* are saved first so collision and passing checks can compare
     * this step's start with its end.
     */
    private void integrate(int dt, int steerTarget, boolean followCurve) {
        prevX=posX;
        prevSegOffset=segOffset;
        prevSeg=trackSeg;
        prevLap=lap;
        if (boostTimer>0) {
            boostTimer-=dt;
            // While boostTimer runs, a rival's target is cut to a fifth on every step, so it keeps
            // dropping.
            if (kind==1) {
                targetSpeed=targetSpeed*20/100;
            }
        }
        // Throttle only works within 20 of the ground and outside a reaction, although braking
        // still works during one.
        if ((!inAction || throttleMode==0) && altitude<20) {
            if (targetSpeed==0) {
                // With target 0 the racer brakes at power per 4096 of time, twice as fast once the
                // mission is over, and stops at 0.
                speedDelta=-((GameCanvas.missionOver ? power*2 : power)*dt>>12);
                speed+=speedDelta;
                if (speed<0) {
                    speed=0;
                }
            }
            else {
                int gearFactor=1;
                if (throttleMode>=2) {
                    gearFactor=6;
                }
                int easeRate=this.accel;
                // Slowing toward a lower target uses half the accel rate, so the car loses speed
                // more gently than it gains it.
                if (speed>targetSpeed) {
                    easeRate=this.accel>>1;
                }
                speedDelta=speed;
                // Exponential ease: the fraction of the gap closed is dt*gear*accel/4096, capped at
                // 1 so a long frame cannot overshoot. speedDelta records how much the ease changed
                // speed.
                speed+=Math.min(Math.max(dt*gearFactor*easeRate>>12, 0), 4096)*(targetSpeed-speed)>>12;
                speedDelta=speed-speedDelta;
                // A steady 2000 per 4096 of time is added on top of the ease.
                speed+=2000*dt>>12;
            }
        }
        if (speed==0) {
            turnRate=0;
            if (kind==0) {
                driftPush=0;
            }
        }
        else {
            int friction;
            // Turn friction of dt*steerRaw/dims[1] pulls turnRate toward 0 and stops exactly at 0
            // instead of overshooting.
            if (Math.abs(friction=dt*steerRaw/dims[1])>=Math.abs(turnRate)) {
                turnRate=0;
            }
            else if (turnRate<0) {
                turnRate+=friction;
            }
            else if (turnRate>0) {
                turnRate-=friction;
            }
            if (steerTarget!=0) {
                // Steering closes a dt/dims[0] share of the gap to steerTarget, at least one unit,
                // twice as fast in the air and four times as fast for rivals.
                int change=dt*(steerTarget-turnRate)/dims[0];
                if (turnRate!=steerTarget && change==0) {
                    change=steerTarget>turnRate ? 1 : -1;
                }
                if (altitude!=0) {
                    change<<=1;
                }
                if (kind!=0) {
                    change<<=2;
                }
                turnRate+=change;
            }
        }
        int effSpeed=speed;
        if (kind==0) {
            // Above 261688 half of the excess is taken off the player's effective speed: 300000
            // gives an excess of 19156 and moves at 280844.
            if (effSpeed>261688) {
                speedExcess=effSpeed-261688-(effSpeed-261688>>1);
            }
            else {
                speedExcess=0;
            }
        }
        if (effSpeed-speedExcess>0) {
            effSpeed-=speedExcess;
        }
        if (followCurve) {
            // The curve drift grows with speed and curve. For the player it shrinks once
            // |steerOffset| passes 13, down to 13/110 of the push at the limit of 110.
            int curve=(GameCanvas.trackCurves[trackSeg]<<12)/91;
            int push=((((1100*((effSpeed<<12)/91022)>>12)*curve>>12)*dt>>12))*4/1;
            if (kind==0) {
                int over;
                if ((over=Math.abs(GameCanvas.steerOffset)-13)<0) {
                    over=0;
                }
                push=push*(110-over)/110;
            }
            driftPush=push*30/100;
            posX+=driftPush;
        }
        // turnRate moves the racer in full on the ground, at half in low flight, and not at all
        // once airborne.
        if (altitude==0) {
            posX+=turnRate*dt>>12;
        }
        else if (!airborne) {
            posX+=(turnRate>>1)*dt>>12;
        }
        // The player's heading is half of steerOffset, or a seventh while the hold is past the
        // dead zone, which also pauses the countdown of steerRecover.
        int angle=GameCanvas.steerOffset/2;
        int slopeBefore;
        if (kind==0) {
            if (Math.abs(GameCanvas.steerHold)>GameCanvas.steerDeadZone) {
                angle=GameCanvas.steerOffset/7;
            }
            else if (GameCanvas.steerRecover!=0) {
                if (GameCanvas.steerRecover>0) {
                    GameCanvas.steerRecover--;
                }
                else if (GameCanvas.steerRecover<0) {
                    GameCanvas.steerRecover++;
                }
            }
            // stepDistance is the distance covered this step. It is split into a sideways
            // part, scaled by grip from 5 to 8 out of 8 and shrinking with hold, and a forward
            // part.
            stepDistance=(effSpeed*dt>>12)/80;
            int grip;
            // Grip is 8 minus the hold, kept between 5 and 8; a hold of 2 keeps 6/8 of the
            // sideways step.
            if ((grip=8-Math.abs(GameCanvas.steerHold))>8) {
                grip=8;
            }
            else if (grip<5) {
                grip=5;
            }
            int sideStep=((SoundManager.sinTable[512-angle&0x7ff]*stepDistance>>12)*grip/8)*4/1;
            posX+=sideStep;
            slopeBefore=GameCanvas.trackSlopes[trackSeg];
            int forward=SoundManager.sinTable[angle&0x7ff]*stepDistance>>12;
            // On climbs past slope 10, the forward move is capped at 1024 before doubling.
            if (slopeBefore>10 && forward>1024) {
                forward=1024;
            }
            moveAlong(forward*2);
            lastSlope=GameCanvas.trackSlopes[trackSeg];
        }
        else {
            // The rival product is worked in long so a high speed times dt cannot overflow.
            stepDistance=(int) (((long) effSpeed*dt>>12)/80L);
            slopeBefore=GameCanvas.trackSlopes[trackSeg];
            moveAlong(stepDistance*2);
            lastSlope=GameCanvas.trackSlopes[trackSeg];
        }
        int viewIdx;
        if ((viewIdx=trackSeg-GameCanvas.drawSegment[0])<0) {
            viewIdx+=GameCanvas.trackSegmentCount;
        }
        // A crashing player in a pit (action 12) stops dead on a segment with bit 0x20, or turns
        // into a normal crash once the surface leaves 448, 128 and 256. Action 11 turns into a
        // normal crash once the surface leaves 384.
        if (kind==0 && inCrash) {
            if (actionKind==12) {
                if ((GameCanvas.segmentFlags[trackSeg]&0x20)!=0) {
                    speed=0;
                    targetSpeed=0;
                    throttleMode=0;
                    GameCanvas.startShake(1638, 1, 0, 2);
                }
                else if ((GameCanvas.segmentFlags[trackSeg]&0x1c0)!=448 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=128 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=256) {
                    setAction(0);
                }
            }
            else if (actionKind==11 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=384) {
                setAction(0);
            }
        }
        landed=false;
        // Counts steep segments crossed near the ground and resets on one below 10. The loop runs
        // from prevSeg up to trackSeg, so a step that wraps to segment 0 counts none.
        for (int seg=prevSeg; seg<trackSeg; seg++) {
            if (GameCanvas.trackSlopes[seg]>10 && altitude<=50) {
                slopeRun++;
            }
            else if (GameCanvas.trackSlopes[seg]<10) {
                slopeRun=0;
            }
        }
        if (altitude>=0 && altitude<50 && !inCrash) {
            verticalTarget=-204800;
            int rise=slopeBefore-lastSlope;
            // Curve 170 marks a ramp lip. A boosting player gets the full launch, scaled by speed
            // between minJumpSpeed and maxJumpSpeed to a ratio from 32 to 110, and is made
            // airborne. A fast player without boost gets a smaller launch and is not made
            // airborne. Rivals always launch as if at maxJumpSpeed.
            if (slopeRun>1 && rise>45 && slopeBefore>0) {
                if (kind==0 && boosting && GameCanvas.trackCurves[prevSeg]==170 && GameCanvas.trackCurves[trackSeg]!=170) {
                    int capped;
                    // The ratio scales from 32 to 110 across the jump speed range. With
                    // minJumpSpeed 100000 and maxJumpSpeed 300000, speed 200000 gives 55, and
                    // 110000 gives 5, which is raised to 32.
                    int ratio=Math.min(110, Math.max(32, ((capped=Math.min(speed, maxJumpSpeed))-minJumpSpeed)*110/(maxJumpSpeed-minJumpSpeed)));
                    verticalSpeed=(int) (1L*((long) SoundManager.sinTable[512-slopeBefore&0x7ff]*(capped*ratio>>5)>>12));
                    // verticalTarget is the gravity that verticalSpeed eases toward. Faster launches
                    // pull it down by a term that grows with the square of speed.
                    verticalTarget+=-286720+((capped>>12)*(capped>>12)<<12)/1000;
                    airborne=true;
                    GameCanvas.beginJumpScoring();
                }
                else if (kind==0 && speed>this.gearTargets[2] && GameCanvas.trackCurves[prevSeg]==170 && GameCanvas.trackCurves[trackSeg]!=170) {
                    int capped;
                    int ratio=Math.min(110, Math.max(32, ((capped=Math.min(speed, maxJumpSpeed))-minJumpSpeed)*110/(maxJumpSpeed-minJumpSpeed)));
                    verticalSpeed=SoundManager.sinTable[512-slopeBefore&0x7ff]*(capped*ratio>>5)>>12;
                    verticalTarget+=-245760+((capped>>12)*(capped>>12)<<12)/1000;
                }
                else if (kind==1 && GameCanvas.trackCurves[prevSeg]==170 && GameCanvas.trackCurves[trackSeg]!=170) {
                    int top;
                    int ratio=Math.min(110, Math.max(32, ((top=maxJumpSpeed)-minJumpSpeed)*110/(maxJumpSpeed-minJumpSpeed)));
                    verticalSpeed=SoundManager.sinTable[512-slopeBefore&0x7ff]*(top*ratio>>5)>>12;
                    verticalTarget+=-286720+((top>>12)*(top>>12)<<12)/1000;
                    airborne=true;
                }
                else {
                    // Other launches use the plain speed, capped at baseSpeed for rivals, and do
                    // not make the racer airborne.
                    int launch=speed;
                    if (kind==1 && launch>baseSpeed) {
                        launch=baseSpeed;
                    }
                    verticalSpeed=SoundManager.sinTable[512-slopeBefore&0x7ff]*launch>>12;
                    cruising=false;
                }
            }
            else if (rise>11) {
                verticalSpeed=SoundManager.sinTable[512-slopeBefore&0x7ff]*(speed*15>>5)>>12;
                cruising=false;
            }
            else if (inAction && actionKind==14) {
                // The top-graze nudge (action 14) gives a fixed small hop.
                verticalSpeed=SoundManager.sinTable[427]*(speed*10>>5)>>12;
            }
            // altitude is height above the ground, worked from verticalSpeed the same way posX
            // comes from speed.
            if (verticalSpeed>0) {
                // altitude is set, not added to, from the first step of the launch.
                altitude=(verticalSpeed*dt>>12)/80;
                maxAltitude=altitude;
            }
        }
        else if (altitude>=0 && altitude<50 && inCrash && shapeContact) {
            verticalSpeed=SoundManager.sinTable[427]*(speed*32>>5)>>12;
            if (verticalSpeed>0) {
                altitude=(verticalSpeed*dt>>12)/80;
                maxAltitude=altitude;
            }
        }
        boolean bouncing=false;
        // A crashing racer within the first 7 view slots that is over a drop or a pit surface has
        // its floor lowered by the side height. If it is still above that, it falls at a fixed
        // -22755 instead of the usual flight, and the fall is passed to boostLevel.
        if (inCrash && viewIdx>=0 && viewIdx<7) {
            int limitLeft=leftEdge()-GameCanvas.layerHeight;
            int limitRight=rightEdge()+GameCanvas.layerHeight;
            int floor=GameCanvas.drawZ[viewIdx];
            if (posX<limitLeft && GameCanvas.leftSideHeights[viewIdx]<0 || (GameCanvas.segmentFlags[trackSeg]&0x1c0)==384 || (GameCanvas.segmentFlags[trackSeg]&0x1c0)==448
                    || (GameCanvas.segmentFlags[trackSeg]&0x1c0)==320 || (GameCanvas.segmentFlags[trackSeg]&0x1c0)==128) {
                floor+=GameCanvas.leftSideHeights[viewIdx];
            }
            else if (posX>limitRight && GameCanvas.rightSideHeights[viewIdx]<0) {
                floor+=GameCanvas.rightSideHeights[viewIdx];
            }
            if (floor!=GameCanvas.drawZ[viewIdx]) {
                bouncing=true;
                if (altitude>floor) {
                    verticalSpeed=-22755;
                    altitude+=(verticalSpeed*dt>>12)/80;
                    GameCanvas.boostLevel=-altitude;
                }
            }
        }
        // Normal flight: verticalSpeed eases toward the gravity target, more slowly while airborne.
        // The height also follows the ground slope, splitting the step where the slope changed.
        if (altitude!=0 && !bouncing) {
            // Easing covers a 3000 (airborne) or 4000 per 4096 share of the gap to verticalTarget
            // per unit of time, capped at the whole gap.
            int rate=airborne ? 3000 : 4000;
            verticalSpeed+=Math.min(Math.max(dt*rate>>12, 0), 4096)*(verticalTarget-verticalSpeed)>>12;
            altitude+=(verticalSpeed*dt>>12)/80;
            if (verticalSpeed>0) {
                if (slopeBefore!=lastSlope) {
                    // While rising, the rise of the ground is taken off, split at the segment
                    // boundary when the slope changed during the step.
                    altitude-=SoundManager.sinTable[512-slopeBefore&0x7ff]*(stepDistance-segOffset)>>12;
                    altitude-=SoundManager.sinTable[512-lastSlope&0x7ff]*segOffset>>12;
                }
                else {
                    altitude-=SoundManager.sinTable[512-lastSlope&0x7ff]*stepDistance>>12;
                }
            }
            if (altitude>maxAltitude) {
                maxAltitude=altitude;
            }
            if (altitude<=0) {
                // Touching down in the middle of a trick crashes the player: action 11 on surface
                // 384, action 12 on surfaces 128, 448 and 256, and a plain crash elsewhere.
                if (!inCrash && airborne && trick!=-1) {
                    if ((GameCanvas.segmentFlags[trackSeg]&0x1c0)==384) {
                        setAction(11);
                    }
                    else if ((GameCanvas.segmentFlags[trackSeg]&0x1c0)!=128 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=448 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=256) {
                        setAction(0);
                    }
                    else {
                        setAction(12);
                    }
                }
                if (!landed) {
                    landTimer=bodySprite.getFrameCount(33)+1;
                }
                landed=true;
                airborne=false;
                trick=-1;
                // A very hard impact, below -4915200, bounces back at a tenth (-5000000 becomes
                // 500000) if crashing, or on flat ground; otherwise the racer settles at altitude
                // 0.
                if (inCrash && speed>0 && verticalSpeed<-4915200) {
                    verticalSpeed=-verticalSpeed/10;
                }
                else if (verticalSpeed<-4915200 && lastSlope==0) {
                    verticalSpeed=-(verticalSpeed/10);
                }
                else {
                    verticalSpeed=0;
                    altitude=0;
                }
            }
        }
        updateEdgeFlags();
        if (landTimer>0) {
            landTimer--;
        }
        if (slide!=0) {
            slide+=slide>0 ? -1 : 1;
        }
        if (spinTimer>0) {
            spinTimer-=dt;
            boostTimer=0;
        }
        if ((GameCanvas.segmentFlags[trackSeg]&0x1c0)!=128 && (GameCanvas.segmentFlags[trackSeg]&0x1c0)!=448) {
            surfaceSolid=true;
        }
        else {
            surfaceSolid=false;
        }
        // The held weapon is only cleared once the slide has ended and no hits remain.
        if (slide==0 && hits<=0) {
            heldWeapon=0;
        }
    }

    /**
     * Each unit of bits 2 and 3 of trackLengths narrows the left side by stepSize: with layerWidth
     * 600, stepSize 100 and 2 units the edge is -400. rightEdge uses bits 4 and 5 the same way.
     */
    private int leftEdge() {
        int lanes=GameCanvas.trackLengths[trackSeg]>>2&3;
        return -GameCanvas.layerWidth+lanes*GameCanvas.stepSize;
    }

    private int rightEdge() {
        int lanes=GameCanvas.trackLengths[trackSeg]>>4&3;
        return GameCanvas.layerWidth-lanes*GameCanvas.stepSize;
    }

    private void updateEdgeFlags() {
        edgeFlags=0;
        // The box widens by 6 per steer level, as in the collision boxes. When both sides are out,
        // the right side wins edgeSide.
        int left=posX-dims[8]-6*Math.abs(steer);
        int right=posX+dims[8]+6*Math.abs(steer);
        int minX=leftEdge();
        if (left<minX) {
            edgeSide=1;
            if (right<minX) {
                edgeFlags=2;
            }
            else {
                edgeFlags=1;
            }
        }
        int maxX=rightEdge();
        if (right>maxX) {
            edgeSide=2;
            if (left>maxX) {
                edgeFlags=2;
                return;
            }
            edgeFlags=1;
        }
    }

    /**
     * Counts down the current reaction. For a crashing player it runs the crash-follow point that
     * the camera and shadow use, and asks for the respawn state once the player is slow, barely
     * turning, grounded and timed out. A crashing rival slows down and clears its crash once
     * stopped and timed out.
     */
    final void updateCrash(int dt) throws Exception {
        if (!active) {
            return;
        }
        if (inCrash) {
            if (actionTimeout>dt) {
                actionTimeout-=dt;
            }
            else {
                actionTimeout=0;
            }
            if (kind==0) {
                // The crash-follow point is seeded from the player on the first call of a crash;
                // after the last lap it keeps the player's own speed instead of slowing.
                if (crashSpeed<0) {
                    crashSpeed=speed;
                    crashSeg=trackSeg;
                    crashOffset=segOffset;
                    crashLap=lap;
                }
                if (crashLap>GameCanvas.lapCount) {
                    crashSpeed=speed;
                }
                else {
                    // crashSpeed closes a 6/5*dt/4096 share of the way to 0, and the follow point
                    // moves on by it.
                    crashSpeed+=Math.min(Math.max(dt*6/5, 0), 4096)*(0-crashSpeed)>>12;
                }
                crashOffset+=(crashSpeed*dt>>12)/80;
                while (crashOffset>=1024) {
                    crashOffset-=1024;
                    crashSeg++;
                    if (crashSeg==GameCanvas.trackSegmentCount) {
                        crashSeg=0;
                        crashLap++;
                    }
                }
                speed+=Math.min(Math.max(dt*3>>1, 0), 4096)*(0-speed)>>12;
                turnRate+=Math.min(Math.max(dt*3>>1, 0), 4096)*(0-turnRate)>>12;
                // The thresholds: speed under 11377, a turn under 50, on the ground, timer done,
                // and no result yet. Respawning also resets crashSpeed so the next crash seeds
                // afresh.
                if (speed<11377 && Math.abs(turnRate)<50 && altitude<=0 && actionTimeout==0 && !GameCanvas.missionOver && !GameCanvas.resultShown) {
                    GameCanvas.respawnTimer=819;
                    altitude=0;
                    crashSpeed=-1;
                    GameCanvas.setState(48, 44);
                    return;
                }
            }
            else {
                if (speed<=0) {
                    speed=0;
                    turnRate=0;
                }
                if (kind==1) {
                    // Rivals below 11377 stop outright, so the crash can end.
                    speed+=Math.min(Math.max(dt>>1, 0), 4096)*(0-speed)>>12;
                    if (speed<11377) {
                        speed=0;
                    }
                    turnRate+=Math.min(Math.max(dt*3>>1, 0), 4096)*(0-turnRate)>>12;
                }
                // A mode 2 knockdown (action 10) takes the rival out of the race: it stops
                // following and, if it was ahead, counts as behind the player.
                if (speed==0 && actionTimeout==0 || GameCanvas.missionOver && GameCanvas.mode==2 && actionKind==10) {
                    altitude=0;
                    if (GameCanvas.mode==2 && actionKind==10) {
                        active=false;
                        if (following) {
                            following=false;
                            GameCanvas.activeGhosts--;
                        }
                        if (!behindPlayer) {
                            behindPlayer=true;
                            GameCanvas.finishPosition--;
                        }
                    }
                    inAction=false;
                    inCrash=false;
                    return;
                }
            }
        }
        else if (actionTimeout>0) {
            // Short nudges simply time out; rivals also straighten their steer.
            actionTimeout-=dt;
            if (actionTimeout<=0) {
                inAction=false;
                if (kind!=0) {
                    steer=0;
                }
            }
        }
    }

    /**
     * Starting a new animation resets it and returns without advancing, so the first frame is
     * shown for its full duration. Frames advance once per call by frame ticks, not by dt. A
     * one-shot animation holds its last frame and sets animDone.
     */
    final void stepAnimation(int anim, boolean loop) {
        if (anim!=this.animId) {
            this.animId=anim;
            animDone=false;
            animTick=0;
            animFrameIndex=0;
            animFrameTicks=bodySprite.frameDuration(this.animId, animFrameIndex);
            animFrameCount=bodySprite.getFrameCount(this.animId);
            return;
        }
        if (animFrameIndex<animFrameCount-1) {
            animTick++;
            if (animTick>=animFrameTicks) {
                animFrameIndex++;
                animTick=0;
                animFrameTicks=bodySprite.frameDuration(this.animId, animFrameIndex);
                return;
            }
        }
        else {
            if (loop) {
                animFrameIndex=0;
                animTick=0;
                animFrameTicks=bodySprite.frameDuration(this.animId, animFrameIndex);
                return;
            }
            animDone=true;
        }
    }

    /**
     * Restarts anim even if it is already playing, unlike stepAnimation.
     */
    final void setAnimation(int anim) {
        this.animId=anim;
        animDone=false;
        animTick=0;
        animFrameIndex=0;
        animFrameTicks=bodySprite.frameDuration(this.animId, animFrameIndex);
        animFrameCount=bodySprite.getFrameCount(this.animId);
    }

    private void drawBody(int x, int y, int palette, int flags) {
        // The palette is set on the player's sprite sheet before drawing the body from bodySprite.
        GameCanvas.sprites[GameCanvas.playerSpriteId].currentPalette=palette;
        bodySprite.drawAnimFrame(GameCanvas.graphics, animId, animFrameIndex, x, y, flags);
        // Riding frames 0, 1, 15 and 16 add dust from sprite 17 anims 0 and 1, and frames 2, 3, 13
        // and 14 add anims 2 and 3. Only screen 44 advances dustFrame; elsewhere the dust stays on
        // one frame.
        if (GameCanvas.screenId==44) {
            if (animId==0 || animId==1 || animId==15 || animId==16) {
                GameCanvas.sprites[17].drawAnimFrame(GameCanvas.graphics, 0+(steer>0 ? 1 : 0), dustFrame++%3, x, y, 0);
            }
            if (animId==2 || animId==3 || animId==13 || animId==14) {
                GameCanvas.sprites[17].drawAnimFrame(GameCanvas.graphics, 2+(steer>0 ? 1 : 0), dustFrame++%2, x, y, 0);
                return;
            }
        }
        else {
            if (animId==0 || animId==1 || animId==15 || animId==16) {
                GameCanvas.sprites[17].drawAnimFrame(GameCanvas.graphics, 0+(steer>0 ? 1 : 0), dustFrame%3, x, y, 0);
            }
            if (animId==2 || animId==3 || animId==13 || animId==14) {
                GameCanvas.sprites[17].drawAnimFrame(GameCanvas.graphics, 2+(steer>0 ? 1 : 0), dustFrame%2, x, y, 0);
            }
        }
    }

}
