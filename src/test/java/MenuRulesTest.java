/*
 * Checks score ranking and its store, the settings store and name entry by calling game methods on
 * an idle host. Calls that wait for keys run on a background thread while the test presses keys. A
 * daemon thread closes every score table with the right soft key, so insertScore can return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules behind the menu screens: score-table ranking and its store, the settings store, name entry. */
public class MenuRulesTest {
    @BeforeClass
    public static void host() {
        Emu.startIdle();
    }

    private static int[] ints(String field) {
        return (int[]) Emu.get(field);
    }

    @Test
    public void scoresRankByRoundedTotalThenFirstValueAndAreStored() throws Exception {
        Emu.call("loadScores");
        Emu.set("nameEntered", true);
        Emu.set("playerCount", 1);
        // a low total is not ranked and shows no table
        Emu.call("insertScore", 0, 0, 0, 0);
        assertEquals(10, ints("hiScorePoints")[9]);
        Emu.join(Emu.background(() -> Emu.call("insertScore", 0, 0, 120, 40)));
        // fails only if the table did not close: its back key is pressed below
        assertEquals(120, ints("hiScorePoints")[0]);
        assertEquals(40, ints("hiScoreBonuses")[0]);
        assertEquals(50, ints("hiScorePoints")[1]);
        assertEquals(10, ints("hiScorePoints")[9]);
        // 45 and 0 total 5 like rows 2 (50, 0) and 3 (40, 10): it goes below 50 and above 40
        Emu.join(Emu.background(() -> Emu.call("insertScore", 0, 0, 45, 0)));
        assertEquals(45, ints("hiScorePoints")[3]);
        assertEquals(40, ints("hiScorePoints")[4]);

        // Offsets traced: int 0 is row 0's 120 and int 40 reads 40. After 39 more ints and 320
        // bytes comes a byte equal to the length of the first player's name.
        DataInputStream in = TextMenu.openRecordInput("topten");
        assertEquals(120, in.readInt());
        in.skip(39 * 4);
        assertEquals(40, in.readInt());
        in.skip(39 * 4 + 40 * 8);
        assertEquals(((char[][]) Emu.get("playerNames"))[0].length, in.readByte());
        TextMenu.closeStore(TextMenu.recordStore);
        // Cleared so that tryLoadScores is seen to restore the value from the store.
        ints("hiScorePoints")[0] = 0;
        assertTrue((Boolean) Emu.call("tryLoadScores"));
        assertEquals(120, ints("hiScorePoints")[0]);
    }

    static {
        // the score tables wait for their back key
        new Thread(() -> {
            while (true) {
                Emu.waitFor("a score table", () -> Emu.state() == 2 && (Boolean) Emu.get("scoreTableShown"));
                Emu.press(Emu.SOFT_RIGHT);
            }
        }) {{ setDaemon(true); }}.start();
    }

    @Test
    public void settingsStoreKeepsPlayersNamesAndFlags() throws Exception {
        Emu.call("loadScores");
        Emu.set("playerCount", 3);
        ((char[][]) Emu.get("playerNames"))[2] = "Ann".toCharArray();
        Emu.set("musicOn", false);
        Emu.set("showHelp", false);
        Emu.set("decayingSetting", 250);
        Emu.call("saveSettings");
        DataInputStream in = TextMenu.openRecordInput("prefs");
        // The store's first byte is the player count.
        assertEquals(3, in.readByte());
        TextMenu.closeStore(TextMenu.recordStore);
        Emu.set("playerCount", 1);
        Emu.set("musicOn", true);
        Emu.set("showHelp", true);
        ((char[][]) Emu.get("playerNames"))[2] = "x".toCharArray();
        // Loading puts back every value changed above, including the third name.
        assertTrue((Boolean) Emu.call("loadSettings"));
        assertEquals(3, Emu.get("playerCount"));
        assertEquals("Ann", new String(((char[][]) Emu.get("playerNames"))[2]));
        assertFalse((Boolean) Emu.get("musicOn"));
        assertFalse((Boolean) Emu.get("showHelp"));
        assertEquals(250, Emu.get("decayingSetting"));
    }

    private static char[][] entered = new char[1][];

    private static String enter(String name, int... keys) {
        // The prompt, the characters "ABC" that each place cycles through, and the starting name
        // go to runTextInput, which returns the entered name.
        Thread t = Emu.background(() -> entered[0] = TextMenu.runTextInput("Name?".toCharArray(), "ABC".toCharArray(), name.toCharArray(), 10));
        Emu.waitFor("name entry", () -> TextMenu.inputMode == 2);
        Emu.sleep(300);
        for (int key : keys) {
            Emu.press(key);
            Emu.sleep(300);
        }
        Emu.join(t);
        return new String(entered[0]);
    }

    @Test
    public void nameEntryCyclesCharactersAddsAndDeletesAndCancelKeepsTheName() {
        // Up steps B back to A, and the left soft key accepts.
        assertEquals("AA", enter("AB", Emu.UP, Emu.SOFT_LEFT));
        // Two rights lengthen AB to four places showing ABBB, and down steps the last from B to C.
        assertEquals("ABBC", enter("AB", Emu.RIGHT, Emu.RIGHT, Emu.DOWN, Emu.SOFT_LEFT));
        // Down twice takes B through C to A. Two rights and a left leave three places, and down
        // turns the last A to B; fire also accepts.
        assertEquals("AAB", enter("AB", Emu.DOWN, Emu.DOWN, Emu.RIGHT, Emu.RIGHT, Emu.LEFT, Emu.DOWN, Emu.FIRE));
        // The right soft key cancels and returns the starting name, dropping the added place.
        assertEquals("AB", enter("AB", Emu.RIGHT, Emu.DOWN, Emu.SOFT_RIGHT));
        // an empty name can be entered: up cycles its first place back to the last letter
        assertEquals("C", enter("", Emu.UP, Emu.SOFT_LEFT));
    }
}
