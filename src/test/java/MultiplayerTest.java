/*
 * Starts a two-player Multiplayer game and fouls the first event for each player in turn, checking
 * that the status names "Player 1" and then "Player 2". After each result, GameTest.afterResult
 * carries play on. The test then reads the first three bytes of the "game" record, expecting 2, 0
 * and 1, and closes the store.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

/** Multiplayer: each event is played by each player in turn, the status naming the player. */
public class MultiplayerTest {
    private static void foulBy(String player) {
        // The status screen is recognised by state 2 and input mode 1, and its text must be the
        // event followed by the player's name.
        Emu.waitFor("status", () -> Emu.state() == 2 && TextMenu.inputMode == 1);
        assertEquals("Jump:\\" + player, Emu.text(TextMenu.messageText));
        Emu.skipTo(20, 19, 28);
        Emu.waitFor("the result", () -> Emu.playState() == 31);
    }

    @Test
    public void twoPlayersPlayEventOneInTurnThenEventTwo() throws Exception {
        Emu.toMainMenu();
        Emu.choose("Multiplayer");
        Emu.choose("Start game");
        foulBy("Player 1");
        GameTest.afterResult(18);
        foulBy("Player 2");
        GameTest.afterResult(8);
        DataInputStream game = TextMenu.openRecordInput("game");
        assertEquals(2, game.readByte());
        assertEquals(0, game.readByte());
        assertEquals(1, game.readByte());
        TextMenu.closeStore(TextMenu.recordStore);
    }
}
