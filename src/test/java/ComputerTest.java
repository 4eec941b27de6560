/*
 * Drives the computer opponent's decision methods directly on a match from Phone.match, with no
 * game loop running, and checks what each call leaves in the shared GameScreen and Fighter fields.
 * The tests reset those fields by hand before each call because earlier calls leave them changed.
 * The last test plays a whole match out through nextRound alone.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The computer opponent's choices and the end of a round. */
public class ComputerTest {
    private final GameScreen game = Phone.match(1, 2, 1);
    private final Fighter player = game.leftPlayer;
    private final Fighter opponent = game.rightPlayer;

    /** The computer's turn to choose a move, as the game loop gives it, from idle. */
    private void chooseMove() {
        // Each field is reset because a previous choice leaves it changed: a throw clears
        // needsRedraw, and a walk-in sets blocking and aiAttackChosen.
        opponent.currentAction = Fighter.actionIdle;
        opponent.blocking = false;
        game.idleTimer = 0;
        game.needsRedraw = true;
        game.aiAttackChosen = false;
        game.updateAi();
    }

    @Test
    public void theComputerThrowsAtOnceFromAfarAndWalksInForItsOtherBlows() {
        boolean threw = false;
        boolean walkedIn = false;
        // The same starting state gives different choices from call to call, so the loop repeats
        // up to 200 times until both outcomes have been seen: the high-punch throw, started at
        // once, and the walk-in, which guards and keeps the chosen blow for later.
        for (int i = 0; i < 200 && !(threw && walkedIn); i++) {
            chooseMove();
            if (game.aiAttack == Fighter.actionPunchHigh) {
                assertEquals(Fighter.actionPunchHigh, opponent.currentAction);
                assertFalse(opponent.blocking || game.needsRedraw);
                threw = true;
            } else {
                assertTrue(opponent.blocking && game.aiAttackChosen);
                assertEquals(Fighter.actionIdle, opponent.currentAction);
                walkedIn = true;
            }
        }
        assertTrue(threw && walkedIn);

        // With no body contact, handleProximity sets the move toward the player; once collided, it
        // starts the blow stored in aiAttack and drops the guard.
        opponent.currentAction = Fighter.actionIdle;
        game.needsRedraw = true;
        game.collided = false;
        opponent.handleProximity();
        assertEquals("far off: walks in", Fighter.actionMoveBack, opponent.currentAction);
        game.collided = true;
        game.distance = 10;
        game.aiAttack = Fighter.actionKickMid;
        opponent.handleProximity();
        assertEquals("close: the chosen blow", Fighter.actionKickMid, opponent.currentAction);
        assertFalse(opponent.blocking || game.needsRedraw);
    }

    /** The computer's answer to the player's blow, tried until the chance to answer comes up. */
    private int answer(int blow) {
        // aiReact answers only on some calls. A cleared needsRedraw marks a call that answered,
        // and clearDelay has then been set to guardTime. After 100 calls without an answer the
        // method returns actionIdle, so an opponent that never answers reads as idle.
        for (int i = 0; i < 100; i++) {
            opponent.currentAction = Fighter.actionIdle;
            game.needsRedraw = true;
            player.currentAction = blow;
            game.aiReact();
            if (!game.needsRedraw) {
                assertEquals(game.guardTime, game.clearDelay);
                return opponent.currentAction;
            }
        }
        return Fighter.actionIdle;
    }

    @Test
    public void theComputerCrouchesUnderBlowsUnlessItIsInTheAir() {
        assertEquals(Fighter.actionCrouch, answer(Fighter.actionKickHigh));
        assertEquals(Fighter.actionCrouchPunch, answer(Fighter.actionKickLow));
        assertEquals(Fighter.actionCrouchKick, answer(Fighter.actionPunchMid));
        // While jumpTimer runs, the high kick gets no crouch in answer.
        opponent.jumpTimer = 6;
        assertEquals(Fighter.actionIdle, answer(Fighter.actionKickHigh));
    }

    @Test
    public void theRoundGoesToTheBiggerShareOfEnergyAndTwoRoundsWinTheMatch() {
        // As the message gives it, the left fighter's 100 of 250 is a 40% share and the right
        // one's 100 of 150 is about 67%, so the round goes right. nextRound also refills energy
        // and puts the right fighter back against the right edge.
        player.energy = 100;
        opponent.energy = 100;
        game.nextRound();
        assertEquals("100 of 250 is less than 100 of 150", 1, game.rightWins);
        assertFalse(game.leftWon);
        assertEquals(player.maxEnergy, player.energy);
        assertEquals(GameScreen.screenW - opponent.width, opponent.posX);

        // After the refill both fighters are at full energy, equal shares, and the round goes
        // left, so a tie favours the left fighter. A second left win ends the match and running
        // turns false.
        opponent.energy = opponent.maxEnergy;
        game.nextRound();
        assertTrue(game.leftWon);
        assertEquals(1, game.leftWins);
        assertTrue(game.running);
        game.nextRound();
        assertTrue(game.leftWinsRound);
        assertFalse(game.rightWinsRound || game.running);
    }
}
