/*
 * Checks fighter data and combat rules on matches built by Phone.match, calling GameScreen and
 * Fighter methods directly and reading the fields they set. Most tests put fighter 2 on the left
 * against fighter 1 on the right. The box tests place both fighters with standAt and let
 * checkCollisions set collided, distance and the two reach flags, which resolveHitA reads when a
 * blow lands. Phone.printed shows the tones and vibration a hit plays, and the movement tests run
 * whole frames through Phone.frame.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A fighter's moves and boxes, blows landing or missing, and combos. */
public class FighterTest {
    /** Tiger, 48 wide, for the player against Dragon, 32 wide, who throws. */
    private final GameScreen game = Phone.match(1, 2, 1);
    /**
     * Tiger, fighter 2, is on the left and Dragon, fighter 1, is on the right.
     */
    private final Fighter player = game.leftPlayer;
    private final Fighter opponent = game.rightPlayer;

    @Test
    public void eachFighterLoadsItsOwnMovesAndBoxes() {
        // The expected values are the data loaded for these two fighters. Frame lists, offsets and
        // repeats are indexed by action, boxes are four bytes per sprite frame, and indexMap gives
        // an action's slot in animIndex.
        assertEquals(48, player.width);
        assertEquals(32, opponent.width);
        assertEquals(Fighter.actionBlock, player.guardAction);
        assertArrayEquals(new int[] { 0, 8 }, player.spriteFrames[Fighter.actionKickHigh]);
        assertArrayEquals(new int[] { 2, 2 }, player.frameOffsets[Fighter.actionMoveFwd]);
        assertEquals(8, player.frameRepeat[Fighter.actionKickHigh]);
        assertArrayEquals(new byte[] { 12, 2, 36, 31 }, player.bodyBoxes[0]);
        assertArrayEquals(new byte[] { 8, 2, 24, 31 }, opponent.bodyBoxes[0]);
        assertArrayEquals(new byte[] { 20, 4, 31, 14 }, opponent.attackBoxes[8]);
        assertTrue(opponent.attackBoxActive[8]);
        assertFalse(opponent.attackBoxActive[0]);
        assertArrayEquals("Dragon throws with the high punch", new byte[] { Fighter.actionPunchHigh }, opponent.animIndex);
        assertEquals(0, opponent.indexMap[Fighter.actionPunchHigh]);
    }

    /**
     * Places both fighters at height 28, facing each other with the left one facing right, and
     * sets their sprite frames before checkCollisions so that it sees the new positions and
     * frames.
     */
    private void standAt(int playerX, int playerFrame, int opponentX, int opponentFrame) {
        player.facingRight = true;
        opponent.facingRight = false;
        player.posX = playerX;
        opponent.posX = opponentX;
        player.bodySprite.setPosition(playerX, 28);
        opponent.bodySprite.setPosition(opponentX, 28);
        player.bodySprite.setFrame(playerFrame);
        opponent.bodySprite.setFrame(opponentFrame);
        game.checkCollisions();
    }

    @Test
    public void boxesMirrorForTheFighterFacingLeftAndMeetOnlyWhenTheyOverlap() {
        // mirrorBox flips a box across the fighter's width. With width 32, x from 20 to 31 becomes
        // 32-31 = 1 to 32-20 = 12, while y stays 4 to 14. Boxes offset by 4 on both axes still
        // meet, but offset by 5 on one axis they do not, so a shared edge counts.
        assertArrayEquals(new byte[] { 1, 4, 12, 14 }, game.mirrorBox(opponent.attackBoxes[8], 32));
        assertTrue(game.overlaps(new byte[] { 0, 0, 4, 4 }, new byte[] { 0, 0, 4, 4 }, 0, 0, 4, 4));
        assertFalse(game.overlaps(new byte[] { 0, 0, 4, 4 }, new byte[] { 0, 0, 4, 4 }, 0, 0, 5, 0));

        // Tiger's body box, 12..36 at x 0, and Dragon's mirrored body box, 8..24 at x 28 or
        // 36..52, share the edge at 36. Distance is the gap between the two posX values.
        standAt(0, 0, 28, 0);
        assertTrue("the bodies touch", game.collided);
        assertEquals(28, game.distance);
        assertFalse(game.leftReaches || game.rightReaches);
        // At 29 the bodies part, Dragon's now spanning 37..53, but Dragon's frame-8 kick, mirrored
        // to 1..12, spans 30..41 and reaches into Tiger's body.
        standAt(0, 0, 29, 8);
        assertFalse(game.collided);
        assertTrue("Dragon's mirrored kick reaches", game.rightReaches);
        // Tiger's frame-8 kick reaches Dragon's body when it starts at 47 here, but not when it
        // starts at 48 below, so that box ends at x 47. Dragon's kick at 40 spans 41..52 and
        // misses Tiger's body, which ends at 36.
        standAt(0, 8, 39, 0);
        assertTrue("Tiger's kick reaches", game.leftReaches);
        standAt(0, 8, 40, 8);
        assertFalse(game.leftReaches || game.rightReaches);
    }

