/*
 * Checks GameState, Actor and GameCanvas rules on boards loaded directly from the shipped levels,
 * outside the play that PlayTest drives. board() builds a fresh GameState on the canvas
 * Game.start() left running and loads one level into it, so each test sets up its own cells and
 * actors. word() and write() pack script words by hand so runScript and tick can be fed commands
 * directly. Tests that need keys or a blocking message use quietCanvas(), so the live canvas's
 * loop doesn't take their keys.
 */
package MireTec;

import static MireTec.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on boards loaded from the shipped res.png. */
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    /** A board of its own with level n loaded; best level 9, so entering saves no progress. */
    static GameState board(int level) {
        // A fresh fallers Vector starts empty, so tryStep's test can count the barriers set
        // falling from zero.
        GameState board = new GameState(canvas, 10);
        board.bestLevel = 9;
        board.fallers = new Vector();
        assertTrue(board.loadLevel(level));
        return board;
    }

    /** A canvas whose splash runs for some seconds, polling no keys meanwhile. */
    static GameCanvas quietCanvas() {
        GameCanvas quiet = new GameCanvas();
        quiet.screenState = 1;
        return quiet;
    }

    static int word(int trigger, int mode, int command, int args) {
        // Trigger in bits 28-31, mode in 24-27, command in 20-23, arguments in the low 20 bits.
        return trigger << 28 | mode << 24 | command << 20 | args;
    }

    /** Command 14: writes value into layer at (col, row). */
    static int write(int trigger, int mode, int col, int row, int layer, int value) {
        // Column in bits 15-19, row 10-14, layer 7-9, value 0-6; write(5, 0, 3, 2, 1, 9) packs
        // 3<<15 | 2<<10 | 1<<7 | 9 under trigger 5 and command 14.
        return word(trigger, mode, 14, col << 15 | row << 10 | layer << 7 | value);
    }

    @Test
    public void tryStepLetsThePlayerOntoEachElementOrStopsIt() {
        GameState b = board(4);
        PlayerActor p = b.player;
        // The first two arguments are the cell stepped from and the third the direction, 1 being
        // right; null means the step is taken, the actor itself means it is refused.
        assertSame("water", p, b.tryStep(0, 0, 0, p));
        assertNull("a key is taken", b.tryStep(0, 0, 1, p));
        assertTrue(p.hasKey);
        assertEquals(0, b.getLayerValue(1, 0, 1));
        assertSame("a barrier without an item", p, b.tryStep(2, 0, 1, p));
        assertEquals(0, b.fallers.size());
        assertNull("an item is taken", b.tryStep(1, 0, 1, p));
        assertEquals(1, p.itemCount);
        // With an item the barrier breaks and goes into fallers, yet p is still returned, so the
        // player waits while it falls.
        assertSame("the item breaks the barrier, the step waits", p, b.tryStep(2, 0, 1, p));
        assertEquals(0, p.itemCount);
        assertEquals(1, b.fallers.size());
        assertEquals("the barrier falls", 1, b.getLayerValue(3, 0, 3));
        assertNull("land", b.tryStep(3, 0, 1, p));
        assertNull("the exit", b.tryStep(4, 0, 1, p));

        assertNull("a floe", board(1).tryStep(0, 1, 1, p));
        assertNull("cracking ice", board(5).tryStep(3, 1, 1, p));
        assertSame("the hazard's own cell", p, board(7).tryStep(3, 0, 1, p));
        GameState teleports = board(6);
        assertNull("a teleport", teleports.tryStep(4, 0, 3, p));
        // A teleport sets targetCol and targetRow to its pair, (0,2).
        assertEquals("its pair", 0, teleports.targetCol);
        assertEquals(2, teleports.targetRow);
    }

    @Test
    public void findFreeCellStopsBeforeTheFirstOccupiedCellOrTheEdge() {
        int[] out = {-5, -5};
        // From (1,1) to the right, (3,1) is the last free cell before the land.
        board(1).findFreeCell(1, 1, 1, out);
        assertArrayEquals("before the land", new int[]{3, 1}, out);
        board(8).findFreeCell(1, 0, 0, out);
        assertArrayEquals("at the edge", new int[]{1, 4}, out);
        out = new int[]{-5, -5};
        // out is reset to -5 so an untouched array is visible.
        board(1).findFreeCell(1, 1, 3, out);
        assertArrayEquals("an occupied neighbour leaves out alone", new int[]{-5, -5}, out);
    }

    @Test
    public void runScriptMatchesTriggerAndContextAndRunsCommands() {
        GameState b = board(2);
        // Trigger 4 doesn't match the word's 5, so nothing runs and false comes back.
        assertFalse(b.runScript(new int[]{write(5, 0, 3, 2, 1, 9)}, 4, 0, 0, null, null));
        assertEquals("another trigger", 0, b.getLayerValue(3, 2, 1));
        b.runScript(new int[]{write(5, 0, 3, 2, 1, 9)}, 5, 0, 0, null, null);
        assertEquals("layer write", 9, b.getLayerValue(3, 2, 1));

        // A choice's answer comes as both contexts; bit 27 compares the second.
        int[] answers = {write(11, 1, 0, 1, 1, 4), write(11, 2, 1, 1, 1, 5), write(11, 8 | 3, 2, 1, 1, 6)};
        // Per the assertions, contexts (7,3) run none of the three words, while (2,3) runs the
        // mode-2 and mode-11 words but not mode 1.
        b.runScript(answers, 11, 7, 3, null, null);
        assertEquals("a first context of 7 runs nothing", 0, b.getLayerValue(2, 1, 1));
        b.runScript(answers, 11, 2, 3, null, null);
        assertEquals(0, b.getLayerValue(0, 1, 1));
        assertEquals(5, b.getLayerValue(1, 1, 1));
        assertEquals(6, b.getLayerValue(2, 1, 1));

        // Command 8 sets a saved slot of an entered level and marks its actors for refresh.
        b.runScript(new int[]{word(6, 0, 8, 2 << 10 | 4 << 5), word(6, 0, 8, 5 << 10 | 4 << 5)}, 6, 0, 0, null, null);
        // Level 2's slot 0 now holds 4, and the actor at (1,0) has stats[7] set to -1 for refresh.
        assertEquals(4, b.savedStateValue(2, 0, 0, false));
        assertEquals(-1, b.findActorAt(1, 0).stats[7]);
        // Both a level not entered and slot 9 read back the default 7.
        assertEquals("a level never entered", 7, b.savedStateValue(5, 0, 0, false));
        assertEquals("past the slots", 7, b.savedStateValue(2, 9, 0, false));

        // Command 13 puts the player at column bits 10-15, row bits 4-9.
        b.runScript(new int[]{word(6, 0, 13, 3 << 10 | 1 << 4)}, 6, 0, 0, null, null);
        assertEquals(3, b.player.stats[0]);
        assertEquals(1, b.player.stats[1]);
    }

    @Test
    public void isInRangeLooksAheadAlongTheFacing() {
        GameState b = board(0);
        Actor looker = new Actor(b, 0, 0), target = new Actor(b, 0, 0);
        target.pos[0] = -30;
        looker.stats[9] = 3;
        assertTrue("ahead on the left", looker.isInRange(target, 1, 1));
        looker.stats[9] = 1;
        assertFalse("behind", looker.isInRange(target, 1, 1));
    }

    @Test
    public void tickCountsDownToTrigger8AndKeepsTheDrawOrder() {
        GameState b = new GameState(canvas, 10);
        b.bestLevel = 9;
        assertTrue(b.resetGame());
        // Level 0 is 5 columns wide.
        assertEquals("the global script loads level 0", 5, b.tileMap[0].length);
        assertTrue(b.loadLevel(2));
        b.packedCounter(0, 4, true);
        b.scripts[0] = new int[]{word(0, 0, 2, 3), write(8, 0, 0, 1, 1, 4)};
        b.runScript(b.scripts[0], 0, 1, 0, null, null);
        // Command 2 with argument 3 starts the counter in slot 5 at 3.
        assertEquals(3, b.packedCounter(5, 0, false));
        b.tick(0);
        b.tick(0);
        // After two ticks the counter hasn't run out, so trigger 8's write hasn't happened.
        assertEquals(0, b.getLayerValue(0, 1, 1));
        b.tick(0);
        assertEquals("trigger 8 ran", 4, b.getLayerValue(0, 1, 1));

        assertTrue(b.drawList.contains(b.player));
        assertTrue(b.drawList.size() >= 3);
        for (int i = 1; i < b.drawList.size(); i++) {
            // The draw list stays sorted by getPriority(0), lowest first.
            assertTrue(((Actor) b.drawList.elementAt(i - 1)).getPriority(0) <= ((Actor) b.drawList.elementAt(i)).getPriority(0));
        }
    }

    @Test
    public void packedCounterKeepsItsSlotsApart() {
        GameState b = board(0);
        // Slots 1 and 2 hold bytes; slots 4 and 5 are the low and high halves of registers[2], so
        // 0x5678 << 16 | 0x1234 gives 0x56781234.
        b.packedCounter(1, 0x12, true);
        b.packedCounter(2, 0x34, true);
        b.packedCounter(4, 0x1234, true);
        b.packedCounter(5, 0x5678, true);
        assertEquals(0x12, b.packedCounter(1, 0, false));
        assertEquals(0x34, b.packedCounter(2, 0, false));
        assertEquals("play state untouched", 2, b.packedCounter(0, 0, false));
        assertEquals(0x1234, b.packedCounter(4, 0, false));
        assertEquals(0x56781234, b.registers[2]);
    }

    @Test
    public void layersReadZeroOffTheGridAndWritesKeepToTheMask() {
        GameState b = board(0);
        // Column -1 and row 3 of this 3-row board both lie off the grid and read 0.
        assertEquals(0, b.getLayerValue(-1, 0, 0));
        assertEquals(0, b.getLayerValue(0, 3, 0));
        assertEquals("unused layer", 0, b.getLayerValue(0, 0, 4));
        assertFalse(b.setLayerValue(5, 0, 1, 1));
        assertFalse(b.setLayerValue(0, 0, 4, 1));
        // 0x13 reads back as 3, since bits above the layer's mask are dropped; layer 0 of the cell
        // is untouched.
        assertTrue(b.setLayerValue(1, 0, 1, 0x13));
        assertEquals(3, b.getLayerValue(1, 0, 1));
        assertEquals("land beneath kept", 1, b.getLayerValue(1, 0, 0));
    }

    @Test
    public void cellAndPixelPositionsInvertAndTheCameraClampsSmallMaps() {
        GameState b = board(0);
        // Cells are 24 pixels and positions are their centres: 2 * 24 + 12 = 60, 3 * 24 + 12 = 84.
        short[] pos = b.computeCellPos(2, 3, new short[2]);
        assertArrayEquals(new short[]{60, 84}, pos);
        assertArrayEquals(new short[]{2, 3}, b.computeScreenPos(60, 84, new short[2], true));
        // x = -5 lies left of the map and gives column -1.
        assertEquals("left of the map", -1, b.computeScreenPos(-5, 10, new short[2], true)[0]);
        b.centerCamera(0, 0, true, true);
        // The 5×3 board is smaller than the screen, so the camera offset is the screen size minus
        // 120 by 72 pixels.
        assertEquals("bottom right", GameCanvas.screenWidth - 5 * 24, b.cameraState[6]);
        assertEquals(GameCanvas.screenHeight - 3 * 24, b.cameraState[7]);
    }

    @Test
    public void stepEndsOnTheNextCellWhateverTheSpeed() {
        GameState b = board(0);
        PlayerActor p = b.player;
        // Bits 10-15 of flags hold the speed, set here to 5.
        p.flags = p.flags & ~(63 << 10) | 5 << 10;
        b.selectedActor = p;
        p.advance(-1, RIGHT);
        assertEquals(5, p.stepsLeft);
        while (p.moving) {
            p.advance(-1, 0);
        }
        assertEquals(1, p.stats[0]);
        // 36 = 1 * 24 + 12, the centre of column 1, even though 5 doesn't divide 24.
        assertEquals(36, p.pos[0]);
    }

    @Test
    public void chooseFrameShowsTheWaysASelectedFloeIsFree() {
        GameState b = board(8);
        Actor all = b.findActorAt(1, 0);
        all.chooseFrame();
        assertEquals("not selected", 0, all.stats[7]);
        b.selectedActor = all;
        all.chooseFrame();
        // The frame is 1 plus a bit for each free direction: 2 for right and 8 for down, so only
        // right gives 3.
        assertEquals("down and right free", 1 + (2 | 8), all.stats[7]);

        b = board(2);
        Actor leftRight = b.findActorAt(1, 0);
        b.selectedActor = leftRight;
        leftRight.chooseFrame();
        assertEquals("only right free", 3, leftRight.stats[7]);
        b = board(1);
        Actor right = b.findActorAt(1, 1);
        b.selectedActor = right;
        right.chooseFrame();
        assertEquals(2, right.stats[7]);
        // Land at (2,1) leaves the floe no way out, so it shows its last animation.
        b.setLayerValue(2, 1, 0, 1);
        right.chooseFrame();
        assertEquals("blocked: the last animation", right.frames.length - 1, right.stats[7]);
    }

    @Test
    public void cursorWrapsAndHeldKeysRepeat() {
        // With flags 7, DOWN from 2 of 3 wraps to 0 and UP from 0 wraps to 2; flags 2 lacks both
        // the wrap and left/right bits.
        assertEquals(0, GameCanvas.moveCursor(2, 3, DOWN, 7));
        assertEquals(2, GameCanvas.moveCursor(0, 3, UP, 7));
        assertEquals("no wrap bit", 2, GameCanvas.moveCursor(2, 3, DOWN, 2));
        assertEquals("no left/right bit", 0, GameCanvas.moveCursor(0, 3, RIGHT, 2));

        GameCanvas c = quietCanvas();
        c.keyPressed(FIRE);
        // The first poll delivers the press, the next four give -1000 while it is held, and the
        // fifth repeats it.
        assertEquals(FIRE, c.pollKey());
        for (int i = 0; i < 4; i++) {
            assertEquals(-1000, c.pollKey());
        }
        assertEquals("held", FIRE, c.pollKey());
        c.keyReleased(FIRE);
        assertEquals("a release still delivers it once", FIRE, c.pollKey());
        // With no key pressed or pending, pollKey returns 0.
        assertEquals(0, c.pollKey());
    }

    @Test
    public void textHelpers() {
        assertEquals("b", canvas.getLine("a\nb\nc", 1));
        assertEquals("a", canvas.getLine("a\nb\nc", -1));
        // A negative index gives the first line and an index past the end an empty string.
        assertEquals("", canvas.getLine("a\nb\nc", 3));
        assertArrayEquals(new String[]{"a", "b"}, canvas.splitLines("a\nb"));
        // Splitting stops at the first empty line, so the rest, "\nb", is kept whole as the last
        // element.
        assertArrayEquals("stops at an empty line", new String[]{"a", "\nb"}, canvas.splitLines("a\n\nb"));
        int width = canvas.font.stringWidth("abc");
        // At the width of "abc", "abcd" breaks into "abc" and "d"; the trailing newline adds no
        // empty line.
        assertArrayEquals(new String[]{"abc", "d", "ab"}, canvas.wrapText("abcd\nab\n", width));
        // %1 has no argument and is dropped; a % before a non-digit is kept as it is.
        assertEquals("Sound on, ", canvas.formatString("Sound %0, %1", new String[]{"on"}));
        assertEquals("a non-digit stays in place", "axb", canvas.formatString("a%xb", new String[0]));
    }

    @Test
    public void readArrayReadsBackWhatWriteArrayWrote() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The last argument is the element type: 0 String, 1 int, 2 short, 3 byte; a null written
        // as type 1 reads back as null.
        canvas.writeArray(out, new String[]{"x", "yz"}, 0);
        canvas.writeArray(out, new int[]{1, -2}, 1);
        canvas.writeArray(out, new short[]{7}, 2);
        canvas.writeArray(out, new byte[]{1, 2, 3}, 3);
        canvas.writeArray(out, null, 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[]{"x", "yz"}, (String[]) canvas.readArray(in, 0, 0));
        assertArrayEquals(new int[]{1, -2}, (int[]) canvas.readArray(in, 0, 1));
        assertArrayEquals(new short[]{7}, (short[]) canvas.readArray(in, 0, 2));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) canvas.readArray(in, 0, 3));
        assertNull(canvas.readArray(in, 0, 1));
    }

    @Test
    public void aLevelThatCannotLoadShowsTheMessage() throws Exception {
        GameCanvas c = quietCanvas();
        GameState b = new GameState(c, 10);
        c.state = b;
        boolean[] loaded = {true};
        // loadLevel runs on its own thread, since it waits on the failure message until FIRE below
        // dismisses it.
        Thread load = new Thread(() -> loaded[0] = b.loadLevel(10));
        load.start();
        waitFor("the message", () -> c.optionLines != null && c.panelY == GameCanvas.screenHeight - c.panelHeight - 4);
        // The message is label text 9 with the level number put in its place.
        assertEquals(c.formatString(c.labelTexts[9], new String[]{"10"}), String.join("", c.optionLines));
        pause(100);
        c.keyPressed(FIRE);
        c.keyReleased(FIRE);
        load.join(5000);
        assertFalse(loaded[0]);
        // A failed load leaves tileMap null.
        assertNull(b.tileMap);
    }
}
