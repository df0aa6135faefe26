import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;

import org.junit.Test;

/** Continue after a restart: a game store left by an earlier run goes on with the next event. */
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedGameAndPlaysTheNextEvent() throws Exception {
        Emu.toSoundQuestion();
        DataOutputStream out = TextMenu.openRecordOutput("game", false);
        out.write(new byte[] {1, 0, 0});
        out.writeShort(100);
        out.writeShort(50);
        TextMenu.closeRecordOutput();
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("menu with Continue", () -> Emu.inMenu() && Emu.text(Emu.focused()).equals("Continue"));
        Emu.choose("Continue");
        Emu.waitFor("event two", () -> Emu.state() == 8);
        assertEquals(100, ((int[]) Emu.get("playerScoreTotals"))[0]);
        assertEquals(50, ((int[]) Emu.get("playerBonusTotals"))[0]);
        assertEquals(1, Emu.get("eventIndex"));
    }
}
