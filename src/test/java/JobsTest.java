/*
 * Runs the whole MIDlet in MicroEmulator through the Phone helpers and checks each job a user can
 * reach: title, menus, fight, tournament, training, pause, high score, options, help, about and
 * exit. Each test gets a new MIDlet with an empty record store from the field initializer and
 * reaches the main menu through Phone.toMainMenu. Menus are driven with Phone.select and
 * Phone.back, and the fight with key presses. The game loop runs alongside the test, so checks on
 * its state poll with Phone.waitFor, and the After method stops the loop the test started.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The jobs of the game, each from where a user starts it, on the phone. */
public class JobsTest {
    /**
     * Made anew for each test, which also deletes the saved record store and resets the static
     * option flags.
     */
    private KungFu midlet = Phone.midlet();
    private GameScreen game;

    @After
    public void stopTheGame() {
        Phone.stop(game);
    }

    private Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** From the main menu: New game, the mode, the difficulty. */
    private void newGame(int mode, int difficulty) {
        // Index 0 of the main menu is New game. Modes 0, 1 and 2 are Fight, Tournament and
        // Training, and only the first two ask for a difficulty. game.mode ends up one more than
        // the mode index.
        Phone.select(midlet, 0);
        Phone.select(midlet, mode);
        if (mode < 2) {
            Phone.select(midlet, difficulty);
        }
        // The fighter grid is drawn on the game canvas, so the wait ends once that canvas is
        // current with inMenu set.
        Phone.waitFor("the fighter grid", () -> current() == game && game.inMenu);
    }

    /** Picks the fighter under the cursor after moving it right that many times. */
    private void pick(int moves) {
        // Key 54 ('6') moves the cursor right and key 53 ('5') picks; Phone.press holds each key
        // for 250 ms.
        for (int i = 0; i < moves; i++) {
            Phone.press(game, 54);
        }
        Phone.press(game, 53);
    }

    /** From the intro, cut short with a key, into the fight. */
    private void fight() {
        // Key 50 ('2') ends the intro countdown. The fight has begun once countdown is 0, the
        // backdrop is loaded and the loop is running.
        Phone.waitFor("the intro", () -> game.countdown > 0 && game.countdown < 500);
        Phone.press(game, 50);
        Phone.waitFor("the fight", () -> game.countdown == 0 && game.backdrop != null && game.running);
    }

    private void knockOut(Fighter loser, int wins) {
        // Waits for any round change to finish before zeroing the loser's energy, then waits for
        // the total of round wins to reach wins.
        Phone.waitFor("the fight", () -> game.transitionTimer == 0 && game.running);
        loser.energy = 0;
        Phone.waitFor("the knock-out", () -> game.leftWins + game.rightWins == wins);
    }

    @Test
    public void startShowsTheTitleWithItsTuneThenTheMainMenu() {
        game = Phone.start(midlet);
        // The title plays a 57-byte tone. Key 5 cuts the title short, and state 1 is the main
        // menu, whose list is checked once it is current.
        assertTrue(Phone.printed().contains("tone of 57 bytes"));
        game.keyPressed(53);
        Phone.waitFor("the main menu", () -> midlet.screenState == 1);
        Phone.waitFor("the main menu shown", () -> current() == midlet.menuList);
        assertArrayEquals(new String[] { "New game", "High score", "Options", "Help", "About", "Exit" },
                Phone.items(midlet.menuList));
    }

    @Test
    public void newGameOffersTheModesAndTheDifficultyAndBackReturns() {
        game = Phone.toMainMenu(midlet);
        Phone.select(midlet, 0);
        assertArrayEquals(new String[] { "Fight", "Tournament", "Training" }, Phone.items(midlet.menuList));
        // Picking Tournament sets mode 2 and brings up the difficulty list. Back goes to the
        // SETTINGS_MENU state, and a second Back goes to the main menu.
        Phone.select(midlet, 1);
        assertEquals(2, game.mode);
        assertArrayEquals(new String[] { "Easy", "Normal", "Hard" }, Phone.items(midlet.menuList));
        Phone.back(midlet);
        assertEquals(KungFu.SETTINGS_MENU, midlet.screenState);
        Phone.back(midlet);
        assertEquals(1, midlet.screenState);
        newGame(0, 2);
        assertEquals(1, game.mode);
        assertEquals(2, game.difficulty);
    }

