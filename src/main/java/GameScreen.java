/*
 * Runs a two-fighter game on a full-screen canvas, with a character menu, a training mode, a
 * single fight and a tournament against each other fighter in turn. A background thread started by
 * startMenu (run) ticks at least every 100 ms and moves through the title, the pre-fight
 * countdown, the menu, round transitions and the fight itself; after each tick it calls flushFrame
 * so that paint draws the screen that matches the same state flags. Key presses arrive on the UI
 * thread: keyPressed fills a three-slot key buffer, handleKeyInput matches it against the combo
 * tables read by loadResources and fills a four-slot move queue, and run drains that queue through
 * processMove. The computer fighter is driven by updateAi and the react methods through shared
 * counters such as idleTimer, needsRedraw and clearDelay, using the reach flags that
 * checkCollisions sets each frame. startMenu, startGame, restartRound and nextRound build or reset
 * the fighters, sprites and timers that the loop and paint read.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * When true at the moment a combo has finished playing and that combo hit, handleKeyInput adds
     * one to lineScoreB; handleKeyInput and the round-end tally then clear it.
     */
    boolean lineCleared = false;
    /**
     * Set when handleKeyInput queues a combo from the tables; it is checked and cleared once
     * stunTimer shows that the combo has finished.
     */
    boolean hitFlag = false;
    /**
     * Tournament stage. restartRound increments it, so it reads 1 for the first opponent, and a
     * match won with a value above 6 ends the tournament as champion.
     */
    int levelCount = 0;
    /**
     * Number of queued combo moves still to play. processMove counts it down once per call, and
     * while it is above zero run paces moves through the combo branch.
     */
    int stunTimer = 0;
    /**
     * Screen x of each fighter, captured by nextRound before resetState moves them, so that
     * drawFieldB can pose them where the round ended.
     */
    int leftPoseX;
    int rightPoseX;
    /**
     * Set by a KEY_5 jump. run turns it into a low punch once the jump's jumpTimer goes negative,
     * then clears it.
     */
    boolean flyingAttack = false;
    boolean jumpingBack = false;
    public boolean ready = false;
    public String[] fighterNames = new String[8];
    public boolean knockedOut = false;
    public static final int MODE_TRAINING = 0;
    public static final int MODE_FIGHT = 1;
    public static final int MODE_TOURNAMENT = 2;
    /**
     * One of MODE_TRAINING, MODE_FIGHT or MODE_TOURNAMENT. Training builds only leftPlayer, so
     * every path that touches rightPlayer checks for mode 0 first.
     */
    public int mode = 1;
    /**
     * Ticks of the pre-fight screen. A key press cuts it to 20, and reaching 0 swaps the menu art
     * for the fight backdrop.
     */
    public int countdown = 0;
    /**
     * Fighter ids run from 1 to 8, with -1 meaning none chosen yet; every per-fighter array is
     * indexed with id - 1.
     */
    public byte playerFighter = -1;
    public byte opponentFighter = -1;
    /**
     * Set by nextRound when that side reaches two won rounds. That also clears running, so the two
     * flags mark the end of a match rather than of a single round.
     */
    public boolean leftWinsRound;
    public boolean rightWinsRound;
    /**
     * Winner of the most recent round, chosen by comparing energy ratios in nextRound; it decides
     * which pose drawFieldB shows as the loser's.
     */
    public boolean leftWon;
    public byte leftWins;
    public byte rightWins;
    /**
     * shiftX and shiftY are added to boardX and boardY whenever the backdrop is placed; drawAll
     * caps the vertical shift at Fighter.rangeScale.
     */
    public byte shiftX;
    public byte shiftY;
    public byte boardX;
    public byte boardY;
    /**
     * Ticks left in the between-rounds sequence. nextRound sets it to phaseLength (50), run counts
     * it down, and paint uses fixed values (45, 40, 35, 30, 25, 20) to stage the bonus tally and
     * the screen swaps.
     */
    public int transitionTimer;
    public int phaseLength = 50;
    /**
     * timeLeft is the round clock in seconds; secondTimer counts ticks down to the next second,
     * reloading from ticksPerSecond.
     */
    public byte timeLeft;
    public byte secondTimer;
    /**
     * 0, 1 or 2, which paint turns into a bonus multiplier of 1, 2 or 3.
     */
    public int difficulty = 0;
    int blinkCount = 0;
    int blinkFrame = 0;
    static final int FRAME_DIVIDER = 3;
    public byte ticksPerSecond = 10;
    /**
     * Guards the random move pick in updateAi; it stays true if the picked move passes frameValid
     * but is absent from animIndex, until startGame, restartRound or nextRound clears it.
     */
    public boolean aiAttackChosen;
    public boolean stopped;
    public static int screenW = 96;
    public static int screenH = 65;
    /**
     * After this many player blows counted by countBlow, the opponent's idle time is cut to zero
     * so that it answers on its next AI update.
     */
    public byte blowsToAnswer = 5;
    public byte tickCounter;
    public byte flashPeriod = 8;
    public int pauseTimer;
    public int spawnDelay = 3;
    public byte walkInterval = 10;
    public byte idleRoll;
    public byte walkTick;
    /**
     * run calls updateAi when aiTimer reaches 0 and then reloads it with this value, so with 1 the
     * AI runs every second tick.
     */
    private static byte AI_INTERVAL = 1;
    /**
     * Ticks a counter move is held. It is copied into clearDelay, and run returns the opponent to
     * idle when that reaches 0.
     */
    public byte guardTime = 25;
    public byte clearDelay;
    public byte attackDelay;
    /**
     * Spread of the negative idleTimer threshold in updateAi: with 5 the threshold falls between
     * -6 and -2.
     */
    public byte maxAttacks = 5;
    /**
     * Percent chance, from 0 to 99 against randomInt(100), that the opponent counters a reachable
     * player attack.
     */
    public byte reactChance = 80;
    /**
     * A new idle spell lasts idleDelay + 1 + randomInt(idleVariance) ticks, 6 to 10 with both set
     * to 5.
     */
    public byte idleDelay = 5;
    public byte idleVariance = 5;
    public byte idleTimer;
    public byte resetIdle;
    public byte aiAttack;
    public int distance;
    public byte aiTimer;
    public boolean inputReady;
    /**
     * True while the opponent may take a new AI decision. Every AI attack or counter clears it,
     * and clearDelay, pauseTimer or a finished jump set it again.
     */
    public boolean needsRedraw;
    boolean keyHeld = false;
    int keyCode;
    /**
     * Last three mapped keys, oldest first, with 0 marking a free slot; entries are always packed
     * from index 0, which inputCount relies on.
     */
    int[] inputBuffer = {0, 0, 0};
    /**
     * Pending fighter actions for the player, head first, with -1 marking a free slot.
     */
    int[] moveQueue = {-1, -1, -1, -1};
    /**
     * Set at the start of every paint call, so they are valid only while a paint is running.
     */
    public static DirectGraphics gfx;
    public static Graphics graphics;
    public static KungFu mainApp = null;
    public boolean running;
    /**
     * While true, run only yields and paint draws nothing. It is set before control is handed to
     * the main or pause menu.
     */
    public static boolean loading;
    public static boolean hidden;
    public Fighter leftPlayer = null;
    public Fighter rightPlayer = null;
    boolean showingChampion = false;
    boolean showingGameOver = false;
    public static boolean debug = false;
    /**
     * When true, the next updateAi call while walking sets rightPlayer.pendingAction. It is raised
     * every walkInterval calls and when a new idle spell starts.
     */
    public boolean idleReady = true;
    
    public TileMap backdrop = null;
    /**
     * Set by the react methods when the player is airborne (jumpTimer non-zero) at the moment a
     * counter is considered.
     */
    public boolean leftThreat;
    SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Abstract actions returned by mapKey: KEY_1 is away from the opponent, KEY_2 toward, KEY_3
     * jump, KEY_4 and KEY_5 the two upper diagonals, and KEY_6 to KEY_8 the attack and block keys.
     */
    final int KEY_1 = 1;
    final int KEY_2 = 2;
    
    
    public TileMap menuSprite = null;
    public TileMap[] menuItems;
    
    /**
     * Created on the first startGame or restartRound and only reset afterwards; it is fed timeLeft
     * every frame.
     */
    ScoreDisplay clock;
    
    /**
     * Counts each player blow started from the move queue. Only the exact hit of blowsToAnswer
     * acts, by zeroing idleTimer and freeing the AI, so that updateAi starts an attack next time;
     * updateAi sets tickCounter back to 0 when it attacks.
     */
    public void countBlow() {
        tickCounter++;
        if (tickCounter == blowsToAnswer) {
            idleTimer = 0;
            needsRedraw = true;
        }
    }
    
    /**
     * Lets the player retreat into a crouch punch. It applies only in the fight modes, only while
     * the player's current action moves away from the opponent (back while facing right, forward
     * while facing left), and only when the opponent's attack reaches or the player is in range.
     * attackDelay of 5 then stops run from starting another retreat for five ticks.
     */
    public void tryAttack() {
        if (mode != 0 && (rightReaches || leftPlayer.inAttackRange()) && (leftPlayer.currentAction == Fighter.actionMoveBack && leftPlayer.facingRight || leftPlayer.currentAction == Fighter.actionMoveFwd && !leftPlayer.facingRight)) {
            // A mid or low kick from the opponent is answered whether or not the player is in
            // range, because reaching that line already needed rightReaches or range.
            if (rightPlayer.currentAction == Fighter.actionKickMid || rightPlayer.currentAction == Fighter.actionKickLow) {
                leftPlayer.setAction(Fighter.actionCrouchPunch);
                needsRedraw = false;
                attackDelay = 5;
                return;
            }
            if (leftPlayer.inAttackRange()) {
                leftPlayer.setAction(Fighter.actionCrouchPunch);
                needsRedraw = false;
                attackDelay = 5;
            }
        }
    }
    
    /**
     * Runs after processMove has started a player attack. It blocks further input until run sets
     * inputReady again, records the move in the fighter's history and, if that attack's box
     * reaches the opponent, lets the AI try a counter at once.
     */
    public void resetTurn() {
        inputReady = false;
        keyHeld = false;
        leftPlayer.recordHistory();
        if (leftReaches) {
            runAiStep();
        }
    }
    
    /**
     * Counter rule for an opponent that is standing or crouching, not in hitstun and free
     * (needsRedraw): with reactChance percent odds, high attacks are met with a crouch, mid or low
     * kicks with a crouch punch, and mid or low punches with a crouch kick. A counter holds for
     * guardTime ticks through clearDelay, and a busy opponent skips the counter but still returns.
     */
    public void aiReact() {
        if (mode == 0) {
            needsRedraw = false;
            leftThreat = false;
            return;
        }
        if (rightPlayer.hitstunTimer == 0 && needsRedraw && (rightPlayer.currentAction == Fighter.actionIdle || rightPlayer.currentAction == Fighter.actionCrouch || rightPlayer.currentAction == Fighter.actionCrouchPunch || rightPlayer.currentAction == Fighter.actionCrouchKick)) {
            leftThreat = false;
            if (randomInt(100) < reactChance) {
                if (leftPlayer.jumpTimer != 0) {
                    leftThreat = true;
                }
                if (leftPlayer.currentAction == Fighter.actionKickHigh || leftPlayer.currentAction == Fighter.actionPunchHigh) {
                    if (!rightPlayer.isBusy()) {
                        rightPlayer.setAction(Fighter.actionCrouch);
                        needsRedraw = false;
                        clearDelay = guardTime;
                    }
                    return;
                }
                if (leftPlayer.currentAction == Fighter.actionKickMid || leftPlayer.currentAction == Fighter.actionKickLow) {
                    if (!rightPlayer.isBusy()) {
                        rightPlayer.setAction(Fighter.actionCrouchPunch);
                        needsRedraw = false;
                        clearDelay = guardTime;
                    }
                    return;
                }
                if (leftPlayer.currentAction == Fighter.actionPunchMid || leftPlayer.currentAction == Fighter.actionPunchLow) {
                    if (!rightPlayer.isBusy()) {
                        rightPlayer.setAction(Fighter.actionCrouchKick);
                        needsRedraw = false;
                        clearDelay = guardTime;
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * Same counter table as aiReact, but it is gated on the player's attack reaching the opponent
     * and on the opponent still having idle time (idleTimer > 0) instead of on its current action.
     * It also consumes the current key press by clearing inputReady and keyHeld, even in training
     * mode.
     */
    public void runAiStep() {
        inputReady = false;
        keyHeld = false;
        if (mode == 0) {
            leftThreat = false;
            needsRedraw = false;
            return;
        }
        if (leftReaches) {
            if (rightPlayer.hitstunTimer == 0 && idleTimer > 0 && needsRedraw) {
                leftThreat = false;
                if (randomInt(100) < reactChance) {
                    if (leftPlayer.jumpTimer != 0) {
                        leftThreat = true;
                    }
                    if (leftPlayer.currentAction == Fighter.actionKickHigh || leftPlayer.currentAction == Fighter.actionPunchHigh) {
                        if (!rightPlayer.isBusy()) {
                            rightPlayer.setAction(Fighter.actionCrouch);
                            needsRedraw = false;
                            clearDelay = guardTime;
                        }
                        return;
                    }
                    if (leftPlayer.currentAction == Fighter.actionKickMid || leftPlayer.currentAction == Fighter.actionKickLow) {
                        if (!rightPlayer.isBusy()) {
                            rightPlayer.setAction(Fighter.actionCrouchPunch);
                            needsRedraw = false;
                            clearDelay = guardTime;
                        }
                        return;
                    }
                    if (leftPlayer.currentAction == Fighter.actionPunchMid || leftPlayer.currentAction == Fighter.actionPunchLow) {
                        if (!rightPlayer.isBusy()) {
                            rightPlayer.setAction(Fighter.actionCrouchKick);
                            needsRedraw = false;
                            clearDelay = guardTime;
                        }
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * One AI decision per call from run. While the opponent is busy it only counts idleTimer down
     * toward 0. When free with no idle time left, it blocks and picks a random move from codes 4
     * to 10. When free with idle time left, it walks, re-rolling idleRoll every walkInterval calls
     * and spending one tick of idle time.
     */
    public void updateAi() {
        if (mode == 0) {
            return;
        }
        if (!needsRedraw) {
            if (idleTimer > 0) {
                idleTimer--;
            }
            return;
        }
        if (idleTimer <= 0) {
            clearDelay = 0;
            rightPlayer.pendingAction = false;
            rightPlayer.blocking = true;
            // idleTimer is compared with a random threshold; for example, with maxAttacks 5 and
            // randomInt returning 2, idle time below -4 starts a new idle spell and drops the
            // block.
            if (idleTimer < -1 - maxAttacks + randomInt(maxAttacks)) {
                idleTimer = (byte)(idleDelay + 1 + randomInt(idleVariance));
                idleReady = true;
                rightPlayer.blocking = false;
            }
            boolean found = false;
            // Pick random moves until one the opponent can perform comes up
            while (!aiAttackChosen) {
                aiAttack = (byte)(4 + randomInt(7));
                if (rightPlayer.frameValid[aiAttack]) {
                    aiAttackChosen = true;
                    // The picked move is used only if the fighter has an animation listed for it
                    // in animIndex.
                    for (int idx = 0; idx < rightPlayer.animIndex.length; idx++) {
                        if (aiAttack != rightPlayer.animIndex[idx]) {
                            continue;
                        }
                        rightPlayer.blocking = false;
                        aiAttackChosen = false;
                        rightPlayer.setAction(aiAttack);
                        needsRedraw = false;
                        tickCounter = 0;
                        found = true;
                        break;
                    }
                    if (found) {
                        return;
                    }
                }
            }
            return;
        }
        // Walking branch: idleTimer > 0 and the AI is free.
        rightPlayer.blocking = false;
        walkTick++;
        if (walkTick == walkInterval) {
            idleReady = true;
            idleRoll = (byte)randomInt(20);
            walkTick = 0;
        }
        if (idleReady) {
            rightPlayer.pendingAction = true;
            idleReady = false;
        }
        idleTimer--;
    }
    
    /**
     * Animates the round-result poses. Both fighters step through their resultPoses rows together,
     * one entry every second call, wrapping at each row's own length. The winner keeps its pose;
     * the loser shows the death sprite when knockedOut, otherwise frame 0 or 1 alternating. Any
     * exception, such as a fighter id still at -1, just skips the rest of the update.
     */
    private void drawFieldB() {
        try {
            animTick++;
            if (animTick > 1) {
                animIndex[0]++;
                animIndex[1]++;
                animTick = 0;
                animFrame = animFrame == 1 ? 0 : 1;
            }
            if (animIndex[0] >= resultPoses[opponentFighter - 1].length) {
                animIndex[0] = 0;
            }
            if (animIndex[1] >= resultPoses[playerFighter - 1].length) {
                animIndex[1] = 0;
            }
            // The two fighters get different alpha values, the same pair that drawAll uses for the
            // left and right labels.
            rightPlayer.bodySprite.setAlpha(8192);
            leftPlayer.bodySprite.setAlpha(0);
            rightPlayer.bodySprite.setFrame(resultPoses[opponentFighter - 1][animIndex[0]]);
            leftPlayer.bodySprite.setFrame(resultPoses[playerFighter - 1][animIndex[1]]);
            leftPlayer.bodySprite.setPosition(leftPoseX, leftPlayer.bodySprite.screenY);
            rightPlayer.bodySprite.setPosition(rightPoseX, rightPlayer.bodySprite.screenY);
            // Death sprites sit 4 pixels above the bottom edge plus their 16-pixel height: 65 - 4
            // - 16 = 49 on a 65-pixel screen.
            leftPlayer.deathSprite.setPosition(leftPlayer.deathSprite.screenX, screenH - 4 - 16);
            rightPlayer.deathSprite.setPosition(rightPlayer.deathSprite.screenX, screenH - 4 - 16);
            if (leftWon) {
                leftPlayer.bodySprite.setVisible(true);
                if (knockedOut) {
                    rightPlayer.deathSprite.setVisible(true);
                    rightPlayer.bodySprite.setVisible(false);
                } else {
                    rightPlayer.bodySprite.setFrame(animFrame);
                    rightPlayer.bodySprite.setVisible(true);
                    rightPlayer.deathSprite.setVisible(false);
                }
            } else {
                rightPlayer.bodySprite.setVisible(true);
                if (knockedOut) {
                    leftPlayer.deathSprite.setVisible(true);
                    leftPlayer.bodySprite.setVisible(false);
                } else {
                    leftPlayer.deathSprite.setVisible(false);
                    leftPlayer.bodySprite.setFrame(animFrame);
                    leftPlayer.bodySprite.setVisible(true);
                }
            }
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Intro counterpart of drawFieldB. It uses introPoses and the same shared animTick and
     * animIndex, and places the fighters at fixed spots 10 pixels from each side and 4 above the
     * bottom; with screenW 96 and a 24-pixel tile, the right fighter lands at x = 62.
     */
    private void drawFieldA() {
        try {
            animTick++;
            if (animTick > 1) {
                animIndex[0]++;
                animIndex[1]++;
                animTick = 0;
            }
            if (animIndex[0] >= introPoses[opponentFighter - 1].length) {
                animIndex[0] = 0;
            }
            if (animIndex[1] >= introPoses[playerFighter - 1].length) {
                animIndex[1] = 0;
            }
            rightPlayer.bodySprite.setAlpha(8192);
            leftPlayer.bodySprite.setAlpha(0);
            rightPlayer.bodySprite.setFrame(introPoses[opponentFighter - 1][animIndex[0]]);
            leftPlayer.bodySprite.setFrame(introPoses[playerFighter - 1][animIndex[1]]);
            rightPlayer.bodySprite.setAlpha(8192);
            rightPlayer.bodySprite.setVisible(true);
            leftPlayer.bodySprite.setVisible(true);
            leftPlayer.bodySprite.setPosition(10, screenH - leftPlayer.bodySprite.tileHeight - 4);
            rightPlayer.bodySprite.setPosition(screenW - 10 - rightPlayer.bodySprite.tileWidth, screenH - rightPlayer.bodySprite.tileHeight - 4);
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * serviceRepaints blocks until paint has finished, so each game tick is drawn exactly once
     * before run goes on, and paint can rely on the tick-based counters such as transitionTimer.
     */
    public void flushFrame() {
        repaint();
        serviceRepaints();
    }
    
    /**
     * The shadow is four black copies at offsets (0,0), (2,0), (2,2) and (0,2) around the coloured
     * copy at (1,1), which gives the text a one-pixel outline on every side.
     */
    public void drawShadowText(Graphics gfx, String text, int x, int y, int anchor, int color, boolean shadow) {
        if (shadow) {
            gfx.setColor(0);
            gfx.drawString(text, x, y, anchor);
            gfx.drawString(text, x + 2, y, anchor);
            gfx.drawString(text, x + 2, y + 2, anchor);
            gfx.drawString(text, x, y + 2, anchor);
        }
        gfx.setColor(color);
        gfx.drawString(text, x + 1, y + 1, anchor);
    }
    
    /**
     * Draws one bonus line and the running score. round picks the line: 1 is lineScoreA x 5, 2 is
     * lineScoreB x 10, 3 is lineScoreC x 2 and 4 is lineScoreD / 2, each times the multiplier; 0
     * draws the score alone. textY is passed in the anchor position: 20 (TOP|LEFT) or, when wide,
     * 24 (TOP|RIGHT) with x moved to the right edge.
     */
    public void drawStatus(Graphics gfx, int y, int round, int multiplier, boolean wide) {
        int x = 3;
        int textY = 20;
        if (wide) {
            x = screenW - 3;
            textY = 24;
        }
        if (round == 1) {
            drawShadowText(gfx, mainApp.strings[50] + lineScoreA + "x" + (5 * multiplier) + "=" + (lineScoreA * 5 * multiplier), x, y, textY, 16776960, true);
        } else if (round == 2) {
            drawShadowText(gfx, mainApp.strings[51] + lineScoreB + "x" + (10 * multiplier) + "=" + (lineScoreB * 10 * multiplier), x, y, textY, 16776960, true);
        } else if (round == 3) {
            // For example, with 30 seconds left and a multiplier of 2 this shows 30x4=120.
            drawShadowText(gfx, mainApp.strings[52] + lineScoreC + "x" + (2 * multiplier) + "=" + (lineScoreC * 2 * multiplier), x, y, textY, 16776960, true);
        } else if (round == 4) {
            // Integer division: energy 37 gives 18 before the multiplier.
            drawShadowText(gfx, mainApp.strings[53] + lineScoreD / 2 + "x" + multiplier + "=" + (lineScoreD / 2 * multiplier), x, y, textY, 16776960, true);
        }
        drawShadowText(gfx, mainApp.strings[48] + score, x, y + 14, textY, 16776960, true);
    }
    
    /**
     * Picks one screen per call in a fixed priority: nothing while not ready or loading, then
     * champion, game over, title, pre-fight countdown, character menu, between-rounds transition,
     * the live fight, and the match-end screen. The round-end bonus is added to score in here,
     * keyed to transitionTimer values, so it depends on run drawing once per tick through
     * flushFrame. Any exception ends the frame quietly.
     */
    public void paint(Graphics gfx) {
        int multiplier;
        // difficulty 0, 1 and 2 give a bonus multiplier of 1, 2 and 3; any other value also gives
        // 1.
        if (difficulty == 1) {
            multiplier = 2;
        } else if (difficulty == 2) {
            multiplier = 3;
        } else {
            multiplier = 1;
        }
        GameScreen.graphics = gfx;
        GameScreen.gfx = DirectUtils.getDirectGraphics(gfx);
        Font font = GameScreen.graphics.getFont();
        // Size 8 is Font.SIZE_SMALL, so every screen below draws its text in the small font.
        Font smallFont = Font.getFont(font.getFace(), font.getStyle(), 8);
        GameScreen.graphics.setFont(smallFont);
        try {
            if (!ready || loading) {
                return;
            }
            if (showingChampion) {
                menuSprite.setPosition(0, 0);
                menuSprite.draw();
                drawFieldA();
                leftPlayer.bodySprite.setPosition((screenW >> 1) - (leftPlayer.bodySprite.tileWidth >> 1), leftPlayer.bodySprite.screenY);
                leftPlayer.render();
                // Anchor 17 is HCENTER|TOP, so these lines are centred on the screen width.
                drawShadowText(GameScreen.graphics, mainApp.strings[42], screenW >> 1, 1, 17, 16776960, true);
                drawShadowText(GameScreen.graphics, mainApp.strings[43], screenW >> 1, 14, 17, 16776960, true);
                if (mode == 2) {
                    drawStatus(GameScreen.graphics, 14, 0, multiplier, false);
                }
                return;
            }
            if (showingGameOver) {
                menuSprite.setPosition(0, 0);
                menuSprite.draw();
                drawFieldB();
                leftPlayer.bodySprite.setPosition((screenW >> 1) - (leftPlayer.bodySprite.tileWidth >> 1), leftPlayer.bodySprite.screenY);
                leftPlayer.deathSprite.setPosition((screenW >> 1) - (leftPlayer.bodySprite.tileWidth >> 1), leftPlayer.deathSprite.screenY);
                leftPlayer.bodySprite.draw();
                leftPlayer.deathSprite.draw();
                drawShadowText(GameScreen.graphics, mainApp.strings[45], screenW >> 1, 10, 17, 16776960, true);
                drawShadowText(GameScreen.graphics, mainApp.strings[46], screenW >> 1, 24, 17, 16776960, true);
                if (mode == 2) {
                    drawStatus(GameScreen.graphics, 20, 0, multiplier, false);
                }
                return;
            }
            if (titleTimer > 0) {
                if (titlePicture != null) {
                    titlePicture.draw();
                }
                return;
            }
            // Pre-fight screen: both fighters in intro poses over the menu art with the match-up
            // text, with an extra stage line in the tournament.
            if (countdown > 0) {
                drawFieldA();
                menuSprite.draw();
                leftPlayer.bodySprite.draw();
                rightPlayer.bodySprite.draw();
                if (mode == 2) {
                    drawShadowText(gfx, mainApp.strings[28] + " " + levelCount, screenW >> 1, 1, 17, 16776960, true);
                    drawShadowText(gfx, fighterNames[playerFighter - 1] + " " + mainApp.strings[29], screenW >> 1, 13, 17, 16776960, true);
                    drawShadowText(gfx, fighterNames[opponentFighter - 1], screenW >> 1, 23, 17, 16776960, true);
                } else {
                    drawShadowText(gfx, fighterNames[playerFighter - 1] + " " + mainApp.strings[29], screenW >> 1, 3, 17, 16776960, true);
                    drawShadowText(gfx, fighterNames[opponentFighter - 1], screenW >> 1, 15, 17, 16776960, true);
                }
                leftPlayer.bodySprite.setVisible(false);
                rightPlayer.bodySprite.setVisible(false);
                return;
            }
            // blinkTick cycles over about 13 paints, 6 in the first colour and the rest in the
            // second, for the blinking headline.
            blinkTick++;
            int blinkColor;
            if (blinkTick < blinkRate) {
                blinkColor = 16776960;
            } else {
                blinkColor = 65280;
                if (blinkTick > blinkRate << 1) {
                    blinkTick = 0;
                }
            }
            if (inMenu) {
                drawMenu();
                if (playerFighter < 0) {
                    drawShadowText(gfx, mainApp.strings[30], (screenW >> 1) - 1, 0, 17, 16776960, true);
                } else {
                    drawShadowText(gfx, mainApp.strings[31], (screenW >> 1) - 1, 0, 17, 16776960, true);
                }
                // Anchor 33 is HCENTER|BOTTOM, which keeps the highlighted fighter's name on the
                // bottom edge.
                drawShadowText(gfx, fighterNames[menuIndex], (screenW >> 1) - 1, screenH - 4, 33, 16776960, true);
                return;
            }
            // Between rounds: under 20 ticks shows the next round's intro poses, 20 and over shows
            // the result poses and the bonus tally.
            if (transitionTimer != 0 && running) {
                backdrop.setVisible(true);
                backdrop.draw();
                if (transitionTimer < 20) {
                    drawFieldA();
                } else {
                    drawFieldB();
                }
                rightPlayer.bodySprite.draw();
                leftPlayer.bodySprite.draw();
                rightPlayer.deathSprite.draw();
                leftPlayer.deathSprite.draw();
                rightPlayer.bodySprite.setVisible(false);
                rightPlayer.deathSprite.setVisible(false);
                leftPlayer.bodySprite.setVisible(false);
                leftPlayer.deathSprite.setVisible(false);
                if (transitionTimer < 20) {
                    shiftX = 0;
                    shiftY = 0;
                    backdrop.setPosition(boardX + shiftX, boardY + shiftY);
                    drawShadowText(graphics, mainApp.strings[32], screenW >> 1, 3, 17, blinkColor, true);
                } else {
                    backdrop.setPosition(boardX + shiftX, boardY + shiftY);
                    if (leftWon) {
                        if (transitionTimer == 45) {
                            bonusType = 1;
                        } else if (transitionTimer == 40) {
                            score += lineScoreA * 5 * multiplier;
                            bonusType = 2;
                        } else if (transitionTimer == 35) {
                            score += lineScoreB * 10 * multiplier;
                            bonusType = 3;
                        } else if (transitionTimer == 30) {
                            score += lineScoreC * 2 * multiplier;
                            bonusType = 4;
                        } else if (transitionTimer == 25) {
                            score += lineScoreD / 2 * multiplier;
                            bonusType = 0;
                            lineCleared = false;
                            lineScoreA = 0;
                            lineScoreB = 0;
                            lineScoreC = 0;
                            lineScoreD = 0;
                        }
                        if (mode == 2) {
                            drawStatus(graphics, 15, bonusType, multiplier, false);
                        }
                        drawShadowText(graphics, mainApp.strings[33], screenW >> 1, 3, 17, blinkColor, true);
                    } else {
                        if (mode == 2) {
                            drawStatus(graphics, 15, bonusType, multiplier, false);
                        }
                        drawShadowText(graphics, mainApp.strings[34], screenW >> 1, 3, 17, blinkColor, true);
                    }
                }
                System.gc();
                return;
            }
            if (running) {
                drawAll();
                if (mode != 0) {
                    // Energy bars are up to 40 pixels wide: 50 of 100 energy gives 20. The left
                    // bar ends at x = 42 and grows leftward, and the right bar starts at x = 54
                    // and grows rightward.
                    int leftBarWidth = 40 * leftPlayer.energy / leftPlayer.maxEnergy;
                    int rightBarWidth = 0;
                    if (mode != 0) {
                        rightBarWidth = 40 * rightPlayer.energy / rightPlayer.maxEnergy;
                    }
                    gfx.setColor(0, 0, 0);
                    playerEnergyBar.setPosition(42 - leftBarWidth, 2);
                    playerEnergyBar.tileWidth = leftBarWidth;
                    playerEnergyBar.draw();
                    opponentEnergyBar.setPosition(54, 2);
                    opponentEnergyBar.tileWidth = rightBarWidth;
                    opponentEnergyBar.draw();
                } else if (stunTimer > 0 || comboLock || (playerFighter == 8 && leftPlayer.hitting)) {
                    drawShadowText(graphics, mainApp.strings[47], screenW >> 1, 10, 17, 16776960, true);
                }
            } else {
                // Match-end screen, used once nextRound has cleared running.
                backdrop.setVisible(true);
                backdrop.setPosition(boardX + shiftX, boardY + shiftY);
                backdrop.draw();
                if (leftWinsRound || rightWinsRound) {
                    drawFieldB();
                }
                if (mode != 0) {
                    rightPlayer.bodySprite.draw();
                    rightPlayer.deathSprite.draw();
                }
                leftPlayer.bodySprite.draw();
                leftPlayer.deathSprite.draw();
                if (mode != 0) {
                    rightPlayer.bodySprite.setVisible(false);
                }
                leftPlayer.bodySprite.setVisible(false);
                if (leftWinsRound) {
                    if (transitionTimer == 45) {
                        bonusType = 1;
                    } else if (transitionTimer == 40) {
                        score += lineScoreA * 5 * multiplier;
                        bonusType = 2;
                    } else if (transitionTimer == 35) {
                        score += lineScoreB * 10 * multiplier;
                        bonusType = 3;
                    } else if (transitionTimer == 30) {
                        score += lineScoreC * 2 * multiplier;
                        bonusType = 4;
                    } else if (transitionTimer == 25) {
                        score += lineScoreD / 2 * multiplier;
                        bonusType = 0;
                        lineCleared = false;
                        lineScoreA = 0;
                        lineScoreB = 0;
                        lineScoreC = 0;
                        lineScoreD = 0;
                    }
                    if (mode == 2) {
                        drawStatus(graphics, 15, bonusType, multiplier, false);
                    }
                    // The tournament continues while levelCount is under 7; otherwise the winning
                    // message is the final one.
                    if (mode == 2 && levelCount < 7) {
                        drawShadowText(graphics, mainApp.strings[35], screenW >> 1, 3, 17, blinkColor, true);
                    } else {
                        drawShadowText(graphics, mainApp.strings[36], screenW >> 1, 3, 17, blinkColor, true);
                    }
                }
                if (rightWinsRound) {
                    if (mode == 2) {
                        drawStatus(graphics, 15, 0, multiplier, false);
                    }
                    drawShadowText(graphics, mainApp.strings[37], screenW >> 1, 3, 17, blinkColor, true);
                }
            }
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Returns 0 to max - 1: the remainder has a magnitude below max, so Math.abs cannot overflow.
     * random is created in startGame, so callers need that to have run.
     */
    public int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }
    final int KEY_3 = 3;
    final int KEY_4 = 4;
    final int KEY_5 = 5;
    final int KEY_6 = 6;
    final int KEY_7 = 7;
    final int KEY_8 = 8;
    /**
     * frameTable[fighter][n] holds three key codes in slots 0 to 2 and a combo index in slot 3.
     * comboTable[index] is that combo's move sequence.
     */
    byte[][][] frameTable;
    byte[][] comboTable;
    /**
     * Ticks since the last key press. At 10, run clears the key buffer, so the three keys of a
     * combo must come without a 10-tick gap.
     */
    int frameCount;
    /**
     * Raised by run while a combo plays and released once stunTimer is 0 and input is ready again.
     */
    boolean comboLock;
    
    private Random random;
    
    public GameScreen() {
        frameCount = 0;
        comboLock = false;
        menuIndex = 0;
        // spawnPoints place the eight menu portraits and cursorPoints the cursor frame under each,
        // in two rows of four: indices 0 to 3 on top and 4 to 7 below.
        spriteSizes = new byte[][]{{24, 32}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}, {24, 24}};
        spawnPoints = new int[][]{{5, 6}, {27, 11}, {51, 8}, {75, 10}, {3, 32}, {28, 34}, {52, 36}, {75, 32}};
        cursorPoints = new int[][]{{3, 10}, {26, 10}, {50, 10}, {73, 10}, {3, 34}, {26, 34}, {50, 34}, {73, 34}};
        cursorTick = 0;
        cursorFrame = 1;
        loadResources();
        // Backlight brightness is set to 100 or 0 according to the application's third flag.
        if (KungFu.flags[2]) {
            DeviceControl.setLights(0, 100);
        } else {
            DeviceControl.setLights(0, 0);
        }
    }
    
    /**
     * Leaves the menu and sets up a match. It zeroes the score and bonus lines, frees the menu
     * sprites, creates random, and then either hands the tournament to restartRound or builds the
     * fighters itself. Training builds only the left fighter and loads the fight backdrop at once;
     * a single fight shows the 500-tick countdown first. ready ends true even if loading throws,
     * so the screen never stays blank.
     */
    public void startGame() {
        showingChampion = false;
        showingGameOver = false;
        lineCleared = false;
        score = 0;
        lineScoreA = 0;
        lineScoreB = 0;
        lineScoreC = 0;
        lineScoreD = 0;
        levelCount = 0;
        try {
            ready = false;
            menuSprite = null;
            System.gc();
            menuCursor.update();
            menuCursor = null;
            System.gc();
            for (int idx = 0; idx < 8; idx++) {
                menuItems[idx].update();
                menuItems[idx] = null;
            }
            menuItems = null;
            System.gc();
            knockedOut = false;
            random = new Random();
            if (mode == 2) {
                // The tournament starts with fighter 1, or fighter 2 when the player picked 1.
                opponentFighter = 1;
                if (opponentFighter == playerFighter) {
                    opponentFighter++;
                }
                restartRound();
                return;
            }
            System.gc();
            backdrop = null;
            System.gc();
            System.gc();
            // Set before the fighters are built, which gives the Fighter code its link back to
            // this screen.
            Fighter.game = this;
            if (mode == 1) {
                rightPlayer = new Fighter(screenW, screenH - Fighter.rangeScale, false, "c" + opponentFighter, opponentFighter);
            }
            leftPlayer = new Fighter(0, screenH - Fighter.rangeScale, true, "c" + playerFighter, playerFighter);
            System.gc();
            if (mode == 1) {
                rightPlayer.opponent = leftPlayer;
                leftPlayer.opponent = rightPlayer;
                rightPlayer.deathSprite = new TileMap("c" + opponentFighter + "d");
            }
            leftPlayer.deathSprite = new TileMap("c" + playerFighter + "d");
            leftPlayer.effectSprite = new TileMap("s" + playerFighter);
            if (mode == 1) {
                rightPlayer.effectSprite = new TileMap("s" + opponentFighter);
            }
            System.gc();
            blinkTick = blinkRate;
            transitionTimer = 0;
            timeLeft = 45;
            labelSprite = new TileMap("l");
            playerEnergyBar = new TileMap("l" + playerFighter);
            opponentEnergyBar = new TileMap("l" + opponentFighter);
            if (clock == null) {
                clock = new ScoreDisplay(timeLeft);
            } else {
                clock.reset(timeLeft);
            }
            aiAttackChosen = false;
            // The shift is done before the negation: with screenW 96 and screenH 65, boardX =
            // -((144 - 96) >> 1) = -24 and boardY = -7.
            boardX = (byte)(-(144 - screenW >> 1));
            boardY = (byte)(-72 + screenH);
            shiftX = 0;
            shiftY = 0;
            if (mode == 1) {
                countdown = 500;
            } else {
                countdown = 0;
            }
            stopped = false;
            tickCounter = 0;
            clearDelay = 0;
            walkTick = 0;
            pauseTimer = 0;
            idleTimer = idleDelay;
            needsRedraw = true;
            for (int idx = 0; idx < Fighter.historySize; idx++) {
                leftPlayer.history[idx] = 0;
                if (mode != 0) {
                    rightPlayer.history[idx] = 0;
                }
            }
            if (mode == 0) {
                backdrop = new TileMap("b2", (byte)1);
            } else {
                menuSprite = new TileMap("c", (byte)1);
            }
            ready = true;
            keyHeld = false;
        } catch (Exception ex) {
        }
        ready = true;
    }
    
    /**
     * Starts the next tournament match, and also the first one. It bumps levelCount, clears the
     * round wins and timers, reuses the existing Fighter objects through initialize when they are
     * present, reloads each fighter's sprite set and puts the 500-tick countdown on screen.
     */
    public void restartRound() {
        levelCount++;
        leftWins = 0;
        rightWins = 0;
        leftWinsRound = false;
        rightWinsRound = false;
        // keyCode 100 is not a key that mapKey or the menu handles, so this pending press is used
        // up without effect; keyHeld is cleared again below.
        keyHeld = true;
        keyCode = 100;
        running = true;
        menuSprite = null;
        System.gc();
        System.gc();
        backdrop = null;
        System.gc();
        Fighter.game = this;
        System.gc();
        if (rightPlayer == null) {
            rightPlayer = new Fighter(screenW, screenH - Fighter.rangeScale, false, "c" + opponentFighter, opponentFighter);
        } else {
            rightPlayer.initialize(screenW, screenH - Fighter.rangeScale, false, "c" + opponentFighter, opponentFighter);
        }
        if (leftPlayer == null) {
            leftPlayer = new Fighter(0, screenH - Fighter.rangeScale, true, "c" + playerFighter, playerFighter);
        } else {
            leftPlayer.initialize(0, screenH - Fighter.rangeScale, true, "c" + playerFighter, playerFighter);
        }
        System.gc();
        rightPlayer.opponent = leftPlayer;
        leftPlayer.opponent = rightPlayer;
        rightPlayer.deathSprite = new TileMap("c" + opponentFighter + "d");
        leftPlayer.deathSprite = new TileMap("c" + playerFighter + "d");
        leftPlayer.effectSprite = new TileMap("s" + playerFighter);
        rightPlayer.effectSprite = new TileMap("s" + opponentFighter);
        System.gc();
        blinkTick = blinkRate;
        transitionTimer = 0;
        timeLeft = 45;
        System.gc();
        labelSprite = new TileMap("l");
        playerEnergyBar = new TileMap("l" + playerFighter);
        opponentEnergyBar = new TileMap("l" + opponentFighter);
        if (clock == null) {
            clock = new ScoreDisplay(timeLeft);
        } else {
            clock.reset(timeLeft);
        }
        aiAttackChosen = false;
        boardX = (byte)(-(144 - screenW >> 1));
        boardY = (byte)(-72 + screenH);
        shiftX = 0;
        shiftY = 0;
        stopped = false;
        tickCounter = 0;
        clearDelay = 0;
        walkTick = 0;
        pauseTimer = 0;
        idleTimer = idleDelay;
        needsRedraw = true;
        for (int idx = 0; idx < Fighter.historySize; idx++) {
            leftPlayer.history[idx] = 0;
            rightPlayer.history[idx] = 0;
        }
        menuSprite = new TileMap("c", (byte)1);
        System.gc();
        keyHeld = false;
        countdown = 500;
        ready = true;
    }
    
    /**
     * Returns to character selection, with the title picture and music first when showIntro is
     * true. inMenu ends up true either way; the title still wins because run and paint check
     * titleTimer before inMenu. It starts a new game thread on each call.
     */
    public void startMenu(boolean showIntro) {
        showingChampion = false;
        showingGameOver = false;
        opponentFighter = -1;
        playerFighter = -1;
        if (showIntro) {
            soundPlayer.play(0);
            titlePicture = new TileMap("t", 96, 1, true);
            titlePicture.setVisible(true);
            titleTimer = TITLE_TIME;
            inMenu = false;
        } else {
            titleTimer = 0;
            inMenu = true;
        }
        inMenu = true;
        for (int idx = 0; idx < 8; idx++) {
            // Fighter names come from fixed entries 20 to 27 of the application's string table.
            fighterNames[idx] = mainApp.strings[20 + idx];
        }
        // With the title showing, the menu sprites are not loaded here.
        if (titleTimer == 0) {
            initMenu();
        }
        leftWins = 0;
        rightWins = 0;
        leftWinsRound = false;
        rightWinsRound = false;
        stopped = false;
        Thread thread = new Thread(this);
        keyHeld = true;
        keyCode = 100;
        running = true;
        thread.start();
        inputReady = true;
        ready = true;
    }
    
    /**
     * Appends to the first free slot. When all three are full, the oldest is dropped: [4,4,6] plus
     * 7 gives [4,6,7]. A -1 from mapKey takes a slot like any key.
     */
    synchronized void queueInput(int key) {
        for (int idx = 0; idx < inputBuffer.length; idx++) {
            if (inputBuffer[idx] == 0) {
                inputBuffer[idx] = key;
                return;
            }
        }
        for (int idx = 0; idx < inputBuffer.length - 1; idx++) {
            inputBuffer[idx] = inputBuffer[idx + 1];
        }
        inputBuffer[inputBuffer.length - 1] = key;
    }
    
    /**
     * Removes and returns the oldest key, or 0 when the buffer is empty.
     */
    int popInput() {
        int first = inputBuffer[0];
        for (int idx = 0; idx < inputBuffer.length - 1; idx++) {
            inputBuffer[idx] = inputBuffer[idx + 1];
        }
        inputBuffer[inputBuffer.length - 1] = 0;
        return first;
    }
    
    /**
     * Index of the first free slot, which equals the number of keys held because entries are
     * packed from the front.
     */
    int inputCount() {
        for (int idx = 0; idx < inputBuffer.length; idx++) {
            if (inputBuffer[idx] == 0) {
                return idx;
            }
        }
        return inputBuffer.length;
    }
    
    synchronized void clearInput() {
        for (int idx = 0; idx < inputBuffer.length; idx++) {
            inputBuffer[idx] = 0;
        }
    }
    
    /**
     * Codes 49 to 56 are the number keys 1 to 8. Directions are given relative to facing: key 4
     * gives KEY_1 (away) when facing right and KEY_2 otherwise, which run turns into moveBack
     * either way. Any other key gives -1.
     */
    int mapKey(int key) {
        switch (key) {
            case 49:
                return leftPlayer.facingRight ? KEY_4 : KEY_5;
            case 50:
                return KEY_3;
            case 51:
                return leftPlayer.facingRight ? KEY_5 : KEY_4;
            case 52:
                return leftPlayer.facingRight ? KEY_1 : KEY_2;
            case 53:
                return KEY_6;
            case 54:
                return leftPlayer.facingRight ? KEY_2 : KEY_1;
            case 55:
                return KEY_8;
            case 56:
                return KEY_7;
            default:
                return -1;
        }
    }
    
    // Reads the combo move lists, then for each character the key sequences that trigger a combo
    void loadResources() {
        // Stream layout: a combo count, then for each combo a length byte and its moves; then, for
        // each of the 8 fighters, an entry count and four bytes per entry (combo index first, then
        // the three keys). Moves are stored with 4 added, the same offset as the AI's move codes.
        // On any read error the tables keep whatever was built.
        try {
            InputStream stream = getClass().getResourceAsStream("cmb");
            comboTable = new byte[stream.read()][];
            for (int idx = 0; idx < comboTable.length; idx++) {
                int count = stream.read();
                comboTable[idx] = new byte[count];
                for (int inner = 0; inner < count; inner++) {
                    int value = stream.read();
                    comboTable[idx][inner] = (byte)(value + 4);
                }
            }
            frameTable = new byte[8][][];
            for (int idx = 0; idx < 8; idx++) {
                int count = stream.read();
                frameTable[idx] = new byte[count][4];
                for (int inner = 0; inner < frameTable[idx].length; inner++) {
                    frameTable[idx][inner][3] = (byte)stream.read();
                    frameTable[idx][inner][0] = (byte)stream.read();
                    frameTable[idx][inner][1] = (byte)stream.read();
                    frameTable[idx][inner][2] = (byte)stream.read();
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Called on each key press after the key is queued. It first settles the previous combo (a
     * finished combo that hit while lineCleared was set earns a lineScoreB point). A full buffer
     * is then tested against the fighter's combo rows, and a match queues every move of that
     * combo. Without a match, the newest key picks a single move; KEY_1 and KEY_2 are handled as
     * held keys in run instead.
     */
    void handleKeyInput() {
        if (stunTimer <= 0) {
            if ((hitFlag || (playerFighter == 8 && leftPlayer.hitting)) && lineCleared) {
                lineScoreB++;
            }
            lineCleared = false;
            hitFlag = false;
        }
        if (inputCount() == 3) {
            for (int idx = 0; idx < frameTable[playerFighter - 1].length; idx++) {
                if (inputBuffer[0] == frameTable[playerFighter - 1][idx][0] && inputBuffer[1] == frameTable[playerFighter - 1][idx][1] && inputBuffer[2] == frameTable[playerFighter - 1][idx][2]) {
                    // Fighter 8's combo rows 21 and 20 queue one mid punch or mid kick instead of
                    // a combo.
                    if (playerFighter == 8) {
                        if (frameTable[playerFighter - 1][idx][3] == 21) {
                            pushMove(Fighter.actionPunchMid);
                            return;
                        }
                        if (frameTable[playerFighter - 1][idx][3] == 20) {
                            pushMove(Fighter.actionKickMid);
                            return;
                        }
                    }
                    // stunTimer is set to the combo's length, for example 3 for three moves, so
                    // the combo branch in run plays exactly that many. The queue holds four, so a
                    // longer combo keeps only its last four moves.
                    stunTimer = comboTable[frameTable[playerFighter - 1][idx][3]].length;
                    hitFlag = true;
                    for (int inner = 0; inner < stunTimer; inner++) {
                        pushMove(comboTable[frameTable[playerFighter - 1][idx][3]][inner]);
                    }
                    frameCount = 0;
                    return;
                }
            }
        }
        int move = topInput();
        frameCount = 0;
        switch (move) {
            case KEY_3:
                jumpingBack = false;
                setSingleMove(Fighter.actionJump);
                break;
            case KEY_4:
                // A back jump needs two KEY_4 presses next to each other in the buffer.
                if (inputCount() >= 2) {
                    for (int idx = 0; idx < inputBuffer.length - 1; idx++) {
                        if (inputBuffer[idx] == 4 && inputBuffer[idx + 1] == 4) {
                            jumpingBack = true;
                            setSingleMove(Fighter.actionJump);
                        }
                    }
                }
                break;
            case KEY_5:
                flyingAttack = true;
                jumpingBack = false;
                setSingleMove(Fighter.actionJump);
                break;
            case KEY_6:
                if (playerFighter == 8) {
                    setSingleMove(Fighter.actionKickLow);
                    break;
                }
                // Fighters 8 and 2 use different kicks on KEY_6, and fighter 2 also kicks low on
                // KEY_7.
                if (playerFighter == 2) {
                    setSingleMove(Fighter.actionKickHigh);
                    break;
                }
                setSingleMove(Fighter.actionKickMid);
                break;
            case KEY_7:
                if (playerFighter == 2) {
                    setSingleMove(Fighter.actionKickLow);
                    break;
                }
                setSingleMove(Fighter.actionPunchLow);
                break;
            case KEY_8:
                setSingleMove(Fighter.actionBlock);
                break;
        }
    }
    
    /**
     * Replaces everything pending with the one action, so a single press cancels any queued combo
     * moves.
     */
    synchronized void setSingleMove(int action) {
        for (int idx = 1; idx < moveQueue.length; idx++) {
            moveQueue[idx] = -1;
        }
        moveQueue[0] = action;
    }
    
    /**
     * Appends to the first free slot. When full, it drops the head: [a,b,c,d] plus e gives
     * [b,c,d,e].
     */
    synchronized void pushMove(int action) {
        for (int idx = 0; idx < moveQueue.length; idx++) {
            if (moveQueue[idx] == -1) {
                moveQueue[idx] = action;
                return;
            }
        }
        for (int idx = 0; idx < moveQueue.length - 1; idx++) {
            moveQueue[idx] = moveQueue[idx + 1];
        }
        moveQueue[moveQueue.length - 1] = action;
    }
    
    /**
     * Returns -1 when nothing is queued.
     */
    synchronized int popMove() {
        int first = moveQueue[0];
        for (int idx = 0; idx < moveQueue.length - 1; idx++) {
            moveQueue[idx] = moveQueue[idx + 1];
        }
        moveQueue[moveQueue.length - 1] = -1;
        return first;
    }
    
    /**
     * Newest queued key, or 0 when empty.
     */
    int topInput() {
        int move = 0;
        for (int idx = inputBuffer.length - 1; idx >= 0; idx--) {
            if (inputBuffer[idx] != 0) {
                move = inputBuffer[idx];
                break;
            }
        }
        return move;
    }
    
    /**
     * Plays one queued move per call and returns whether one was applied. Attacks count toward
     * blowsToAnswer and, when the fighter accepts them, go through resetTurn. Queued walk moves
     * and repeats of the current action are skipped, since walking comes from held keys in run.
     */
    boolean processMove() {
        if (stunTimer != 0) {
            stunTimer--;
        }
        int move = popMove();
        if (move == -1) {
            return false;
        }
        if (move == Fighter.actionPunchHigh || move == Fighter.actionKickLow || move == Fighter.actionPunchLow || move == Fighter.actionKickHigh || move == Fighter.actionKickMid || move == Fighter.actionPunchMid) {
            countBlow();
            if (leftPlayer.setAction(move)) {
                resetTurn();
            }
            return true;
        }
        if (move == Fighter.actionMoveBack || move == Fighter.actionMoveFwd || leftPlayer.currentAction == move) {
            return false;
        }
        leftPlayer.setAction(move);
        return true;
    }
    
    /**
     * Game loop. Each pass sleeps 100 ms, then handles only the first active state among title,
     * countdown, menu, transition and fight, and ends with flushFrame. Exceptions are swallowed so
     * that the loop keeps going until stopped is set.
     */
    public void run() {
        while (!stopped) {
            try {
                if (loading) {
                    Thread.yield();
                    continue;
                }
                Thread.sleep(100L);
                if (attackDelay > 0) {
                    attackDelay--;
                }
                if (titleTimer > 0) {
                    Thread.sleep(10L);
                    // A real key press sets titleTimer to 1 so the title ends on this tick; the
                    // placeholder code 100 from startMenu does not count.
                    if (keyHeld && keyCode != 100) {
                        keyHeld = false;
                        titleTimer = 1;
                    }
                    titleTimer--;
                    if (titleTimer == 0) {
                        if (titlePicture != null) {
                            titlePicture.update();
                        }
                        titlePicture = null;
                        System.gc();
                        loading = true;
                        mainApp.showMainMenu();
                    }
                    flushFrame();
                    continue;
                }
                if (countdown > 0) {
                    if (keyHeld) {
                        keyHeld = false;
                        if (countdown > 20) {
                            countdown = 20;
                        }
                    }
                    countdown--;
                    if (countdown == 0) {
                        menuSprite.update();
                        menuSprite = null;
                        System.gc();
                        backdrop = new TileMap("b2", (byte)1);
                        System.gc();
                    }
                    flushFrame();
                    continue;
                }
                if (inMenu) {
                    Thread.sleep(1L);
                    if (keyHeld) {
                        keyHeld = false;
                        // Move the selection on the character grid, skipping the already chosen one
                        switch (keyCode) {
                            case 49:
                                // The diagonal and vertical keys move by 3, 4 or 5 across the two
                                // rows, and each move is refused when it would land on the cell
                                // the player already picked.
                                if (menuIndex > 4 && playerFighter - 1 != menuIndex - 5) {
                                    menuIndex -= 5;
                                }
                                break;
                            case 50:
                                if (menuIndex > 3 && playerFighter - 1 != menuIndex - 4) {
                                    menuIndex -= 4;
                                }
                                break;
                            case 51:
                                if (menuIndex > 3 && menuIndex < 7 && playerFighter - 1 != menuIndex - 3) {
                                    menuIndex -= 3;
                                }
                                break;
                            case 52:
                                // At a row start, or with the player's pick to the left, the
                                // cursor jumps two cells when that stays in the row. For example,
                                // with fighter 2 picked and the cursor on index 2, key 4 moves it
                                // to 0.
                                if (menuIndex == 0 || menuIndex == 4 || playerFighter - 1 == menuIndex - 1) {
                                    if ((menuIndex > 5 || (menuIndex > 1 && menuIndex < 4)) && playerFighter - 1 == menuIndex - 1) {
                                        menuIndex -= 2;
                                    }
                                } else {
                                    menuIndex--;
                                }
                                break;
                            case 54:
                                if (menuIndex == 7 || menuIndex == 3 || playerFighter - 1 == menuIndex + 1) {
                                    if ((menuIndex < 2 || (menuIndex < 6 && menuIndex > 3)) && playerFighter - 1 == menuIndex + 1) {
                                        menuIndex += 2;
                                    }
                                } else {
                                    menuIndex++;
                                }
                                break;
                            case 55:
                                if (menuIndex < 4 && menuIndex > 0 && playerFighter - 1 != menuIndex + 3) {
                                    menuIndex += 3;
                                }
                                break;
                            case 56:
                                if (menuIndex < 4 && playerFighter - 1 != menuIndex + 4) {
                                    menuIndex += 4;
                                }
                                break;
                            case 57:
                                if (menuIndex < 3 && playerFighter - 1 != menuIndex + 5) {
                                    menuIndex += 5;
                                }
                                break;
                        }
                        // Key 5 or 0 confirms. The first pick sets the player's fighter; training
                        // then fights a copy of it and the tournament picks opponents itself. In a
                        // single fight the cursor steps off the picked cell, wrapping 7 to 0, and
                        // the second pick sets the opponent and starts.
                        if (keyCode == 53 || keyCode == 48) {
                            if (playerFighter < 0) {
                                playerFighter = (byte)(menuIndex + 1);
                                if (mode == 0) {
                                    opponentFighter = (byte)(menuIndex + 1);
                                    startGame();
                                    inMenu = false;
                                }
                                if (mode == 2) {
                                    startGame();
                                    inMenu = false;
                                }
                                menuIndex++;
                                if (menuIndex > 7) {
                                    menuIndex = 0;
                                }
                            } else {
                                opponentFighter = (byte)(menuIndex + 1);
                                startGame();
                                inMenu = false;
                            }
                        }
                    }
                    flushFrame();
                    continue;
                }
                if (transitionTimer != 0) {
                    // Halfway through the final transition, the tournament switches to the
                    // champion screen after the seventh match win, or to the game-over screen
                    // after a match loss.
                    if (transitionTimer == 30 && levelCount > 6 && leftWinsRound && mode == 2) {
                        showingChampion = true;
                        backdrop = null;
                        System.gc();
                        menuSprite = new TileMap("c", (byte)1);
                        System.gc();
                    }
                    if (transitionTimer == 30 && rightWinsRound && mode == 2) {
                        showingGameOver = true;
                        backdrop = null;
                        System.gc();
                        menuSprite = new TileMap("c", (byte)1);
                        System.gc();
                    }
                    transitionTimer--;
                    flushFrame();
                    if ((leftWinsRound || rightWinsRound) && transitionTimer == 0) {
                        // The next opponent is the next id, skipping the player's own. For
                        // example, player 3 meets 1, 2, 4, 5, 6, 7 and then 8.
                        if (mode == 2 && leftWinsRound) {
                            if (levelCount <= 6) {
                                opponentFighter++;
                                if (opponentFighter == playerFighter) {
                                    opponentFighter++;
                                }
                                restartRound();
                                continue;
                            }
                            // The high score and its fighter are recorded only when beaten,
                            // whether the player won or lost.
                            if (mainApp.highScore < score) {
                                mainApp.highScore = score;
                                mainApp.highScoreFighter = playerFighter;
                            }
                            loading = true;
                            mainApp.showMainMenu();
                        } else {
                            if (mainApp.highScore < score) {
                                mainApp.highScore = score;
                                mainApp.highScoreFighter = playerFighter;
                            }
                            loading = true;
                            mainApp.showMainMenu();
                        }
                    }
                    // At tick 20 the screen has switched to intro poses, and the backdrop is
                    // replaced with the "b1" map.
                    if (transitionTimer == 20) {
                        if (!leftWinsRound && !rightWinsRound) {
                            knockedOut = false;
                        }
                        System.gc();
                        if (backdrop != null) {
                            backdrop.update();
                            backdrop = null;
                        }
                        System.gc();
                        backdrop = new TileMap("b1", (byte)1);
                    }
                    Thread.sleep(10L);
                    continue;
                }
                if (running) {
                    // One second passes every ticksPerSecond ticks, and a tick that ends a second
                    // does nothing else, not even drawing. In training secondTimer is never
                    // counted down, so the clock stops after its first step.
                    if (secondTimer == 0) {
                        secondTimer = ticksPerSecond;
                        timeLeft--;
                        clock.setScore(timeLeft);
                        if (timeLeft == 0) {
                            nextRound();
                        }
                        continue;
                    }
                    if (mode != 0) {
                        secondTimer--;
                    }
                    // While pauseTimer runs, idle time is re-rolled each tick. When it ends, idle
                    // time comes from resetIdle, any held counter is dropped and the AI is freed.
                    if (pauseTimer != 0) {
                        pauseTimer--;
                        idleTimer = (byte)(idleDelay + 1 + randomInt(idleVariance));
                        if (pauseTimer == 0) {
                            idleTimer = resetIdle;
                            if (clearDelay != 0) {
                                clearDelay = 0;
                                if (mode != 0) {
                                    rightPlayer.setAction(Fighter.actionIdle);
                                }
                            }
                            needsRedraw = true;
                        }
                    }
                    if (clearDelay != 0) {
                        clearDelay--;
                        if (clearDelay == 0) {
                            needsRedraw = true;
                            if (mode != 0) {
                                rightPlayer.setAction(Fighter.actionIdle);
                            }
                        }
                    }
                    if (aiTimer == 0) {
                        aiTimer = AI_INTERVAL;
                        updateAi();
                    } else {
                        aiTimer--;
                    }
                    // Held keys give continuous walking and crouching. Key code -6 opens the pause
                    // menu and sets loading, which stops the loop at its next pass.
                    if (keyHeld && inputReady) {
                        if (keyCode == -6) {
                            loading = true;
                            mainApp.showPauseMenu();
                        }
                        switch (mapKey(keyCode)) {
                            case KEY_1:
                                if (attackDelay == 0) {
                                    leftPlayer.setAction(leftPlayer.facingRight ? Fighter.actionMoveBack : Fighter.actionMoveFwd);
                                    tryAttack();
                                }
                                break;
                            case KEY_2:
                                leftPlayer.setAction(leftPlayer.facingRight ? Fighter.actionMoveFwd : Fighter.actionMoveBack);
                                break;
                            case KEY_4:
                                if (leftPlayer.jumpTimer == 0 && leftPlayer.currentAction != Fighter.actionJump) {
                                    leftPlayer.setAction(Fighter.actionCrouch);
                                }
                                break;
                        }
                    }
                    // A flying jump becomes a low punch once jumpTimer turns negative; the
                    // opponent's jumps end the same way, which frees its AI.
                    if (flyingAttack && leftPlayer.currentAction == Fighter.actionJump && leftPlayer.jumpTimer < 0) {
                        flyingAttack = false;
                        leftPlayer.setAction(Fighter.actionPunchLow);
                    }
                    if (mode != 0 && rightPlayer.jumpTimer < 0 && rightPlayer.currentAction == Fighter.actionJump) {
                        needsRedraw = true;
                        rightPlayer.setAction(Fighter.actionPunchLow);
                    }
                    frameCount++;
                    if (frameCount >= 10) {
                        frameCount = 0;
                        clearInput();
                    }
                    // Outside combos, one queued move plays per tick. During a combo, moves play
                    // only on even frameCount ticks unless the head is idle or jump, and the lock
                    // holds until stunTimer reaches 0.
                    if (stunTimer <= 0 && !comboLock) {
                        inputReady = true;
                        processMove();
                    } else {
                        comboLock = true;
                        if (stunTimer == 0 && inputReady) {
                            comboLock = false;
                        }
                        if (frameCount % 2 == 0 || moveQueue[0] == Fighter.actionIdle || moveQueue[0] == Fighter.actionJump) {
                            inputReady = true;
                            processMove();
                        }
                    }
                    // Each fighter turns to face the other only while on the ground, so a jump
                    // over the opponent keeps its direction until landing.
                    if (mode != 0) {
                        if (leftPlayer.posX > rightPlayer.posX) {
                            if (leftPlayer.jumpTimer == 0) {
                                leftPlayer.facingRight = false;
                            }
                            if (rightPlayer.jumpTimer == 0) {
                                rightPlayer.facingRight = true;
                            }
                        } else {
                            if (leftPlayer.jumpTimer == 0) {
                                leftPlayer.facingRight = true;
                            }
                            if (rightPlayer.jumpTimer == 0) {
                                rightPlayer.facingRight = false;
                            }
                        }
                    }
                    flushFrame();
                }
            } catch (Exception ex) {
            }
        }
    }
    
    /**
     * Overlay of the fighter's current body box and, on frames with an active attack, its attack
     * box, mirrored the same way as in checkCollisions.
     */
    void drawAim(Fighter player) {
        graphics.setColor(0, 255, 0);
        byte[] bodyBox;
        if (player.facingRight) {
            bodyBox = player.bodyBoxes[player.bodySprite.frame];
        } else {
            bodyBox = mirrorBox(player.bodyBoxes[player.bodySprite.frame], player.width);
        }
        // Boxes are stored as x1, y1, x2, y2, so width and height are the differences.
        graphics.drawRect(player.bodySprite.screenX + bodyBox[0], player.bodySprite.screenY + bodyBox[1], bodyBox[2] - bodyBox[0], bodyBox[3] - bodyBox[1]);
        if (player.attackBoxActive[player.bodySprite.frame]) {
            graphics.setColor(255, 0, 0);
            byte[] attackBox;
            if (player.facingRight) {
                attackBox = player.attackBoxes[player.bodySprite.frame];
            } else {
                attackBox = mirrorBox(player.attackBoxes[player.bodySprite.frame], player.width);
            }
            graphics.drawRect(player.bodySprite.screenX + attackBox[0], player.bodySprite.screenY + attackBox[1], attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
        }
    }
    
    /**
     * Fight frame. Collisions are checked before the fighters update, so the reach flags describe
     * the frames drawn on the previous tick. It draws the backdrop, fighters, blinking effect
     * sprites, labels and clock, then hides them again so that each is visible only for the frame
     * it is drawn in. It returns without drawing when transitionTimer is non-zero.
     */
    public void drawAll() {
        try {
            if (mode != 0) {
                checkCollisions();
                rightPlayer.update();
            }
            leftPlayer.update();
            if (transitionTimer != 0) {
                return;
            }
            if (shiftY < Fighter.rangeScale) {
                backdrop.setPosition(boardX + shiftX, boardY + shiftY);
            } else {
                backdrop.setPosition(boardX + shiftX, boardY + Fighter.rangeScale);
            }
            backdrop.setVisible(true);
            backdrop.draw();
            if (mode != 0) {
                rightPlayer.render();
            }
            leftPlayer.render();
            // The effect sprite frame toggles every fourth call and shows while a fighter's
            // cooldown runs and its death sprite is hidden.
            blinkCount++;
            if (blinkCount > 3) {
                blinkCount = 0;
                if (blinkFrame == 0) {
                    blinkFrame = 1;
                } else {
                    blinkFrame = 0;
                }
            }
            if (mode != 0 && rightPlayer.cooldown != 0 && !rightPlayer.deathSprite.isVisible()) {
                rightPlayer.effectSprite.setFrame(blinkFrame);
                rightPlayer.effectSprite.setVisible(true);
                rightPlayer.effectSprite.draw();
            }
            if (leftPlayer.cooldown != 0 && !leftPlayer.deathSprite.isVisible()) {
                leftPlayer.effectSprite.setFrame(blinkFrame);
                leftPlayer.effectSprite.setVisible(true);
                leftPlayer.effectSprite.draw();
            }
            if (mode != 0) {
                labelSprite.setVisible(true);
                labelSprite.setPosition(0, -1);
                labelSprite.setAlpha(0);
                labelSprite.draw();
                labelSprite.setPosition(48, -1);
                labelSprite.setAlpha(8192);
                labelSprite.draw();
            }
            clock.setScore(timeLeft);
            if (mode != 0) {
                clock.drawScore();
            }
            if (mode != 0) {
                rightPlayer.effectSprite.setVisible(false);
            }
            leftPlayer.effectSprite.setVisible(false);
            backdrop.setVisible(false);
            if (mode != 0) {
                rightPlayer.hideSprites();
            }
            leftPlayer.hideSprites();
        } catch (Exception ex) {
            return;
        }
    }
    
    /**
     * Runs on the UI thread. Every key is stored for run, and during a fight it also goes through
     * the buffer and combo matching at once. frameCount is reset so the key buffer survives
     * another 10 ticks.
     */
    protected void keyPressed(int key) {
        if (!ready) {
            return;
        }
        keyHeld = true;
        keyCode = key;
        frameCount = 0;
        if (running && inputReady && !loading && !inMenu) {
            queueInput(mapKey(keyCode));
            handleKeyInput();
        }
    }
    
    /**
     * Releasing a key stops any hold move (walk, crouch, crouch punch or crouch kick) that is
     * queued or playing by queueing idle; attacks play on.
     */
    protected void keyReleased(int key) {
        if (inMenu) {
            return;
        }
        keyHeld = false;
        int firstMove = moveQueue[0];
        int action = leftPlayer.currentAction;
        if (firstMove == Fighter.actionMoveFwd || firstMove == Fighter.actionMoveBack || firstMove == Fighter.actionCrouch || firstMove == Fighter.actionCrouchPunch || firstMove == Fighter.actionCrouchKick || action == Fighter.actionMoveFwd || action == Fighter.actionMoveBack || action == Fighter.actionCrouch || action == Fighter.actionCrouchPunch || action == Fighter.actionCrouchKick) {
            pushMove(Fighter.actionIdle);
        }
    }
    
    /**
     * Boxes are offset by their positions and touching edges count as overlap. For example,
     * [0,0,10,10] at x 0 and [0,0,10,10] at x 10 overlap.
     */
    boolean overlaps(byte[] boxA, byte[] boxB, int ax, int ay, int bx, int by) {
        if (boxA[0] + ax > boxB[2] + bx) {
            return false;
        }
        if (boxA[1] + ay > boxB[3] + by) {
            return false;
        }
        if (boxB[0] + bx > boxA[2] + ax) {
            return false;
        }
        if (boxB[1] + by > boxA[3] + ay) {
            return false;
        }
        return true;
    }
    
    // Flips a box horizontally within the given width
    byte[] mirrorBox(byte[] box, int width) {
        // For example, width 24 and box [2,0,10,20] give [14,0,22,20]; y is unchanged.
        byte[] mirrored = new byte[4];
        mirrored[1] = box[1];
        mirrored[3] = box[3];
        mirrored[0] = (byte)(width - box[2]);
        mirrored[2] = (byte)(width - box[0]);
        return mirrored;
    }
    
    /**
     * Sets three flags from the current sprite frames: collided when the bodies overlap,
     * leftReaches when the player's active attack box overlaps the opponent's body, and
     * rightReaches the other way round. All three are cleared first, so in training they stay
     * false.
     */
    public boolean checkCollisions() {
        collided = false;
        leftReaches = false;
        rightReaches = false;
        if (mode == 0) {
            return false;
        }
        distance = Math.abs(rightPlayer.posX - leftPlayer.posX);
        byte[] leftBox;
        if (leftPlayer.facingRight) {
            leftBox = leftPlayer.bodyBoxes[leftPlayer.bodySprite.frame];
        } else {
            leftBox = mirrorBox(leftPlayer.bodyBoxes[leftPlayer.bodySprite.frame], leftPlayer.width);
        }
        byte[] rightBox;
        if (rightPlayer.facingRight) {
            rightBox = rightPlayer.bodyBoxes[rightPlayer.bodySprite.frame];
        } else {
            rightBox = mirrorBox(rightPlayer.bodyBoxes[rightPlayer.bodySprite.frame], rightPlayer.width);
        }
        collided = overlaps(leftBox, rightBox, leftPlayer.bodySprite.screenX, leftPlayer.bodySprite.screenY, rightPlayer.bodySprite.screenX, rightPlayer.bodySprite.screenY);
        if (leftPlayer.attackBoxActive[leftPlayer.bodySprite.frame]) {
            byte[] leftHit;
            if (leftPlayer.facingRight) {
                leftHit = leftPlayer.attackBoxes[leftPlayer.bodySprite.frame];
            } else {
                leftHit = mirrorBox(leftPlayer.attackBoxes[leftPlayer.bodySprite.frame], leftPlayer.width);
            }
            byte[] rightHit;
            if (rightPlayer.facingRight) {
                rightHit = rightPlayer.bodyBoxes[rightPlayer.bodySprite.frame];
            } else {
                rightHit = mirrorBox(rightPlayer.bodyBoxes[rightPlayer.bodySprite.frame], rightPlayer.width);
            }
            leftReaches = overlaps(leftHit, rightHit, leftPlayer.bodySprite.screenX, leftPlayer.bodySprite.screenY, rightPlayer.bodySprite.screenX, rightPlayer.bodySprite.screenY);
        } else {
            leftReaches = false;
        }
        if (rightPlayer.attackBoxActive[rightPlayer.bodySprite.frame]) {
            byte[] leftHit;
            if (leftPlayer.facingRight) {
                leftHit = leftPlayer.bodyBoxes[leftPlayer.bodySprite.frame];
            } else {
                leftHit = mirrorBox(leftPlayer.bodyBoxes[leftPlayer.bodySprite.frame], leftPlayer.width);
            }
            byte[] rightHit;
            if (rightPlayer.facingRight) {
                rightHit = rightPlayer.attackBoxes[rightPlayer.bodySprite.frame];
            } else {
                rightHit = mirrorBox(rightPlayer.attackBoxes[rightPlayer.bodySprite.frame], rightPlayer.width);
            }
            rightReaches = overlaps(leftHit, rightHit, leftPlayer.bodySprite.screenX, leftPlayer.bodySprite.screenY, rightPlayer.bodySprite.screenX, rightPlayer.bodySprite.screenY);
        } else {
            rightReaches = false;
        }
        return collided;
    }
    public boolean collided;
    
    
    /**
     * Frame sequences per fighter, by id - 1, for the intro poses; rows differ in length and the
     * animation wraps at each row's own length.
     */
    int[][] introPoses = {
        {0, 1, 0, 1, 13, 7, 14},
        {0, 1, 0, 1, 11, 10, 9, 8, 7, 6, 1, 3, 13},
        {0, 1, 0, 1, 0, 5, 6, 0, 9, 8, 2, 0},
        {0, 1, 0, 1, 0, 4, 6, 9, 7, 0},
        {0, 1, 0, 1, 13, 3, 14, 2, 4, 5, 6},
        {0, 1, 0, 1, 5, 6, 7, 8},
        {0, 1, 0, 1, 1, 3, 4, 1, 3, 4, 5, 7},
        {0, 1, 0, 1, 2, 9, 6, 7, 10, 11, 2}};
    /**
     * Result-pose rows; each starts with six entries alternating two frames and then follows the
     * fighter's intro sequence.
     */
    int[][] resultPoses = {
        {15, 16, 15, 16, 15, 16, 13, 7, 14},
        {15, 14, 15, 14, 15, 14, 11, 10, 9, 8, 7, 6, 1, 3, 13},
        {13, 14, 13, 14, 13, 14, 0, 5, 6, 0, 9, 8, 2, 0},
        {13, 14, 13, 14, 13, 14, 0, 4, 6, 9, 7, 0},
        {15, 16, 15, 16, 15, 16, 13, 3, 14, 2, 4, 5, 6},
        {11, 12, 11, 12, 11, 12, 5, 6, 7, 8},
        {10, 11, 10, 11, 10, 11, 1, 3, 4, 1, 3, 4, 5, 7},
        {13, 14, 13, 14, 13, 14, 2, 9, 6, 7, 10, 11, 2}};
    /**
     * Which bonus line drawStatus shows between rounds: 0 for none, 1 to 4 as staged by the
     * transitionTimer values in paint.
     */
    int bonusType = 0;
    public boolean leftReaches;
    public boolean rightReaches;
    /**
     * Ends a round. It stores the player's energy and the seconds left as bonus lines D and C,
     * starts the 50-tick transition and resets the AI and round counters. In the fight modes it
     * picks a winner, and a second round win ends the match.
     */
    public void nextRound() {
        lineScoreD = leftPlayer.energy;
        lineScoreC = timeLeft;
        transitionTimer = phaseLength;
        timeLeft = 45;
        aiAttackChosen = false;
        shiftY = 0;
        stopped = false;
        tickCounter = 0;
        clearDelay = 0;
        walkTick = 0;
        pauseTimer = 0;
        idleTimer = idleDelay;
        needsRedraw = true;
        inputReady = true;
        if (mode != 0) {
            // Energy is compared as a ratio scaled by 1000 to keep integer precision: 30 of 60
            // gives 500 and 40 of 100 gives 400, so the left fighter wins. Ties go to the left
            // fighter.
            if (1000 * leftPlayer.energy / leftPlayer.maxEnergy >= 1000 * rightPlayer.energy / rightPlayer.maxEnergy) {
                soundPlayer.stop();
                soundPlayer.play(1);
                leftWon = true;
                leftWins++;
                if (leftWins == 2) {
                    leftWinsRound = true;
                    running = false;
                }
            } else {
                soundPlayer.stop();
                soundPlayer.play(2);
                leftWon = false;
                rightWins++;
                if (rightWins == 2) {
                    rightWinsRound = true;
                    running = false;
                }
            }
        }
        // Remember where both fighters stood for the round-end pose
        leftPoseX = leftPlayer.bodySprite.screenX;
        leftPlayer.resetState(0, screenH - Fighter.rangeScale);
        if (mode != 0) {
            rightPoseX = rightPlayer.bodySprite.screenX;
            rightPlayer.resetState(screenW, screenH - Fighter.rangeScale);
        }
        for (int idx = 0; idx < Fighter.historySize; idx++) {
            leftPlayer.history[idx] = 0;
            if (mode != 0) {
                rightPlayer.history[idx] = 0;
            }
        }
        keyHeld = false;
    }
    private int animTick = 0;
    private int animFrame = 0;
    private int[] animIndex = {0, 0};
    /**
     * Four bonus lines for the round-end tally: A and B count events, C holds seconds left and D
     * the player's energy. paint adds each to score and zeroes them after a won round.
     */
    int lineScoreA;
    int lineScoreB;
    int lineScoreC;
    int lineScoreD;
    TileMap labelSprite;
    TileMap playerEnergyBar;
    TileMap opponentEnergyBar;
    int score;
    public byte blinkTick;
    public byte blinkRate = 6;
    public static TileMap titlePicture;
    /**
     * Ticks the title stays up, set from TITLE_TIME (120) and counted down by run.
     */
    public static byte titleTimer;
    public static byte TITLE_TIME = 120;
    /**
     * Loads the character menu: drops both fighters, then creates the menu art, one cursor sprite
     * and the eight portraits at spawnPoints. startGame releases these again when a match begins.
     */
    public void initMenu() {
        try {
            rightPlayer = null;
            leftPlayer = null;
            System.gc();
            menuSprite = new TileMap("c", (byte)1);
            menuCursor = new TileMap("cq");
            menuCursor.setVisible(false);
            menuSprite.setVisible(true);
            menuSprite.setPosition(0, 0);
            menuItems = new TileMap[8];
            for (int idx = 0; idx < 8; idx++) {
                menuItems[idx] = new TileMap("i" + (idx + 1));
                menuItems[idx].setPosition(spawnPoints[idx][0], spawnPoints[idx][1]);
                menuItems[idx].setVisible(true);
            }
        } catch (Exception ex) {
            return;
        }
    }
    public TileMap menuCursor;
    public boolean inMenu;
    public byte menuIndex;
    public byte[][] spriteSizes;
    public int[][] spawnPoints;
    public int[][] cursorPoints;
    int cursorTick;
    int cursorFrame;
    /**
     * The cursor animation toggles between frames 1 and 2 every fourth paint, and shifts to frames
     * 3 and 4 once the player has picked. The player's cell shows frame 2 and the others frame 0;
     * the single cursor sprite is moved and drawn under each portrait in turn.
     */
    public void drawMenu() {
        cursorTick++;
        if (cursorTick >= 4) {
            cursorTick = 0;
            if (cursorFrame == 1) {
                cursorFrame = 2;
            } else {
                cursorFrame = 1;
            }
        }
        try {
            menuSprite.draw();
            for (int idx = 0; idx < 8; idx++) {
                if (idx == menuIndex) {
                    if (playerFighter == -1) {
                        menuCursor.setFrame(cursorFrame);
                    } else {
                        menuCursor.setFrame(cursorFrame + 2);
                    }
                } else if (idx == playerFighter - 1) {
                    menuCursor.setFrame(2);
                } else {
                    menuCursor.setFrame(0);
                }
                menuCursor.setPosition(cursorPoints[idx][0], cursorPoints[idx][1]);
                menuCursor.draw();
                menuCursor.setVisible(true);
                menuItems[idx].draw();
            }
        } catch (Exception ex) {
            return;
        }
    }
}