    /**
     * Sets up one blow of the given action against a defender in the given pose, at full energy
     * and with no knockback running. Both reach flags are forced on so that only the two actions
     * decide. Returns the energy the defender lost.
     */
    private int blow(Fighter attacker, int action, int defence) {
        Fighter defender = attacker.opponent;
        game.idleTimer = 5;
        game.leftReaches = true;
        game.rightReaches = true;
        attacker.currentAction = action;
        defender.currentAction = defence;
        defender.energy = defender.maxEnergy;
        defender.knockbackTimer = 0;
        attacker.resolveHitA();
        return defender.maxEnergy - defender.energy;
    }

    @Test
    public void blowsTakeTheirEnergyUnlessDuckedOrGuarded() {
        // Empties the captured output so that only the sounds of the next blow are checked.
        Phone.printed();
        // A landed high kick costs 50, starts a knockback of 2 and adds one to lineScoreA. Landed
        // by Tiger on the left, it plays a tone of 21 bytes.
        assertEquals(50, blow(player, Fighter.actionKickHigh, Fighter.actionIdle));
        assertEquals(2, opponent.knockbackTimer);
        assertEquals(1, game.lineScoreA);
        assertTrue(Phone.printed().contains("tone of 21 bytes"));
        assertEquals(35, blow(player, Fighter.actionKickMid, Fighter.actionIdle));
        assertEquals(25, blow(player, Fighter.actionPunchLow, Fighter.actionIdle));
        // The low punch leaves a knockback of 7, against 2 for the high kick.
        assertEquals(7, opponent.knockbackTimer);
        assertEquals("ducked", 0, blow(player, Fighter.actionKickHigh, Fighter.actionCrouch));
        assertEquals("jumped over by a crouch punch", 0, blow(player, Fighter.actionKickMid, Fighter.actionCrouchPunch));
        assertEquals("Dragon guards", 0, blow(player, Fighter.actionKickHigh, Fighter.actionBlock));
        Phone.sleep(200);
        // Tiger's block does not stop Dragon's high kick. When Tiger is hit, inputReady turns
        // false and a tone of 18 bytes and a vibration are played.
        assertEquals("Tiger cannot guard", 50, blow(opponent, Fighter.actionKickHigh, Fighter.actionBlock));
        assertFalse(game.inputReady);
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("tone of 18 bytes") && printed.contains("vibra"));

