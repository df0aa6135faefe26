/*
 * Drives the results logic directly on an idle host. addPlayerScore rounds a result into the
 * current player's totals and writes the "game" store, which loadGame reads back. At event index 2
 * it instead deletes that store and shows the ranked standing. A daemon thread answers the screens
 * that wait for keys, so each call can return.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game store, the running totals and the final standing. */
public class GameRulesTest {
    private static String standing;

    @BeforeClass
    public static void host() {
        Emu.startIdle();
        Emu.call("loadScores");
        Emu.set("nameEntered", true);
        // score tables and the standing wait for a key
        new Thread(() -> {
            // A text screen (input mode 1) is taken as the standing and closed with fire; any
            // other key-waiting screen, such as a score table, gets the right soft key.
            while (true) {
                Emu.waitFor("a table or the standing", () -> Emu.state() == 2);
                if (TextMenu.inputMode == 1) {
                    standing = Emu.text(TextMenu.messageText);
                    Emu.press(Emu.FIRE);
                } else {
                    Emu.press(Emu.SOFT_RIGHT);
                }
            }
        }) {{ setDaemon(true); }}.start();
    }

    /**
     * level, mode and counter go to playerCount, eventIndex and playerIndex.
     */
    private static void game(int level, int mode, int counter, int[] totals, int[] bonuses) {
        Emu.set("playerCount", level);
        Emu.set("eventIndex", mode);
        Emu.set("playerIndex", counter);
        Emu.set("playerScoreTotals", totals);
        Emu.set("playerBonusTotals", bonuses);
    }

    @Test
    public void eachResultAddsRoundedTotalsAndSavesTheGame() throws Exception {
        game(2, 0, 1, new int[] {70, 0}, new int[] {20, 0});
        // Player 1 gets 123 and 45 rounded to the nearest ten: (123 + 5) / 10 * 10 = 120, and 45
        // gives 50.
        Emu.call("addPlayerScore", 123, 45);
        assertArrayEquals(new int[] {70, 120}, (int[]) Emu.get("playerScoreTotals"));
        assertArrayEquals(new int[] {20, 50}, (int[]) Emu.get("playerBonusTotals"));
        DataInputStream in = TextMenu.openRecordInput("game");
        // The store holds the player count, event index and player index as bytes, then each
        // player's total and bonus as big-endian shorts.
        assertArrayEquals(new byte[] {2, 0, 1, 0, 70, 0, 20, 0, 120, 0, 50}, new byte[] {in.readByte(), in.readByte(), in.readByte(),
            in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte()});
        TextMenu.closeStore(TextMenu.recordStore);
        game(1, 0, 0, new int[1], new int[1]);
        Emu.call("loadGame");
        assertEquals(2, Emu.get("playerCount"));
        assertArrayEquals(new int[] {70, 120}, (int[]) Emu.get("playerScoreTotals"));
    }

    @Test
    public void theLastResultEndsTheGameAndRanksThePlayers() {
        ((char[][]) Emu.get("playerNames"))[0] = "Ann".toCharArray();
        ((char[][]) Emu.get("playerNames"))[1] = "Bob".toCharArray();
        game(2, 1, 1, new int[] {300, 100}, new int[] {0, 100});
        Emu.call("addPlayerScore", 0, 0);
        assertEquals(true, TextMenu.hasRecord("game"));
        game(2, 2, 1, new int[] {300, 100}, new int[] {0, 400});
        standing = null;
        Emu.call("addPlayerScore", 0, 0);
        assertFalse(TextMenu.hasRecord("game"));
        // Bob's 100 + 400 = 500 shows as 50 and ranks above Ann's 300 shown as 30.
        assertEquals("Multiplayer\\1. Bob: 50\\2. Ann: 30", standing);
    }
}
