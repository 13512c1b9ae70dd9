/*
 * Plays the shipped CatMID through Game's shared emulator, level after level. NAME_ASCENDING makes
 * JUnit run t01 to t16 in order, and each test starts from the screen, level and saved progress
 * the previous one left, so no test can be run or reordered alone. Moves go through play(), which
 * waits for every actor to stop, and level changes through entered(), which waits out the fade.
 * Progress checks read the emulator's in-memory record store, which a restart keeps, so t16 can
 * see what exiting saved.
 */
package MireTec;

import static MireTec.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Plays the shipped game through the real CatMID, one job a test, in the order a player meets
 * them: each test goes on from where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /** Waits until level n is entered and its fade-in is over, so keys are taken again. */
    static void entered(int level) {
        // Requiring transitionDir >= 0 first makes sure the new level's fade has begun, so the
        // second wait can't pass before it starts.
        waitFor("level " + level, () -> state().currentLevel == level && canvas.transitionDir >= 0);
        waitFor("the fade-in", () -> canvas.transitionDir < 0);
    }

    static void playerAt(int col, int row) {
        // stats[0] holds the column and stats[1] the row.
        assertEquals("player column", col, state().player.stats[0]);
        assertEquals("player row", row, state().player.stats[1]);
    }

    static int[] savedProgress() throws Exception {
        RecordStore store = RecordStore.openRecordStore("iceValley", false);
        // MIDP record IDs count up from the first record added, so getNextRecordID() - 1 is the
        // newest record; as t04 and t16 read it, it holds the sound setting as a boolean, then the
        // best level as an int.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        return new int[]{in.readBoolean() ? 1 : 0, in.readInt()};
    }

    /** Opens the in-game menu and picks entry index. */
    static void menu(int index) {
        press(SOFT_LEFT);
        // A length of 6 tells the in-game menu from the main menu's five entries; as the tests use
        // them, 0 restarts the level, 1 lists levels, 2 starts a new game, 3 toggles sound, 4
        // opens help and 5 exits.
        waitFor("the game menu", () -> canvas.popupLines != null && canvas.popupLines.length == 6);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void t01_splashShortenedByAKeyThenMenuBrowsed() {
        // awaitStart pressed FIRE once the countdown stood between 6 and 8 ticks, so a count of 5
        // or less shows the key shortened it.
        assertTrue("a key cut the countdown", splashTicksAfterKey <= 5);
        assertEquals("New game", canvas.popupLines[0]);
        press(RIGHT);
        assertEquals(1, canvas.menuCursor);
        press(UP);
        press(UP);
        // From entry 1, the first UP reaches 0 and the second wraps to 4, the last of five
        // entries; DOWN then wraps from 4 back to 0.
        assertEquals("wraps to the last entry", 4, canvas.menuCursor);
        press(DOWN);
        assertEquals(0, canvas.menuCursor);
    }

    @Test
    public void t02_newGameGreetsOnLevelZero() {
        // The cursor is back on entry 0, New game.
        press(FIRE);
        waitFor("the greeting", () -> message() != null && message().startsWith("Hello"));
        assertNotNull("the player's icon", canvas.highlight);
        answer("Hello", FIRE);
        assertEquals(0, state().currentLevel);
        playerAt(0, 0);
    }

    @Test
    public void t03_cursorSelectsPlayerOnlyWhereItStands() {
        GameState state = state();
        // The cursor starts on the player's cell (0,0); the cell below is water.
        press(DOWN);
        assertEquals(1, state.cursorRow);
        press(FIVE);
        assertNull("water holds nothing to select", state.selectedActor);
        press(UP);
        press(FIVE);
        assertSame(state.player, state.selectedActor);
        press(FIVE);
        assertNull(state.selectedActor);
        assertEquals(0, state.cursorCol);
        assertEquals(0, state.cursorRow);
    }

    @Test
    public void t04_walksOverLandNotWaterToTheExitAndSavesTheBestLevel() throws Exception {
        // FIVE selects the player first; the step DOWN onto water is refused, so the player stays
        // at (0,0).
        play(FIVE, DOWN);
        playerAt(0, 0);
        play(RIGHT, RIGHT, DOWN, DOWN, RIGHT);
        playerAt(3, 2);
        // From (3,2) this step reaches the exit; finishing level 0 enters level 1 and saves 1 as
        // the best level at once.
        press(RIGHT);
        waitFor("the win animation", () -> state().player.stats[7] == 4);
        waitFor("the question of level 1", () -> message() != null);
        assertEquals(1, state().currentLevel);
        assertEquals(1, state().bestLevel);
        assertEquals(1, savedProgress()[1]);
    }

    @Test
    public void t05_questionAnsweredNoThenYes() {
        // SOFT_RIGHT answers no; menu(2) then starts a new game, so level 0 is walked again to
        // meet the question and answer yes with SOFT_LEFT.
        answer("Ready to ride the ice?", SOFT_RIGHT);
        answer("Take your time", FIRE);
        menu(2);
        answer("Hello", FIRE);
        assertEquals("a new game starts at level 0", 0, state().currentLevel);
        // The same route as t04, two more steps right ending on the exit.
        play(FIVE, RIGHT, RIGHT, DOWN, DOWN, RIGHT, RIGHT);
        answer("Ready to ride the ice?", SOFT_LEFT);
        answer("Step onto the floe", FIRE);
    }

    @Test
    public void t06_ridesAFloeTowardWater() {
        play(FIVE, RIGHT);
        // Stepping onto the floe sets solved.
        assertTrue("on the floe", state().solved);
        play(RIGHT);
        playerAt(3, 1);
        // Layer 1 at the player's new cell holds the floe's value 10, so the floe moved with the
        // player.
        assertEquals("the floe came along", 10, layer(3, 1, 1));
        play(RIGHT, RIGHT);
        waitFor("the choice of level 2", () -> canvas.subOptions != null);
    }

    @Test
    public void t07_choiceBringsTheMessageOfTheAnswer() {
        // The second choice is "Bottom left"; two DOWNs move off it, so the reply corrects the
        // answer.
        assertEquals("Bottom left", canvas.subOptions[1]);
        shown();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        answer("No, it is at the bottom left.", FIRE);
        play(FIVE, RIGHT, RIGHT, RIGHT, DOWN, DOWN);
        playerAt(4, 3);
        play(LEFT, LEFT, LEFT, LEFT);
        entered(3);
    }

    @Test
    public void t08_selectedFloeSlidesUntilBlocked() {
        GameState state = state();
        play(UP, RIGHT, FIVE);
        // The cursor, not the player, picks the floe here: only it is selected and moved.
        Actor floe = state.selectedActor;
        assertEquals(1, floe.stats[0]);
        play(DOWN);
        assertEquals("stopped by the land below", 1, floe.stats[1]);
        // The floe's layer-1 value 7 moved from (1,0) to (1,1), where the land below stopped it.
        assertEquals(7, layer(1, 1, 1));
        assertEquals(0, layer(1, 0, 1));
        play(DOWN);
        assertEquals("no room to slide", 1, floe.stats[1]);
        play(FIVE);
        assertNull(state.selectedActor);
        // FIVE deselects the floe; the cursor then goes back to select the player, who walks right
        // to the exit.
        play(LEFT, FIVE, RIGHT, RIGHT, RIGHT);
        entered(4);
    }

    @Test
    public void t09_keyAndItemPickedUpAndTheItemBreaksTheBarrier() {
        PlayerActor player = state().player;
        play(FIVE, RIGHT);
        // Taking the key clears its layer-1 value at (1,0).
        assertTrue(player.hasKey);
        assertEquals(0, layer(1, 0, 1));
        play(RIGHT);
        assertEquals(1, player.itemCount);
        // Walking into the barrier spends the item while the player stays at (2,0); the barrier at
        // (3,0) then falls over some ticks.
        play(RIGHT);
        playerAt(2, 0);
        assertEquals(0, player.itemCount);
        waitFor("the barrier to fall", () -> layer(3, 0, 1) == 0);
        play(RIGHT, RIGHT, RIGHT);
        entered(5);
    }

    @Test
    public void t10_crackStopsTheFloeAndFallsAfterTheStepOff() {
        play(FIVE, RIGHT, RIGHT);
        playerAt(3, 1);
        play(RIGHT);
        // Value 13 is the cracking ice the floe stopped on.
        assertEquals(13, layer(4, 1, 1));
        play(RIGHT);
        // Stepping off lets the crack fall, clearing its cell.
        waitFor("the crack to fall", () -> layer(4, 1, 1) == 0);
        play(RIGHT);
        entered(6);
    }

    @Test
    public void t11_teleportCarriesToItsPairInColumnZero() {
        play(FIVE, LEFT, LEFT);
        // Two steps left end at (0,2), the teleport's pair.
        playerAt(0, 2);
        play(RIGHT, RIGHT);
        entered(7);
    }

    @Test
    public void t12_hazardFailsAndRestartsTheLevel() {
        play(FIVE, RIGHT, RIGHT, RIGHT);
        // The fail animation is stats[7] == 5, against 4 for a win in t04; the level then restarts
        // with the player back in column 0.
        waitFor("the fail animation", () -> state().player.stats[7] == 5);
        waitFor("the restart", () -> state().player.stats[0] == 0 && canvas.transitionDir >= 0);
        waitFor("the fade-in", () -> canvas.transitionDir < 0);
        assertEquals(7, state().currentLevel);
        play(FIVE, RIGHT, RIGHT, DOWN, DOWN, RIGHT, RIGHT);
        entered(8);
    }

    @Test
    public void t13_inGameMenu() {
        press(SOFT_LEFT);
        waitFor("the game menu", () -> canvas.popupLines != null);
        // SOFT_RIGHT closes the menu without choosing.
        press(SOFT_RIGHT);
        waitFor("the menu to close", () -> canvas.popupLines == null);

        boolean sound = state().soundOn;
        menu(3);
        waitFor("the menu to close", () -> canvas.popupLines == null);
        assertEquals(!sound, state().soundOn);

        play(FIVE, RIGHT);
        playerAt(1, 0);
        // Entry 0 restarts the level, putting the player back in column 0.
        menu(0);
        waitFor("the restart", () -> state().player.stats[0] == 0);

        menu(1);
        waitFor("the level list", () -> canvas.popupLines != null && canvas.popupLines[0].startsWith("1 "));
        // Closing the list with SOFT_RIGHT keeps level 8.
        press(SOFT_RIGHT);
        waitFor("the list to close", () -> canvas.popupLines == null);
        assertEquals("cancelled", 8, state().currentLevel);
        menu(1);
        waitFor("the level list", () -> canvas.popupLines != null && canvas.popupLines[0].startsWith("1 "));
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("level 7", () -> state().currentLevel == 7);
        menu(1);
        waitFor("the level list", () -> canvas.popupLines != null && canvas.popupLines[0].startsWith("1 "));
        press(UP);
        press(FIRE);
        waitFor("level 8", () -> state().currentLevel == 8);

        menu(4);
        waitFor("the help screen", () -> canvas.screenState == 2);
        // On the help screen menuCursor is the scroll position.
        press(DOWN);
        assertEquals("scrolled", 1, canvas.menuCursor);
        press(FIRE);
        // Screen state 101 is the running game, 100 the main menu.
        waitFor("the game again", () -> canvas.screenState == 101);

        play(FIVE, RIGHT, DOWN, RIGHT, RIGHT);
        playerAt(3, 4);
        play(RIGHT);
        entered(9);
    }

    @Test
    public void t14_lastLevelEndsWithTheMessageThenTheMainMenu() {
        play(FIVE, RIGHT, RIGHT, RIGHT);
        // Waits for the barrier at (3,0) to be cleared before walking on.
        waitFor("the barrier to fall", () -> layer(3, 0, 1) == 0);
        play(RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN);
        answer("Well done!", FIRE);
        waitFor("the main menu", () -> canvas.screenState == 100 && canvas.popupLines != null);
        // The last level raises the best level to 9.
        assertEquals(9, state().bestLevel);
    }

    @Test
    public void t15_helpAboutAndSoundInTheMainMenu() {
        // From entry 0 of the main menu, RIGHT moves to entry 1, Help.
        press(RIGHT);
        press(FIRE);
        waitFor("the help screen", () -> canvas.screenState == 2);
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> canvas.screenState == 100 && canvas.popupLines != null);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor("the about screen", () -> canvas.screenState == 3 && canvas.titleSprites.size() == 2);
        press(FIRE);
        waitFor("the main menu", () -> canvas.screenState == 100 && canvas.popupLines != null);
        boolean sound = state().soundOn;
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the menu again", () -> canvas.popupLines != null && state().soundOn != sound);
        assertEquals(3, canvas.menuCursor);
        // The label names the new setting: if sound was on, entry 3 now reads "Sound off".
        assertEquals("Sound " + (sound ? "off" : "on"), canvas.popupLines[3]);
    }

    @Test
    public void t16_exitSavesAndTheNextStartReadsItBack() throws Exception {
        boolean sound = state().soundOn;
        // t15 left the cursor on entry 3, so DOWN reaches entry 4, Exit.
        press(DOWN);
        press(FIRE);
        waitFor("the exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof CatMID));
        // restart() starts the MIDlet in the same emulator, whose memory record store still holds
        // the saved progress.
        restart();
        assertEquals(9, state().bestLevel);
        assertEquals(sound, state().soundOn);

        press(FIRE);
        answer("Hello", FIRE);
        // Entry 5 of the in-game menu exits, saving the sound setting read back below.
        menu(5);
        waitFor("the exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof CatMID));
        assertEquals("the sound setting saved", sound, savedProgress()[0] == 1);
    }
}