        // resolveHitA lands only with the attacker's reach flag set, while resolveHitB, the
        // projectile, still takes 50 with leftReaches off.
        game.leftReaches = false;
        player.currentAction = Fighter.actionKickHigh;
        opponent.energy = opponent.maxEnergy;
        player.resolveHitA();
        assertEquals("out of reach", opponent.maxEnergy, opponent.energy);
        player.resolveHitB();
        assertEquals("the projectile needs no reach", opponent.maxEnergy - 50, opponent.energy);
    }

    @Test
    public void aBlowFromHalfAHeightAboveMeetsTheMiddleOfTheBody() {
        // Raising Tiger by half his height makes the mid kick and its projectile pass over a
        // crouch. The mid punch still lands for 25, with hitLevel 0 and a knockback of 2.
        player.posY = opponent.posY - player.height / 2;
        assertEquals("ducked", 0, blow(player, Fighter.actionKickMid, Fighter.actionCrouch));
        player.resolveHitB();
        assertEquals("the projectile is ducked too", opponent.maxEnergy, opponent.energy);
        assertEquals(25, blow(player, Fighter.actionPunchMid, Fighter.actionCrouch));
        assertEquals(0, opponent.hitLevel);
        assertEquals(2, opponent.knockbackTimer);
    }

    @Test
    public void theLastFighterCanGuardToo() {
        // Fighter 1 on the left against fighter 8 on the right: fighter 8 in its block still loses
        // 50 to the high kick.
        GameScreen eagle = Phone.match(1, 1, 8);
        eagle.idleTimer = 5;
        eagle.leftReaches = true;
        eagle.leftPlayer.currentAction = Fighter.actionKickHigh;
        eagle.rightPlayer.currentAction = Fighter.actionBlock;
        eagle.leftPlayer.resolveHitA();
        assertEquals(eagle.rightPlayer.maxEnergy - 50, eagle.rightPlayer.energy);
    }

    @Test
    public void keyOnePressedTwiceJumpsBackAndKeyTwoJumpsOn() {
        // Keys 49 and 50 are the codes of '1' and '2'. Two presses of 1 with input ready start a
        // jump from x 30 once processMove runs, and six frames later the fighter is left of 30.
        game.inputReady = true;
        player.posX = 30;
        game.keyPressed(49);
        game.keyPressed(49);
        game.processMove();
        assertTrue(player.jumpTimer > 0);
        for (int i = 0; i < 6; i++) {
            Phone.frame(game);
        }
        assertTrue(player.posX < 30);
        // Runs frames until the first jump ends, so that x is read afterwards and key 2's jump is
        // measured on its own.
        while (player.jumpTimer != 0) {
            Phone.frame(game);
        }
        int x = player.posX;
        game.keyPressed(50);
        game.processMove();
        for (int i = 0; i < 6; i++) {
            Phone.frame(game);
        }
        assertTrue(player.posX > x);
    }

    @Test
    public void theFighterFacingLeftIsDrawnMirrored() {
        Phone.frame(game);
        assertEquals(0, player.bodySprite.alpha);
        assertEquals(8192, opponent.bodySprite.alpha);
    }

    @Test
    public void threeKeysInTurnPlayTheFightersComboElseTheLastKey() {
        game.inputReady = true;
        // Keys 53 and 56 are '5' and '8'. The sequence 5, 5, 8 is Tiger's combo: stunTimer becomes
        // 3 and moveQueue holds the high kick followed by the combo's three actions.
        game.keyPressed(53);
        game.keyPressed(53);
        game.keyPressed(56);
        assertEquals(3, game.stunTimer);
        assertArrayEquals("Tiger's high kick, then combo 1", new int[] { 8, 7, 10, 5 }, game.moveQueue);

        GameScreen other = Phone.match(1, 2, 1);
        other.inputReady = true;
        // The sequence 5, 8, 5 matches no combo: stunTimer stays 0, only the last key's action is
        // queued, and unused slots hold -1.
        other.keyPressed(53);
        other.keyPressed(56);
        other.keyPressed(53);
        assertEquals(0, other.stunTimer);
        assertArrayEquals(new int[] { Fighter.actionKickHigh, -1, -1, -1 }, other.moveQueue);

        GameScreen eagle = Phone.match(1, 8, 1);
        eagle.inputReady = true;
        // For fighter 8, the sequence 8, 8, 5 leaves two actions in the queue and -1 in the rest.
        eagle.keyPressed(56);
        eagle.keyPressed(56);
        eagle.keyPressed(53);
        assertArrayEquals("Eagle's own combo is one blow", new int[] { Fighter.actionPunchLow, Fighter.actionPunchMid, -1, -1 },
                eagle.moveQueue);
    }

    @Test
    public void theOpponentsComboIsTheLastThreeActionsOfThePlayer() {
        // triggerCombo compares the opponent's comboSeq with the last three actions recordHistory
        // stored for the player. On a match it charges energyCostA and puts the opponent in the
        // air. One more recorded action shifts the history to 6, 7, 5, and the match fails.
        opponent.comboSeq = new int[] { 5, 6, 7 };
        for (int action = 5; action <= 7; action++) {
            player.currentAction = action;
            player.recordHistory();
        }
        int energy = opponent.energy;
        assertTrue(opponent.triggerCombo());
        assertEquals(energy - opponent.energyCostA, opponent.energy);
        assertTrue(opponent.airborne);
        player.currentAction = 5;
        player.recordHistory();
        assertFalse(opponent.triggerCombo());
    }
}
