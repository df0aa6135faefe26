/*
 * Plays a one-player game through the running MIDlet: event one with a well-timed run, event two
 * stopped at state 12 by a single fire press, and event three with no key. After each result,
 * afterResult answers the name entry, score table and standing until the next event's state comes
 * up. The test checks that the name is asked only once, the table's value, the "game" store, and
 * that the store and the Continue item are gone at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** A whole single-player game: the three events in turn, each result recorded, the final standing. */
public class GameTest {
    private static boolean nameAsked;
    private static int tableFocusValue = -1;
    private static String standing;

    /** Answers what follows a result (name entry, score table, standing) until the game is in one of the states. */
    static void afterResult(int... states) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            int s = Emu.state();
            for (int t : states) {
                // A wanted state counts even under a menu, through playState, but not while a name
                // entry or text screen is up.
                if (Emu.playState() == t && !(s == 2 && TextMenu.inputMode != 0)) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stuck in state " + s);
            }
            if (s == 2 && TextMenu.inputMode == 2) {
                nameAsked = true;
                Emu.press(Emu.SOFT_LEFT);
            } else if (s == 2 && TextMenu.inputMode == 0 && (Boolean) Emu.get("scoreTableShown")) {
                // Keeps the focused row's value from the last table shown.
                tableFocusValue = TextMenu.itemValues[TextMenu.focusIndex];
                Emu.press(Emu.SOFT_RIGHT);
            } else if (s == 2 && TextMenu.inputMode == 1) {
                standing = Emu.text(TextMenu.messageText);
                Emu.press(Emu.FIRE);
            } else if (s == 31 || s == 27) {
                Emu.press(Emu.FIRE);
            }
            Emu.sleep(50);
        }
    }

    @Test
    public void singlePlayerPlaysTheThreeEventsRecordsThemAndShowsTheStanding() throws Exception {
        Emu.toMainMenu();
        Emu.choose("Single player");
        // event one, played well: it enters the first table and asks the name once
        Emu.skipTo(20, 19, 28);
        Emu.pressAt(((long[]) Emu.get("tweenStartTimes"))[1] + 375 + 1500, Emu.FIRE);
        Emu.waitFor("the marks", () -> Emu.state() == 21);
        long start = ((long[]) Emu.get("tweenStartTimes"))[1];
        for (int angle : new int[] {30, 75, 120}) {
            Emu.pressAt(start + 2500 * angle / 160, Emu.FIRE);
        }
        Emu.skipTo(31);
        int first = (Integer) Emu.get("firstResultScore"), second = (Integer) Emu.get("secondResultScore");
        afterResult(8);
        assertTrue(nameAsked);
        // The table holds the sum of the rounded tens: scores 123 and 45 give 12 + 5 = 17.
        assertEquals((first + 5) / 10 + (second + 5) / 10, tableFocusValue);
        DataInputStream game = TextMenu.openRecordInput("game");
        assertEquals(1, game.readByte());
        assertEquals(0, game.readByte());
        assertEquals(0, game.readByte());
        // The store keeps the rounded scores themselves: 123 becomes 120.
        assertEquals((first + 5) / 10 * 10, game.readShort());
        assertEquals((second + 5) / 10 * 10, game.readShort());
        TextMenu.closeStore(TextMenu.recordStore);

        // event two without a throw, event three without a key: no name asked again
        nameAsked = false;
        Emu.skipTo(12, 9, 10);
        Emu.press(Emu.FIRE);
        afterResult(25);
        assertFalse(nameAsked);
        assertEquals(1, ((DataInputStream) TextMenu.openRecordInput("game")).readByte());
        TextMenu.closeStore(TextMenu.recordStore);
        Emu.skipTo(27, 26, 28);
        afterResult(7);
        assertTrue(standing, standing.startsWith("Single player\\Player 1: "));
        assertFalse(TextMenu.hasRecord("game"));
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player") && !Emu.hasItem("Continue"));
    }
}
