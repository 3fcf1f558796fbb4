/*
 * Draws the in-game top panel, the timed overlays and the projected road, all through static state
 * that the methods share. drawFrame is the entry point for the panel. It uses dirtyMask to choose
 * between a full repaint (all of bits 0–7 set) and a partial one, where each single bit selects
 * one field. It then runs the overlay updaters in a fixed order: stage result, text reveal box,
 * bonus popup. computeProjection fills the per-row arrays (screenX, bottomY, screenWidth,
 * drawScale, drawSegment and the delta arrays), and drawTrack then reads them from the nearest row
 * to the farthest, so computeProjection must run first in each frame. Screen coordinates use a 176
 * by 208 area, with a 46-pixel panel at the top and a 24-pixel footer starting at y 184.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

  static final int[][] colorTable;

  static int[] cheatProgress;

  static Graphics graphics;

  static long startTime;

  static int screenId;

  static boolean needRedraw;

  static boolean drawFlag;

  static boolean backRequested;

  static boolean firstRun;

  static boolean exitRequested;

  static boolean inGame;

  static int frameDelta;

  static long baseTime;

  static long bonusTimer;

  static long elapsedTime;

  static long[] timers;

  static int countdownMs;

  static String label;

  static int menuType;

  static int levelIndex;

  static byte[] textBytes;

  static int frameCount;

  static int tickCount;

  static int lastStep;

  static int selectedIndex;

  static int mode;

  static boolean finished2;

  static boolean battleStarted;

  static int trackIndex;

  static byte[] boardState;

  static boolean fastMode;

  static Sprite[] fonts;

  static Sprite hudSprite;

  static int bonusLevel;

  static boolean cameraFollow;

  static int trackWidth;

  static int camHeight;

  static int camAngle;

  static int camOffset;

  static int camSegment;

  static int cameraOffsetX;

  static int cameraTargetX;

  static int boostLevel;

  static int cameraTileCopy;

  static int horizon;

  static Image background;

  static int deadline;

  static Image[][] roadImages;

  static int layerWidth;

  static int segmentCount2;

  static int[] segmentTurns;

  static int[] segmentSlopes;

  static int itemCount;

  static int[][] edgeColorsA;

  static int[][] edgeColorsB;

  static int[][] sideProfiles;

  static int[] segmentFlags;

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

  static short[] segmentRacerCounts;

  static short[] segmentEntityCounts;

  /**
   * The lowest screen line that farther rows may still paint. drawTrack starts it at 184 and moves
   * it up after each row it draws, so nearer road hides farther road.
   */
  static int horizonCut;

  static int[] drawAngle;

  static int[] screenX;

  static int[] bottomY;

  static int[] screenWidth;

  static Racer player;

  static int highlightRow;

  static int bonusRound;

  static int distanceTraveled;

  static int hudY;

  static int hudPhase;

  static int hudStep;

  static boolean hudSlideOut;

  static int leanOffset;

  /**
   * Bits 0–7 all set force a full panel repaint. Single bits 1, 2, 4, 8, 32, 64 and 128 each
   * repaint one field. Bit 256 arms the blinking stage-result message.
   */
  public static int dirtyMask;

  /**
   * The boost fuel value as of the last frame with bit 32 set. drawTimeBar uses it to cover the
   * part of the bar that has shrunk since then.
   */
  public static int bestTimeRef;

  public static boolean exitFlag;

  public static int prevScreen;

  /**
   * Per-row values derived from the left side profile of each row's segment; hitDistB holds the
   * same for the right side. Both are filled in computeProjection.
   */
  static int[] hitDistA;

  static int[] hitDistB;

  static int mouseX;

  static int mouseY;

  static int bonusA;

  static int bonusB;

  static int heldKey;

  static boolean hudNeedsClear;

  /**
   * Phase of the text reveal box: -1 closed, 0 growing, 1 open with text, 2 shrinking.
   */
  static int textTimer;

  static int pauseTicks;

  static int cooldown;

  static int boxY;

  static int boxHeight;

  static int textId;

  static int bonusIndex;

  static int bonusFade;

  static int bonusDir;

  /**
   * Runs at the end of drawFrame, after drawTimeBar, so the next bar update still knows the width
   * that was drawn before.
   */
  private static void refreshTimeBest() {
    if ((GameCanvas.dirtyMask & 32) != 0)
      GameCanvas.bestTimeRef = Racer.boostFuel;
  }

  private static void drawFrame() throws Exception {
    // A previous screen of 38 or 42, or a pending redraw, makes the footer strip get repainted
    // further down in this frame.
    if (GameCanvas.prevScreen == 38 || GameCanvas.prevScreen == 42 || GameCanvas.needRedraw)
      GameCanvas.exitFlag = true;
    // updateStatusFlags sets individual dirty bits only when the screen is unchanged, the panel
    // has finished sliding (hudY 0) and no back or redraw request is pending. In every other case
    // the low eight bits are all set, and every field is repainted from the base sprite.
    if (GameCanvas.screenId == GameCanvas.prevScreen && GameCanvas.hudY == 0 && !GameCanvas.backRequested && !GameCanvas.needRedraw)
      GameCanvas.updateStatusFlags();
    else
      GameCanvas.dirtyMask |= 255;
    GameCanvas.fonts[0].variant = 1;
    GameCanvas.applyCameraOffset(0, 0);
    GameCanvas.setClipRect(0, 0, 176, 46);
    GameCanvas.setBounds(0, 0, 176, 46);
    // hud anim
    if (GameCanvas.hudY == 0 && GameCanvas.distanceTraveled >= 3276 && !GameCanvas.hudSlideOut) {
      // Once the panel has settled, distanceTraveled has reached 3276 and the panel is not sliding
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
          GameCanvas.applyCameraOffset(0, -GameCanvas.hudStep);
        }
        else {
          GameCanvas.setClipRect(0, GameCanvas.hudStep, 176, 46 - GameCanvas.hudStep);
          GameCanvas.setBounds(0, GameCanvas.hudStep, 176, 46 - GameCanvas.hudStep);
        }
      }
      GameCanvas.clipToBounds(0, 0, 176, 46);
      // On a full repaint, sprite frame 0 is drawn across the whole panel as the base that
      // drawPanelRegion later restores field by field.
      if ((GameCanvas.dirtyMask & 255) == 255)
        GameCanvas.hudSprite.draw(GameCanvas.graphics, 0, 0, 0, 0);
      // Mode 4 replaces the timer, bar, lap and level fields with a single text line and one
      // number. Bonus count appears only in mode 2, and the level number appears in every mode
      // except 2 and 3.
      if (GameCanvas.mode != 4) {
        GameCanvas.drawTimeBar();
        GameCanvas.drawTimer();
        GameCanvas.drawEnergyCount();
        if (GameCanvas.mode == 2)
          GameCanvas.drawBonusCount();
        if (GameCanvas.mode != 3 && GameCanvas.mode != 2)
          GameCanvas.drawLevelNumber();
      }
      else {
        GameCanvas.fonts[0].variant = 0;
        if ((GameCanvas.dirtyMask & 255) == 255) {
          // With battleStarted set and boardState[0] equal to 2, resource 144 and the raw sum
          // bonusA + bonusB are shown. Otherwise resource 143 is shown with the sum divided by 10,
          // so a sum of 1234 is passed as 123.
          if (GameCanvas.battleStarted && GameCanvas.boardState[0] == 2)
            GameCanvas.drawTextResource(144, 0, 73, 5, 1);
          else
            GameCanvas.drawTextResource(143, 0, 73, 5, 1);
        }
        if ((GameCanvas.dirtyMask & 128) != 0) {
          GameCanvas.drawPanelRegion(31, 20, 84, 11);
          if (GameCanvas.battleStarted && GameCanvas.boardState[0] == 2)
            GameCanvas.drawText("" + (GameCanvas.bonusB + GameCanvas.bonusA), 0, 73, 20, 1);
          else
            GameCanvas.drawFormattedNumber((GameCanvas.bonusB + GameCanvas.bonusA) / 10, 51, 0, 0, 73, 20, 1);
        }
      }
      GameCanvas.drawCounterDigits();
      // The offset is reset so that the black bands below are placed in unshifted screen
      // coordinates.
      GameCanvas.applyCameraOffset(0, 0);
      // A black band hides the rows the slide has not reached yet. On slide-out this is a strip of
      // hudPhase rows ending at y 184; on slide-in it is the top hudStep rows.
      if (GameCanvas.hudStep != 0) {
        GameCanvas.setClipRect(0, 0, 176, 208);
        GameCanvas.graphics.setColor(0);
        if (GameCanvas.hudSlideOut)
          GameCanvas.graphics.fillRect(0, 184 - GameCanvas.hudPhase, 176, 0 + GameCanvas.hudPhase);
        else
          GameCanvas.graphics.fillRect(0, 0, 176, GameCanvas.hudStep);
      }
    }
    // end of hud anim

    if (GameCanvas.exitFlag) {
      // Repainting the footer clears the 24-pixel strip from y 184, which also erases any
      // stage-result text drawn there. The footer sprite is left off on screens 42 and 39.
      GameCanvas.graphics.setColor(0);
      GameCanvas.setClipRect(0, 184, 176, 24);
      GameCanvas.graphics.fillRect(0, 184, 176, 24);
      if (GameCanvas.screenId != 42 && GameCanvas.screenId != 39)
        GameCanvas.drawFooter();
      GameCanvas.exitFlag = false;
    }
    // The overlays run after the panel so they draw on top of it. updateStageResult may set
    // exitFlag again, which then clears the footer next frame.
    GameCanvas.updateStageResult();
    GameCanvas.updateTextReveal();
    GameCanvas.drawRevealBox();
    GameCanvas.updateBonusFade();
    GameCanvas.drawBonusPopup();
    // prevScreen is stored last so the screen-change test at the top of the next frame compares
    // against this frame's screen.
    GameCanvas.prevScreen = GameCanvas.screenId;
    GameCanvas.refreshTimeBest();
  }

  /**
   * On a partial repaint, restores the base under one field by clipping to its rectangle and
   * redrawing frame 0. On a full repaint frame 0 already covers the panel, so nothing is drawn.
   */
  private static void drawPanelRegion(int x, int y, int width, int height) {
    if ((GameCanvas.dirtyMask & 255) != 255) {
      GameCanvas.clipToBounds(x, y, width, height);
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 0, 0, 0, 0);
    }
  }

  /**
   * The bar is 112 pixels at 49152 and scales linearly. With boostFuel 24576 the bar is 56 pixels
   * wide. If bestTimeRef was 36864 (84 pixels), frame 1 first covers x 15 to 98, and then frame 8
   * draws over x 15 to 70.
   */
  private static void drawTimeBar() {
    if ((GameCanvas.dirtyMask & 32) != 0) {
      int peakWidth = 112 * Math.max(GameCanvas.bestTimeRef, Racer.boostFuel) / 49152;
      int fuelWidth = 112 * Racer.boostFuel / 49152;
      // On a full repaint the clip is already the whole panel, so frame 1 is drawn unclipped.
      if ((GameCanvas.dirtyMask & 255) != 255)
        GameCanvas.clipToBounds(15, 33, peakWidth, 5);
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 1, 0, 0, 0);
      GameCanvas.clipToBounds(15, 33, fuelWidth, 5);
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 8, 0, 0, 0);
      GameCanvas.clipToBounds(0, 0, 176, 46);
    }
  }

  private static void drawCounterDigits() {
    if ((GameCanvas.dirtyMask & 255) == 255) {
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 9, 0, 0, 0);
      GameCanvas.hudSprite.draw(GameCanvas.graphics, GameCanvas.fastMode ? 3 : 2, 147, 12, 0);
    }
    // The speed value is first passed through scaleToFixed and then clamped to 0–500, so 620
    // prints as "500" and -5 as "0". Frame 9 is redrawn under the clip first, as the backing for
    // the digits.
    if ((GameCanvas.dirtyMask & 8) != 0) {
      GameCanvas.clipToBounds(136, 18, 24, 11);
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 9, 0, 0, 0);
      GameCanvas.fonts[0].variant = 0;
      int speed = GameCanvas.player.speed;
      GameCanvas.drawTextBytes(("" + Math.min(Math.max(GameCanvas.scaleToFixed(speed), 0), 500)).getBytes(), 0, 160, 18, 24);
    }
  }

  /**
   * The full repaint draws "/" followed by itemCount + 1; itemCount 7 gives "/8". Bit 1 redraws
   * only highlightRow + 1 in font 2, so highlightRow 2 shows "3".
   */
  private static void drawLevelNumber() {
    if ((GameCanvas.dirtyMask & 255) == 255) {
      GameCanvas.fonts[0].variant = 2;
      GameCanvas.drawTextBytes(("/" + (GameCanvas.itemCount + 1)).getBytes(), 0, 24, 7, 0);
    }
    if ((GameCanvas.dirtyMask & 1) != 0) {
      GameCanvas.drawPanelRegion(11, 7, 13, 22);
      GameCanvas.fonts[2].variant = 0;
      GameCanvas.drawTextBytes((GameCanvas.highlightRow + 1 + "").getBytes(), 2, 24, 7, 8);
    }
  }

  /**
   * Shows player.lap clamped to the range 1 to bonusRound, followed by bonusRound. With bonusRound
   * 3, lap 0 shows "1/3" and lap 4 shows "3/3".
   */
  private static void drawEnergyCount() {
    GameCanvas.fonts[0].variant = 0;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 4, 54, 7, 0);
    if ((GameCanvas.dirtyMask & 2) != 0) {
      GameCanvas.drawPanelRegion(56, 18, 25, 11);
      int lap = Math.min(Math.max(GameCanvas.player.lap, 1), GameCanvas.bonusRound);
      GameCanvas.drawTextBytes((lap + "/" + GameCanvas.bonusRound).getBytes(), 0, 56, 18, 0);
    }
  }

  private static void drawBonusCount() {
    GameCanvas.fonts[0].variant = 2;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.hudSprite.draw(GameCanvas.graphics, 6, 12, 7, 0);
    if ((GameCanvas.dirtyMask & 64) != 0) {
      GameCanvas.drawPanelRegion(31, 18, 18, 11);
      GameCanvas.drawTextBytes((GameCanvas.bonusLevel + "").getBytes(), 0, 31, 18, 0);
    }
  }

  /**
   * Resource 54 is the fixed caption, drawn only on a full repaint. Bit 4 redraws just the
   * formatted baseTime below it.
   */
  private static void drawTimer() {
    GameCanvas.fonts[0].variant = 1;
    if ((GameCanvas.dirtyMask & 255) == 255)
      GameCanvas.drawTextResource(54, 0, 90, 7, 0);
    if ((GameCanvas.dirtyMask & 4) != 0) {
      GameCanvas.drawPanelRegion(90, 18, 28, 11);
      GameCanvas.drawText(GameCanvas.formatTime(GameCanvas.baseTime), 0, 90, 18, 0);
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
      // time goes into timers[prevLap - 1], and elapsedTime keeps the smallest time, with 0
      // meaning none yet. Example: with prevLap 2, lap 3 and bonusRound 3, timers[1] gets
      // bonusTimer and the countdown becomes 7998, double the usual 3999.
      if (GameCanvas.player.prevLap > 0 && GameCanvas.player.lap != GameCanvas.player.prevLap) {
        GameCanvas.countdownMs = 3999 * (GameCanvas.player.lap == GameCanvas.bonusRound ? 2 : 1);
        GameCanvas.label = SoundManager.getStringAt(55) + " " + GameCanvas.formatTime(GameCanvas.bonusTimer);
        if (GameCanvas.elapsedTime == 0L || GameCanvas.bonusTimer < GameCanvas.elapsedTime)
          GameCanvas.elapsedTime = GameCanvas.bonusTimer;
        GameCanvas.timers[GameCanvas.player.prevLap - 1] = GameCanvas.bonusTimer;
        GameCanvas.bonusTimer = 0L;
        GameCanvas.dirtyMask |= 256;
      }
      // Any held key cancels the message at once.
      if (GameCanvas.heldKey != 0)
        GameCanvas.countdownMs = 0;
      if (GameCanvas.countdownMs > 0 && !GameCanvas.finished2) {
        // The message blinks: it is drawn only while countdownMs modulo 1000 is below 700. Bit 256
        // is then cleared, so the text is drawn once per visible phase rather than every frame.
        if ((GameCanvas.dirtyMask & 256) != 0 && GameCanvas.countdownMs % 1000 < 700) {
          GameCanvas.setClipRect(0, 0, 176, 208);
          GameCanvas.fonts[0].variant = 0;
          // On the last lap, even whole seconds of the countdown show resource 59 and odd ones
          // show the lap and best times. For example, 6500 gives resource 59 and 5500 gives the
          // times. Mode 1 never shows the times.
          if (GameCanvas.player.lap == GameCanvas.bonusRound && GameCanvas.countdownMs / 1000 % 2 == 0)
            GameCanvas.drawTextResource(59, 0, 88, 196, 3);
          else if (GameCanvas.mode != 1) {
            GameCanvas.drawText(GameCanvas.label, 0, 88, 185, 1);
            GameCanvas.drawText(SoundManager.getStringAt(56) + " " + GameCanvas.formatTime(GameCanvas.elapsedTime), 0, 88, 197, 1);
          }
          GameCanvas.dirtyMask &= -257;
        }
        // The shift applies to the product: frameDelta 205 gives 205000 >> 12 = 50.
        GameCanvas.countdownMs -= GameCanvas.frameDelta * 1000 >> 12;
        // Entering the hidden part of a second, or running out, sets exitFlag so the footer
        // repaint erases the text, and sets bit 256 again for the next visible phase.
        if (GameCanvas.countdownMs % 1000 > 700 || GameCanvas.countdownMs <= 0) {
          GameCanvas.exitFlag = true;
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
    GameCanvas.setClipRect(0, 0, 176, 208);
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
    GameCanvas.fonts[0].variant = 0;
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
    GameCanvas.hudSprite.draw(GameCanvas.graphics, 7, 0, 208, 1);
  }

  /**
   * Opens the box in the growing phase. pauseTicks then collects frameDelta until it reaches
   * SizeTables.sizeTable for the current phase.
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
      GameCanvas.boxHeight = GameCanvas.easeOut(GameCanvas.pauseTicks, SizeTables.sizeTable[GameCanvas.textTimer], 1, 34);
      GameCanvas.boxY = GameCanvas.screenId == 17 || GameCanvas.screenId == 28 ? 65 : 70 + (34 - GameCanvas.boxHeight >> 1);
      break;
    case 2 :
      GameCanvas.boxHeight = GameCanvas.easeOut(GameCanvas.pauseTicks, SizeTables.sizeTable[GameCanvas.textTimer], 34, 1);
      GameCanvas.boxY = GameCanvas.screenId == 17 || GameCanvas.screenId == 28 ? 65 : 70 + (34 - GameCanvas.boxHeight >> 1);
      break;
    }
    // Phase 1 leaves the height unchanged and only waits out its duration. When a phase's time is
    // up, pauseTicks restarts and the phase advances. After phase 2 the box closes (-1).
    if (GameCanvas.pauseTicks >= SizeTables.sizeTable[GameCanvas.textTimer]) {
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
    GameCanvas.setClipRect(0, 0, 176, 208);
    GameCanvas.fonts[1].variant = 0;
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
      GameCanvas.setClipRect(0, 0, 176, 208);
      GameCanvas.fonts[0].variant = 0;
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
    int slope = GameCanvas.segmentSlopes[segment] - GameCanvas.camOffset;
    // Positions start as the negated camera position, so each row is stored relative to the
    // camera.
    int x = -GameCanvas.cameraTargetX;
    int depth = -GameCanvas.cameraOffsetX;
    int camZ = -GameCanvas.camHeight;
    int rise;
    // Table indices such as 512 - a & 2047 parse as (512 - a) & 2047, which wraps into a
    // 2048-entry table. When the camera is following after the finish, the rise comes from
    // cameraOffsetX. Otherwise it comes from the player's offset on its own segment.
    if (GameCanvas.cameraFollow && GameCanvas.finished2) {
      int offsetRise;
      rise = (offsetRise = GameCanvas.cameraOffsetX * SoundManager.sinTable[512 - GameCanvas.segmentSlopes[GameCanvas.camSegment] & 2047] >> 12) + (SoundManager.sinTable[512 - (GameCanvas.segmentSlopes[GameCanvas.camSegment] - GameCanvas.camOffset) & 2047] << 10 >> 12);
    }
    else {
      rise = GameCanvas.player.segOffset * SoundManager.sinTable[512 - (GameCanvas.segmentSlopes[GameCanvas.player.trackSeg] - GameCanvas.camOffset) & 2047] >> 12;
      // A player on a different segment from the camera adds a fixed 1024-length term from the
      // camera segment's slope.
      if (GameCanvas.player.trackSeg != GameCanvas.camSegment)
        rise += SoundManager.sinTable[512 - (GameCanvas.segmentSlopes[GameCanvas.camSegment] - GameCanvas.camOffset) & 2047] << 10 >> 12;
    }
    // Also lowers the eye by boostLevel and the player's hitOffset.
    int height = camZ - (rise + GameCanvas.boostLevel + GameCanvas.player.hitOffset);
    int roadWidth = GameCanvas.layerWidth << 1;
    short depthStep = 0;
    int leftBase = height;
    int rightBase = height;
    int leftFirst = 1;
    int rightFirst = 1;
    int type = GameCanvas.segmentFlags[segment] & 15;
    int leftSide = 0;
    int rightSide;
    // A negative side profile makes mouseX (left side) and mouseY (right side) grow each time the
    // camera enters a new segment on screens from 44 up. The growth is a quarter of the previous
    // segment's table value, and the previous index wraps to the last segment at 0. A non-negative
    // profile resets the accumulator.
    if ((leftSide = GameCanvas.sideProfiles[type][0]) < 0) {
      if (GameCanvas.camSegment != GameCanvas.cameraTileCopy && GameCanvas.screenId >= 44)
        GameCanvas.mouseX += SoundManager.sinTable[512 - GameCanvas.segmentSlopes[segment - 1 < 0 ? GameCanvas.segmentCount2 - 1 : segment - 1] & 2047] >> 2;
    }
    else
      GameCanvas.mouseX = 0;
    if ((rightSide = GameCanvas.sideProfiles[type][1]) < 0) {
      if (GameCanvas.camSegment != GameCanvas.cameraTileCopy && GameCanvas.screenId >= 44)
        GameCanvas.mouseY += SoundManager.sinTable[512 - GameCanvas.segmentSlopes[segment - 1 < 0 ? GameCanvas.segmentCount2 - 1 : segment - 1] & 2047] >> 2;
    }
    else
      GameCanvas.mouseY = 0;
    int row;
    for (row = 0; row < 8; ++row) {
      int rowType = GameCanvas.segmentFlags[segment] & 15;
      // A negative profile becomes profile × 10 + leftBase − mouseX, where leftBase is the height
      // of the first such row. A positive profile becomes profile × 25, and zero stays 0. For
      // example, -3 with leftBase -200 and mouseX 40 gives -270, and 4 gives 100.
      GameCanvas.hitDistA[row] = GameCanvas.sideProfiles[rowType][0];
      if (GameCanvas.hitDistA[row] < 0) {
        if (leftFirst != 0) {
          leftBase = height;
          leftFirst = 0;
        }
        // Keeps the accumulator from adding height.
        if (GameCanvas.mouseX < 0)
          GameCanvas.mouseX = 0;
        GameCanvas.hitDistA[row] *= 10;
        GameCanvas.hitDistA[row] += leftBase - GameCanvas.mouseX;
      }
      else if (GameCanvas.hitDistA[row] > 0)
        GameCanvas.hitDistA[row] *= 25;
      GameCanvas.hitDistB[row] = GameCanvas.sideProfiles[rowType][1];
      if (GameCanvas.hitDistB[row] < 0) {
        if (rightFirst != 0) {
          rightBase = height;
          rightFirst = 0;
        }
        if (GameCanvas.mouseY < 0)
          GameCanvas.mouseY = 0;
        GameCanvas.hitDistB[row] *= 10;
        GameCanvas.hitDistB[row] += rightBase - GameCanvas.mouseY;
      }
      else if (GameCanvas.hitDistB[row] > 0)
        GameCanvas.hitDistB[row] *= 25;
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
      if (++segment >= GameCanvas.segmentCount2)
        segment = 0;
      // The angle accumulates the turn of each newly entered segment.
      angle += GameCanvas.segmentTurns[segment];
      slope = GameCanvas.segmentSlopes[segment] - GameCanvas.camOffset;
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
    GameCanvas.deadline = -GameCanvas.background.getHeight() + GameCanvas.horizon - (minHeight * GameCanvas.drawScale[7] >> 12);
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
    GameCanvas.setClipToViewport();
    int row = 0;
    while (row < 8) {
      int rowSegment = GameCanvas.drawSegment[row];
      int flags;
      int type = (flags = GameCanvas.segmentFlags[rowSegment]) & 15;
      // Edge colours are passed to shadeColor with twice the row index, so each row farther away
      // gets a larger value.
      int leftColorA = GameCanvas.shadeColor(GameCanvas.edgeColorsA[type][0], 0, row << 1);
      int rightColorA = GameCanvas.shadeColor(GameCanvas.edgeColorsA[type][1], 0, row << 1);
      int leftColorB = GameCanvas.shadeColor(GameCanvas.edgeColorsB[type][0], 0, row << 1);
      int rightColorB = GameCanvas.shadeColor(GameCanvas.edgeColorsB[type][1], 0, row << 1);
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
                GameCanvas.drawWedgeLeft(prevLeft, newLeft, startX + 4, endX + 4, GameCanvas.horizonCut, farY, viewLeft, leftColorB, leftColorA);
                int maxX = Math.max(startX, endX);
                int prevRight = rightEdge;
                int newRight;
                rightEdge = newRight = endX + endWidth + margin;
                GameCanvas.drawWedgeRight(prevRight, newRight, startX + startWidth - 4, endX + endWidth - 4, GameCanvas.horizonCut, farY, maxX, viewRight, rightColorB, rightColorA);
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
              Image[] images = GameCanvas.roadImages[segment & 1];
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
        if (++segment >= GameCanvas.segmentCount2)
          segment = 0;
        // Flag bit 32 makes the next drawn row seed its edges again instead of continuing them.
        if ((cursorFlags & 32) != 0)
          edgesStarted = 0;
      }
      else {
        if (++segment >= GameCanvas.segmentCount2)
          segment = 0;
      }
      ++row;
    }
    // Fills the ninth clip entry so readers of index row + 1 find a full-width viewport.
    GameCanvas.clipLeft[8] = viewLeft;
    GameCanvas.clipWidth[8] = 176;
    GameCanvas.setClipRect(0, 0, 176, 208);
  }
}
