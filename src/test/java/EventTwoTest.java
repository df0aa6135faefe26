import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event two from Practice to its result: gaining speed on the dial, then holding fire for the throw. */
public class EventTwoTest {
    private static long tweenTime(int angle, int of) {
        return ((long[]) Emu.get("tweenStartTimes"))[1] + (long) ((int[]) Emu.get("tweenDurations"))[1] * angle / of;
    }

    /** One run: with rhythm, fire is pressed in the middle of each quarter of the dial; release is the
     * power bar's value (of 1536) at which fire is let go. Returns the two scores. */
    private static int[] run(boolean rhythm, int release) {
        Emu.skipTo(11, 9, 10);
        if (rhythm) {
            for (int cycle = 0; cycle < 2; cycle++) {
                long start = ((long[]) Emu.get("tweenStartTimes"))[1];
                for (int angle = 45; angle < 360; angle += 90) {
                    Emu.pressAt(tweenTime(angle, 359), Emu.FIRE);
                }
                Emu.waitFor("the second round", () -> Emu.state() != 11 || ((long[]) Emu.get("tweenStartTimes"))[1] != start);
            }
        }
        Emu.waitFor("slowing down", () -> Emu.state() == 12);
        Emu.down(Emu.FIRE);
        Emu.waitFor("the power bar", () -> Emu.state() == 13);
        long up = tweenTime(release, 1536);
        Emu.sleep(Math.max(0, up - System.currentTimeMillis()));
        Emu.up(Emu.FIRE);
        return Emu.practiceScores();
    }

    @Test
    public void rhythmAndTheRightReleaseScoreMore() {
        Emu.toMainMenu();
        Emu.choose("Practice");
        Emu.choose("Throw");
        int[] good = run(true, 1024);
        Emu.press(Emu.SOFT_LEFT);
        int[] bad = run(false, 300);
        assertTrue(good[0] + " > " + bad[0], good[0] > bad[0]);
        assertTrue(good[1] + " > " + bad[1], good[1] > bad[1]);
        assertTrue(good[0] >= 90);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
    }
}
