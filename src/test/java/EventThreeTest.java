import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event three from Practice to its result: pressing each target's digit as the runner reaches it. */
public class EventThreeTest {
    /** One run: with hits, each active target's key is pressed on time, else a wrong key. Returns the two figures. */
    private static int[] run(boolean hits) {
        Emu.skipTo(27, 26, 28);
        while (Emu.state() == 27 && !((boolean[]) Emu.get("tweenFinished"))[4]) {
            int row = (Integer) Emu.get("activeRow");
            if (row <= 0) {
                Emu.sleep(20);
                continue;
            }
            int target = ((int[]) Emu.get("sceneSpriteX"))[row];
            long start = ((long[]) Emu.get("tweenStartTimes"))[4];
            long at = start + (long) (target - 170 - 550) * ((int[]) Emu.get("tweenDurations"))[4] / (12638 - 550);
            int key = hits ? (Integer) Emu.get("activeKey") : '0' + 2;
            if ((Boolean) Emu.get("skipNext")) {
                Emu.pressAt(at - 300, key);
            }
            Emu.pressAt(at, key);
            Emu.waitFor("the next target", () -> (Integer) Emu.get("activeRow") != row || Emu.state() != 27);
        }
        if (!hits) {
            // a key at the finish cuts the judges short
            return Emu.practiceScores(27);
        }
        // with no key at the finish the judges give their verdict and the result follows by itself
        Emu.waitFor("the judges' verdict", () -> (Integer) Emu.call("getObjectValue", 1, 0) == 6);
        return Emu.practiceScores();
    }

    @Test
    public void hittingTheTargetsOnTimeGivesABetterResult() {
        Emu.toMainMenu();
        Emu.choose("Practice");
        Emu.choose("Sprint");
        int[] good = run(true);
        Emu.press(Emu.SOFT_LEFT);
        int[] bad = run(false);
        assertTrue(good[0] + " > " + bad[0], good[0] > bad[0]);
        assertTrue(good[0] >= 60);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
    }
}
