import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Event one from Practice to its result: fixing the angle on the run-up and hitting the three marks. */
public class EventOneTest {
    /** Plays one run; marks says whether the three marks are hit on time. Returns the two scores. */
    private static int[] run(boolean marks) {
        Emu.skipTo(20, 19, 28);
        // the angle swings 0 to 90 and back in 750 ms: 45 is fixed after 375 ms
        Emu.pressAt(((long[]) Emu.get("tweenStartTimes"))[1] + 375 + 1500, Emu.FIRE);
        Emu.waitFor("the marks", () -> Emu.state() == 21);
        long start = ((long[]) Emu.get("tweenStartTimes"))[1];
        if (marks) {
            for (int angle : new int[] {30, 75, 120}) {
                Emu.pressAt(start + 2500 * angle / 160, Emu.FIRE);
            }
        }
        Emu.waitFor("the flight", () -> Emu.state() == 22 || Emu.state() == 24);
        Emu.waitFor("landing", () -> Emu.state() == 24);
        return Emu.practiceScores();
    }

    @Test
    public void theMarksHitOnTimeGiveALongerJump() {
        Emu.toMainMenu();
        Emu.choose("Practice");
        Emu.choose("Jump");
        int[] good = run(true);
        assertEquals(45, (Integer) Emu.get("baseSize"), 12);
        Emu.press(Emu.SOFT_LEFT);
        int[] bad = run(false);
        assertEquals(0, Emu.get("baseSize"));
        assertTrue(good[0] + " > " + bad[0], good[0] > bad[0]);
        assertTrue(good[0] > 0);
        // landings on obstacles and a far landing add to the style
        assertTrue(good[1] + " > " + bad[1], good[1] > bad[1]);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
    }
}