    @Test
    public void theGridSkipsTheTakenFighterAndTheSecondPickIsTheOpponent() {
        game = Phone.toMainMenu(midlet);
        newGame(0, 1);
        // The first pick, one step right, is fighter 2 counted from 1, and the cursor then rests
        // at index 2, past it. Moving left with key 52 ('4') skips index 1, the taken fighter, and
        // lands on 0, so the second pick is fighter 1.
        pick(1);
        assertEquals(2, game.playerFighter);
        assertEquals(2, game.menuIndex);
        Phone.press(game, 52);
        assertEquals("the cursor jumps over the taken Tiger", 0, game.menuIndex);
        Phone.press(game, 53);
        Phone.waitFor("the intro", () -> game.countdown > 0 && !game.inMenu);
        assertEquals(1, game.opponentFighter);
        assertEquals("Tiger", game.fighterNames[game.playerFighter - 1]);
    }

    @Test
    public void aMatchIsWonByKnockOutAndByTimeThenTheScoreIsCountedAndTheMenuReturns() {
        game = Phone.toMainMenu(midlet);
        newGame(0, 0);
        // Two picks without moving take fighter 1 for the player, then the fighter where the
        // cursor rests for the opponent.
        pick(0);
        pick(0);
        fight();
        Fighter player = game.leftPlayer;
        Fighter opponent = game.rightPlayer;
        // Polls the screen image for the backdrop colour and the red and green energy bars.
        Phone.waitFor("the backdrop and both energy bars", () -> Phone.pixel(48, 20) == 0x446688
                && Phone.pixel(40, 3) == 0xCC0000 && Phone.pixel(56, 3) == 0x00CC00);
        int clock = game.timeLeft;
        Phone.printed();
        long end = System.currentTimeMillis() + 30000;
        // Walks right with key 6 while the fighters are more than 20 apart and hits with key 5
        // when close, until either fighter loses energy, for at most 30 seconds. Either of the two
        // hit tones may follow.
        while (opponent.energy == opponent.maxEnergy && player.energy == player.maxEnergy) {
            assertTrue("no blow landed", System.currentTimeMillis() < end);
            Phone.press(game, game.distance > 20 ? 54 : 53);
        }
        assertTrue(game.timeLeft < clock);
        String printed = Phone.printed();
        assertTrue(printed, printed.contains("tone of 21 bytes") || printed.contains("tone of 18 bytes"));
        // A knock-out gives round 1 to the left fighter and lays the loser down. After the
        // transition, the next round starts with energy refilled.
        knockOut(opponent, 1);
        assertTrue("the loser lies down", game.knockedOut && opponent.deathSprite.isVisible());
        assertEquals(1, game.leftWins);
        Phone.waitFor("the next round", () -> game.transitionTimer == 0);
        assertEquals(opponent.maxEnergy, opponent.energy);
        // With the clock at 1 and the opponent at 1 energy, time runs out with the player ahead.
        // The second round win ends the match, the score is counted and saved as the high score
        // with fighter 1, and the main menu returns.
        opponent.energy = 1;
        game.timeLeft = 1;
        Phone.waitFor("the time out", () -> game.leftWinsRound);
        assertFalse(game.running);
        Phone.waitFor("the main menu", () -> midlet.screenState == 1 && current() == midlet.menuList);
        assertTrue(game.score > 0);
        assertEquals(game.score, midlet.highScore);
        assertEquals(1, midlet.highScoreFighter);
    }

