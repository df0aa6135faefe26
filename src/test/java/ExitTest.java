/*
 * Checks the exit question: the right soft key says no and returns to the main menu, and the left
 * soft key says yes, ending the game thread and nulling its field.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksAndEndsTheMidletOnlyOnYes() {
        Emu.toMainMenu();
        // Held here because the field reads null once the game has exited.
        Thread game = (Thread) Emu.get("gameThread");
        Emu.choose("Exit");
        Emu.waitFor("question", () -> Emu.inMenu() && Emu.text(TextMenu.messageText).equals("Exit the game?"));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor("main menu", () -> Emu.inMenu() && Emu.hasItem("Single player"));
        Emu.choose("Exit");
        Emu.waitFor("question", () -> Emu.inMenu() && Emu.text(TextMenu.messageText).equals("Exit the game?"));
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitFor("game thread ended", () -> !game.isAlive());
        assertNull(Emu.get("gameThread"));
    }
}
