/*
 * Checks that pausing during the run-up saves a "game" record and that play resumes near where it
 * stopped. runUp reads slot 4 of elapsedTimes as the gauge of progress. Each check takes that
 * value before the pause, waits 1500 ms while paused, and then allows less than 1000 ms of gain,
 * so time spent paused must not count. interruptedAndResumed repeats this for three interruptions:
 * hideNotify on the canvas, the star key, and pausing and restarting the MIDlet through
 * MicroEmulator. After each one, play must stay on state 3 until LEFT is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** Pause to the menu and Continue; interruptions stop play on the paused screen until a key. */
public class PauseTest {
    /** How far the run-up's camera tween has gone, in ms. */
    private static int runUp() {
        return ((int[]) Emu.get("elapsedTimes"))[4];
    }

    private static void interruptedAndResumed(Runnable interruption) {
        Emu.waitFor("the run-up", () -> Emu.state() == 20);
        int before = runUp();
        interruption.run();
        Emu.waitFor("paused screen", () -> Emu.state() == 3);
        // Still on state 3 after 1500 ms, so play did not resume by itself.
        Emu.sleep(1500);
        assertEquals(3, Emu.state());
        Emu.press(Emu.LEFT);
        Emu.waitFor("play again", () -> Emu.state() == 20);
        Emu.sleep(100);
        // The failure message holds both readings, so the gain can be seen when the bound is
        // broken.
        assertTrue(before + " then " + runUp(), runUp() - before < 1000);
    }

    @Test
    public void pauseSavesAndContinueReturnsToTheSameMomentAndInterruptionsWaitForAKey() throws Exception {
        Emu.toMainMenu();
        Emu.choose("Single player");
        Emu.skipTo(20, 19, 28);
        Emu.sleep(200);
        int before = runUp();
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("menu with Continue", () -> Emu.inMenu() && Emu.text(Emu.focused()).equals("Continue"));
        assertEquals("Continue", Emu.text(TextMenu.itemTexts[0]));
        assertTrue(TextMenu.hasRecord("game"));
        Emu.sleep(1500);
        Emu.choose("Continue");
        Emu.waitFor("the run-up again", () -> Emu.state() == 20);
        Emu.sleep(100);
        assertTrue(before + " then " + runUp(), runUp() - before < 1000);

        interruptedAndResumed(() -> MainMidlet.canvas.hideNotify());
        interruptedAndResumed(() -> Emu.press(Emu.STAR));
        interruptedAndResumed(() -> {
            try {
                // pauseApp and startApp are called back to back, as the platform would on an
                // interruption.
                MIDletBridge.getMIDletAccess().pauseApp();
                MIDletBridge.getMIDletAccess().startApp();
            } catch (Exception e) {
                // Wrapping the checked exception lets the lambda serve as a Runnable, while any
                // failure still fails the test.
                throw new AssertionError(e);
            }
        });
    }
}