    @Test
    public void theTournamentGoesStageByStageToTheChampionOrGameOver() {
        game = Phone.toMainMenu(midlet);
        newGame(1, 0);
        pick(0);
        fight();
        // A tournament starts at level 1 against the fighter after the player's. Setting leftWins
        // to 1 first lets a single knock-out win the stage, which moves to level 2 against fighter
        // 3.
        assertEquals(1, game.levelCount);
        assertEquals("the first opponent is the next fighter", 2, game.opponentFighter);
        game.leftWins = 1;
        knockOut(game.rightPlayer, 2);
        Phone.waitFor("stage 2", () -> game.levelCount == 2 && game.countdown > 0);
        assertEquals(3, game.opponentFighter);
        fight();
        // From level 7, a won stage shows the champion screen before the main menu.
        game.levelCount = 7;
        game.leftWins = 1;
        knockOut(game.rightPlayer, 2);
        Phone.waitFor("the champion screen", () -> game.showingChampion);
        Phone.waitFor("the main menu", () -> midlet.screenState == 1);

        newGame(1, 0);
        pick(0);
        fight();
        // A second game lost the same way on the player's side ends on the game-over screen.
        game.rightWins = 1;
        knockOut(game.leftPlayer, 2);
        Phone.waitFor("the game-over screen", () -> game.showingGameOver);
        Phone.waitFor("the main menu", () -> midlet.screenState == 1);
    }

    @Test
    public void trainingIsTheFighterAloneWithCombosAndNoClock() {
        game = Phone.toMainMenu(midlet);
        newGame(2, 0);
        pick(0);
        Phone.waitFor("the training", () -> game.backdrop != null && !game.inMenu);
        // Training has no right fighter. The clock is read after 300 ms and must not move during
        // the walk and the combo.
        assertNull(game.rightPlayer);
        Phone.sleep(300);
        int clock = game.timeLeft;
        // Holding key 6 from x 60 scrolls the backdrop, and shiftX goes below 0.
        game.leftPlayer.posX = 60;
        game.keyPressed(54);
        Phone.waitFor("the backdrop scrolling", () -> game.shiftX < 0);
        game.keyReleased(54);
        game.keyPressed(53);
        game.keyPressed(53);
        game.keyPressed(56);
        assertTrue("Combo!", game.stunTimer > 0);
        assertEquals(clock, game.timeLeft);
    }

    @Test
    public void theLeftSoftKeyPausesAndContinueGoesOnWhereTheFightStood() {
        game = Phone.toMainMenu(midlet);
        newGame(0, 0);
        pick(0);
        pick(0);
        fight();
        // Key code -6 opens the pause list, which puts Continue before the main menu's items.
        game.keyPressed(-6);
        Phone.waitFor("the pause list", () -> midlet.screenState == KungFu.PAUSE_MENU);
        assertArrayEquals(new String[] { "Continue", "New game", "High score", "Options", "Help", "About", "Exit" },
                Phone.items(midlet.menuList));
        // Options chosen from the pause list, then Back, returns to the pause list rather than the
        // main menu.
        Phone.select(midlet, 3);
        Phone.back(midlet);
        assertEquals(KungFu.PAUSE_MENU, midlet.screenState);
        int clock = game.timeLeft;
        int energy = game.leftPlayer.energy;
        // Sleeps 1.5 s to show the clock standing while paused. Continue then shows the fight with
        // energy unchanged and the clock running again.
        Phone.sleep(1500);
        assertEquals("the clock stands while paused", clock, game.timeLeft);
        Phone.select(midlet, 0);
        Phone.waitFor("the fight shown again", () -> current() == game);
        assertEquals(energy, game.leftPlayer.energy);
        Phone.waitFor("the clock going on", () -> game.timeLeft < clock);
        // pauseApp then startApp, as the phone calls them, keep the same canvas current and the
        // fight running.
        midlet.pauseApp();
        midlet.startApp();
        assertSame("the phone pauses and resumes the MIDlet: the fight stays", game, current());
        assertTrue(game.running && !game.inMenu);
    }

