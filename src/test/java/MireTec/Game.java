package MireTec;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real CatMID in MicroEmulator's headless mode, once for the whole test JVM, and drives
 * its canvas with key presses.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

    static GameCanvas canvas;
    /** The splash countdown left right after a key was pressed on it. */
    static int splashTicksAfterKey;

    /** Starts the game once, or again after a test left it; a canvas left behind repaints no more. */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MireTec.CatMID"});
            awaitStart();
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof CatMID)) {
            restart();
        }
        return canvas;
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record store. */
    static void restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        awaitStart();
    }

    private static void awaitStart() {
        waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof CatMID
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != canvas);
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        waitFor("the splash countdown", () -> canvas.screenState == 0 && canvas.tickCount > 5 && canvas.tickCount < 9);
        canvas.keyPressed(FIRE);
        splashTicksAfterKey = canvas.tickCount;
        canvas.keyReleased(FIRE);
        waitFor("the main menu", () -> canvas.screenState == 100 && canvas.popupLines != null);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** One tap, given time to be polled. */
    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        pause(200);
    }

    /** Taps each key and lets every move end before the next. */
    static void play(int... keys) {
        for (int key : keys) {
            press(key);
            waitFor("the moves to end", Game::still);
        }
    }

    static boolean still() {
        GameState state = canvas.state;
        // A step or a ride leaves the player in state 1 until a tick without a key.
        if (state.player.moving || state.player.stats[10] == 1) {
            return false;
        }
        for (int i = 0; i < state.allActors.size(); i++) {
            if (((Actor) state.allActors.elementAt(i)).moving) {
                return false;
            }
        }
        return true;
    }

    static GameState state() {
        return canvas.state;
    }

    static String message() {
        String[] lines = canvas.optionLines;
        return lines == null ? null : String.join("", lines);
    }

    /** Waits for a panel that holds text to slide in and take keys, then closes it with key. */
    static void answer(String text, int key) {
        waitFor("the message " + text, () -> message() != null && message().contains(text));
        shown();
        press(key);
        waitFor("the message to close", () -> message() == null || !message().contains(text));
    }

    static void shown() {
        waitFor("the panel to slide in", () -> canvas.panelY == GameCanvas.screenHeight - canvas.panelHeight - 4);
        pause(100);
    }

    static int layer(int col, int row, int layer) {
        return state().getLayerValue(col, row, layer);
    }
}