    @Test
    public void theHighScoreShowsTheBestScoreAndItsFighter() {
        game = Phone.toMainMenu(midlet);
        Phone.select(midlet, 1);
        Form form = midlet.infoForm;
        // With no score saved, the form has one item. Once a score and fighter are set, a first
        // item names the fighter, here fighter 4, and the score moves to the second.
        assertEquals(1, form.size());
        assertEquals("High score - 0", ((StringItem) form.get(0)).getText());
        Phone.back(midlet);
        midlet.highScore = 150;
        midlet.highScoreFighter = 4;
        Phone.select(midlet, 1);
        assertEquals("Fighter-Snake\n", ((StringItem) midlet.infoForm.get(0)).getText());
        assertEquals("High score - 150", ((StringItem) midlet.infoForm.get(1)).getText());
    }

    @Test
    public void optionsSwitchSoundVibrationAndLights() {
        game = Phone.toMainMenu(midlet);
        Phone.select(midlet, 2);
        assertArrayEquals(new String[] { "Sound", "Vibration", "Lights" }, Phone.items(midlet.menuList));
        // Turning all three options off and leaving with Back switches the lights off and silences
        // play and vibrate. Turning them on again lights the screen at level 100 and plays a tone
        // of 43 bytes and a vibration.
        midlet.menuList.setSelectedFlags(new boolean[] { false, false, false });
        Phone.printed();
        Phone.back(midlet);
        assertEquals(1, midlet.screenState);
        assertTrue(Phone.printed().contains("lights 0 at level 0"));
        game.soundPlayer.play(1);
        game.soundPlayer.vibrate(100, 100);
        String printed = Phone.printed();
        assertFalse(printed, printed.contains("tone") || printed.contains("vibra"));
        Phone.select(midlet, 2);
        midlet.menuList.setSelectedFlags(new boolean[] { true, true, true });
        Phone.back(midlet);
        game.soundPlayer.play(1);
        game.soundPlayer.vibrate(100, 100);
        printed = Phone.printed();
        assertTrue(printed, printed.contains("lights 0 at level 100") && printed.contains("tone of 43 bytes")
                && printed.contains("vibra"));
    }

    @Test
    public void helpAndAboutShowTheirTextAndBackReturns() {
        game = Phone.toMainMenu(midlet);
        Phone.select(midlet, 3);
        assertEquals("Help", midlet.infoForm.getTitle());
        // Help and About show strings 18 and 19 of the loaded strings.
        assertEquals(midlet.strings[18], ((StringItem) midlet.infoForm.get(0)).getText());
        Phone.back(midlet);
        assertEquals(1, midlet.screenState);
        Phone.select(midlet, 4);
        assertEquals(midlet.strings[19], ((StringItem) midlet.infoForm.get(0)).getText());
        Phone.back(midlet);
        assertEquals(1, midlet.screenState);
    }

    @Test
    public void exitSavesTheOptionsAndTheHighScoreForTheNextStart() {
        game = Phone.toMainMenu(midlet);
        // Options set to off, on, off and a high score of 1234 for fighter 7 are kept by choosing
        // Exit, index 5.
        Phone.select(midlet, 2);
        midlet.menuList.setSelectedFlags(new boolean[] { false, true, false });
        Phone.back(midlet);
        midlet.highScore = 1234;
        midlet.highScoreFighter = 7;
        Phone.select(midlet, 5);
        Phone.stop(game);

        // Builds the next MIDlet by hand rather than with Phone.midlet, which would delete the
        // record store. The flags are set back to all true so the values read back must come from
        // the store.
        KungFu.flags = new boolean[] { true, true, true };
        GameScreen.loading = false;
        midlet = new KungFu();
        org.microemu.MIDletBridge.setCurrentMIDlet(midlet);
        game = Phone.toMainMenu(midlet);
        assertArrayEquals(new boolean[] { false, true, false }, KungFu.flags);
        Phone.select(midlet, 1);
        assertEquals("Fighter-Panther\n", ((StringItem) midlet.infoForm.get(0)).getText());
        assertEquals("High score - 1234", ((StringItem) midlet.infoForm.get(1)).getText());
    }
}
